/*
 * A one-method contract that maps a command byte array to a returned byte buffer.
 */
package com.welsaza.library.nfc;

public  interface CommandsHandler {
    public byte[] getBuffer(byte[] cmd);
}
