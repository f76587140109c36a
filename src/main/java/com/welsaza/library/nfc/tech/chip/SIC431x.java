package com.welsaza.library.nfc.tech.chip;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.TagLostException;
import android.os.Build;

import com.welsaza.library.nfc.tech.Registers;
import com.welsaza.library.nfc.tech.chip.inf.GPIOHandler;
import com.welsaza.library.nfc.tech.chip.inf.UARTHandler;
import com.welsaza.library.nfc.tech.mandatory.TypeA;
import com.google.common.base.Preconditions;
import com.welsaza.library.utils.SICLog;
import com.welsaza.library.utils.Tools;

public class SIC431x extends TypeA implements GPIOHandler , UARTHandler {
	/**
	 * Setup GPIO and UART. {@link #initUART()} sets the UART_BAUDRATE to 115200,
	 * the UART_STOP_BITS to 0, the UART_PARITY to 0 and the UART_MODE to 0x6.
	 * */
	private int UART_BaudRate;
	private byte UART_StopBits , UART_Parity;
	private byte UART_Mode;
	/**
	 * Static, so every instance shares the last received data.
	 */
	private static byte[] mDataReceive;
	/**
	 * Cached GPIO register values.
	 * */
	private byte GPIO_Dir , GPIO_Mode , GPIO_Out , GPIO_Pullup;
	/**
	 * Static: setUARTEnable on one instance changes it for all.
	 */
	private static boolean isUARTEnabled = false;
	/**
	 * Detect Whether NFC is REV.A
	 * */
	private static boolean mBroadcomRevA = false;
	
	public SIC431x(Activity activity) {
		super(activity);
	}
	
	public SIC431x(Context context) {
		super(context);
	}
	
	/**
	 * Enable or disable UART initialisation when a new tag is discovered.
	 * */
	public void setUARTEnable(boolean enable) {
		isUARTEnabled = enable;
	}
	
	/**
	 * Discover and confirm SIC431x is existed.<br>
	 * In this method, UART will be initialised after GPIO is synchronised, when UART is enabled.
	 * */
	@Override
	public boolean onNewIntent(Activity activity, Intent intent) {
		if (super.onNewIntent(activity, intent)) {
			// Reset for each new tag, so revision A detection starts over; nfcTransceive sets it
			// again when a 0xB4 command fails.
			mBroadcomRevA = false;
			clearFlagsRegister();
			// GPIO is synced before initUART because initUART merges GPIO_Mode and GPIO_Dir into
			// the values it writes; without a sync it would write stale cached bits.
			if (isSendCompleted()) { syncGPIO(); if (isSendCompleted() && isUARTEnabled) { initUART(); }}
			return isSendCompleted();
		}
		else {
			return false;
		}
	}
	
	/**
	 * Send the setup commands to the tag on a background thread.
	 * */
	@Override
	public void requestTag() {
		new Thread(new Runnable() {
			@TargetApi(14)
			@Override
			public void run() {
				try {
					// Pre-Setting
					if (!mNfcA.isConnected()) { mNfcA.connect(); }
					// NfcA.setTimeout exists only from API 14, hence the version guard.
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) { mNfcA.setTimeout(100); }
					// Setup the threshold.
					mNfcA.transceive(new byte[] { (byte) 0xB6 , 0x03 , (byte) 0xFF });
					// Setup the frequency.
					mNfcA.transceive(new byte[] { (byte) 0xB3 , 0x00 });
					// Resume
					mNfcA.transceive(new byte[] { (byte) 0xB0 });
					// Any exception is only printed; the caller is never told the setup failed.
					mNfcA.close();
				} catch (Exception e) {
					e.printStackTrace();
					try { close(); } catch (Exception x) {}
				}
			}
		}).start();
	}
	
	@Override
	public byte[] nfcTransceive(byte[] send_data) {
		byte[] receive_data = super.nfcTransceive(send_data);
		if (mResponseFlags == Registers.FLAG_EXCEPTION) {
			// Check Broadcom NFC is revision A.
			if (send_data[0] == (byte) 0xB4) { mBroadcomRevA = true; mResponseFlags = Registers.FLAG_BROADCOM; }
			// Not revision A: the tag did not answer
			else if (!mBroadcomRevA) { mResponseFlags = Registers.FLAG_DISAPPEAR; }
			// Revision A reader
			else { mResponseFlags = Registers.FLAG_BROADCOM; }
		}
		return receive_data;
	}
	
	/**
	 * Get the NFC power status.<p>
	 * Bit 0x10: Supercap is ready.<br>
	 * Bit 0x08: UART is ready.<br>
	 * Bit 0x04: XVDD is ready.<br>
	 * Bit 0x02: Power is ready.<br>
	 * Bit 0x01: LDO is on.<br>
	 * </p>
	 * @return power status, 0 when the status can not be read
	 * */
	public byte getPowerStatus() {
		byte[] pwr_status = super.nfcTransceive(new byte[] { (byte) 0xB5 , 0x01 });
		// Byte 0 is the response flag, so the status is at index 1; 0 is returned when the send
		// failed or the reply is shorter than two bytes.
		return (super.isSendCompleted() && (pwr_status!=null 
			&& pwr_status.length>1)) ? pwr_status[1] : 0x00;
	}
	
	/**
	 * Get simple flag description by flag id.<br>
	 * The default protocol for SIC431x, when the high bit (0x80) is set:<br>
	 * 	1:	DL_FIFO_OVF <br>
	 *	2:	UL_FIFO_EMP <br>
	 *	4: 	UL_FIFO_OVF <br>
	 *	8:	PWR_LOW <br>
	 *	10:	XVDD_DROP <br>
	 *	20:	UART_FAIL <br>
	 * <p>
	 * @param flag internal response flag id
	 * @return flag short description
	 * */
	public static String getShortFlag(int flag) {
		String flag_str = null;
		switch(flag) {
			case 0x1A :
				flag_str = "B_ACK";
				break;
			default :
				// True only for negative ints from -128 to -1, so a byte flag with 0x80 set,
				// passed sign-extended. An int such as 0x81 takes the TypeA path.
				if ((flag & ~0x7F) == -128) {
					flag_str = "";
					// Determine the response flag in flag register;
					if ((flag&0x1)==0x1) { flag_str += ((flag_str!="") ? "/" : "" )+ "DL_FIFO_OVF"; }
					if ((flag&0x2)==0x2) { flag_str += ((flag_str!="") ? "/" : "" )+ "UL_FIFO_EMP"; }
					if ((flag&0x4)==0x4) { flag_str += ((flag_str!="") ? "/" : "" )+ "UL_FIFO_OVF"; }
					if ((flag&0x8)==0x8) { flag_str += ((flag_str!="") ? "/" : "" )+ "PWR_LOW"; }
					if ((flag&0x10)==0x10) { flag_str += ((flag_str!="") ? "/" : "" )+ "XVDD_DROP"; }
					if ((flag&0x20)==0x20) { flag_str += ((flag_str!="") ? "/" : "" )+ "UART_FAIL"; }
				}
				else {
					flag_str = TypeA.getShortFlag(flag);
				}
				break;
		}
		return flag_str;
	}
	
	/**
	 * Get flag description by flag id.<br>
	 * The default protocol for SIC431x:<br>
	 * 	-80: B_NAK <br>
	 * 	1:	DL_FIFO_OVF <br>
	 *	2:	UL_FIFO_EMP <br>
	 *	4: 	UL_FIFO_OVF <br>
	 *	8:	PWR_LOW <br>
	 *	10:	XVDD_DROP <br>
	 *	1A:	B_ACK <br>
	 *	20:	UART_FAIL <br>
	 * <p>
	 * @param flag internal response flag id
	 * @return flag description
	 * */
	public static String getFlagString(int flag) {
		String flag_str = null;
		switch(flag) {
			case -0x80 :
				flag_str = "Negative Acknowledge. (B_NAK)";
				break;
			case 0x1A :
				flag_str = "Positive acknowledge indicate operation is successful. (B_ACK)";
				break;
			case 0x1 :
				flag_str = "Downlink FIFO Overflow. (DL_FIFO_OVF)";
				break;
			case 0x2 :
				flag_str = "Uplink FIFO Empty. (UL_FIFO_EMP)";
				break;
			case 0x4 :
				flag_str = "Uplink FIFO Overflow. (UL_FIFO_OVF)";
				break;
			case 0x8 :
				flag_str = "Insufficient input RF power. (PWR_LOW)";
				break;
			case 0x10 :
				flag_str = "Voltage on XVDD Drop. (XVDD_DROP)";
				break;
			case 0x20 :
				flag_str = "UART is fail. (UART_FAIL)";
				break;
			default :
				flag_str = TypeA.getFlagString(flag);
				break;
		}
		return flag_str;
	}
	
	/**
	 * Configure & set some NFC attributes.
	 * <p>
	 * The register addresses are described by {@link #getRegisterPageString(int)}.
	 * </p>
	 * @param addr the register address
	 * @param data the register data
	 * */
	public void configRegister(byte addr , byte data) { writeRegister(addr, data); }
	/**
	 * Configure & set some NFC attributes.
	 * <p>
	 * The address of following use
	 * {@link #configRegister(byte, byte)}
	 * </p>
	 * @param addr the register address
	 * @param data the register data
	 * @throws TagLostException if the command was not completed
	 * */
	public void configRegisterWithException(byte addr , byte data) throws TagLostException { writeRegisterWithException(addr, data); }
	
	/**
	 * Writes NFC data to configure a register.<br>
	 * Use {@link #configRegister(byte, byte)} to configure the register data.
	 * @param addr the register address
	 * @param data the register data
	 * */
	public void writeRegister(byte addr , byte data) { nfcCommunicate(SICCommands.WRITE_REGISTER_PAGE , new byte[] { addr , data }); }
	/**
	 * Writes NFC data to configure multiple registers.
	 * @param data multiple address/data register byte arrays
	 * */
	public void writeRegister(byte[] ...data) { nfcCommunicate(SICCommands.WRITE_REGISTER_PAGE , data); }
	/**
	 * Writes NFC data to configure a register.
	 * @param addr the register address
	 * @param data the register data
	 * @throws TagLostException if the command was not completed
	 * */
	public void writeRegisterWithException(byte addr , byte data) throws TagLostException{
		writeRegister(addr, data);
		if (!isSendCompleted()) {
			SICLog.e("SIC431x$configRegisterWithException", "Tag Lost Exception");
			throw new TagLostException();
		}
	}
	
	/**
	 * Writes NFC data to configure multiple registers.
	 * @param data multiple address/data register byte arrays
	 * @throws TagLostException if the command was not completed
	 * */
	public void writeRegisterWithException(byte[] ...data) throws TagLostException{
		writeRegister(data);
		if (!isSendCompleted()) {
			SICLog.e("SIC431x$configRegisterWithException", "Tag Lost Exception");
			throw new TagLostException();
		}
	}
	
	/**
	 * Set the response time of command.
	 * @param time the timeout of command
	 * */
	public void setResponseTime(int time) { writeRegister(SICRegisters.REG_ADDR_TRXRU_RESPONSE_TIME, (byte) time); }
	
	/**
	 * Clear the flag register.
	 * 
	 * */
	public void clearFlagsRegister() { nfcCommunicate(SICCommands.CLEAR_FLAGS , Tools.parseFixIntToByteArray(0xff)); }
	
	/**
	 * Receive data from UART via NFC.
	 * 
	 * @return received data from UART
	 * */
	public byte[] receiveDataFromUART() {return nfcCommunicate(SICCommands.RXUR , Tools.parseIntToByteArray(0x0));}
	
	/**
	 * Send data to UART via NFC.
	 * 
	 * @param send_data data sent to UART
	 * @return sent response of UART
	 * */
	public byte[] sendDataViaUART(byte[] send_data) {return nfcCommunicate(SICCommands.TXRU , send_data);}
	
	/**
	 * Transmit multiple data to UART via NFC.
	 * 
	 * @param send_data data sent to UART
	 * @return sent response of UART
	 * */
	public byte[][] sendDataViaUART(byte[]... send_data) { return nfcCommunicate(SICCommands.TXRU , send_data); }
	
	/**
	 * Get register page description by address.<br>
	 * The address and description of following:<br>
	 * 	0x0 : UART Status.<br>
	 * 	0x1 : Power Status.<br>
	 * 	0x3 : TRxRU Response Time.<br>
	 * 	0x4 : Byte Configuration.<br>
	 * 	0x5 : UART Clock Divider 1.<br>
	 * 	0x6 : UART Clock Divider 2.<br>
	 * 	0x7 : OSC Tuning.<br>
	 * 	0x8 : GPIO Direction.<br>
	 * 	0x9 : GPIO Mode.<br>
	 * 	0xA : GPIO Out.<br>
	 * 	0xB : GPIO In.<br>
	 * 	0xC : GPIO Pull-up.<br>
	 * 	0xD : Peripheral Config.<br>
	 * 	0xE : Peripheral Adjustment.<br>
	 * @param addr register address
	 * @return register page
	 * */
	public static String getRegisterPageString(int addr) { 
		String page = null; 
		switch (addr) {
			case 0x0 :
				page = "Register Address: UART Status";
				break;
			case 0x01 :
				page = "Register Address: Power Status";
				break;
			case 0x03 :
				page = "Register Address: TRxRU Response time";
				break;
			case 0x04 :
				page = "Register Address: Byte Configuration";
				break;
			case 0x05 :
				page = "Register Address: UART Clock Divider 1";
				break;
			case 0x06 :
				page = "Register Address: UART Clock Divider 2";
				break;
			case 0x07 :
				page = "Register Address: OSC Tuning";
				break;
			case 0x08 :
				page = "Register Address: GPIO Direction";
				break;
			case 0x09 :
				page = "Register Address: GPIO Mode";
				break;
			case 0x0A :
				page = "Register Address: GPIO Out";
				break;
			case 0x0B :
				page = "Register Address: GPIO In";
				break;
			case 0xC :
				page = "Register Address: GPIO Pull-up";
				break;
			case 0xD :
				page = "Register Address: Peripheral Config";
				break;
			case 0xE :
				page = "Register Address: Peripheral Adjustment";
				break;
			default :
				page = "Register is not found!!";
				break;
		}
		return page; 
	}
	
	@Override
	public void syncGPIO() {
		try {
			byte[][] send_data = new byte[3][1];
			send_data[0][0] = SICRegisters.REG_ADDR_GPIO_DIRECTION;
			send_data[1][0] = SICRegisters.REG_ADDR_GPIO_MODE;
			// Reads direction, mode and output in one exchange; GPIO pull-up (0xC) is not read
			// back, so GPIO_Pullup keeps its cached value.
			send_data[2][0] = SICRegisters.REG_ADDR_GPIO_OUT;
			byte[][] recv_data = nfcCommunicateWithException(SICCommands.READ_REGISTER_PAGE, send_data);
			// Each reply must hold the flag byte and then the value, so index 1 has to exist; on
			// any failure the cached registers stay as they were.
			Preconditions.checkElementIndex(0x1, recv_data[0].length);
			Preconditions.checkElementIndex(0x1, recv_data[1].length);
			Preconditions.checkElementIndex(0x1, recv_data[2].length);
			GPIO_Dir = recv_data[0][1];
			GPIO_Mode = recv_data[1][1];
			GPIO_Out = recv_data[2][1];
		} catch (Exception e) {
			// getStackTrace only returns the trace; nothing is printed.
			e.getStackTrace();
			SICLog.e("SIC431x$initGPIO", "GPIO is not sync with register.");
		}
	}

	/**
	 * Config the register of GPIO.
	 * <p>
	 * Clears the bits of pos in the register at addr when val is zero, otherwise sets them,
	 * and writes the register.
	 * </p>
	 * @param addr The address of GPIO register: 0x8 direction, 0x9 mode, 0xA output.
	 * @param pos The bit mask of GPIO register.
	 * @param val The value to assign to the bits.
	 * @return the value of GPIO internal register GPIO_Dir or GPIO_Mode or GPIO_Out, 0 for an incorrect address.
	 * */
	@Override
	public byte configGPIO(int addr , int pos , int val) {
		byte ret_val = 0;
		switch(addr) {
			case SICRegisters.REG_ADDR_GPIO_DIRECTION :
				setGPIOBitDirection(pos , val);
				ret_val = GPIO_Dir;
				break;
			case SICRegisters.REG_ADDR_GPIO_MODE :
				setGPIOBitMode(pos , val);
				ret_val = GPIO_Mode;
				break;
			case SICRegisters.REG_ADDR_GPIO_OUT :
				setGPIOBitOut(pos , val);
				ret_val = GPIO_Out;
				break;
			default :
				// An unknown address writes nothing and returns 0.
				SICLog.i("SIC431x$configGPIO", "the address is incorrect.");
				break;
		}
		return ret_val;
	}
	
	@Override
	public byte getGPIODirection() { return GPIO_Dir; }
	@Override
	public void setGPIODirection(byte GPIO_Dir) {
		this.GPIO_Dir = GPIO_Dir;
		writeRegister(SICRegisters.REG_ADDR_GPIO_DIRECTION, GPIO_Dir);
	}
	@Override
	public void setGPIOBitDirection(int pos , int val) {
		// pos is a bit mask, not a pin number: 0x06 covers bits 1 and 2. Only the low 8 bits
		// survive the cast.
		byte direction = (byte) pos;
		if (val==0) { GPIO_Dir = (byte) (GPIO_Dir & ~direction); }
		else { GPIO_Dir = (byte) (GPIO_Dir | direction); }
		writeRegister(SICRegisters.REG_ADDR_GPIO_DIRECTION, GPIO_Dir);
	}
	
	@Override
	public byte getGPIOMode() { return GPIO_Mode; }
	
	@Override
	public void setGPIOMode(byte GPIO_Mode) {
		this.GPIO_Mode = GPIO_Mode;
		writeRegister(SICRegisters.REG_ADDR_GPIO_MODE, GPIO_Mode);
	}
	
	@Override
	public void setGPIOBitMode(int pos , int val) {
		byte mode = (byte) pos;
		if (val==0) { GPIO_Mode = (byte) (GPIO_Mode & ~mode); }
		else { GPIO_Mode = (byte) (GPIO_Mode | mode); }
		writeRegister(SICRegisters.REG_ADDR_GPIO_MODE, GPIO_Mode);
	}
	
	@Override
	public byte getGPIOOut() { return GPIO_Out; }
	
	@Override
	public void setGPIOOut(byte GPIO_Out) {
		this.GPIO_Out = GPIO_Out;
		writeRegister(SICRegisters.REG_ADDR_GPIO_OUT, GPIO_Out);
	}
	
	@Override
	public void setGPIOBitOut(int pos, int val) {
		byte out = (byte) pos;
		if (val==0) { GPIO_Out = (byte) (GPIO_Out & ~out); }
		else { GPIO_Out = (byte) (GPIO_Out | out); }
		writeRegister(SICRegisters.REG_ADDR_GPIO_OUT, GPIO_Out);
	}
	
	public Byte getGPIOIn() {
		Byte ret_val = null;
		byte[] send_data = new byte[1];
		send_data[0] = SICRegisters.REG_ADDR_GPIO_IN;
		byte[] data = nfcCommunicate(SICCommands.READ_REGISTER_PAGE, send_data);
		try {
			Preconditions.checkElementIndex(0x1, data.length);
			ret_val = data[1];
		} catch (Exception e) {
			SICLog.e("SIC431x$getGPIOIn", "Can not get GPIO input.");
			e.getStackTrace();
		}
		return ret_val;
	}
	
	/**
	 * Set the pin to GPIO input.
	 * <p>
	 * Clears the pin in <b>GPIO_DIRECTION</b> and <b>GPIO_MODE</b>.<br>
	 * GPIO value direction:<br>
	 * 1 → Output<br>
	 * 0 → Input
	 * </p>
	 * @param pin Specified one of all GPIO pins.
	 * */
	public void setPinGPIOInputDirection(int pin) { configGPIO(SICRegisters.REG_ADDR_GPIO_DIRECTION, pin, DIRECTION_INPUT); configGPIO(SICRegisters.REG_ADDR_GPIO_MODE, pin, GPIO_MODE); }

	/**
	 * Set the pin to GPIO output.
	 * <p>
	 * Sets the pin in <b>GPIO_DIRECTION</b> and clears it in <b>GPIO_MODE</b>.<br>
	 * GPIO value direction:<br>
	 * 1 → Output<br>
	 * 0 → Input
	 * </p>
	 * @param pin Specified one of all GPIO pins.
	 * */
	public void setPinGPIOOutputDirection(int pin) { configGPIO(SICRegisters.REG_ADDR_GPIO_DIRECTION, pin, DIRECTION_OUTPUT); configGPIO(SICRegisters.REG_ADDR_GPIO_MODE, pin, GPIO_MODE); }

	/**
	 * Set the pin to function input.
	 * <p>
	 * Clears the pin in <b>GPIO_DIRECTION</b> and sets it in <b>GPIO_MODE</b>.<br>
	 * GPIO value direction:<br>
	 * 1 → Output<br>
	 * 0 → Input
	 * </p>
	 * @param pin Specified one of all GPIO pins.
	 * */
	public void setPinFUNCInputDirection(int pin) { configGPIO(SICRegisters.REG_ADDR_GPIO_DIRECTION, pin, DIRECTION_INPUT); configGPIO(SICRegisters.REG_ADDR_GPIO_MODE, pin, FUNCTION_MODE); }

	/**
	 * Set the pin to function output.
	 * <p>
	 * Sets the pin in <b>GPIO_DIRECTION</b> and <b>GPIO_MODE</b>.<br>
	 * GPIO value direction:<br>
	 * 1 → Output<br>
	 * 0 → Input
	 * </p>
	 * @param pin Specified one of all GPIO pins.
	 * */
	public void setPinFUNCOutputDirection(int pin) { configGPIO(SICRegisters.REG_ADDR_GPIO_DIRECTION, pin, DIRECTION_OUTPUT); configGPIO(SICRegisters.REG_ADDR_GPIO_MODE, pin, FUNCTION_MODE); }

	/**
	 * Set GPIO output logic value to high.
	 * @param pin Specified one of all GPIO pins.
	 * */
	public void setPinGPIOLogicHigh(int pin) { configGPIO(SICRegisters.REG_ADDR_GPIO_OUT, pin, LOGIC_HIGH); }

	/**
	 * Set GPIO output logic value to low.
	 * @param pin Specified one of all GPIO pins.
	 * */
	public void setPinGPIOLogicLow(int pin) { configGPIO(SICRegisters.REG_ADDR_GPIO_OUT, pin, LOGIC_LOW); }

	/**
	 * Get the logic value of pin in GPIO input.
	 * @param pin Specified one of all GPIO pins.
	 * @return <b>1</b>, logic value of pin High.<br>
	 *         <b>0</b>, logic value of pin LOW.<br>
	 *         <b>null</b>, the input can not be read.
	 * */
	public Byte getPinGPIO(int pin) {
		Byte ret_val = null;
		byte[] send_data = new byte[1];
		send_data[0] = SICRegisters.REG_ADDR_GPIO_IN;
		byte[] data = nfcCommunicate(SICCommands.READ_REGISTER_PAGE, send_data);
		try {
			Preconditions.checkElementIndex(0x1, data.length);
			// Returns 1 only if every bit in pin is high; for a multi-bit mask with one low bit,
			// the result is 0.
			ret_val = (data[1] & pin) == pin ? LOGIC_HIGH : LOGIC_LOW;
		} catch (Exception e) {
			SICLog.e("SIC431x$getGPIOIn", "Can not get GPIO input.");
			e.getStackTrace();
		}
		return ret_val;
	}

	/**
	 * Set the logic value of GPIO output toggle.
	 * @param pin pin Specified one of all GPIO pins.
	 * */
	public void setPinGPIOLogicToggle(int pin) {
		// Bits of pin that are high now go low, and the others go high. For example, with output
		// 0x05 and pin 0x06, 0x04 is cleared and 0x02 is set. These are two separate register
		// writes.
		byte logic_low = (byte) (getGPIOOut() & pin);
		byte logic_high = (byte) ((byte) (~(getGPIOOut() & pin)) & pin);
		configGPIO(SICRegisters.REG_ADDR_GPIO_OUT, logic_low, LOGIC_LOW);
		configGPIO(SICRegisters.REG_ADDR_GPIO_OUT, logic_high, LOGIC_HIGH);
	}
	
	public void setGPIOPullup(byte GPIO_Pullup) {
		this.GPIO_Pullup = GPIO_Pullup;
		writeRegister(SICRegisters.REG_ADDR_GPIO_PULLUP, GPIO_Pullup);
	}
	
	public void setGPIOBitPullup(int pos ,int val) {
		byte pullup = (byte) pos;
		if (val==0) { GPIO_Pullup = (byte) (GPIO_Pullup & ~pullup); }
		else { GPIO_Pullup = (byte) (GPIO_Pullup | pullup); }
		writeRegister(SICRegisters.REG_ADDR_GPIO_PULLUP, GPIO_Pullup);
	}
	
	@Override
	public void initUART() { initUART(115200); }
	
	public void initUART(int rate) {
		try {
			int shift = 0x1;
			setUARTBaudRate(rate);
			setUARTStopBits(UART_STOP_BIT_1);
			setUARTParity(UART_PARITY_BIT_NONE);
			setUARTMode((byte) 0x6);
			// SPEED_OF_UART / baud is halved, with shift doubling each time, until it is 48 or
			// less. For 115200: 16, so shift stays 1. For 9600: 192 becomes 96 and then 48, so
			// shift is 4.
			int UARTRateDiv = SPEED_OF_UART / UART_BaudRate;
			for(; UARTRateDiv > 48 ; UARTRateDiv = UARTRateDiv>>1) {
				shift<<=0x1;
			}
			byte[][] send_data = new byte[5][2];
			// UART Stop bits:  parity setting
			send_data[0][0] = SICRegisters.REG_ADDR_UART_FRAME;
			send_data[0][1] = (byte) (UART_StopBits | UART_Parity);
			// UART clock divider 1
			send_data[1][0] = SICRegisters.REG_ADDR_UART_DIVIDER_M;
			send_data[1][1] = (byte) shift;
			// UART clock divider 2
			send_data[2][0] = SICRegisters.REG_ADDR_UART_DIVIDER_N;
			send_data[2][1] = (byte) UARTRateDiv;
			// Combine UART mode bits into GPIO Mode
			send_data[3][0] = SICRegisters.REG_ADDR_GPIO_MODE;
			// ORs into the cached GPIO_Mode and keeps the result in the cache, so later pin calls
			// keep the UART pins. The same goes for GPIO_Dir below.
			send_data[3][1] = GPIO_Mode = (byte) (UART_Mode | GPIO_Mode);
			// Set GPIO Direction bit 1 as output and bit 2 as input
			send_data[4][0] = SICRegisters.REG_ADDR_GPIO_DIRECTION;
			send_data[4][1] = GPIO_Dir = (byte) ((GPIO_Dir | PIN_UART_TX) & ~PIN_UART_RX);
			writeRegisterWithException(send_data);
		} catch (Exception e) {
			if(e != null) { e.getStackTrace();}
		}
	}
	@Override
	public int getUARTBaudRate() { return UART_BaudRate; }
	@Override
	public void setUARTBaudRate(int rate) { UART_BaudRate = rate; }
	@Override
	public byte getUARTStopBits() { return UART_StopBits; }
	@Override
	public void setUARTStopBits(byte stopBits) { UART_StopBits = stopBits; }
	@Override
	public byte getUARTParity() { return UART_Parity; }
	@Override
	public void setUARTParity(byte parity) { UART_Parity = parity; }
	@Override
	public byte getUARTMode() { return UART_Mode; }
	@Override
	public void setUARTMode(byte mode) { UART_Mode = mode; }

	/**
	 * Default receipt.<p>
	 * The send is not completed when the response flag is DISAPPEAR or the tag is not alive.
	 * 
	 * @see com.welsaza.library.nfc.tech.mandatory.TypeA#isSendCompleted()
	 * @return true is success.<br>false is fail.
	 * */
	@Override
	public boolean isSendCompleted() { return (mResponseFlags!=Registers.FLAG_DISAPPEAR && isTagAlive()); }
	
	/**
	 * Separate data and response flag in send receive data.
	 * */
	@Override
	protected void checkDataReceive(byte[] data) {
		super.checkDataReceive(data);
		// Instance the byte array space before separate.
		mDataReceive = new byte[0];
		try {
			Preconditions.checkNotNull(data);
			if (data.length>=0x2) {
				// The payload is kept only when the flag shows neither uplink-empty nor
				// downlink-overflow; byte 0 is the flag and is dropped.
				if (!isUplinkFIFOEmpty() && !isDownlinkFIFOOverflow()) { mDataReceive = new byte[data.length-1]; if (data.length-1!=0) { System.arraycopy(data, 1, mDataReceive, 0, data.length-1); }}
				SICLog.i("SIC431x$checkDataReceive", "Flag : "+getShortFlag(data[0]));
			}
		}
		catch (NullPointerException e) {}
	}
	
	/**
	 * Get received data without the response flag.
	 * 
	 * @return the received data without the response flag
	 * */
	public byte[] getDataReceiveWithoutFlags() { return mDataReceive; }
	
	/**
	 * The response of flag about downlink FIFO overflow.
	 * @return true is overflow.
	 * @return false is no overflow.
	 * */
	public boolean isDownlinkFIFOOverflow() { return (mResponseFlags & (byte) 0x81)==(byte) 0x81; }
	
	/**
	 * The response of flag about uplink FIFO empty.
	 * @return true<br>The uplink FIFO is empty.
	 * @return false<br>The uplink FIFO is not empty.
	 * */
	public boolean isUplinkFIFOEmpty() { return (mResponseFlags & (byte) 0x82)==(byte) 0x82; }
	
	/**
	 * The response of flag about uplink FIFO overflow.
	 * @return true is overflow.
	 * @return false is no overflow.
	 * */
	public boolean isUplinkFIFOOverflow() {return (mResponseFlags & (byte) 0x84)==(byte) 0x84; }
	
	/**
	 * The response of flag about insufficient power to source load.
	 * @return true<br>Insufficient Power to source load.<br>
	 * @return false<br>Normal power to source load.
	 * */
	public boolean isInsufficientPowerToSourceLoad() {return (mResponseFlags & (byte) 0x88)==(byte) 0x88; }
	
	/**
	 * The response of flag about voltage on XVDD drop.
	 * @return true<br>XVDD voltage dropped.<br>
	 * @return false<br>XVDD voltage ready.
	 * */
	public boolean isVoltageOnXVddDrop() { return (mResponseFlags & (byte) 0x90)==(byte) 0x90; }
	
	/**
	 * The response of flag about UART fail.
	 * @return true is fail.
	 * @return false is successful.
	 * */
	public boolean isUARTFail() { return (mResponseFlags & (byte) 0xA0)==(byte) 0xA0; }
	
	/**
	 * The response of power status about super cap ready.
	 * @return true is ready.
	 * @return false is not ready.
	 * */
	public boolean isPowerSuperCapReady() {
		// Each power check does its own 0xB5 exchange; a failed read gives 0, so all bits read as
		// not ready.
		byte super_cap = getPowerStatus();
		return (super_cap & SICRegisters.POWER_STATUS_SCAP_RDY) == SICRegisters.POWER_STATUS_SCAP_RDY;
	}
	
	/**
	 * The response of power status about UART ready.
	 * @return true is ready.
	 * @return false is not ready.
	 * */
	public boolean isPowerUARTReady() {
		byte uart = getPowerStatus();
		return (uart & SICRegisters.POWER_STATUS_UART_RDY) == SICRegisters.POWER_STATUS_UART_RDY;
	}
	
	/**
	 * The response of power status about XVDD ready.
	 * @return true is ready.
	 * @return false is not ready.
	 * */
	public boolean isPowerXVDDReady() {
		byte xvdd = getPowerStatus();
		return (xvdd & SICRegisters.POWER_STATUS_XVDD_RDY) == SICRegisters.POWER_STATUS_XVDD_RDY;
	}
	
	/**
	 * The response of power status about power ready.
	 * @return true is ready.
	 * @return false is not ready.
	 * */
	public boolean isPowerReady() {
		byte power = getPowerStatus();
		return (power & SICRegisters.POWER_STATUS_RSPW_RDY) == SICRegisters.POWER_STATUS_RSPW_RDY;
	}
	
	/**
	 * The response of power status about LDO on.
	 * @return true is on.
	 * @return false is off.
	 * */
	public boolean isPowerLDOOn() {
		byte ldo = getPowerStatus();
		return (ldo & SICRegisters.POWER_STATUS_LDO_ON) == SICRegisters.POWER_STATUS_LDO_ON;
	}
}
