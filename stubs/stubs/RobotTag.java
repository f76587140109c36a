/*
 * Stand-in for a device: the robot's NFC tag, here in place of the NFC service's per-tag
 * interface (android.nfc.INfcTag). It answers as a plain SIC4310 NFC-to-UART chip with 16
 * register pages. Behind the chip's UART it plays an STM32: after 0x7F it answers the STM32
 * bootloader's steps (write, read, erase, go) over a memory it keeps; outside bootloader mode it
 * answers nothing. The same tag can offer MIFARE Ultralight pages and NDEF. It is not the chip:
 * it keeps what it was sent so that a run can read it back.
 */
package stubs;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.IBinder;

import com.welsaza.library.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RobotTag implements INfcTag {

	private static final byte B_ACK = 0x1A;
	private static final byte NFC_ACK = 0x0A;
	private static final int BL_ACK = 0x79;

	public static final byte[] UID = { 0x04, 0x31, 0x43, 0x10, 0x52, 0x6B, 0x01 };

	/** The chip's register pages, as written by B6. */
	public final byte[] pages = new byte[16];
	/** Every NFC frame the tag received, in order. */
	public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
	/** Every frame the chip sent on its UART (B1 and B3 data), in order. */
	public final List<byte[]> uartFrames = Collections.synchronizedList(new ArrayList<byte[]>());
	/** Bytes waiting on the UART side, read by B2. */
	public final ByteArrayOutputStream uartWaiting = new ByteArrayOutputStream();
	/** The STM32's memory, written by the bootloader's Write Memory. */
	public final Map<Integer, Byte> memory = new TreeMap<Integer, Byte>();
	/** MIFARE Ultralight pages of 4 bytes. */
	public final byte[] ultralight = new byte[16 * MifareUltralight.PAGE_SIZE];
	public NdefMessage ndefMessage;
	public boolean ndefWritable = true;
	public int ndefMaxSize = 64;
	/** Tag taken away: every transfer is lost. */
	public volatile boolean removed;
	/** A reader whose transfers fail. */
	public volatile boolean failing;

	private Tag tag;
	private boolean ndef;
	private boolean bootloader;
	private int command = -1;
	private int stage;
	protected int address;
	private final ByteArrayOutputStream step = new ByteArrayOutputStream();

	/**
	 * The tag an intent carries, offering the technologies given (TagTechnology codes). The first
	 * is the one the caller transceives with: Robolectric's connect() only flips a flag, so the
	 * tag is connected to it here.
	 */
	public Tag tag(int... technologies) {
		Bundle[] extras = new Bundle[technologies.length];
		for (int i = 0; i < technologies.length; i++) {
			extras[i] = new Bundle();
			if (technologies[i] == TagTechnology.NFC_A) {
				extras[i].putShort(NfcA.EXTRA_SAK, (short) 0x00);
				extras[i].putByteArray(NfcA.EXTRA_ATQA, new byte[] { 0x44, 0x00 });
			} else if (technologies[i] == TagTechnology.NDEF) {
				ndef = true;
				extras[i].putParcelable(Ndef.EXTRA_NDEF_MSG, ndefMessage);
				extras[i].putInt(Ndef.EXTRA_NDEF_MAXLENGTH, ndefMaxSize);
				extras[i].putInt(Ndef.EXTRA_NDEF_CARDSTATE, ndefWritable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
				extras[i].putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
			}
		}
		tag = new Tag(UID, technologies, extras, 1, 1L, this);
		tag.setConnectedTechnology(technologies[0]);
		return tag;
	}

	/** Frames as upper-case hex, one string each. */
	public static List<String> hex(List<byte[]> frames) {
		List<String> hex = new ArrayList<String>();
		synchronized (frames) {
			for (byte[] frame : frames) {
				hex.add(Tools.parseByteArrayToHexString(frame));
			}
		}
		return hex;
	}

	@Override
	public synchronized TransceiveResult transceive(int handle, byte[] data, boolean raw) {
		if (removed) {
			return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
		}
		if (failing) {
			return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
		}
		frames.add(data.clone());
		byte[] reply = tag.getConnectedTechnology() == TagTechnology.MIFARE_ULTRALIGHT ? ultralight(data) : chip(data);
		return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, reply);
	}

	/** The SIC4310's commands; any other frame answers the NFC ACK. */
	private byte[] chip(byte[] frame) {
		int code = frame.length == 0 ? -1 : frame[0] & 0xFF;
		if (code == 0xB0 || code == 0xB4) {
			return new byte[] { B_ACK };
		} else if (code == 0xB6 && frame.length == 3 && (frame[1] & 0xFF) < pages.length) {
			pages[frame[1]] = frame[2];
			return new byte[] { B_ACK };
		} else if (code == 0xB5 && frame.length == 2 && (frame[1] & 0xFF) < pages.length) {
			return new byte[] { B_ACK, pages[frame[1]] };
		} else if (code == 0xB1) {
			byte[] reply = uart(Arrays.copyOfRange(frame, 1, frame.length));
			uartWaiting.write(reply, 0, reply.length);
			return new byte[] { B_ACK };
		} else if (code == 0xB3) {
			return withAck(uart(Arrays.copyOfRange(frame, 1, frame.length)));
		} else if (code == 0xB2 && frame.length == 2) {
			byte[] waiting = uartWaiting.toByteArray();
			uartWaiting.reset();
			return withAck(waiting);
		}
		return new byte[] { NFC_ACK };
	}

	private static byte[] withAck(byte[] data) {
		byte[] reply = new byte[data.length + 1];
		reply[0] = B_ACK;
		System.arraycopy(data, 0, reply, 1, data.length);
		return reply;
	}

	/** The STM32 behind the UART: what it answers to the bytes it got. */
	private byte[] uart(byte[] bytes) {
		uartFrames.add(bytes);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte b : bytes) {
			if (!bootloader) {
				if (b == 0x7F) {
					bootloader = true;
					out.write(BL_ACK);
				}
				continue;
			}
			step.write(b);
			byte[] got = step.toByteArray();
			if (got.length == stepLength(got)) {
				step.reset();
				bootloaderStep(got, out);
			}
		}
		return out.toByteArray();
	}

	/** Bytes in the step under way: command and complement, address and checksum, count and data. */
	private int stepLength(byte[] got) {
		if (stage == 0) {
			return 2;
		} else if (stage == 1) {
			return command == 0x44 ? 3 : 5;
		}
		return command == 0x31 ? (got[0] & 0xFF) + 3 : 2;
	}

	protected void bootloaderStep(byte[] got, ByteArrayOutputStream out) {
		out.write(BL_ACK);
		if (stage == 0) {
			command = got[0] & 0xFF;
			stage = (command == 0x11 || command == 0x21 || command == 0x31 || command == 0x44) ? 1 : 0;
		} else if (stage == 1 && command == 0x44) {
			memory.clear();
			stage = 0;
		} else if (stage == 1) {
			address = ((got[0] & 0xFF) << 24) | ((got[1] & 0xFF) << 16) | ((got[2] & 0xFF) << 8) | (got[3] & 0xFF);
			bootloader = command != 0x21;
			stage = command == 0x21 ? 0 : 2;
		} else {
			int count = (got[0] & 0xFF) + 1;
			for (int i = 0; i < count; i++) {
				if (command == 0x31) {
					memory.put(address + i, got[1 + i]);
				} else {
					Byte kept = memory.get(address + i);
					out.write(kept == null ? 0xFF : kept);
				}
			}
			stage = 0;
		}
	}

	/** MIFARE Ultralight READ (0x30 p: pages p..p+3) and WRITE (0xA2 p d0-d3). */
	private byte[] ultralight(byte[] frame) {
		int page = frame.length > 1 ? frame[1] & 0xFF : 0;
		if (frame.length == 2 && frame[0] == 0x30) {
			byte[] read = new byte[16];
			for (int i = 0; i < read.length; i++) {
				read[i] = ultralight[(page * 4 + i) % ultralight.length];
			}
			return read;
		} else if (frame.length == 6 && frame[0] == (byte) 0xA2 && page * 4 < ultralight.length) {
			System.arraycopy(frame, 2, ultralight, page * 4, 4);
		}
		return new byte[] { NFC_ACK };
	}

	@Override
	public boolean isNdef(int handle) {
		return ndef;
	}

	@Override
	public NdefMessage ndefRead(int handle) {
		return ndefMessage;
	}

	@Override
	public int ndefWrite(int handle, NdefMessage message) {
		ndefMessage = message;
		return 0;
	}

	@Override
	public int formatNdef(int handle, byte[] key) {
		ndef = true;
		return 0;
	}

	@Override
	public boolean ndefIsWritable(int handle) {
		return ndefWritable;
	}

	@Override
	public int connect(int handle, int technology) {
		// Succeeds for any handle and any technology, even one the tag does not offer, unlike the
		// NFC service.
		return 0;
	}

	@Override
	public int reconnect(int handle) {
		return 0;
	}

	@Override
	public int[] getTechList(int handle) {
		return tag.getTechCodeList();
	}

	@Override
	public boolean isPresent(int handle) {
		// Always true in this stub, even with removed set; the NFC service answers whether the tag
		// is still in the field.
		return true;
	}

	@Override
	public int ndefMakeReadOnly(int handle) {
		// Reports success but leaves ndefWritable as it is, unlike the NFC service, which makes
		// the tag read-only.
		return 0;
	}

	@Override
	public Tag rediscover(int handle) {
		return tag;
	}

	@Override
	public int setTimeout(int technology, int timeout) {
		// The timeout is dropped and getTimeout always gives 0, unlike the NFC service, which
		// keeps the value set.
		return 0;
	}

	@Override
	public int getTimeout(int technology) {
		return 0;
	}

	@Override
	public void resetTimeouts() {
	}

	@Override
	public boolean canMakeReadOnly(int ndefType) {
		return false;
	}

	@Override
	public int getMaxTransceiveLength(int technology) {
		return 253;
	}

	@Override
	public boolean getExtendedLengthApdusSupported() {
		return false;
	}

	@Override
	public boolean isTagUpToDate(long cookie) {
		return true;
	}

	@Override
	public IBinder asBinder() {
		return null;
	}
}
