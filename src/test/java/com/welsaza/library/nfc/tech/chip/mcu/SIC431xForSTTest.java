/*
 * Tests SIC431xForST against a RobotTag that also runs an STM32 bootloader in memory: MCU commands
 * sent as B1 or B3 frames, the clock sent as date bytes, flashing from Intel HEX and S-record
 * files, and file transfer in packets. Test files are written into FileHandler.DEFAULT_WORK_FOLDER
 * with checksums computed by line(), and program() fills the payloads. Every flashing run, whether
 * it succeeds or fails, must end with frames B60A00, B60A80 and B60300 and with bit 0x20 of
 * register 0x0A clear.
 */
package com.welsaza.library.nfc.tech.chip.mcu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.nfc.tech.TagTechnology;
import android.os.SystemClock;

import com.welsaza.library.utils.BootloaderBuffer;
import com.welsaza.library.utils.FileHandler;
import com.welsaza.library.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import stubs.RobotTag;
import stubs.SparkBotRun;

@RunWith(RobolectricTestRunner.class)
public class SIC431xForSTTest {

	private Activity activity;
	private RobotTag robot;
	private SIC431xForST mcu;

	@Before
	public void tapChip() {
		SparkBotRun.nfcPresentAndOn();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		robot = new RobotTag();
		mcu = new SIC431xForST(activity);
		assertTrue(mcu.onNewIntent(activity, SparkBotRun.tagIntent(robot.tag(TagTechnology.NFC_A))));
		robot.frames.clear();
	}

	@Test
	public void mcuCommandsGoOverTheUart() throws Exception {
		// uartCommunicateWithReceiver goes out as a B3 frame and returns the robot's 0x1A reply;
		// "Hi" is sent as its ASCII bytes and an empty text as one 0x20.
		mcu.uartCommunicate(STM32Commands.GET_FIRMWARE_VERSION);
		assertArrayEquals(new byte[] { 0x1A }, mcu.uartCommunicateWithReceiver(STM32Commands.GET_UID));
		mcu.mcuIOControl((byte) 0x03, true);
		mcu.setLCDText("Hi");
		mcu.setLCDText("");
		mcu.uartCommunicate(STM32Commands.EINK, new byte[] { 0x01, 0x02, 0x03, 0x04 });
		mcu.uartCommunicate(STM32Commands.POSTER, new byte[] { 0x01, 0x02 });
		mcu.uartCommunicate(STM32Commands.AUTHEN_APPLICATION, new byte[] { 0x31, 0x32 });
		mcu.uartCommunicate(STM32Commands.CHANGE_PASSWORD, new byte[] { 0x31, 0x32, 0x33, 0x34, 0x35 });
		// Password payloads are padded with zeros: two bytes to four, five bytes to eight.
		assertEquals(Arrays.asList("B110", "B311", "B12203FF", "B1244869", "B12420", "B12E030102030407", "B130010233",
				"B11A31320000", "B11B3132333435000000"),
				RobotTag.hex(robot.frames));

		robot.uartFrames.clear();
		// The clock is pinned so the expected bytes come from the same time: 0x23, then year minus
		// 2000, month counted from 1, day, hour, minute and second.
		SystemClock.setCurrentTimeMillis(1786543210000L);
		mcu.sendCurrentTimeViaUART();
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(ShadowSystem.currentTimeMillis());
		assertEquals(Tools.parseByteArrayToHexString(new byte[] { 0x23, (byte) (now.get(Calendar.YEAR) - 2000),
				(byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DAY_OF_MONTH),
				(byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND) }),
				RobotTag.hex(robot.uartFrames).get(0));
	}

	@Test
	public void refusedPayloadSendsNothingAndLeavesTheLinkFree() throws Exception {
		// A 64-character text is refused before any frame is sent; a later call from another
		// thread must still get the link, so the refusal has released it.
		char[] tooLong = new char[64];
		Arrays.fill(tooLong, 'A');
		mcu.setLCDText(new String(tooLong));
		assertEquals(0, robot.frames.size());

		Thread next = SparkBotRun.inBackground(() -> {
			try {
				mcu.setLCDText("Hi");
			} catch (IOException e) {
			}
		});
		next.join(2000);
		assertEquals(Arrays.asList("B1244869"), RobotTag.hex(robot.frames));
	}

	@Test
	public void lostTagFailsMcuCommands() {
		// With the tag removed, both command forms must throw IOException.
		robot.removed = true;
		try {
			mcu.mcuIOControl((byte) 0x03, false);
			fail();
		} catch (IOException expected) {
		}
		try {
			mcu.setLCDText("Hi");
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void intelHexSegmentsAreFlashedAtTheirAddressesAndGoFollowsTheLast() throws Exception {
		// 96 bytes go out as six 16-byte data lines; a type 04 record before every third line sets
		// the upper address to 0x0800 and then 0x0801, and lines restart at 0x100, so the data
		// lands at 0x08000100 and 0x08010100.
		byte[] program = program(96);
		StringBuilder file = new StringBuilder();
		for (int offset = 0; offset < program.length; offset += 16) {
			if (offset % 48 == 0) {
				file.append(line(":", new byte[] { 0x02, 0x00, 0x00, 0x04, 0x08, (byte) (offset / 48) }));
			}
			int address = 0x100 + offset % 48;
			byte[] data = new byte[20];
			data[0] = 0x10;
			data[1] = (byte) (address >> 8);
			data[2] = (byte) address;
			System.arraycopy(program, offset, data, 4, 16);
			file.append(line(":", data));
		}
		// The type 05 record gives the start address 0x08000100, and the end-of-file record
		// follows it.
		file.append(line(":", new byte[] { 0x04, 0x00, 0x00, 0x05, 0x08, 0x00, 0x01, 0x00 }));
		file.append(":00000001FF\n");
		write("app.hex", file.toString());

		assertTrue(mcu.bootloader("app.hex"));

		Map<Integer, Byte> flash = flash(0x08000100, Arrays.copyOf(program, 48));
		flash.putAll(flash(0x08010100, Arrays.copyOfRange(program, 48, program.length)));
		assertEquals(flash, robot.memory);
		List<String> uart = RobotTag.hex(robot.uartFrames);
		// Go, 0x21 with its complement 0xDE, appears exactly once, second to last, followed by the
		// address 0x08000100 and its XOR checksum 0x09.
		assertEquals(uart.size() - 2, uart.indexOf("21DE"));
		assertEquals(uart.size() - 2, uart.lastIndexOf("21DE"));
		assertEquals("0800010009", uart.get(uart.size() - 1));
		assertPinsReleased();
	}

	@Test
	public void badChecksumOrMissingFileFailsAndReleasesThePins() throws Exception {
		// The end record carries FE where FF is right, which fails the whole file.
		write("bad.hex", line(":", new byte[] { 0x02, 0x00, 0x00, 0x04, 0x08, 0x00 }) + ":00000001FE\n");
		assertFalse(mcu.bootloader("bad.hex"));
		assertPinsReleased();

		robot.frames.clear();
		// The data line's checksum is right, but the next line's 00 is wrong: 10 01 10 00 plus
		// sixteen zeros sums to 0x21, which needs 0xDF.
		byte[] data = new byte[20];
		data[0] = 0x10;
		data[1] = 0x01;
		write("badline.hex", line(":", new byte[] { 0x02, 0x00, 0x00, 0x04, 0x08, 0x00 }) + line(":", data)
				+ ":10011000" + "00000000000000000000000000000000" + "00\n" + ":00000001FF\n");
		assertFalse(mcu.bootloader("badline.hex"));
		assertPinsReleased();

		robot.frames.clear();
		// A missing file fails too, and none of the three cases writes any flash.
		assertFalse(mcu.bootloader("missing.hex"));
		assertPinsReleased();
		assertTrue(robot.memory.isEmpty());
	}

	private void assertPinsReleased() {
		List<String> frames = RobotTag.hex(robot.frames);
		assertEquals(Arrays.asList("B60A00", "B60A80", "B60300"), frames.subList(frames.size() - 3, frames.size()));
		assertEquals(0, robot.pages[0x0A] & 0x20);
	}

	@Test
	public void sRecordHeaderAndDataAreParsed() throws Exception {
		byte[] program = program(16);
		// The S0 header names the module HDR, one S1 record holds 16 bytes at address 0, S5 counts
		// 1 record and S9 ends the file.
		write("one.s19", line("S0", new byte[] { 0x06, 0x00, 0x00, 'H', 'D', 'R' })
				+ line("S1", concat(new byte[] { 0x13, 0x00, 0x00 }, program)) + "S5030001FB\n" + "S9030000FC\n");

		BootloaderBuffer.storeFileToBuffer("one.s19");

		assertEquals(1, BootloaderBuffer.getLengthRecords());
		assertEquals(16, BootloaderBuffer.getDataLengthRecord(0));
		// Only the first 16 bytes, the reported data length, are compared with the program.
		assertArrayEquals(program, Arrays.copyOf(BootloaderBuffer.getDataRecord(0), 16));
		assertEquals("HDR", new BootloaderBuffer().getModuleName(0));
		assertEquals(1, new BootloaderBuffer().getRecordCounter(0));
	}

	@Test
	public void s3FileIsFlashedLikeAHexFileAndEveryByteAfterARewriteIsChecked() throws Exception {
		// This robot corrupts two bytes of each long write, so the flash can match the program
		// only if those bytes are written again.
		robot = new FlakyFlashRobot();
		assertTrue(mcu.onNewIntent(activity, SparkBotRun.tagIntent(robot.tag(TagTechnology.NFC_A))));
		byte[] program = program(64);
		StringBuilder file = new StringBuilder(line("S0", new byte[] { 0x06, 0x00, 0x00, 'H', 'D', 'R' }));
		for (int offset = 0; offset < program.length; offset += 16) {
			// A count of 0x15 covers four address bytes, 16 data bytes and the checksum, at
			// 0x08000000 plus the offset.
			file.append(line("S3", concat(new byte[] { 0x15, 0x08, 0x00, 0x00, (byte) offset }, Arrays.copyOfRange(program, offset, offset + 16))));
		}
		file.append(line("S7", new byte[] { 0x05, 0x08, 0x00, 0x00, 0x00 }));
		write("app.s19", file.toString());

		assertTrue(mcu.bootloader("app.s19"));

		assertEquals(flash(0x08000000, program), robot.memory);
	}

	@Test
	public void fileIsSentAsHeaderAndPackets() throws Exception {
		// 150 bytes of note.txt must go out as three packets, each starting with 0xF2 except the
		// last, which starts with 0xF0.
		byte[] note = program(150);
		File path = new File(activity.getFilesDir(), "note.txt");
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(note);
		}

		assertTrue(mcu.fileTansfer(path.getPath()));

		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		List<byte[]> packets = robot.uartFrames;
		for (int i = 0; i < packets.size(); i++) {
			assertEquals(i < packets.size() - 1 ? (byte) 0xF2 : (byte) 0xF0, packets.get(i)[0]);
			joined.write(packets.get(i), 1, packets.get(i).length - 1);
		}
		assertEquals(3, packets.size());
		// With each first byte removed, the packets join into a nine-byte header, ending with 4
		// and the name without its extension, followed by the content.
		assertArrayEquals(concat(new byte[] { 0x00, 0x00, (byte) 162, 33, 4, 'n', 'o', 't', 'e' }, note), joined.toByteArray());
	}

	@Test
	public void fileWithoutExtensionOrMissingGivesNoPacketsAndLostTagFails() throws Exception {
		File plain = new File(activity.getFilesDir(), "notes");
		new FileOutputStream(plain).close();
		// A file with no extension and a missing file both divide into zero packets and send
		// nothing.
		assertEquals(0, mcu.divideFile(plain.getPath()).length);
		assertEquals(0, mcu.divideFile(new File(activity.getFilesDir(), "gone.txt").getPath()).length);
		assertTrue(robot.uartFrames.isEmpty());

		File note = new File(activity.getFilesDir(), "note.txt");
		try (FileOutputStream out = new FileOutputStream(note)) {
			out.write(program(10));
		}
		// With the tag gone, fileTansfer returns false instead of throwing.
		robot.removed = true;
		assertFalse(mcu.fileTansfer(note.getPath()));
	}

	/** An STM32 whose flash inverts bytes 0 and 4 of every Write Memory longer than 4 bytes. */
	private static class FlakyFlashRobot extends RobotTag {
		@Override
		protected void bootloaderStep(byte[] got, ByteArrayOutputStream out) {
			super.bootloaderStep(got, out);
			// Only a Write Memory data step (count, data, checksum) is longer than 6 bytes.
			if (got.length > 6) {
				// Bytes 0 and 4 of the block just written are inverted, after the normal step has
				// stored them.
				memory.put(address, (byte) ~memory.get(address));
				memory.put(address + 4, (byte) ~memory.get(address + 4));
			}
		}
	}

	/**
	 * Bytes step by 7 from 0x30 and wrap as bytes, so neighbouring bytes always differ.
	 */
	private static byte[] program(int length) {
		byte[] program = new byte[length];
		for (int i = 0; i < length; i++) {
			program[i] = (byte) (0x30 + i * 7);
		}
		return program;
	}

	/**
	 * Map.equals compares entries only, so this TreeMap matches robot.memory whatever map type
	 * that is.
	 */
	private static Map<Integer, Byte> flash(int base, byte[] program) {
		Map<Integer, Byte> flash = new TreeMap<Integer, Byte>();
		for (int i = 0; i < program.length; i++) {
			flash.put(base + i, program[i]);
		}
		return flash;
	}

	private static byte[] concat(byte[] first, byte[] second) {
		byte[] both = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		return both;
	}

	/** One line with its checksum: Intel HEX's two's complement, or S-record's ones' complement past the type. */
	private static String line(String start, byte[] body) {
		// For ":" with body 02 00 00 04 08 00 the sum is 0x0E and the checksum 0xF2; an S-record
		// takes the low byte of ~sum.
		int sum = 0;
		for (byte b : body) {
			sum += b;
		}
		byte checksum = (byte) (start.equals(":") ? -sum : ~sum);
		return start + Tools.parseByteArrayToHexString(body) + String.format("%02X", checksum & 0xFF) + "\n";
	}

	private static void write(String name, String text) throws IOException {
		// The folder is created first, and bootloader is later given only the file name.
		new File(FileHandler.DEFAULT_WORK_FOLDER).mkdirs();
		try (FileOutputStream out = new FileOutputStream(FileHandler.DEFAULT_WORK_FOLDER + name)) {
			out.write(text.getBytes("US-ASCII"));
		}
	}
}
