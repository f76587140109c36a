/*
 * The app's start: Robolectric is its host here, and this class does the host's part and no
 * more. It starts MainActivity with NFC present and on, hands it the robot's tag (the RobotTag
 * stand-in) the way Android's foreground dispatch does, presses the buttons named by the system
 * property "buttons" (default 1,2,3) and prints the toasts and, per button, the frames the robot
 * received. It is no test: run it with
 *   mvn -q test -Dtest=SparkBotRun -Dbuttons=1
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Looper;

import com.welsaza.app.sparkbot.MainActivity;
import com.welsaza.app.sparkbot.R;
import com.welsaza.library.utils.Tools;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SparkBotRun {

	private static final int[] BUTTONS = { R.id.btn_action_1, R.id.btn_action_2, R.id.btn_action_3 };

	/** The phone's side: NFC hardware present and switched on. */
	public static NfcAdapter nfcPresentAndOn() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	/** The intent foreground dispatch delivers for a tag. */
	public static Intent tagIntent(Tag tag) {
		return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	/** Foreground dispatch hands the running activity an intent with the tag. */
	public static void dispatch(ActivityController<? extends Activity> controller, Tag tag) {
		controller.newIntent(tagIntent(tag));
	}

	/** Waits until the melody's thread has ended and the main thread has enabled the buttons again. */
	public static void awaitMelody(final Activity activity) {
		await(() -> activity.findViewById(BUTTONS[0]).isEnabled());
	}

	/** Runs the main looper until what other threads post there makes done true, 5 s at most. */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}

	/** Runs the call on a daemon thread, so a call that never returns cannot keep the run alive. */
	public static Thread inBackground(Runnable call) {
		Thread thread = new Thread(call);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	@Test
	public void run() {
		nfcPresentAndOn();
		RobotTag robot = new RobotTag();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		dispatch(controller, robot.tag(TagTechnology.NFC_A));
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast().replace("\n", " "));

		for (String button : System.getProperty("buttons", "1,2,3").split(",")) {
			robot.frames.clear();
			android.widget.Button view = activity.findViewById(BUTTONS[Integer.parseInt(button.trim()) - 1]);
			view.performClick();
			awaitMelody(activity);
			System.out.println("Button " + button.trim() + " (" + view.getText() + "):");
			synchronized (robot.frames) {
				for (byte[] frame : robot.frames) {
					System.out.println("  " + describe(frame));
				}
			}
		}
		controller.pause().stop().destroy();
	}

	private static String describe(byte[] frame) {
		if (frame.length == 3 && frame[0] == (byte) 0xB6) {
			String value = String.format("%02X", frame[2] & 0xFF);
			switch (frame[1]) {
				case 0x05: return "divisor m  " + value;
				case 0x06: return "divisor n  " + value;
				case 0x0A: return "LED colour " + value;
			}
		} else if (frame.length > 0 && frame[0] == (byte) 0xB1) {
			return "square wave " + (frame.length - 1) + " bytes";
		}
		return "frame " + Tools.parseByteArrayToHexString(frame);
	}
}
