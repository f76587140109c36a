/*
 * Base activity that keeps one static SIC431x handle shared by every subclass. onCreate builds the
 * handle, onResume and onPause pass the activity to it, and finish closes it. Each NFC intent goes
 * through onNewIntent, which calls the subclass's onTagDetectedAction only when the handle accepts
 * the tag.
 */
package com.welsaza.app;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.welsaza.library.nfc.tech.chip.SIC431x;
import com.welsaza.library.nfc.tech.chip.mcu.SIC431xForST;
import com.welsaza.library.utils.Tools;

public abstract class SIC4310Service extends FragmentActivity {

	protected static SIC431x mNfc;

	// Abstract method need to be define again by child class.
	protected abstract void onTagDetectedAction();

	// Some method works for Activity.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNfc = new SIC431x(this);
		mNfc.setMultiTransceive(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		final String action = getIntent().getAction();

		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			// If an NDEF intent launched the activity and no tag link is up yet, the launch intent
			// is replayed through onNewIntent before the handle resumes.
			if (!mNfc.isTagAlive()) {
				onNewIntent(getIntent());
			}

		}
		mNfc.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mNfc.onPause(this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Kept as the activity's intent, so onResume looks at this intent and not the launch one.
		setIntent(intent);
		if (mNfc.onNewIntent(this, intent)) {
			Tools.showToast(this, "Tag detected!\n("
					+ SIC431xForST.getShortFlag(mNfc.getResponseFlags()) + ")");
			onTagDetectedAction();
		} else {
			Tools.showToast(this, "please re-tap a tag.");
		}
	}

	@Override
	public void finish() {
		// mNfc is still null if finish runs before onCreate has set it. A failure while closing is
		// dropped so the activity still finishes.
		if (mNfc != null) {
			mNfc.setPinGPIOInputDirection(-1);

			try {
				mNfc.close();
			} catch (Exception e) {
			}
		}
		super.finish();
	}

	public Activity getActivity() {
		return this;
	}

	// Some method works for Activity.
	public void setActionBarTitle(String title) {
		final Activity activity = getActivity();
		activity.setTitle(title);
	}

	static protected void interruptSTM8L() {
		Log.i("", "Interrupt for STM8L");
		// Pulses GPIO pin 8 by setting it to output, high, low, and then back to input, so the pin
		// drives the line only for the pulse.
		mNfc.setPinGPIOOutputDirection(8);
		mNfc.setPinGPIOLogicHigh(8);
		mNfc.setPinGPIOLogicLow(8);
		mNfc.setPinGPIOInputDirection(8);
	}

}
