/*
 * Constants for STM32 work: bootloader reply flags, pin bit masks and two-byte erase selectors,
 * inherited alongside UARTHandler.
 */
package com.welsaza.library.nfc.tech.chip.mcu;

import com.welsaza.library.nfc.tech.chip.inf.UARTHandler;

public interface STM32Registers extends UARTHandler {
    //Global
    int FLAG_BL_ACK = 0x79;
    int FLAG_BL_NACK = 0x1F;
    int FLAG_BL_NULL = 0x00;
    //Pinout
    byte RESETPIN = (byte) 0x80;
    byte BOOT0PIN = (byte) 0x20;
    /**
     * STM32Commands matches this exact array by reference, not by contents.
     */
    byte[] EREASE_MEMORY_TOTAL_MASS = new byte[]{(byte) 0xFF, 0x00};
    byte[] EXTENDED_EREASE_MEMORY_GLOBAL_MASS = new byte[]{(byte) 0xFF, (byte) 0xFF};
    byte[] EXTENDED_EREASE_MEMORY_BANK_1 = new byte[]{(byte) 0xFF, (byte) 0xFE};
    byte[] EXTENDED_EREASE_MEMORY_BANK_2 = new byte[]{(byte) 0xFF, (byte) 0xFD};
}
