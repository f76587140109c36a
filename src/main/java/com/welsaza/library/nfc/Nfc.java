package com.welsaza.library.nfc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcBarcode;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.provider.Settings;

import com.welsaza.library.utils.SICLog;
import com.welsaza.library.utils.Tools;

/** It wraps the basic NFC Reader/Writer */
public class Nfc {
    /*
     * Activity lifecycle states as seen by the NFC handling
     * Foreground dispatching is active from STATE_RESUMING on.
     */
    private static final int STATE_PAUSED = 0;
    private static final int STATE_PAUSING = 1;
    private static final int STATE_RESUMING = 2;
    private static final int STATE_RESUMED = 3;
    private int mState = STATE_PAUSED;

    /*
     * NFC Adapter modes
     * Passthrough --> the neutral mode (neither tag found nor exchange over)
     * TagFinding --> when a Tag is put to the Reader
     * Exchange --> when a Tag is found on and we are exchanging data/commands
     */
    private static final int MODE_PASSTHROUGH = 0;
    private static final int MODE_TAG_FINDING = MODE_PASSTHROUGH + 1;
    /**
     * Evaluates to 0 + 1 + 1 = 2, so the three modes stay distinct: 0, 1, 2.
     */
    private static final int MODE_EXCHANGE = MODE_PASSTHROUGH + MODE_TAG_FINDING + 1;
    private volatile int mInterfaceMode = MODE_PASSTHROUGH;

    /* NFC Technology flags */
    protected static final int TAG_UNKNOWN = 0;
    protected static final int TAG_ISO_DEP = 1;
    /**
     * Each technology takes its own bit so several can be OR-ed into mRFTechnology, e.g. NFC-A
     * plus MIFARE Classic gives 32 | 2 = 34.
     */
    protected static final int TAG_MIFARE_CLASSIC = TAG_ISO_DEP << 1;
    protected static final int TAG_MIFARE_ULTRALIGHT = TAG_MIFARE_CLASSIC << 1;
    protected static final int TAG_NDEF = TAG_MIFARE_ULTRALIGHT << 1;
    protected static final int TAG_NDEF_FORMATABLE = TAG_NDEF << 1;
    protected static final int TAG_NFC_A = TAG_NDEF_FORMATABLE << 1;
    protected static final int TAG_NFC_B = TAG_NFC_A << 1;
    protected static final int TAG_NFC_BARCODE = TAG_NFC_B << 1;
    protected static final int TAG_NFC_F = TAG_NFC_BARCODE << 1;
    protected static final int TAG_NFC_V = TAG_NFC_F << 1;

    /* NFC variables */
    private Context mContext;
    private NfcAdapter mNfcAdapter;
    private Tag mTag;
    /* Bit mask of the TAG_* technologies found on the current Tag */
    protected int mRFTechnology = TAG_UNKNOWN;
    /* NFC-A (ISO 14443-3A) implementation. */
    protected NfcA mNfcA;
    /* NFC-B (ISO 14443-3B) implementation. */
    protected NfcB mNfcB;
    /* NFC-F (JIS 6319-4) implementation. */
    protected NfcF mNfcF;
    /* NFC-V (ISO 15693) implementation. */
    protected NfcV mNfcV;
    /* MIFARE implementation. */
    protected MifareClassic mMifareClassic;
    /* MIFARE implementation. */
    protected MifareUltralight mMifareUltralight;
    /* Data exchange and format operations on a NFC Tag that has already been formatted with NDEF. */
    protected Ndef mNdef;
    /* Data exchange and format operations on a NFC Tag that has not already been formatted with NDEF. */
    protected NdefFormatable mFormatable;
    /* NFC-ISO (ISO 14443-4) implementation. */
    protected IsoDep mIsoDep;
    /* NFC-BAR (API 17 or above) implementation. */
    protected NfcBarcode mNfcBarcode;

    /* Foreground Dispatch System variables for NFC Handling */
    private Activity mActivity;
    private final IntentFilter[] mIntentFilters;
    private final String[][] mTechLists;

    /**
     * Treats the launch intent like a new tag intent, so an app started by a tag scan handles that
     * tag right away.
     */
    public boolean onCreate(Activity activity) {
        return onNewIntent(activity, activity.getIntent());
    }

    public void onResume(Activity activity) {
        mActivity = activity;
        // Set before enabling so disable() treats dispatch as possibly active during installation.
        mState = STATE_RESUMING;
        if (getNfcAdapter() != null) {
            // Held while installing so onPause or other calls locking this object do not overlap
            // the enable.
            synchronized (this) {
                installNfcHandler();
            }
        }
        mState = STATE_RESUMED;
    }

    public void onPause(Activity activity) {
        mActivity = activity;
        // Marks the pause early so a concurrent disable() does not try to disable dispatch a
        // second time.
        mState = STATE_PAUSING;
        if (getNfcAdapter() != null) {
            synchronized (this) {
                getNfcAdapter().disableForegroundDispatch(mActivity);
            }
        }
        mState = STATE_PAUSED;
    }

    public Nfc(Activity activity) {
        // The application context outlives the activity. The activity is kept separately for
        // dispatch and UI-thread calls.
        this(activity.getApplicationContext(), null, null);
        mActivity = activity;
    }

    public Nfc(Context context) {
        this(context, null, null);
    }

    public Nfc(Context context, IntentFilter[] filters, String[][] techLists) {

        mContext = context;
        mIntentFilters = filters;
        mTechLists = techLists;

        // Without a wrapper instance the adapter stays null, and every lifecycle method then skips
        // NFC work.
        if (NfcWrapper.getInstance() != null) {
            setNfcAdapter(NfcWrapper.getInstance().getAdapter(mContext));
        }

        if (getNfcAdapter() == null) {
            SICLog.i("NFC$", "Nfc implementation not available.");
        } else if (!getNfcAdapter().isEnabled()) {
            Tools.showToast(mContext, "Please activate NFC and press Back to return to the application!");
            /* Open the wireless settings so the user can enable NFC */
            try {
                // Started from a possibly non-activity context, hence a new task. A failure to
                // launch settings is ignored, and the app carries on with NFC disabled.
                mContext.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
            }
        }
    }

    public boolean onNewIntent(Activity activity, Intent intent) {
        mActivity = activity;
        mInterfaceMode = MODE_TAG_FINDING;
        new TagHandlerThread(intent).start();
        while (mInterfaceMode == MODE_TAG_FINDING);
        return true;
    }

    public boolean isNfcTag() {
        while (mInterfaceMode == MODE_TAG_FINDING);
        return mTag != null;
    }

    /**
     * Valid only after a tag was found. With no tag, mTag is null and this throws.
     */
    public byte[] getUID() {
        return mTag.getId();
    }

    public String[] getTechList() {
        return mTag.getTechList();
    }

    public String getRFTechnologyScript() {
        String scpt = "Unsupported tag technology.";
        // Walks single bits from 1 up to 1 << 11, and the first set bit that matches a case wins.
        // The lowest technology bit present decides the text, e.g. a mask of 34 reports MIFARE
        // Classic (bit 2) rather than NFC-A (bit 32). If no bit matches, the default text stays.
        for (int tech = 1; tech < 1 << 12; tech <<= 1) {
            switch (mRFTechnology & tech) {
                case TAG_ISO_DEP:
                    scpt = "Provides access to ISO-DEP (ISO 14443-4) properties and I/O operations on a Tag.";
                    break;
                case TAG_MIFARE_CLASSIC:
                    scpt = "Provides access to MIFARE Classic properties and I/O operations on a Tag.";
                    break;
                case TAG_MIFARE_ULTRALIGHT:
                    scpt = "Provides access to MIFARE Ultralight properties and I/O operations on a Tag.";
                    break;
                case TAG_NDEF:
                    scpt = "Provides access to NDEF content and operations on a Tag.";
                    break;
                case TAG_NDEF_FORMATABLE:
                    scpt = "Provide access to NDEF format operations on a Tag.";
                    break;
                case TAG_NFC_A:
                    scpt = "Provides access to NFC-A (ISO 14443-3A) properties and I/O operations on a Tag.";
                    break;
                case TAG_NFC_B:
                    scpt = "Provides access to NFC-B (ISO 14443-3B) properties and I/O operations on a Tag.";
                    break;
                case TAG_NFC_BARCODE:
                    scpt = "Provides access to tags containing just a barcode.";
                    break;
                case TAG_NFC_F:
                    scpt = "Provides access to NFC-F (JIS 6319-4) properties and I/O operations on a Tag.";
                    break;
                case TAG_NFC_V:
                    scpt = "Provides access to NFC-V (ISO 15693) properties and I/O operations on a Tag.";
                    break;
                default:
                    // Bit not set or not a known flag, so the search moves on to the next bit.
                    continue;
            }
            // Reached only after a case matched, which stops the search at the first match.
            break;
        }
        return scpt;
    }

    public int getRFTechnology() {
        return mRFTechnology;
    }

    private class TagHandlerThread extends Thread {

        final Intent mmIntent;

        TagHandlerThread(Intent intent) {
            mmIntent = intent;
        }

        @Override
        public void run() {
            // Each intent starts from no technology, with no handle left from an earlier tag.
            mRFTechnology = TAG_UNKNOWN;
            mIsoDep = null; mMifareClassic = null; mMifareUltralight = null; mNdef = null; mFormatable = null;
            mNfcA = null; mNfcB = null; mNfcF = null; mNfcV = null; mNfcBarcode = null;
            // Intents without a tag extra, such as the launch intent passed in by onCreate, give
            // null here and lead to disable().
            mTag = mmIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (mTag != null) {
                setRFTechnology();
                // Set only after setRFTechnology finishes, so waiters never see MODE_EXCHANGE with
                // a half-built mask.
                mInterfaceMode = MODE_EXCHANGE;
            } else {
                disable();
            }
        }
    }

    @TargetApi(17)
    private void setRFTechnology() {
        // The run above has already reset the mask and cleared the handles.
        for (String tech : mTag.getTechList()) {
            if (tech.equals(IsoDep.class.getName())) {
                mIsoDep = IsoDep.get(mTag);
                if (mIsoDep != null)
                    mRFTechnology |= TAG_ISO_DEP;
            } else if (tech.equals(MifareClassic.class.getName())) {
                mMifareClassic = MifareClassic.get(mTag);
                if (mMifareClassic != null)
                    mRFTechnology |= TAG_MIFARE_CLASSIC;
            } else if (tech.equals(MifareUltralight.class.getName())) {
                mMifareUltralight = MifareUltralight.get(mTag);
                if (mMifareUltralight != null)
                    mRFTechnology |= TAG_MIFARE_ULTRALIGHT;
            } else if (tech.equals(Ndef.class.getName())) {
                mNdef = Ndef.get(mTag);
                if (mNdef != null)
                    mRFTechnology |= TAG_NDEF;
            } else if (tech.equals(NdefFormatable.class.getName())) {
                mFormatable = NdefFormatable.get(mTag);
                if (mFormatable != null)
                    mRFTechnology |= TAG_NDEF_FORMATABLE;
            } else if (tech.equals(NfcA.class.getName())) {
                mNfcA = NfcA.get(mTag);
                if (mNfcA != null)
                    mRFTechnology |= TAG_NFC_A;
            } else if (tech.equals(NfcB.class.getName())) {
                mNfcB = NfcB.get(mTag);
                if (mNfcB != null)
                    mRFTechnology |= TAG_NFC_B;
            } else if (tech.equals(NfcF.class.getName())) {
                mNfcF = NfcF.get(mTag);
                if (mNfcF != null)
                    mRFTechnology |= TAG_NFC_F;
            } else if (tech.equals(NfcV.class.getName())) {
                mNfcV = NfcV.get(mTag);
                if (mNfcV != null)
                    mRFTechnology |= TAG_NFC_V;
            }
            // Checked outside the else-if chain because NfcBarcode exists only from API 17 on. The
            // SDK guard keeps the class from being touched on older platforms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && tech.equals(NfcBarcode.class.getName())) {
                mNfcBarcode = NfcBarcode.get(mTag);
                if (mNfcBarcode != null)
                    mRFTechnology |= TAG_NFC_BARCODE;
            }
        }
    }

    public void disable() {
        // Releases any thread waiting in onNewIntent or isNfcTag before the UI-thread work is
        // queued.
        mInterfaceMode = MODE_PASSTHROUGH;
        // Foreground dispatch calls are made on the UI thread, so the disable call is posted
        // there. This needs a non-null mActivity, which the Nfc(Context) constructor alone does
        // not set.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            // Locks the Runnable instance, not the Nfc object, so it does not serialize with
            // onResume or onPause.
            synchronized (this) {
                try {
                    // Disabling is only attempted once onResume has begun. Otherwise the adapter
                    // throws IllegalStateException.
                    if (mState >= STATE_RESUMING) {     // Foreground Dispatching only runs in Resume State
                        getNfcAdapter().disableForegroundDispatch(mActivity);
                    }
                } catch (IllegalStateException e) {
                    // Lifecycle state of the Activity is not in ON_RESUME state of the Life-Cycle
                } catch (NullPointerException e) {
                    // Runs when there is no NFC adapter
                    Tools.showToast(mActivity, "Your phone is not support a NFC Technology.");
                }
            }
            }
        });

    }

    private void installNfcHandler() {
        // SINGLE_TOP sends later tag intents to the running activity through onNewIntent instead
        // of starting a new instance.
        Intent activityIntent = new Intent(mActivity, mActivity.getClass());
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this activity so stale extras
        // are not reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 0, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Null filters and tech lists, as the two shorter constructors pass, make this activity
        // receive every discovered tag while in the foreground.
        getNfcAdapter().enableForegroundDispatch(mActivity, pendingIntent, mIntentFilters, mTechLists);
    }

    public NfcAdapter getNfcAdapter() {
        return mNfcAdapter;
    }

    public void setNfcAdapter(NfcAdapter mNfcAdapter) {
        this.mNfcAdapter = mNfcAdapter;
    }

}
