/*
 * Exercises MainActivity under Robolectric with a shadowed NFC adapter and a RobotTag that records
 * every frame sent to it. The tests cover the launch screen and menu, the NFC-off and no-hardware
 * paths, tag detection by foreground dispatch or by launch intent, and the button melodies. Melody
 * tests tap the tag first, clear the recorded frames, click a button and wait through
 * SparkBotRun.awaitMelody so the frames are complete before they are checked.
 */
package com.welsaza.app.sparkbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Button;

import com.welsaza.library.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import stubs.RobotTag;
import stubs.SparkBotRun;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application app;
	private NfcAdapter adapter;

	@Before
	public void nfcPresentAndOn() {
		app = RuntimeEnvironment.getApplication();
		// Each test starts with NFC present and on; single tests switch the adapter off or remove
		// the hardware before building the activity.
		adapter = SparkBotRun.nfcPresentAndOn();
	}

	@Test
	public void launchShowsButtonsMenuAndDispatchFollowsLifecycle() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		int[] ids = { R.id.btn_action_1, R.id.btn_action_2, R.id.btn_action_3 };
		String[] words = { "Laser firing", "Got item", "Charge" };
		for (int i = 0; i < ids.length; i++) {
			Button button = activity.findViewById(ids[i]);
			assertEquals(words[i], button.getText().toString());
			assertTrue(button.isEnabled());
		}
		// Masking with FLAG_FULLSCREEN isolates that one bit of the window flags.
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
		// Resuming enables foreground dispatch for this activity, and pausing must disable it for
		// the same one.
		assertSame(activity, shadowOf(adapter).getEnabledActivity());

		controller.pause();
		assertSame(activity, shadowOf(adapter).getDisabledActivity());
	}

	@Test
	public void nfcSwitchedOffAsksToActivateIt() {
		// With the adapter present but off, launching must toast the request and start the
		// wireless settings screen.
		shadowOf(adapter).setEnabled(false);
		Robolectric.buildActivity(MainActivity.class).setup();

		assertEquals("Please activate NFC and press Back to return to the application!", ShadowToast.getTextOfLatestToast());
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
	}

	@Test
	public void withoutNfcHardwareTheAppStillRuns() {
		// Without hardware no toast may appear at all, and the buttons still work.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(activity.findViewById(R.id.btn_action_1).isEnabled());
		assertEquals(null, ShadowToast.getLatestToast());
	}

	@Test
	public void tapDetectsTheChipAndSyncsGpio() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		RobotTag robot = new RobotTag();
		SparkBotRun.dispatch(controller, robot.tag(TagTechnology.NFC_A));

		assertEquals("Tag detected!\n(B_ACK)", ShadowToast.getTextOfLatestToast());
		// Detection sends B4FF, then B5 frames for registers 0x08, 0x09 and 0x0A; the three empty
		// strings are frames recorded with no bytes.
		assertEquals(Arrays.asList("B4FF", "B508", "B509", "B50A", "", "", ""), RobotTag.hex(robot.frames));
	}

	@Test
	public void intentWithoutTagAfterATapAsksForAnotherTap() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		RobotTag robot = new RobotTag();
		SparkBotRun.dispatch(controller, robot.tag(TagTechnology.NFC_A));
		robot.frames.clear();
		// An intent with no EXTRA_TAG after a tap must only toast and send nothing to the robot.
		controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));

		assertEquals("please re-tap a tag.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, robot.frames.size());
	}

	@Test
	public void launchByNdefIntentHandlesItsTagOnResume() {
		RobotTag robot = new RobotTag();
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, robot.tag(TagTechnology.NFC_A));
		// The tag comes in the launch intent, so no dispatch call is needed and detection happens
		// during setup.
		Robolectric.buildActivity(MainActivity.class, intent).setup();

		assertEquals("Tag detected!\n(B_ACK)", ShadowToast.getTextOfLatestToast());
		assertEquals("B4FF", hex(robot.frames.get(0)));
	}

	@Test
	public void laserFiringSendsEachToneWithButtonsDisabledWhilePlaying() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		final boolean[] enabledWhilePlaying = { false };
		// The override samples button 2 on every transceive, so a single frame sent while that
		// button is enabled sets the flag.
		RobotTag robot = new RobotTag() {
			@Override
			public synchronized TransceiveResult transceive(int handle, byte[] data, boolean raw) {
				enabledWhilePlaying[0] |= activity.findViewById(R.id.btn_action_2).isEnabled();
				return super.transceive(handle, data, raw);
			}
		};
		SparkBotRun.dispatch(controller, robot.tag(TagTechnology.NFC_A));
		robot.frames.clear();
		// Detection frames are sent while the buttons are enabled and would have set the flag, so
		// it is reset before the click.
		enabledWhilePlaying[0] = false;

		activity.findViewById(R.id.btn_action_1).performClick();
		assertFalse(activity.findViewById(R.id.btn_action_1).isEnabled());
		SparkBotRun.awaitMelody(activity);

		// Per tone: divisor writes to registers 0x05 and 0x06, a B1 wave frame carrying
		// UART_Divisor_l bytes after its first byte, and an LED write of the inverted color to
		// 0x0A.
		List<String> divisors = new ArrayList<String>(), waves = new ArrayList<String>(), leds = new ArrayList<String>();
		for (Tone tone : activity.LaserFiringMelody) {
			divisors.add(hex(new byte[] { (byte) 0xB6, 0x05, tone.UART_Divisor_m }));
			divisors.add(hex(new byte[] { (byte) 0xB6, 0x06, tone.UART_Divisor_n }));
			waves.add("B1x" + tone.UART_Divisor_l);
			leds.add(hex(new byte[] { (byte) 0xB6, 0x0A, (byte) ~tone.LED_Color }));
		}
		List<String> gotDivisors = new ArrayList<String>(), gotWaves = new ArrayList<String>(), gotLeds = new ArrayList<String>();
		// Frames are split into the same three streams, so only the order within each stream is
		// checked, not how the streams interleave.
		for (byte[] frame : robot.frames) {
			String text = hex(frame);
			if (text.startsWith("B1")) {
				gotWaves.add("B1x" + (frame.length - 1));
			} else {
				(text.startsWith("B60A") ? gotLeds : gotDivisors).add(text);
			}
		}
		assertEquals(divisors, gotDivisors);
		assertEquals(waves, gotWaves);
		assertEquals(leds, gotLeds);
		// 0x7F is the inverted color of the first tone, so that tone's LED_Color is 0x80.
		assertEquals("B60A7F", gotLeds.get(0));
		assertFalse(enabledWhilePlaying[0]);
		assertButtonsEnabled(activity);
	}

	@Test
	public void tagTakenAwayMidMelodyStopsItAndFreesTheButtons() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// The robot counts as removed right after the first B1 wave frame, so every later frame
		// fails as for a lost tag.
		RobotTag robot = new RobotTag() {
			@Override
			public synchronized TransceiveResult transceive(int handle, byte[] data, boolean raw) {
				TransceiveResult result = super.transceive(handle, data, raw);
				removed |= data.length > 0 && data[0] == (byte) 0xB1;
				return result;
			}
		};
		SparkBotRun.dispatch(controller, robot.tag(TagTechnology.NFC_A));
		robot.frames.clear();

		activity.findViewById(R.id.btn_action_3).performClick();
		SparkBotRun.awaitMelody(activity);

		// Three frames are recorded in all, ending with that wave frame, and the failure must
		// still leave all three buttons enabled.
		assertEquals(3, robot.frames.size());
		assertButtonsEnabled(activity);
	}

	private static void assertButtonsEnabled(MainActivity activity) {
		assertTrue(activity.findViewById(R.id.btn_action_1).isEnabled());
		assertTrue(activity.findViewById(R.id.btn_action_2).isEnabled());
		assertTrue(activity.findViewById(R.id.btn_action_3).isEnabled());
	}

	private static String hex(byte[] bytes) {
		return Tools.parseByteArrayToHexString(bytes);
	}
}
