package com.welsaza.app.sparkbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Button;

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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application app;
	private NfcAdapter adapter;

	@Before
	public void nfcPresentAndOn() {
		app = RuntimeEnvironment.getApplication();
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		adapter = NfcAdapter.getDefaultAdapter(app);
		shadowOf(adapter).setEnabled(true);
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
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
		assertSame(activity, shadowOf(adapter).getEnabledActivity());

		controller.pause();
		assertSame(activity, shadowOf(adapter).getDisabledActivity());
	}

	@Test
	public void nfcSwitchedOffAsksToActivateIt() {
		shadowOf(adapter).setEnabled(false);
		Robolectric.buildActivity(MainActivity.class).setup();

		assertEquals("Please activate NFC and press Back to return to the application!", ShadowToast.getTextOfLatestToast());
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
	}
}
