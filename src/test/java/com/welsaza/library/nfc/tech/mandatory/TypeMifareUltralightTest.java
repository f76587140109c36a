/*
 * Checks TypeMifareUltralight on a tag whose first technology is MIFARE_ULTRALIGHT. Because of
 * that order, RobotTag answers from its 64-byte page array: READ returns 16 bytes starting at a
 * page, and WRITE stores 4 bytes and answers 0x0A. The tests also cover a lost tag and a tag that
 * offers only NFC_A.
 */
package com.welsaza.library.nfc.tech.mandatory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.nfc.tech.TagTechnology;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.RobotTag;
import stubs.SparkBotRun;

@RunWith(RobolectricTestRunner.class)
public class TypeMifareUltralightTest {

	private Activity activity;
	private RobotTag robot;
	private TypeMifareUltralight ultralight;

	@Before
	public void tapUltralight() {
		SparkBotRun.nfcPresentAndOn();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		robot = new RobotTag();
		ultralight = new TypeMifareUltralight(activity);
		// MIFARE_ULTRALIGHT comes first, so RobotTag connects the tag to it and sends its frames
		// to ultralight().
		assertTrue(ultralight.onNewIntent(activity, SparkBotRun.tagIntent(robot.tag(TagTechnology.MIFARE_ULTRALIGHT, TagTechnology.NFC_A))));
	}

	@Test
	public void pagesAreWrittenAndReadBack() {
		byte[] data = { 0x01, 0x02, 0x03, 0x04 };
		assertTrue(ultralight.writePage(4, data));
		// A read returns pages 4 to 7, 16 bytes in all, so only the first four bytes belong to
		// page 4.
		assertArrayEquals(data, Arrays.copyOf(ultralight.readPage(4), 4));

		assertEquals(16, ultralight.nfcTransceive(new byte[] { 0x30, 0x04 }).length);
		// A2 05 writes 09 08 07 06 into page 5. 30 05 then reads it back as the first four bytes
		// of the reply.
		byte[][] replies = ultralight.nfcTransceive(new byte[] { (byte) 0xA2, 0x05, 0x09, 0x08, 0x07, 0x06 }, new byte[] { 0x30, 0x05 });
		assertArrayEquals(new byte[] { 0x09, 0x08, 0x07, 0x06 }, Arrays.copyOf(replies[1], 4));
		assertTrue(ultralight.isSendCompleted());
	}

	@Test
	public void lostTagFailsTheWriteAndNfcAOnlyTagIsNoUltralight() {
		robot.removed = true;
		// A removed tag loses the write, which leaves the 0x7D flag and an incomplete send.
		assertFalse(ultralight.writePage(4, new byte[4]));
		assertEquals(0x7D, ultralight.getResponseFlags());
		assertFalse(ultralight.isSendCompleted());

		// A fresh instance rejects a tag that offers NFC_A alone.
		assertFalse(new TypeMifareUltralight(activity).onNewIntent(activity, SparkBotRun.tagIntent(new RobotTag().tag(TagTechnology.NFC_A))));
	}
}
