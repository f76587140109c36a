/*
 * Checks TypeA against a RobotTag reached through a tag intent, covering single and batched
 * transfers, the frames each command sends, and the flags left by lost or failing transfers. It
 * also checks that sends made while the link is busy from several threads each get their own
 * reply, and what requestTag reads from the tag. Each test starts from tapTag, which switches NFC
 * on, builds an activity and hands TypeA a tag whose first technology is NFC_A. RobotTag records
 * every frame it receives in robot.frames, so tests compare those frames to what the commands
 * should send.
 */
package com.welsaza.library.nfc.tech.mandatory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;

import com.welsaza.library.nfc.tech.Commands;
import com.welsaza.library.utils.Tools;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.RobotTag;
import stubs.SparkBotRun;

@RunWith(RobolectricTestRunner.class)
public class TypeATest {

	/** Shows whether the link to the tag is open. */
	static class LinkedTypeA extends TypeA {
		LinkedTypeA(Activity activity) {
			super(activity);
		}

		boolean linkOpen() {
			// RobotTag's connect only returns 0, so this reports TypeA's own open and close state
			// on mNfcA.
			return mNfcA.isConnected();
		}
	}

	private RobotTag robot;
	private LinkedTypeA typeA;

	@Before
	public void tapTag() {
		// Runs before TypeA is made, so the shadow NfcAdapter already reports NFC as present and
		// enabled.
		SparkBotRun.nfcPresentAndOn();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		robot = new RobotTag();
		typeA = new LinkedTypeA(activity);
		// The tag carries NFC_A extras with SAK 0 and ATQA 44 00, and is connected to NFC_A, so
		// frames go to RobotTag's chip answers.
		assertTrue(typeA.onNewIntent(activity, SparkBotRun.tagIntent(robot.tag(TagTechnology.NFC_A))));
	}

	@Test
	public void transceiveOneOrSeveralFramesAndMultiModeKeepsTheLinkOpen() {
		// B5 01 reads register page 1, which is still zero, so RobotTag answers B_ACK 1A followed
		// by 00.
		assertArrayEquals(new byte[] { 0x1A, 0x00 }, typeA.nfcTransceive(new byte[] { (byte) 0xB5, 0x01 }));
		assertFalse(typeA.linkOpen());

		// The varargs form returns one reply per frame. B6 03 07 writes 07 into page 3, and B5 03
		// then reads it back as 1A 07.
		byte[][] replies = typeA.nfcTransceive(new byte[] { (byte) 0xB6, 0x03, 0x07 }, new byte[] { (byte) 0xB5, 0x03 });
		assertArrayEquals(new byte[] { 0x1A, 0x07 }, replies[1]);
		assertFalse(typeA.linkOpen());

		// With multi-transceive on, the link stays open after the transfer instead of closing as
		// it did above.
		typeA.setMultiTransceive(true);
		typeA.nfcTransceive(new byte[] { (byte) 0xB0 });
		assertTrue(typeA.linkOpen());
	}

	@Test
	public void everyCommandSendsItsFramesAndLeavesItsFlag() {
		// A nine-byte UID is sent as two cascade frames: 93 70 88 01 02 03 04, then 95 70 05 06 07
		// 08 09.
		byte[] uid = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09 };
		byte[] sixteen = new byte[16];
		Arrays.fill(sixteen, (byte) 0x11);
		byte[] addressAndSixteen = new byte[17];
		addressAndSixteen[0] = 0x04;
		System.arraycopy(sixteen, 0, addressAndSixteen, 1, 16);

		typeA.nfcCommunicate(Commands.REQA, new byte[0]);
		// RobotTag answers 26 with the single NFC ACK byte 0x0A, because it only treats B-coded
		// frames as chip commands.
		assertEquals(0x0A, typeA.getResponseFlags());
		typeA.nfcCommunicate(Commands.WUPA, new byte[0]);
		typeA.nfcCommunicate(Commands.ANTICOLLISION, new byte[0]);
		typeA.nfcCommunicate(Commands.SELECTED, uid);
		// Giving the UID as two parts, four bytes and five bytes, produces the same two SELECT
		// frames as the single array.
		typeA.nfcCommunicate(Commands.SELECTED, new byte[] { 0x01, 0x02, 0x03, 0x04 }, new byte[] { 0x05, 0x06, 0x07, 0x08, 0x09 });
		typeA.nfcCommunicate(Commands.IDLE_STATE, new byte[] { 0x00 });
		assertEquals(0x0A, typeA.getResponseFlags());
		typeA.nfcCommunicate(Commands.READ_EEPROM, new byte[] { 0x04 });
		assertEquals(0x7F, typeA.getResponseFlags());
		typeA.nfcCommunicate(Commands.WRITE_EEPROM, new byte[] { 0x04, 0x01, 0x02, 0x03, 0x04 });
		// Seventeen bytes split into two frames: A0 04 carrying the address, then the sixteen data
		// bytes.
		typeA.nfcCommunicate(Commands.COMPATIBILITY_WRITE_EEPROM, addressAndSixteen);
		assertEquals(0x7F, typeA.getResponseFlags());
		typeA.nfcCommunicate(Commands.COMPATIBILITY_WRITE_EEPROM, addressAndSixteen);
		// The address and data given as separate arrays send the same two frames as the joined
		// array.
		typeA.nfcCommunicate(Commands.COMPATIBILITY_WRITE_EEPROM, new byte[] { 0x04 }, sixteen);
		assertTrue(typeA.isSendCompleted());

		// Thirty-two hex digits, one pair for each of the sixteen 0x11 bytes.
		String data = "11111111111111111111111111111111";
		assertEquals(Arrays.asList("26", "52", "9320", "9520", "93708801020304", "95700506070809", "93708801020304",
				"95700506070809", "5000", "3004", "A20401020304", "A004", data, "A004", data, "A004", data), RobotTag.hex(robot.frames));
	}

	@Test
	public void lostOrFailedTransfersLeaveTheirFlags() {
		// With removed set, every transceive returns RESULT_TAGLOST, so the call yields null and
		// leaves flag 0x7D.
		robot.removed = true;
		assertEquals(null, typeA.nfcCommunicate(Commands.REQA, new byte[0]));
		assertEquals(0x7D, typeA.getResponseFlags());
		assertFalse(typeA.isTagAlive());
		assertEquals("Tag lost", TypeA.getShortFlag(typeA.getResponseFlags()));
		assertEquals("Tag was lost flag. (Programmable)", TypeA.getFlagString(typeA.getResponseFlags()));

		robot.removed = false;
		robot.failing = true;
		// Clears the lost flag first, so the 0x7E checked below can only come from the failing
		// transfer.
		typeA.cleanFlags();
		typeA.nfcCommunicate(Commands.REQA, new byte[0]);
		assertEquals(0x7E, typeA.getResponseFlags());
		assertFalse(typeA.isSendCompleted());
		assertEquals("Exception", TypeA.getShortFlag(typeA.getResponseFlags()));
		// Both lookups are static and accept any int. 0x42 matches no flag, so it gets the
		// fallback text.
		assertEquals("NFC ACK", TypeA.getShortFlag(0x0A));
		assertEquals("Unknown Flag", TypeA.getFlagString(0x42));
	}

	@Test
	public void sendsWaitingForTheLinkEachGoOutWithTheirOwnFrameAndReply() throws Exception {
		// held opens once the first send is blocked inside the tag. release lets that send go on.
		final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		// Only B5 01 blocks, and only before the synchronized super.transceive, for at most 5 s.
		// Whether the other sends then reach the tag depends on how TypeA orders them.
		RobotTag slow = new RobotTag() {
			@Override
			public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
				if (data.length == 2 && data[1] == 0x01) {
					held.countDown();
					try {
						release.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
				return super.transceive(handle, data, raw);
			}
		};
		// Pages 2 and 3 are preset so each reply shows which register it read: 1A22 and 1A33,
		// while page 1 stays 00.
		slow.pages[0x02] = 0x22;
		slow.pages[0x03] = 0x33;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Moves typeA onto the slow tag. The return value is not checked here.
		typeA.onNewIntent(activity, SparkBotRun.tagIntent(slow.tag(TagTechnology.NFC_A)));
		// Indexed by register 1 to 3. Slot 0 is never written and stays null, matching the
		// expected array.
		final String[] replies = new String[4];
		Thread[] sends = new Thread[4];
		for (int register = 1; register <= 3; register++) {
			final byte[] frame = { (byte) 0xB5, (byte) register };
			sends[register] = SparkBotRun.inBackground(() -> replies[frame[1]] = Tools.parseByteArrayToHexString(typeA.nfcTransceive(frame)));
			if (register == 1) {
				// The later sends are started only after send 1 is held in the tag, so they find
				// the link busy.
				held.await(5, TimeUnit.SECONDS);
			}
			// Gives each send time to start waiting before the next one begins.
			Thread.sleep(200);
		}
		release.countDown();
		for (int register = 1; register <= 3; register++) {
			sends[register].join(5000);
		}

		List<String> frames = RobotTag.hex(slow.frames);
		// Sorted because the order in which the waiting sends get through is not fixed.
		Collections.sort(frames);
		assertEquals(Arrays.asList("B501", "B502", "B503"), frames);
		assertArrayEquals(new String[] { null, "1A00", "1A22", "1A33" }, replies);
	}

	@Test
	public void requestTagResumesTheChipAndTheTagGivesAtqaAndSak() {
		// The frame arrives from elsewhere, so await idles the main looper until robot.frames is
		// not empty, for 5 s at most.
		typeA.requestTag();
		SparkBotRun.await(() -> !robot.frames.isEmpty());

		assertEquals(Arrays.asList("B0"), RobotTag.hex(robot.frames));
		assertEquals(100, typeA.getTimeout());
		// ATQA, SAK and 253 come from the extras and the maximum length that RobotTag gives the
		// tag.
		assertArrayEquals(new byte[] { 0x44, 0x00 }, typeA.getAtqa());
		assertEquals(0, typeA.getSak());
		assertEquals(253, typeA.getMaxTransceiveLength());
	}
}
