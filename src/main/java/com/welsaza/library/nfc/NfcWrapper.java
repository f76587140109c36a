package com.welsaza.library.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;

/** Hands out the platform's NFC adapter; one shared instance. */
public class NfcWrapper {

    /**
     * The wrapper holds no state of its own, so all callers share this one instance.
     */
    private static final NfcWrapper INSTANCE = new NfcWrapper();

    public static NfcWrapper getInstance() {
        return INSTANCE;
    }

    /** The device's default adapter, or null where the device has none. */
    public NfcAdapter getAdapter(Context context) {
        return NfcAdapter.getDefaultAdapter(context);
    }
}
