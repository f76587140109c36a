/*
 * Full-screen activity whose three buttons each play a short melody on the tag over NFC. A click
 * locks all three buttons and starts a worker thread that feeds each Tone to playMIDI in order,
 * and a failed send ends the melody early. playMIDI writes the tone's two divisor bytes to chip
 * registers, streams square-wave bytes and then sets the LED colour. When the thread ends, the
 * buttons are unlocked on the UI thread. The shared NFC handle comes from the base class and must
 * be connected before a button is pressed.
 */
package com.welsaza.app.sparkbot;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.welsaza.app.SIC4310Service;
import com.welsaza.library.nfc.tech.chip.SICRegisters;

public class MainActivity extends SIC4310Service {

	/**
	 * 64 bytes of 0x55, alternating 0 and 1 bits; playMIDI copies at most this many into one
	 * frame.
	 */
	public static final byte[] SQUARE_WAVE = { 0x55, 0x55, 0x55, 0x55, 0x55,
			0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55,
			0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55,
			0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55,
			0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55,
			0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55,
			0x55, 0x55, 0x55, 0x55 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);
			return rootView;
		}
	}

	/**
	 * Each colour owns one of the top three bits of the GPIO output byte.
	 */
	private static byte COLOR_RED = (byte) 0x80; // red
	private static byte COLOR_GREEN = (byte) 0x40; // green
	private static byte COLOR_BLUE = (byte) 0x20; // blue

	/**
	 * Adding gives the same byte as OR here, 0x80 + 0x40 = 0xC0, because the bits do not overlap.
	 */
	private static byte COLOR_YELLOW = (byte) (COLOR_RED + COLOR_GREEN);
	private static byte COLOR_PURPLE = (byte) (COLOR_RED | COLOR_BLUE);
	private static byte COLOR_SKY = (byte) (COLOR_GREEN | COLOR_BLUE);
	private static byte COLOR_WHITE = (byte) (COLOR_RED | COLOR_GREEN | COLOR_BLUE);
	private static byte COLOR_BLANK = 0x00;

	/**
	 * These literals are ints, so Tone(int, int, byte) is chosen and the first value is a period
	 * in microseconds, not a frequency. Each melody ends on a COLOR_BLANK step with no colour bits
	 * set.
	 */
	Tone[] LaserFiringMelody = { new Tone(385, 484, COLOR_RED),
			new Tone(415, 384, COLOR_GREEN), new Tone(385, 96, COLOR_BLANK),
			new Tone(385, 484, COLOR_BLUE), new Tone(415, 384, COLOR_PURPLE),
			new Tone(385, 96, COLOR_BLANK) };

	Tone[] GotItemMelody = { new Tone(998, 144, COLOR_GREEN),
			new Tone(771, 382, COLOR_SKY), new Tone(771, 304, COLOR_GREEN),
			new Tone(771, 342, COLOR_BLUE), new Tone(771, 32, COLOR_BLANK) };

	Tone[] ChargeMelody = { new Tone(2268, 176, COLOR_SKY),
			new Tone(2358, 132, COLOR_GREEN), new Tone(2177, 152, COLOR_YELLOW),
			new Tone(1995, 208, COLOR_BLUE), new Tone(1814, 148, COLOR_PURPLE),
			new Tone(1633, 132, COLOR_RED), new Tone(1633, 96, COLOR_WHITE),
			new Tone(1633, 96, COLOR_BLANK) };

	/**
	 * Set while a melody plays so that extra clicks return at once; the worker clears it through
	 * runOnUiThread.
	 */
	boolean frozenButton = false;

	public void onClickActionMethod(View v) {
		if (!frozenButton) {
			frozenButton = true;
			findViewById(R.id.btn_action_1).setEnabled(false);
			findViewById(R.id.btn_action_2).setEnabled(false);
			findViewById(R.id.btn_action_3).setEnabled(false);
		} else {
			return;
		}
		// Stays empty for an unknown view id, so the thread plays nothing and only unlocks the
		// buttons.
		Tone[] toneSet = {};
		switch (v.getId()) {
		case R.id.btn_action_1:
			Log.i("Click", "LaserFiring");
			toneSet = LaserFiringMelody;
			break;
		case R.id.btn_action_2:
			Log.i("Click", "GotItem");
			toneSet = GotItemMelody;
			break;
		case R.id.btn_action_3:
			Log.i("Click", "Charge");
			toneSet = ChargeMelody;
			break;

		}
		// The melody plays on its own thread, so the main thread is free to show the disabled
		// buttons; they are enabled again on the main thread when it ends.
		final Tone[] melody = toneSet;
		final int count = toneSet.length;
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < count; i++) {
					Tone tone = melody[i];
					// A failed tone sets i to count, which ends the loop without playing the
					// remaining tones.
					if (!playMIDI(tone))
						i = count;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.btn_action_1).setEnabled(true);
						findViewById(R.id.btn_action_2).setEnabled(true);
						findViewById(R.id.btn_action_3).setEnabled(true);
						frozenButton = false;
					}
				});
			}
		}).start();
	}

	/**
	 * Returns true only when both divisor writes complete and, for a sounding tone, every frame
	 * and colour write completes. An exception is printed and yields false. A pause tone still
	 * sets both divisors but sends no frames; it only waits 100 ms per chunk.
	 */
	private boolean playMIDI(Tone tone) {
		Log.i("", "");
		boolean sendOK = false;
		try {
			byte[] byCmd = { (byte) 0xB6, SICRegisters.REG_ADDR_UART_DIVIDER_M, tone.UART_Divisor_m };
			mNfc.nfcTransceive(byCmd);
			if (mNfc.isSendCompleted()) {
				byCmd = new byte[] { (byte) 0xB6, SICRegisters.REG_ADDR_UART_DIVIDER_N, tone.UART_Divisor_n };
				mNfc.nfcTransceive(byCmd);

				if (mNfc.isSendCompleted()) {
					// Sends UART_Divisor_l bytes in frames of at most 64, each with a 0xB1 prefix
					// and a 100 ms wait after it. A count of 100 goes as 64 and then 36. The first
					// ChargeMelody tone, beat 176, gives 22 bytes in one frame.
					int remaining = tone.UART_Divisor_l;
					byte chunk = 0x40;
					do {
						if (remaining < chunk)
							chunk = (byte) remaining;
						remaining = remaining - chunk;
						byCmd = new byte[chunk + 0x01];
						byCmd[0] = (byte) 0xB1;
						System.arraycopy(SQUARE_WAVE, 0, byCmd, 1, chunk);
						if (!tone.pause) {
							mNfc.nfcTransceive(byCmd);
							// The LED colour goes after its square wave; the output port is active low.
							if (mNfc.isSendCompleted()) {
								byCmd = new byte[] { (byte) 0xB6, SICRegisters.REG_ADDR_GPIO_OUT, (byte) ~tone.LED_Color };
								mNfc.nfcTransceive(byCmd);
							} else
								return sendOK;
						}
						Thread.sleep(100);
					} while (remaining > 0);
					sendOK = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sendOK;
	}

	@Override
	protected void onTagDetectedAction() {
		byte[] byCmd = new byte[] {};
		mNfc.nfcTransceive(byCmd);
		mNfc.nfcTransceive(byCmd);
		mNfc.nfcTransceive(byCmd);
	}
}
