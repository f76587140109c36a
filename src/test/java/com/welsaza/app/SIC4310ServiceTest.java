/*
 * Checks SIC4310Service as MainActivity uses it, under Robolectric with NFC present and on. Setup
 * taps an NFC-A RobotTag whose registers 0x08 and 0x09 are seeded, then clears the detection
 * frames so each test sees only its own. Finishing the activity must write 0 to both registers and
 * close the shared NfcA link.
 */
package com.welsaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;

import com.welsaza.app.sparkbot.MainActivity;
import com.welsaza.library.nfc.Nfc;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.RobotTag;
import stubs.SparkBotRun;

@RunWith(RobolectricTestRunner.class)
public class SIC4310ServiceTest {

	private ActivityController<MainActivity> controller;
	private RobotTag robot;

	@Before
	public void tapTheRobot() {
		SparkBotRun.nfcPresentAndOn();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		robot = new RobotTag();
		// Seeded so the interrupt frames can be traced: 0x0F and 0x06 are written back first, and
		// the closing 0x07 is 0x0F with bit 0x08 cleared.
		robot.pages[0x08] = 0x0F;
		robot.pages[0x09] = 0x06;
		SparkBotRun.dispatch(controller, robot.tag(TagTechnology.NFC_A));
		robot.frames.clear();
	}

	@Test
	public void finishTurnsEveryPinToInputAndClosesTheLink() throws Exception {
		// The link is private to Nfc, so reflection reads it from the shared SIC4310Service.mNfc.
		Field field = Nfc.class.getDeclaredField("mNfcA");
		field.setAccessible(true);
		NfcA link = (NfcA) field.get(SIC4310Service.mNfc);
		assertTrue(link.isConnected());

		controller.get().finish();

		assertEquals(Arrays.asList("B60800", "B60900"), RobotTag.hex(robot.frames));
		assertFalse(link.isConnected());
	}

	@Test
	public void interruptPulsesPinEightAndTitleIsSet() {
		SIC4310Service.interruptSTM8L();

		// Register 0x0A gets 0x08 and then 0x00 between the two rounds of register writes.
		assertEquals(Arrays.asList("B6080F", "B60906", "B60A08", "B60A00", "B60807", "B60906"), RobotTag.hex(robot.frames));

		controller.get().setActionBarTitle("Robot");
		assertEquals("Robot", controller.get().getTitle().toString());
	}
}
