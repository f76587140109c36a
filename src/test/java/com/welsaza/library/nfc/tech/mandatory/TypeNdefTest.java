/*
 * Checks TypeNdef's record builders, its record queue, and writeNDEF on RobotTag tags. tap
 * rebuilds the tag from RobotTag's current ndefWritable, ndefMaxSize and ndefMessage, so these
 * fields must be set before tapping. RobotTag keeps whatever message is written in ndefMessage,
 * which the tests compare.
 */
package com.welsaza.library.nfc.tech.mandatory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.tech.TagTechnology;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.RobotTag;
import stubs.SparkBotRun;

@RunWith(RobolectricTestRunner.class)
public class TypeNdefTest {

	private Activity activity;
	private RobotTag robot;
	private TypeNdef ndef;

	@Before
	public void setUp() {
		SparkBotRun.nfcPresentAndOn();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		robot = new RobotTag();
		ndef = new TypeNdef(activity);
	}

	private void tap(int... technologies) {
		// Each call makes a new Tag, so a second tap picks up any changes made to the RobotTag
		// since the first.
		assertTrue(ndef.onNewIntent(activity, SparkBotRun.tagIntent(robot.tag(technologies))));
	}

	@Test
	public void recordsAreMadeAndWritten() throws Exception {
		NdefRecord text = TypeNdef.createTextRecord("hi");
		assertEquals(NdefRecord.TNF_WELL_KNOWN, text.getTnf());
		assertArrayEquals(NdefRecord.RTD_TEXT, text.getType());
		// The status byte 2 gives the length of the language code "en", which is followed by the
		// text "hi".
		assertArrayEquals(new byte[] { 2, 'e', 'n', 'h', 'i' }, text.getPayload());
		// Parsing the record's own bytes with createDataRecord gives back an equal record.
		assertEquals(text, TypeNdef.createDataRecord(text.toByteArray()));
		NdefRecord app = TypeNdef.createAppRecord("com.welsaza.app.sparkbot");
		assertEquals(NdefRecord.createApplicationRecord("com.welsaza.app.sparkbot"), app);

		ndef.addRecords(app);
		ndef.addRecords(text);
		ndef.addRecords(app);
		// The final message, text then app, shows that removeRecords(3) leaves the three queued
		// records untouched, while removeRecords(0) drops the first app record.
		ndef.removeRecords(3);
		ndef.removeRecords(0);
		tap(TagTechnology.NDEF, TagTechnology.NFC_A);

		assertTrue(ndef.writeNDEF());
		assertEquals(new NdefMessage(text, app), robot.ndefMessage);
	}

	@Test
	public void readOnlyOrTooSmallTagIsNotWritten() throws Exception {
		ndef.addRecords(TypeNdef.createTextRecord("hi"));
		robot.ndefWritable = false;
		tap(TagTechnology.NDEF);
		assertFalse(ndef.writeNDEF());

		robot.ndefWritable = true;
		// Four bytes are fewer than the text record needs, so nothing is written and ndefMessage
		// stays null.
		robot.ndefMaxSize = 4;
		tap(TagTechnology.NDEF);
		assertFalse(ndef.writeNDEF());
		assertEquals(null, robot.ndefMessage);
	}

	@Test
	public void formatableTagAfterAnNdefTagIsFormattedWithTheMessage() throws Exception {
		ndef.addRecords(TypeNdef.createTextRecord("hi"));
		tap(TagTechnology.NDEF);
		assertTrue(ndef.writeNDEF());
		// The fresh RobotTag offers only NDEF_FORMATABLE. The record queued for the first tag is
		// still queued after that write and reaches this tag.
		robot = new RobotTag();
		tap(TagTechnology.NDEF_FORMATABLE);

		assertTrue(ndef.writeNDEF());
		assertEquals(new NdefMessage(TypeNdef.createTextRecord("hi")), robot.ndefMessage);
	}
}
