package com.welsaza.library.nfc.tech.chip;

import com.welsaza.library.nfc.tech.Registers;

/**
 * Register addresses and the bit masks for each register, as bytes so they can be placed straight
 * into command buffers.
 */
public interface SICRegisters extends Registers {
	byte BIT_0                                      = 0x01;
	byte BIT_1                                      = 0x02;
	byte BIT_2                                      = 0x04;
	byte BIT_3                                      = 0x08;
	byte BIT_4                                      = 0x10;
	byte BIT_5                                      = 0x20;
	byte BIT_6                                      = 0x40;
	/**
	 * The cast is needed because 0x80 does not fit a signed byte; the stored value is negative.
	 */
	byte BIT_7                                      = (byte) 0x80;
	byte BIT_N                                      = 0x00;

	byte REG_ADDR_UART_STATUS                       = 0x00;
	byte UART_STATUS_UL_FF_OVF                      = BIT_0; // bit 0, Uplink FIFO overflow flag // 0 - Uplink FIFO *not* overflow, 1 - Uplink FIFO overflowed
	byte UART_STATUS_UL_FF_EMT                      = BIT_1; // bit 1, Uplink FIFO empty flag // 0 - Uplink FIFO *not* empty, 1 - Uplink FIFO *is* empty
	byte UART_STATUS_DL_FF_OVF                      = BIT_2; // bit 2, Downlink FIFO overflow flag // 0 - Downlink FIFO *not* overflow, 1 - Downlink FIFO overflowed
	byte UART_STATUS_DL_FF_EMT                      = BIT_3; // bit 3, Downlink FIFO empty flag // 0 - Downlink FIFO *not* empty, 1 - Downlink FIFO *is* empty 
	byte UART_STATUS_RTS                            = BIT_4; // bit 4, UART output signal RTS status // 0 - RTS = 1, 1 - RTS = 0
	byte UART_STATUS_CTS                            = BIT_5; // bit 5, UART input signal CTS status // 0 - CTS = 1, 1 - CTS = 0

	byte REG_ADDR_POWER_STATUS                      = 0x01;
	byte POWER_STATUS_LDO_ON                        = BIT_0; // bit 0, LDO enable flag // 0 - Disable, 1 - Enable
	byte POWER_STATUS_RSPW_RDY                      = BIT_1; // bit 1, Field detection flag // 0 - No field detected, 1 - Field detected but LDO is *not* on (refer to bit 0)
	byte POWER_STATUS_XVDD_RDY                      = BIT_2; // bit 2, LDO power ready flag // 0 - XVDD is *not* ready, 1 - XVDD is ready (refer to bit 0)
	byte POWER_STATUS_UART_RDY                      = BIT_3; // bit 3, UART access ready flag // 0 - UART *not* ready, 1 - UART ready (refer to bit 0)
	byte POWER_STATUS_SCAP_RDY                      = BIT_4; // bit 4, Supercap power ready flag // 0 - SCAP is *not* ready, 1 - SCAP is ready (refer to bit 0)

	byte REG_ADDR_TRXRU_RESPONSE_TIME               = 0x03;
	/*
	 * TRXRU Response Time (typical value) : RF EMD pattern & TR2 setting
	 */
	byte  TRXRU_RESPONSE_TIME_1_MS                  = (byte) 0x00; // RUNIT -> EMD -> no TR2 -> 01 ms for reader unit timing
	byte  TRXRU_RESPONSE_TIME_2_MS                  = (byte) 0x01; // RUNIT -> EMD -> use TR2 -> 02 ms for reader unit timing
	byte  TRXRU_RESPONSE_TIME_4_MS                  = (byte) 0x02; // 04 ms for reader unit timing
	byte  TRXRU_RESPONSE_TIME_8_MS                  = (byte) 0x03; // 08 ms for reader unit timing
	byte  TRXRU_RESPONSE_TIME_16_MS                 = (byte) 0x04; // 16 ms for reader unit timing
	byte  TRXRU_RESPONSE_TIME_32_MS                 = (byte) 0x05; // 32 ms for reader unit timing
	byte  TRXRU_RESPONSE_TIME_64_MS                 = (byte) 0x06; // RUNIT -> EMD ->         -> 64 ms for reader unit timing
	byte  TRXRU_RESPONSE_TIME_128_MS                = (byte) 0x07; // RUNIT ->     -> no TR2 -> 128 ms for reader unit timing
	byte  TRXRU_RESPONSE_TIME_256_MS                = (byte) 0x08; // RUNIT ->     -> use TR2 -> 256 ms for reader unit timing
	byte  TRXRU_RESPONSE_TIME_512_MS                = (byte) 0x09; // RUNIT ->     ->          -> 512 ms for reader unit timing
	byte  TRXRU_RESPONSE_TIME_1024_MS               = (byte) 0x0A;
	byte  TRXRU_RESPONSE_TIME_2048_MS               = (byte) 0x0B;
	byte  TRXRU_RESPONSE_TIME_4096_MS               = (byte) 0x0C;
	// others reserved

	byte REG_ADDR_UART_FRAME                        = 0x04;
	/*
	 *  UART Frame Setting
	 */
	byte UART_FRAME_STOP_1_BIT                      = BIT_N; // bit 3, UART stop format (note)// [0] 1 bit stop bit format // 1 - 2 bits stop bit format (notes: 2 bits ONLY work for parity bit = None)
	/**
	 * Stop bit and parity share the frame register: bit 3 is the stop format and bits 0 to 2 are
	 * parity, so they can be ORed, for example EVEN | STOP_2_BIT is 0x0E.
	 */
	byte UART_FRAME_STOP_2_BIT                      = BIT_3; // bit 3, UART stop format (note)// [0] 1 bit stop bit format // 1 - 2 bits stop bit format (notes: 2 bits ONLY work for parity bit = None)
	/**
	 * NONE and STOP_1_BIT are zero, so ORing them in changes nothing; they only document the
	 * default.
	 */
	byte UART_FRAME_PARITY_NONE                     = BIT_N; // bit 0-2, UART parity option // [000] - None // [101] - Mark // [110] - Even // [111] - Odd
	byte UART_FRAME_PARITY_SPACE                    = BIT_2; // bit 0-2, UART parity option // [100] - Space // [101] - Mark // [110] - Even // [111] - Odd
	byte UART_FRAME_PARITY_MARK                     = BIT_2 | BIT_0; // bit 0-2, UART parity option // [000] - None // [101] - Mark // [110] - Even // [111] - Odd
	byte UART_FRAME_PARITY_EVEN                     = BIT_2 | BIT_1; // bit 0-2, UART parity option // [000] - None // [101] - Mark // [110] - Even // [111] - Odd
	byte UART_FRAME_PARITY_ODD                      = BIT_0 | BIT_1 | BIT_2; // bit 0-2, UART parity option // [000] - None // [101] - Mark // [110] - Even // [111] - Odd

	byte REG_ADDR_UART_DIVIDER_M                    = 0x05;
	/*
	 *  UART Divider (Baud Rate Control)
	 *  To control baud rate setting by N and M, the range of N and M are 1~255 and based on 2.5MHz clock
	 *
	 *  e.g. If (N, M) = (N_times, 1), with 2.5MHz clock divider, then the possible baud rate range 38400bit/s to 9600 bit/s.
	 *       If (N, M) = (N_times, 2), with 2.5MHz clock divider, then the possible baud rate range 1200bit/s to 600 bit/s.
	 */

	byte REG_ADDR_UART_DIVIDER_N                    = 0x06;
	/*
	 *  UART Divider (Baud Rate Control)
	 *  To control baud rate setting by N and M, the range of N and M are 1~255 and based on 2.5MHz clock
	 *
	 *  e.g. If (N, M) = (N_times, 1), with 2.5MHz clock divider, then the possible baud rate range 38400bit/s to 9600 bit/s.
	 *       If (N, M) = (N_times, 2), with 2.5MHz clock divider, then the possible baud rate range 1200bit/s to 600 bit/s.
	 */

	byte REG_ADDR_OSC_TUNING                        = 0x07;
	/*
	 *  OSC Tuning
	 *  LSB 4 bits OSC Tuning for OSC
	 */
	byte OSC_TUNING_HIGHEST                         = (byte) 0x00; // 0000 - Frequency is 1.0968MHz
	/**
	 * Only the low 4 bits are used, so valid values run 0x00 to 0x0F; a higher value is a lower
	 * frequency.
	 */
	byte OSC_TUNING_LOWEST                          = (byte) 0x0F; // 1111 - Frequency is 0.9360MHz

	byte REG_ADDR_GPIO_DIRECTION                    = 0x08;
	/*
	 *  GPIO Direction
	 *  1 - output, 0 - input. Even if VDD_IO is No Used, GPIO still default one input.
	 */

	byte REG_ADDR_GPIO_MODE                         = 0x09;
	/*
	 *  GPIO Mode
	 *  1 - FUNCTION_MODE, 0 - GPIO_MODE. Even if VDD_IO is No Used, GPIO still default GPIO_MODE.
	 */

	byte REG_ADDR_GPIO_OUT                          = 0x0A;
	/*
	 *  GPIO Output
	 *  1 - HIGH, 0 - LOW. Even if VDD_IO is No Used, GPIO still ouput and log default LOW.
	 */

	byte REG_ADDR_GPIO_IN                           = 0x0B;
	/*
	 *  GPIO Input
	 *  1 - HIGH, 0 - LOW. Even if VDD_IO is NC, GPIO still read as input and log default LOW.
	 */

	byte REG_ADDR_GPIO_PULLUP                       = 0x0C;
	/*
	 *  GPIO Pull-Up (Used for VDD_IO)
	 *  1 - Pull-Up , 0 - Disable.
	 */

	byte REG_ADDR_PERIPHERAL_CONFIG                 = 0x0D;
	/*
	 *  Peripheral Config.
	 */
	byte PERIPHERAL_CONFIG_OSC_EN                   = BIT_0;
	byte PERIPHERAL_CONFIG_LDO_EN                   = BIT_1;
	byte PERIPHERAL_CONFIG_PWCHK_EN                 = BIT_2;
	/**
	 * The power levels are a two-bit field in bits 4 and 5: 00, 01, 10, 11 select 500, 1250, 2500
	 * and 5000 uA.
	 */
	byte PERIPHERAL_CONFIG_PW_LV_500_UA             = BIT_N;
	byte PERIPHERAL_CONFIG_PW_LV_1250_UA            = BIT_4;
	byte PERIPHERAL_CONFIG_PW_LV_2500_UA            = BIT_5;
	byte PERIPHERAL_CONFIG_PW_LV_5000_UA            = BIT_4 | BIT_5;

	byte REG_ADDR_PERIPHERAL_ADJUSTMENT             = 0x0E;
	byte PERIPHERAL_ADJUSTMENT_2B_FLAG              = BIT_0;
	/**
	 * The zero constants stand for the cleared bit; use the BIT_2 and BIT_1 forms to pick the
	 * other level.
	 */
	byte PERIPHERAL_ADJUSTMENT_LDO_D_LV_2_4         = BIT_N;
	byte PERIPHERAL_ADJUSTMENT_LDO_D_LV_2_7         = BIT_2;
	byte PERIPHERAL_ADJUSTMENT_RFLM_LV_5_2          = BIT_N;
	byte PERIPHERAL_ADJUSTMENT_RFLM_LV_6_5          = BIT_1;

	byte FLAG_B_NAK                                 = (byte) 0x80;
	byte FLAG_B_ACK                                 = 0x1A; // Positive
	/**
	 *
	 * Memorized instance of the fields of 6th byte (Negative & Options)
	 *
	 */
	byte FLAG_B_NAK_XVDD_DROP                       = BIT_4;  // b‘00010000’ (more priority than BIT_5, BIT_3, BIT_1 and BIT_0)
	byte FLAG_B_NAK_UART_FAIL                       = BIT_5;  // b‘00100000’ (more priority than BIT_3, BIT_1 and BIT_0, less than BIT_4)
	byte FLAG_B_NAK_RSPW_LOW                        = BIT_3;  // b‘00001000’ (more priority than BIT_1 and BIT_0, less than BIT_4 and BIT_5)
	byte FLAG_B_NAK_UL_FIFO_EMP                     = BIT_1;  // b‘00000010’ (more priority than BIT_0, less than BIT_3, BIT_4 and BIT_5)
	byte FLAG_B_NAK_UL_FIFO_OVF                     = BIT_2;  // b‘00000100’ (more priority than BIT_1, BIT_0, less than BIT_3, BIT_4 and BIT_5)
	byte FLAG_B_NAK_DL_FIFO_OVF                     = BIT_0;  // b‘00000001’ (less than BIT_1, BIT_3, BIT_4 and BIT_5)

	/**
	 *
	 * Memorized instance of the fields of 6th byte (Cleared)
	 *
	 */
	byte FLAG_C_FLUSH_TX_FIFO                       = 0x01;
	byte FLAG_C_FLUSH_RX_FIFO                       = 0x02;
	byte FLAG_C_CLEAR_PWR_LOW_FLAG                  = 0x04;
	byte FLAG_C_CLEAR_XVDD_DROP_FLAG                = 0x08;
	byte FLAG_C_CLEAR_OSC_STOP_FLAG                 = 0x10;

	/**
	 *
	 * Memorized instance of the fields of the 4 packets (Analog settings)
	 *
	 */
	byte ANALOG_CONFIG_RF_LIMIT_LEVEL               = BIT_7;
	byte ANALOG_CONFIG_SCAP_LEVEL                   = BIT_6;
	byte ANALOG_CONFIG_SCAP_ENABLE                  = BIT_5;
	byte ANALOG_CONFIG_LDO_ENABLE                   = BIT_4;
	byte ANALOG_CONFIG_LDO_DROP_LEV                 = BIT_3;
	/**
	 * These three share the mask of bits 0 to 2 because each is a field in a different analog
	 * packet; the value is only meaningful with its packet.
	 */
	byte ANALOG_CONFIG_PWR_LEV                      = BIT_0 | BIT_1 | BIT_2;
	byte ANALOG_CONFIG_OSC_EN                       = BIT_0 | BIT_1 | BIT_2;
	byte ANALOG_CONFIG_RE_DET_LEV                   = BIT_0 | BIT_1 | BIT_2;
}
