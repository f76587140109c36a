/*
 * Tests Nfc directly against a plain Activity under Robolectric. A tag intent must fill in the
 * technology bits, UID, tech list and description, and a launch intent is read in onCreate. An
 * intent without a tag turns foreground dispatch off, or toasts when there is no NFC hardware;
 * that work runs off the calling thread, so those tests poll with SparkBotRun.await before
 * asserting.
 */
package com.welsaza.library.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.RobotTag;
import stubs.SparkBotRun;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {

	@Test
	public void tagIntentGivesTheTagsFacts() {
		SparkBotRun.nfcPresentAndOn();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Nfc nfc = new Nfc(activity);
		// Before any tag arrives the technology is unknown and the description says so.
		assertEquals("Unsupported tag technology.", nfc.getRFTechnologyScript());

		assertTrue(nfc.onNewIntent(activity, SparkBotRun.tagIntent(new RobotTag().tag(TagTechnology.NFC_A))));

		assertTrue(nfc.isNfcTag());
		assertEquals(Nfc.TAG_NFC_A, nfc.getRFTechnology());
		assertArrayEquals(RobotTag.UID, nfc.getUID());
		assertArrayEquals(new String[] { "android.nfc.tech.NfcA" }, nfc.getTechList());
		assertEquals("Provides access to NFC-A (ISO 14443-3A) properties and I/O operations on a Tag.", nfc.getRFTechnologyScript());

		// A later intent without a tag resets the technology to TAG_UNKNOWN.
		nfc.onNewIntent(activity, new Intent());
		assertEquals(Nfc.TAG_UNKNOWN, nfc.getRFTechnology());
	}

	@Test
	public void lowestTechnologyBitNamesTheTag() {
		SparkBotRun.nfcPresentAndOn();
		Intent launch = SparkBotRun.tagIntent(new RobotTag().tag(TagTechnology.MIFARE_ULTRALIGHT, TagTechnology.NFC_A));
		Activity activity = Robolectric.buildActivity(Activity.class, launch).setup().get();
		Nfc nfc = new Nfc(activity);

		assertTrue(nfc.onCreate(activity));

		// The value is the OR of both technology bits, yet the description is Ultralight's alone.
		assertEquals(Nfc.TAG_NFC_A | Nfc.TAG_MIFARE_ULTRALIGHT, nfc.getRFTechnology());
		assertEquals("Provides access to MIFARE Ultralight properties and I/O operations on a Tag.", nfc.getRFTechnologyScript());
	}

	@Test
	public void intentWithoutTagTurnsDispatchOff() {
		NfcAdapter adapter = SparkBotRun.nfcPresentAndOn();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Nfc nfc = new Nfc(activity);
		nfc.onResume(activity);
		assertSame(activity, shadowOf(adapter).getEnabledActivity());

		nfc.onNewIntent(activity, new Intent());
		// The disable is not finished when onNewIntent returns, so the test waits for the shadow
		// to record it.
		SparkBotRun.await(() -> shadowOf(adapter).getDisabledActivity() != null);

		assertFalse(nfc.isNfcTag());
		assertSame(activity, shadowOf(adapter).getDisabledActivity());
	}

	@Test
	public void withoutNfcHardwareDisableSaysSo() {
		// Unlike the other tests this one does not call nfcPresentAndOn, and the toast it expects
		// is the no-NFC one.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Nfc nfc = new Nfc(activity);
		nfc.onResume(activity);

		nfc.onNewIntent(activity, new Intent());
		SparkBotRun.await(() -> ShadowToast.getLatestToast() != null);

		assertEquals("Your phone is not support a NFC Technology.", ShadowToast.getTextOfLatestToast());
	}
}
