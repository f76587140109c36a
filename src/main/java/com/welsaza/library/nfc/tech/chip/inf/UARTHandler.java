/*
 * Extends the GPIO contract with UART response codes, frame-format values and accessors for baud
 * rate, mode, parity and stop bits, so an implementer must provide both sets of methods.
 */
package com.welsaza.library.nfc.tech.chip.inf;

public interface UARTHandler extends GPIOHandler {

	int ERR_IO_CONTROL_DONE = 0x15;
	int ERR_TRANSFER_VIA_UHF_DONE = 0x45;
	int ERR_WRITE_DONE = 0x35;
	int ERR_EINK_SET_TEXT_DONE = 0x25;

	// error code flag of a UART command response
	int FLAG_ERR_CODE_UCMD = 0x7E;

	int ERR_IO_CONTROL_FAILED = 0x1A;
	int ERR_TRANSFER_VIA_UHF_FAILED = 0x4A;
	int ERR_WRITE_FAILED = 0x3A;
	int ERR_EINK_SET_TEXT_FAILED = 0x2A;
	int ERR_EINK_SET_CLOCK_DONE = 0x26;
	int ERR_EINK_SET_DOWNCOUNT_TIMER_DONE = 0x27;
	int ERR_EINK_SET_CLOCK_FAILED = 0x2B;
	int ERR_EINK_SET_DOWNCOUNT_TIMER_FAILED = 0x2C;
	int ERR_READ_RETURNS_VALUES = 0x55;
	int ERR_READ_FAILED = 0x5A;
	int ERR_UNKNOWN_ERROR = 0xFA;

	byte UART_PARITY_BIT_NONE = 0;
	byte UART_PARITY_BIT_SPACE = 4;
	byte UART_PARITY_BIT_MARK = 5;
	byte UART_PARITY_BIT_EVEN = 6;
	byte UART_PARITY_BIT_ODD = 7;
	byte UART_STOP_BIT_1 = 0;
	byte UART_STOP_BIT_2 = 8;
	/**
	 * Parity sits in bits 0-2 and stop bits in bit 3, so values combine by OR: even parity with
	 * two stop bits is 6 | 8 = 0x0E, and masking with 0x7 returns 6.
	 */
	byte UART_CONFIG_PARITY_BIT = 0x7;
	byte UART_CONFIG_STOP_BIT = 0x8;

	int SPEED_OF_UART = 1843200;

	void initUART();

	void setUARTBaudRate(int rate);
	void setUARTMode(byte mode);
	void setUARTParity(byte parity);
	void setUARTStopBits(byte bit);
	int getUARTBaudRate();
	byte getUARTMode();
	byte getUARTParity();
	byte getUARTStopBits();
}
