/*
 * Tests SIC431x register, power, flag, GPIO and UART calls against a RobotTag whose pages array
 * holds register values by address. Setup seeds registers 0x08, 0x09 and 0x0A with 0x12, 0x34 and
 * 0x05, taps the tag so the chip caches them, then clears the frames. Frames are compared as hex:
 * B6 writes a register then its value, B4FF clears the flags. The last test checks that a call
 * waiting on a link held by a slow UART transfer goes on once that transfer ends.
 */
package com.welsaza.library.nfc.tech.chip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.nfc.TagLostException;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;

import com.welsaza.library.nfc.tech.Registers;
import com.welsaza.library.nfc.tech.chip.inf.GPIOHandler;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.RobotTag;
import stubs.SparkBotRun;

@RunWith(RobolectricTestRunner.class)
public class SIC431xTest {

	private Activity activity;
	private RobotTag robot;
	private SIC431x chip;

	@Before
	public void tapChip() {
		SparkBotRun.nfcPresentAndOn();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		robot = new RobotTag();
		robot.pages[0x08] = 0x12;
		robot.pages[0x09] = 0x34;
		robot.pages[0x0A] = 0x05;
		chip = new SIC431x(activity);
		assertTrue(chip.onNewIntent(activity, SparkBotRun.tagIntent(robot.tag(TagTechnology.NFC_A))));
		robot.frames.clear();
	}

	@Test
	public void registersAreWrittenAndRead() throws Exception {
		// configRegisterWithException writes like configRegister; setResponseTime(7) lands in
		// register 0x03, and clearFlagsRegister sends B4FF.
		chip.configRegister((byte) 0x03, (byte) 0x05);
		chip.writeRegister(new byte[] { 0x04, 0x01 }, new byte[] { 0x07, 0x02 });
		chip.configRegisterWithException((byte) 0x0D, (byte) 0x03);
		chip.setResponseTime(7);
		chip.clearFlagsRegister();
		assertEquals(Arrays.asList("B60305", "B60401", "B60702", "B60D03", "B60307", "B4FF"), RobotTag.hex(robot.frames));

		// Power status is register 0x01: 0x1F sets every ready bit tested here, 0x08 only the UART
		// one.
		robot.pages[0x01] = 0x1F;
		assertEquals(0x1F, chip.getPowerStatus());
		assertTrue(chip.isPowerSuperCapReady() && chip.isPowerUARTReady() && chip.isPowerXVDDReady() && chip.isPowerReady() && chip.isPowerLDOOn());
		robot.pages[0x01] = 0x08;
		assertTrue(chip.isPowerUARTReady());
		assertFalse(chip.isPowerSuperCapReady() || chip.isPowerXVDDReady() || chip.isPowerReady() || chip.isPowerLDOOn());

		// Register 0x02 has no name, so the lookup gives the not-found text.
		assertEquals("Register Address: GPIO In", SIC431x.getRegisterPageString(0x0B));
		assertEquals("Register is not found!!", SIC431x.getRegisterPageString(0x02));
	}

	@Test
	public void lostTagThrowsFromTheExceptionForms() {
		// Both exception forms throw TagLostException; although the flags are cleaned between
		// them, FLAG_DISAPPEAR is set again afterwards and the power status reads 0.
		robot.removed = true;
		try {
			chip.writeRegisterWithException((byte) 0x03, (byte) 0x05);
			fail();
		} catch (TagLostException expected) {
		}
		chip.cleanFlags();
		try {
			chip.writeRegisterWithException(new byte[] { 0x03, 0x05 });
			fail();
		} catch (TagLostException expected) {
		}
		assertEquals(Registers.FLAG_DISAPPEAR, chip.getResponseFlags());
		assertEquals(0, chip.getPowerStatus());
	}

	@Test
	public void failedTransferIsBroadcomRevAOnlyForClearFlags() {
		// A failing transfer flags a register write as a vanished tag, but flags
		// clearFlagsRegister as Broadcom Rev. A.
		robot.failing = true;
		chip.configRegister((byte) 0x03, (byte) 0x05);
		assertEquals(Registers.FLAG_DISAPPEAR, chip.getResponseFlags());

		chip.cleanFlags();
		chip.clearFlagsRegister();
		assertEquals(Registers.FLAG_BROADCOM, chip.getResponseFlags());
		assertEquals("Broadcom (Rev. A)", SIC431x.getShortFlag(chip.getResponseFlags()));
	}

	@Test
	public void nakFlagBitsAreNamedAndTested() {
		// The instance initializer feeds the protected checkDataReceive a single 0xA1 response, so
		// no tag is involved.
		SIC431x nak = new SIC431x(activity) {
			{
				checkDataReceive(new byte[] { (byte) 0xA1 });
			}
		};
		// 0xA1 is 0x80, 0x20 and 0x01: getFlagString names 0x80, passed as the signed byte -0x80,
		// as NAK and 0x20 as UART_FAIL, leaving 0x01 as downlink FIFO overflow.
		assertEquals("DL_FIFO_OVF/UART_FAIL", SIC431x.getShortFlag(nak.getResponseFlags()));
		assertTrue(nak.isUARTFail() && nak.isDownlinkFIFOOverflow());
		assertFalse(nak.isUplinkFIFOEmpty() || nak.isUplinkFIFOOverflow() || nak.isInsufficientPowerToSourceLoad() || nak.isVoltageOnXVddDrop());
		assertEquals("B_ACK", SIC431x.getShortFlag(0x1A));
		assertEquals("Negative Acknowledge. (B_NAK)", SIC431x.getFlagString(-0x80));
		assertEquals("UART is fail. (UART_FAIL)", SIC431x.getFlagString(0x20));
	}

	@Test
	public void gpioPinsFollowTheCachedRegisters() {
		assertEquals(0x12, chip.getGPIODirection());
		assertEquals(0x34, chip.getGPIOMode());
		assertEquals(0x05, chip.getGPIOOut());

		// Each call updates the cache and writes it: direction 0x12|0x04=0x16 and mode
		// 0x34&~0x04=0x30, then 0x14 and 0x32; output 0x05|0x08=0x0D, then 0x0C; toggling 0x06
		// writes 0x08 and then 0x0A, which is 0x0C^0x06.
		chip.setPinGPIOOutputDirection(0x04);
		chip.setPinFUNCInputDirection(0x02);
		chip.setPinGPIOLogicHigh(0x08);
		chip.setPinGPIOLogicLow(0x01);
		chip.setPinGPIOLogicToggle(0x06);
		chip.setGPIOBitPullup(0x10, 1);
		// configGPIO returns 0 and adds no frame of its own.
		assertEquals(0, chip.configGPIO(0x05, 0x01, 1));
		assertEquals(Arrays.asList("B60816", "B60930", "B60814", "B60932", "B60A0D", "B60A0C", "B60A08", "B60A0A", "B60C10"),
				RobotTag.hex(robot.frames));

		// GPIO In is register 0x0B, and getPinGPIO takes a bit index: 0x06 has bit 2 set and bit 3
		// clear.
		robot.pages[0x0B] = 0x06;
		assertEquals(Byte.valueOf((byte) 0x06), chip.getGPIOIn());
		assertEquals(Byte.valueOf((byte) 1), chip.getPinGPIO(0x02));
		assertEquals(Byte.valueOf((byte) 0), chip.getPinGPIO(0x03));

		// syncGPIO reads the registers again, so the cache follows a change made on the tag.
		robot.pages[0x08] = 0x21;
		chip.syncGPIO();
		assertEquals(0x21, chip.getGPIODirection());
	}

	@Test
	public void uartIsSetUpAndCarriesData() {
		// initUART writes registers 0x04 to 0x06, then ORs 0x06 into mode (0x34 becomes 0x36) and
		// 0x02 into direction (0x12 stays 0x12).
		chip.initUART();
		assertEquals(Arrays.asList("B60400", "B60501", "B60610", "B60936", "B60812"), RobotTag.hex(robot.frames));
		chip.initUART(9600);
		assertEquals(0x04, robot.pages[0x05]);
		assertEquals(48, robot.pages[0x06]);

		// Each array passed is sent as its own UART frame.
		chip.sendDataViaUART(new byte[] { 0x01, 0x02 });
		chip.sendDataViaUART(new byte[] { 0x03 }, new byte[] { 0x04 });
		assertEquals(Arrays.asList("0102", "03", "04"), RobotTag.hex(robot.uartFrames));

		// Queued bytes come back after a 0x1A flag byte, which getDataReceiveWithoutFlags drops.
		robot.uartWaiting.write(0x41);
		robot.uartWaiting.write(0x42);
		assertArrayEquals(new byte[] { 0x1A, 0x41, 0x42 }, chip.receiveDataFromUART());
		assertArrayEquals(new byte[] { 0x41, 0x42 }, chip.getDataReceiveWithoutFlags());

		robot.frames.clear();
		// requestTag sends its three frames off the calling thread, so the test polls for them.
		chip.requestTag();
		SparkBotRun.await(() -> robot.frames.size() == 3);
		assertEquals(Arrays.asList("B603FF", "B300", "B0"), RobotTag.hex(robot.frames));
	}

	@Test
	public void enabledUartIsSetUpOnDetectionAndKeptByLaterPinCalls() {
		// From zeroed registers, detection with UART enabled follows the usual reads with the UART
		// set-up, mode 0x06 and direction 0x02; PIN_GPIO_3 then gives direction 0x0A and keeps
		// mode 0x06.
		robot.pages[0x08] = 0x00;
		robot.pages[0x09] = 0x00;
		chip.setUARTEnable(true);
		try {
			assertTrue(chip.onNewIntent(activity, SparkBotRun.tagIntent(robot.tag(TagTechnology.NFC_A))));
		} finally {
			chip.setUARTEnable(false);
		}
		chip.setPinGPIOOutputDirection(GPIOHandler.PIN_GPIO_3);
		assertEquals(Arrays.asList("B4FF", "B508", "B509", "B50A", "B60400", "B60501", "B60610", "B60906", "B60802",
				"B6080A", "B60906"), RobotTag.hex(robot.frames));
	}

	@Test
	public void callWaitingForTheLinkGoesOnWhenItIsFreed() throws Exception {
		// Each B1 frame holds the synchronized transceive for 50 ms; each round starts a wave,
		// then 5 ms later a register write that must end within 2 s.
		RobotTag slowUart = new RobotTag() {
			@Override
			public synchronized TransceiveResult transceive(int handle, byte[] data, boolean raw) {
				try {
					Thread.sleep(data.length > 0 && data[0] == (byte) 0xB1 ? 50 : 0);
				} catch (InterruptedException e) {
				}
				return super.transceive(handle, data, raw);
			}
		};
		assertTrue(chip.onNewIntent(activity, SparkBotRun.tagIntent(slowUart.tag(TagTechnology.NFC_A))));
		for (int round = 0; round < 5; round++) {
			Thread wave = SparkBotRun.inBackground(() -> chip.sendDataViaUART(new byte[] { 0x55 }));
			Thread.sleep(5);
			Thread led = SparkBotRun.inBackground(() -> chip.configRegister((byte) 0x0A, (byte) 0x7F));
			led.join(2000);
			assertFalse("round " + round, led.isAlive());
			wave.join(2000);
		}
		assertEquals(0x7F, slowUart.pages[0x0A]);
	}
}
