/*
 * Describes a GPIO port as one byte per setting: constants give logic levels, mode and direction
 * values and single-bit pin masks, while the methods read or write a whole byte of direction, mode
 * or output or change one bit of it.
 */
package com.welsaza.library.nfc.tech.chip.inf;

public interface GPIOHandler {

	byte LOGIC_HIGH  = 1;
	byte LOGIC_LOW   = 0;
	byte FUNCTION_MODE = 1;
	byte GPIO_MODE   = 0;
	byte DIRECTION_OUTPUT = 1;
	byte DIRECTION_INPUT  = 0;

	byte PIN_RF_DETECT = 1;      // PIN_GPIO_0 // 1 - RF Detect
	byte PIN_UART_RX = 4;        // PIN_GPIO_2 // 2 - RX
	byte PIN_UART_TX = 2;        // PIN_GPIO_1 // 3 - TX
	byte PIN_UART_RTS = 8;       // PIN_GPIO_3 // 4 - RTS
	byte PIN_UART_CTS = 1;       // PIN_GPIO_0 // 5 - CTS
	byte PIN_RF_BUSY = 16;       // PIN_GPIO_4 // 6 - SLEEP (RF Busy)
	byte PIN_PWR_RDY = 32;       // PIN_GPIO_5 // 8 - PWR_RDY
	/**
	 * 0xFFFFFFFF is the int -1, which fits a byte, so this holds 0xFF with all eight pins set.
	 */
	byte PIN_GPIO_ALL = 0xFFFFFFFF; // 0xFF
	byte PIN_GPIO_0  = 0x00000001;
	byte PIN_GPIO_1  = 0x00000002;
	byte PIN_GPIO_2  = 0x00000004;
	byte PIN_GPIO_3  = 0x00000008;
	byte PIN_GPIO_4  = 0x00000010;
	byte PIN_GPIO_5  = 0x00000020;
	byte PIN_GPIO_6  = 0x00000040;
	byte PIN_GPIO_7  = (byte) 0x00000080;

	byte configGPIO(int addr, int pos, int val);

	void setGPIODirection(byte direction);
	void setGPIOMode(byte mode);
	void setGPIOOut(byte data);
	void setGPIOBitDirection(int bit, int value);
	void setGPIOBitMode(int bit, int value);
	void setGPIOBitOut(int bit, int value);
	byte getGPIOOut();
	byte getGPIODirection();
	byte getGPIOMode();

	void syncGPIO();
}
