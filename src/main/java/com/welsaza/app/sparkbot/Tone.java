/*
 * Turns a note, given as a period in microseconds or a frequency in hertz, into the divisor bytes
 * and byte count that playMIDI sends. A zero or negative input marks a pause. Both constructors
 * halve the beat before the helpers run.
 */
package com.welsaza.app.sparkbot;

public class Tone {
	public int Length;
	public int UART_Divisor_l;
	public byte UART_Divisor_m;
	public byte UART_Divisor_n;
	public boolean pause;
	public byte LED_Color; // bit[7,6,5](R,G,B), sent inverted (active low)
	private int uTime;
	private int beat;

	public Tone(double freq, int beat, byte color) {
		pause = freq <= 0.0;
		LED_Color = color;
		if (pause) {
			uTime = 0;
			this.beat = beat / 2;
			UART_Divisor();
			UART_Length();
		} else {
			uTime = (int) Math.round(1000000.0 / freq);
			this.beat = beat / 2;
			UART_Divisor();
			UART_Length();
		}
	}

	public Tone(int uTime, int beat, byte color) {
		pause = uTime <= 0;
		LED_Color = color;
		if (pause) {
			this.uTime = 0;
			this.beat = beat / 2;
			UART_Divisor();
			UART_Length();
		} else {
			this.uTime = uTime;
			this.beat = beat / 2;
			UART_Divisor();
			UART_Length();
		}
	}

	private void UART_Length() {
		Length = (int) Math.round(uTime * beat / 1000000.0);
		UART_Divisor_l = (int) Math.round(beat / 4.0);
	}

	private void UART_Divisor() {

		double diff = 1073741824.0;
		double temp = 0.0;
		int k = 0, u = 1, v = 64, m = 0, n;
		// Picks m from 1 to 64, storing 64 as 0, and finds n by binary search so that m*n comes
		// nearest the target; a tie keeps the smaller m. For uTime 385 the target is 354.816, and
		// the search settles on m 6 and n 59, which gives 354.
		double targetDivisor = 1843200.0 * uTime / 2000000.0;
		m = (u + v) / 2;
		for (int i = 1; i <= 64; i++) { // for m
			u = 1;
			v = 64; // for n binary search
			n = (u + v) / 2;
			while ((u != v) && (u + 1 != v)) {
				k = i * n;
				temp = Math.abs(k - targetDivisor);
				if (temp < diff) {
					diff = temp;
					if (i == 64)
						this.UART_Divisor_m = 0;
					else
						this.UART_Divisor_m = (byte) i;
					this.UART_Divisor_n = (byte) n;
				}
				if (k < targetDivisor)
					u = n;
				else if (k > targetDivisor)
					v = n;
				else
					u = v = n;
				n = (u + v) / 2;
			}
		}
	}
}
