package com.welsaza.library.nfc.tech.optional;

import android.util.Log;

import com.welsaza.library.nfc.CommandsHandler;
import com.google.common.base.Preconditions;

/**
 * Each command turns a payload into one buffer: a fixed leading byte, then the payload bytes
 * unchanged.
 */
public enum UARTCommands implements CommandsHandler {
    SEND_SINGLE_PACKET(240101) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] bs;
            // The check allows 0 to 63 bytes, so an empty payload passes and yields a one-byte
            // buffer. A 63-byte payload gives 64 bytes.
            if (UARTCommands.checkDataBuffer(data, 1, 63)) {
                int datlen = data.length;
                bs = new byte[datlen + 1];
                // This is the signed byte for 0xF0. The send and receive leading bytes step down
                // by one per constant, from -16 to -9.
                bs[0] = -16;
                System.arraycopy(data, 0, bs, 1, datlen);
            } else {
                // A null or over-long payload gives null rather than an exception, so callers must
                // check the result.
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
                bs[0] = -15;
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
                bs[0] = -14;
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
                bs[0] = -13;
                System.arraycopy(data, 0, bs, 1, datlen);
            } else {
                bs = null;
            }
            return bs;
        }
    },
    RECEIVE_SINGLE_PACKET(240201) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] bs;
            if (UARTCommands.checkDataBuffer(data, 1, 63)) {
                int datlen = data.length;
                bs = new byte[datlen + 1];
                bs[0] = -12;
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
                bs[0] = -11;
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
                bs[0] = -10;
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
                bs[0] = -9;
                System.arraycopy(data, 0, bs, 1, datlen);
            } else {
                bs = null;
            }
            return bs;
        }
    },
    /**
     * WRITE_NDEF and READ_NDEF use -8 and -7, under the same 0 to 63 byte payload rule.
     */
    WRITE_NDEF(240301) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] bs;
            if (UARTCommands.checkDataBuffer(data, 1, 63)) {
                int datlen = data.length;
                bs = new byte[datlen + 1];
                bs[0] = -8;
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
                bs[0] = -7;
                System.arraycopy(data, 0, bs, 1, datlen);
            } else {
                bs = null;
            }
            return bs;
        }
    },
    /**
     * The argument is ignored, and even null gives the single-byte buffer.
     */
    RESET(240401) {
        @Override
        public byte[] getBuffer(byte[] unused) {
            byte[] buffer = {-4};
            return buffer;
        }
    },
    /**
     * Like RESET, this ignores its argument and always returns one byte.
     */
    SLEEP(240402) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = {-3};
            return buffer;
        }
    };

    /**
     * The IDs use a six-digit form; the middle two digits group the constants, as 01 for send and
     * 04 for reset and sleep.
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
            // A start of min_size - 1 turns the lower bound inclusive of zero, so the length must
            // lie in 0 to max_size.
            Preconditions.checkPositionIndexes(min_size-1, data.length, max_size);
        } catch (Exception e) {
            // Failures are only logged and reported as false.
            Log.e("UARTCommands$checkDataBuffer", e.getMessage());
            returnedValue = false;
        }
        return returnedValue;
    }

    @Override
    public abstract byte[] getBuffer(byte[] data);
}
