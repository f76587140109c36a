/*
 * Maps each UART command to a frame builder. Most constants prefix a 0-to-63-byte payload with one
 * command byte, while RESET and SLEEP return one fixed byte and ignore their argument. The payload
 * rule is shared through checkDataBuffer, which logs and returns false instead of throwing, so
 * getBuffer returns null for a bad payload. Each constant also carries a numeric ID given at
 * construction and returned by getID.
 */
package com.welsaza.library.nfc.tech.optional;

import android.util.Log;

import com.welsaza.library.nfc.CommandsHandler;
import com.google.common.base.Preconditions;

/**
 * Each constant supplies its own getBuffer body, because the interface method is redeclared
 * abstract at the end.
 */
public enum UARTCommands implements CommandsHandler {
    SEND_SINGLE_PACKET(240101) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] bs;
            // With bounds 1 and 63, an accepted payload is 0 to 63 bytes, so the frame is 1 to 64
            // bytes; a 3-byte payload gives a 4-byte frame starting with 0xF0.
            if (UARTCommands.checkDataBuffer(data, 1, 63)) {
                int datlen = data.length;
                bs = new byte[datlen + 1];
                // The send and receive leading bytes step up by one per constant, from 0xF0 to
                // 0xF7.
                bs[0] = (byte) 0xF0;
                System.arraycopy(data, 0, bs, 1, datlen);
            } else {
                // Null data or more than 63 bytes gives null rather than an exception, so callers
                // must check the result.
                bs = null;
            }
            return bs;
        }
    },
    SEND_SINGLE_PACKET_WITH_ACK(240102) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] bs;
            if (UARTCommands.checkDataBuffer(data, 1, 63)) {
                int datlen = data.length;
                bs = new byte[datlen + 1];
                // Same layout as SEND_SINGLE_PACKET; only the leading byte differs.
                bs[0] = (byte) 0xF1;
                System.arraycopy(data, 0, bs, 1, datlen);
            } else {
                bs = null;
            }
            return bs;
        }
    },
    SEND_MULTIPLE_PACKET(240103) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] bs;
            if (UARTCommands.checkDataBuffer(data, 1, 63)) {
                int datlen = data.length;
                bs = new byte[datlen + 1];
                // The multiple-packet variants apply the same 63-byte limit per call, so one frame
                // never carries more than 63 payload bytes.
                bs[0] = (byte) 0xF2;
                System.arraycopy(data, 0, bs, 1, datlen);
            } else {
                bs = null;
            }
            return bs;
        }
    },
    SEND_MULTIPLE_PACKET_WITH_ACK(240104) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] bs;
            if (UARTCommands.checkDataBuffer(data, 1, 63)) {
                int datlen = data.length;
                bs = new byte[datlen + 1];
                bs[0] = (byte) 0xF3;
                System.arraycopy(data, 0, bs, 1, datlen);
            } else {
                bs = null;
            }
            return bs;
        }
    },
    /**
     * The receive constants also check and copy a payload, so their frames carry 0 to 63 bytes
     * after the command byte just as the send ones do.
     */
    RECEIVE_SINGLE_PACKET(240201) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] bs;
            if (UARTCommands.checkDataBuffer(data, 1, 63)) {
                int datlen = data.length;
                bs = new byte[datlen + 1];
                bs[0] = (byte) 0xF4;
                System.arraycopy(data, 0, bs, 1, datlen);
            } else {
                bs = null;
            }
            return bs;
        }
    },
    RECEIVE_SINGLE_PACKET_WITH_ACK(240202) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] bs;
            if (UARTCommands.checkDataBuffer(data, 1, 63)) {
                int datlen = data.length;
                bs = new byte[datlen + 1];
                bs[0] = (byte) 0xF5;
                System.arraycopy(data, 0, bs, 1, datlen);
            } else {
                bs = null;
            }
            return bs;
        }
    },
    RECEIVE_MULTIPLE_PACKET(240203) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] bs;
            if (UARTCommands.checkDataBuffer(data, 1, 63)) {
                int datlen = data.length;
                bs = new byte[datlen + 1];
                // Copying into a fresh array leaves the caller's data untouched.
                bs[0] = (byte) 0xF6;
                System.arraycopy(data, 0, bs, 1, datlen);
            } else {
                bs = null;
            }
            return bs;
        }
    },
    RECEIVE_MULTIPLE_PACKET_WITH_ACK(240204) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] bs;
            if (UARTCommands.checkDataBuffer(data, 1, 63)) {
                int datlen = data.length;
                bs = new byte[datlen + 1];
                bs[0] = (byte) 0xF7;
                System.arraycopy(data, 0, bs, 1, datlen);
            } else {
                bs = null;
            }
            return bs;
        }
    },
    /**
     * WRITE_NDEF and READ_NDEF use 0xF8 and 0xF9, under the same 0 to 63 byte payload rule.
     */
    WRITE_NDEF(240301) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] bs;
            if (UARTCommands.checkDataBuffer(data, 1, 63)) {
                // An empty array passes the check and yields the single byte 0xF8.
                int datlen = data.length;
                bs = new byte[datlen + 1];
                bs[0] = (byte) 0xF8;
                System.arraycopy(data, 0, bs, 1, datlen);
            } else {
                bs = null;
            }
            return bs;
        }
    },
    READ_NDEF(240302) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] bs;
            if (UARTCommands.checkDataBuffer(data, 1, 63)) {
                int datlen = data.length;
                bs = new byte[datlen + 1];
                // Same rule as WRITE_NDEF, with leading byte 0xF9.
                bs[0] = (byte) 0xF9;
                System.arraycopy(data, 0, bs, 1, datlen);
            } else {
                bs = null;
            }
            return bs;
        }
    },
    RESET(240401) {
        @Override
        public byte[] getBuffer(byte[] unused) {
            // The argument is never read, so null is accepted, and each call returns a new
            // one-byte array.
            byte[] buffer = {(byte) 0xFC};
            return buffer;
        }
    },
    SLEEP(240402) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Like RESET, SLEEP skips checkDataBuffer, so any argument, including null or more
            // than 63 bytes, is ignored.
            byte[] buffer = {(byte) 0xFD};
            return buffer;
        }
    };

    /**
     * Fixed per constant and separate from the leading byte that getBuffer writes.
     */
    private final int commandID;

    UARTCommands(int id) {
        this.commandID = id;
    }

    public int getID() {
        return commandID;
    }

    // Checks that data is non-null and its length lies within [min_size - 1, max_size]
    private static boolean checkDataBuffer(byte[] data, int min_size, int max_size) {
        boolean returnedValue = true;
        try {
            Preconditions.checkNotNull(data);
            // checkPositionIndexes requires 0 <= min_size-1 <= data.length <= max_size; with (1,
            // 63) a 64-byte array throws IndexOutOfBoundsException.
            Preconditions.checkPositionIndexes(min_size-1, data.length, max_size);
        } catch (Exception e) {
            // Both the null check and the range check end here, so either failure is logged under
            // this tag and returns false.
            Log.e("UARTCommands$checkDataBuffer", e.getMessage());
            returnedValue = false;
        }
        return returnedValue;
    }

    /**
     * Redeclared abstract so the bodies in the constants above are the only implementations.
     */
    @Override
    public abstract byte[] getBuffer(byte[] data);
}
