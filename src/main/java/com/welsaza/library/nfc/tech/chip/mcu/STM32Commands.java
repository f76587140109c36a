/*
 * Builds the byte frames sent to an STM32 microcontroller, with one enum constant per command,
 * each overriding getBuffer to turn a caller's payload into the bytes to transmit. The
 * low-numbered commands put the low byte of their ID first. Where they take a payload,
 * checkDataBuffer checks its length first, and getBuffer returns null when that check fails. EINK
 * and POSTER also close the frame with an XOR byte from xorCheckSum. The bootloader constants
 * never write their own ID into a frame. They return fixed bytes, an empty array, null, or a frame
 * built from the payload, mostly closed by a Tools.checkSum byte.
 */
package com.welsaza.library.nfc.tech.chip.mcu;

import android.util.Log;

import com.welsaza.library.nfc.CommandsHandler;
import com.google.common.base.Preconditions;
import com.welsaza.library.utils.Tools;

public enum STM32Commands implements CommandsHandler {
    GET_FIRMWARE_VERSION(0x10) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Ignores data, so null is accepted here. The cast keeps only the low byte of the ID,
            // giving {0x10}. The other payload-less commands down to ADC work the same way.
            return new byte[]{(byte) getID()};
        }
    },
    GET_UID(0x11) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[]{(byte) getID()};
        }
    },
    GET_BOARD_ID(0x12) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[]{(byte) getID()};
        }
    },
    GET_APPLICATION_ID(0x13) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[]{(byte) getID()};
        }
    },
    GET_AUTHEN(0x14) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[]{(byte) getID()};
        }
    },
    SET_BOOTLOADER_OFF(0x18) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[]{(byte) getID()};
        }
    },
    SET_BOOTLOADER_ON(0x19) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[]{(byte) getID()};
        }
    },
    AUTHEN_APPLICATION(0x1A) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Stays null when the payload is null, empty or longer than four bytes, so callers get
            // null rather than an exception.
            byte[] buffer = null;
            // Password must be 1 to 4 bytes; a shorter one is padded with zeros to 4.
            if (checkDataBuffer(data, 0x01, 0x04)) {
                buffer = new byte[0x05]; // CMD + Password
                buffer[0x00] = (byte) getID();
                // Copies only data.length bytes, so a two-byte password {0x31, 0x32} gives {0x1A,
                // 0x31, 0x32, 0x00, 0x00}.
                System.arraycopy(data, 0x00, buffer, 0x01, data.length);
            }
            return buffer;
        }
    },
    CHANGE_PASSWORD(0x1B) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = null;
            // Data may be 1 to 8 bytes (old and new password); a shorter array is padded with
            // zeros to 8.
            if (checkDataBuffer(data, 0x01, 0x08)) {
                buffer = new byte[0x09]; // CMD + Password + NewPassword
                buffer[0x00] = (byte) getID();
                // Nothing marks where the old password ends and the new one begins: a three-byte
                // input fills bytes 1 to 3 and leaves bytes 4 to 8 zero.
                System.arraycopy(data, 0x00, buffer, 0x01, data.length);
            }
            return buffer;
        }
    },
    GET_REGISTER(0x20) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = null;
            // Accepts one or two bytes. Unlike the password commands, the frame is not padded, so
            // its length follows the payload: {0x05} gives {0x20, 0x05}.
            if (checkDataBuffer(data, 0x01, 0x02)) {
                buffer = new byte[data.length + 0x01];
                buffer[0x00] = (byte) getID();
                System.arraycopy(data, 0x00, buffer, 0x01, data.length);
            }
            return buffer;
        }
    },
    SET_REGISTER(0x21) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = null;
            if (checkDataBuffer(data, 0x01, 0x02)) {
                buffer = new byte[data.length + 0x01];
                buffer[0x00] = (byte) getID();
                System.arraycopy(data, 0x00, buffer, 0x01, data.length);
            }
            return buffer;
        }
    },
    SET_PIN(0x22) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = null;
            if (checkDataBuffer(data, 0x01, 0x02)) {
                buffer = new byte[data.length + 0x01];
                buffer[0x00] = (byte) getID();
                System.arraycopy(data, 0x00, buffer, 0x01, data.length);
            }
            return buffer;
        }
    },
    TIMER(0x23) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = null;
            // Payload of 1 to 63 bytes; anything else, including null, yields null.
            if (checkDataBuffer(data, 0x01, 0x3F)) {
                buffer = new byte[data.length + 0x01];
                buffer[0x00] = (byte) getID();
                System.arraycopy(data, 0x00, buffer, 0x01, data.length);
            }
            return buffer;
        }
    },
    GPIO(0x24) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = null;
            if (checkDataBuffer(data, 0x01, 0x3F)) {
                buffer = new byte[data.length + 0x01];
                buffer[0x00] = (byte) getID();
                System.arraycopy(data, 0x00, buffer, 0x01, data.length);
            }
            return buffer;
        }
    },
    UART(0x25) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = null;
            if (checkDataBuffer(data, 0x01, 0x3F)) {
                buffer = new byte[data.length + 0x01];
                buffer[0x00] = (byte) getID();
                System.arraycopy(data, 0x00, buffer, 0x01, data.length);
            }
            return buffer;
        }
    },
    SPI(0x26) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = null;
            if (checkDataBuffer(data, 0x01, 0x3F)) {
                buffer = new byte[data.length + 0x01];
                buffer[0x00] = (byte) getID();
                System.arraycopy(data, 0x00, buffer, 0x01, data.length);
            }
            return buffer;
        }
    },
    I2C(0x27) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = null;
            if (checkDataBuffer(data, 0x01, 0x3F)) {
                buffer = new byte[data.length + 0x01];
                buffer[0x00] = (byte) getID();
                System.arraycopy(data, 0x00, buffer, 0x01, data.length);
            }
            return buffer;
        }
    },
    GET_ATTRIBUTE(0x28) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = null;
            if (checkDataBuffer(data, 0x01, 0x3F)) {
                buffer = new byte[data.length + 0x01];
                buffer[0x00] = (byte) getID();
                System.arraycopy(data, 0x00, buffer, 0x01, data.length);
            }
            return buffer;
        }
    },
    SET_ATTRIBUTE(0x29) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = null;
            if (checkDataBuffer(data, 0x01, 0x3F)) {
                buffer = new byte[data.length + 0x01];
                buffer[0x00] = (byte) getID();
                System.arraycopy(data, 0x00, buffer, 0x01, data.length);
            }
            return buffer;
        }
    },
    UHF(0x2C) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = null;
            if (checkDataBuffer(data, 0x01, 0x3F)) {
                buffer = new byte[data.length + 0x01];
                buffer[0x00] = (byte) getID();
                System.arraycopy(data, 0x00, buffer, 0x01, data.length);
            }
            return buffer;
        }
    },
    ADC(0x2D) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[]{(byte) getID()};
        }
    },
    EINK(0x2E) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = null;
            if (checkDataBuffer(data, 0x01, 0x3F)) {
                // The frame is the ID, the payload length minus one, the payload, then an XOR
                // byte, hence three bytes more than the payload.
                buffer = new byte[data.length + 0x03];
                buffer[0x00] = (byte) getID();
                // Stores the length minus one, so a one-byte payload gives 0x00 and a 63-byte
                // payload gives 0x3E.
                buffer[0x01] = (byte) (data.length - 0x01);
                System.arraycopy(data, 0x00, buffer, 0x02, data.length);
                // With offset 1 and size L-1, xorCheckSum folds indices 1 to L-2: the length byte
                // and the payload, but not the ID or the checksum slot. For example, payload
                // {0xA0, 0x05} gives {0x2E, 0x01, 0xA0, 0x05, 0xA4}.
                buffer[buffer.length - 0x01] = xorCheckSum(buffer, 0x01, buffer.length - 0x01);
            }
            return buffer;
        }
    },
    TAPIT(0x2F) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = null;
            if (checkDataBuffer(data, 0x01, 0x3F)) {
                buffer = new byte[data.length + 0x01];
                buffer[0x00] = (byte) getID();
                System.arraycopy(data, 0x00, buffer, 0x01, data.length);
            }
            return buffer;
        }
    },
    POSTER(0x30) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = null;
            if (checkDataBuffer(data, 0x01, 0x3F)) {
                buffer = new byte[data.length + 0x02];
                buffer[0x00] = (byte) getID();
                System.arraycopy(data, 0x00, buffer, 0x01, data.length);
                // Here the XOR starts at offset 0 over the full length, so the command ID is
                // included: payload {0x01} gives {0x30, 0x01, 0x31}.
                buffer[buffer.length - 0x01] = xorCheckSum(buffer, 0x00, buffer.length);
            }
            return buffer;
        }
    },
    BOOTLOADER(0x4E3F5) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Returns an empty array, not null, unlike BOOTLOADER_INIT.
            return new byte[0x00];
        }
    },
    BOOTLOADER_INIT(0x4E3F6) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Always null whatever the input, so code sending these buffers has to handle null
            // here as well as for rejected payloads.
            return null;
        }
    },
    ENTER_BOOTLOADER(0x4E3F7) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[]{(byte) 0x7F};
        }
    },
    BOOTLOADER_GET(0x4E5E8) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // A fixed byte followed by its bitwise complement, 0x00 and 0xFF here. Each two-byte
            // fixed frame below follows the same pattern.
            return new byte[]{0x00, (byte) 0xFF};
        }
    },
    BOOTLOADER_GET_VERSION(0x4E5F2) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[]{0x01, (byte) 0xFE};
        }
    },
    BOOTLOADER_GET_ID(0x4E5FC) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[]{0x02, (byte) 0xFD};
        }
    },
    BOOTLOADER_READ_MEMORY(0x4E656) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[0x00];
        }
    },
    BOOTLOADER_READ_MEMORY_INIT(0x4E657) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[]{0x11, (byte) 0xEE};
        }
    },
    BOOTLOADER_READ_MEMORY_ADDRESS(0x4E658) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Needs at least four payload bytes. Extra bytes are ignored; fewer throw
            // ArrayIndexOutOfBoundsException, and null throws NullPointerException.
            return bootloaderAddress(data);
        }
    },
    BOOTLOADER_READ_MEMORY_BYTES(0x4E659) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Uses only the first byte, as the count passed to bootloaderBytes. A null or empty
            // array throws.
            return bootloaderBytes(data[0x00]);
        }
    },
    BOOTLOADER_GO(0x4E6BA) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[0x00];
        }
    },
    BOOTLOADER_GO_INIT(0x4E6BB) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[]{0x21, (byte) 0xDE};
        }
    },
    BOOTLOADER_GO_ADDRESS(0x4E6BC) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return bootloaderAddress(data);
        }
    },
    BOOTLOADER_WRITE_MEMORY(0x4E71E) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[0x00];
        }
    },
    BOOTLOADER_WRITE_MEMORY_INIT(0x4E71F) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[]{0x31, (byte) 0xCE};
        }
    },
    BOOTLOADER_WRITE_MEMORY_ADDRESS(0x4E720) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return bootloaderAddress(data);
        }
    },
    BOOTLOADER_WRITE_MEMORY_BYTES(0x4E721) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Wraps the whole payload in a length byte and a checksum through bootloaderAction.
            return bootloaderAction(data);
        }
    },
    BOOTLOADER_ERASE_MEMORY(0x4E796) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[0x00];
        }
    },
    BOOTLOADER_ERASE_MEMORY_INIT(0x4E797) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[]{0x43, (byte) 0xBC};
        }
    },
    BOOTLOADER_ERASE_MEMORY_ACTION(0x4E798) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Compares references, not contents. Only the shared EREASE_MEMORY_TOTAL_MASS array
            // itself passes through, and the result is that same array, so writing into it alters
            // the constant. An equal copy goes through bootloaderAction instead.
            if (data == STM32Registers.EREASE_MEMORY_TOTAL_MASS) {
                return data;
            }
            return bootloaderAction(data);
        }
    },
    BOOTLOADER_EXTENDED_ERASE_MEMORY(0x4E7A0) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[0x00];
        }
    },
    BOOTLOADER_EXTENDED_ERASE_MEMORY_INIT(0x4E7A1) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[]{0x44, (byte) 0xBB};
        }
    },
    BOOTLOADER_EXTENDED_ERASE_MEMORY_ACTION(0x4E7A2) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Keeps only the first two payload bytes; fewer than two throws. Tools.checkSum reads
            // the array while its third slot is still zero.
            byte[] action = new byte[0x03];
            action[0x00] = data[0x00];
            action[0x01] = data[0x01];
            action[0x02] = Tools.checkSum(action);
            return action;
        }
    },
    BOOTLOADER_WRITE_PROTECT_SECTORS(0x4E85E) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[0x00];
        }
    },
    BOOTLOADER_WRITE_PROTECT_SECTORS_INIT(0x4E85F) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[]{0x63, (byte) 0x9C};
        }
    },
    BOOTLOADER_WRITE_PROTECT_SECTORS_NUMBER_OF_SECTORS(0x4E860) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Sends the sector count minus one: three sector codes give 0x02, and an empty array
            // wraps to 0xFF.
            return new byte[]{(byte) (data.length - 0x01)};
        }
    },
    BOOTLOADER_WRITE_PROTECT_SECTORS_SECTORS_CODES(0x4E861) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Returns a new array, so later changes to the caller's array do not reach the frame.
            byte[] action = new byte[data.length];
            System.arraycopy(data, 0x00, action, 0x00, action.length);
            return action;
        }
    },
    BOOTLOADER_WRITE_PROTECT_SECTORS_CHECKSUM(0x4E862) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Tools.checkSum runs over exactly the array passed in, which, unlike the helpers'
            // frames, has no reserved zero slot.
            return new byte[]{Tools.checkSum(data)};
        }
    },
    BOOTLOADER_WRITE_UNPROTECT_SECTORS(0x4E8C2) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // A fixed pair with no payload stage, unlike the multi-constant protect sequence
            // above.
            return new byte[]{0x73, (byte) 0x8C};
        }
    },
    BOOTLOADER_READOUT_PROTECT_SECTORS(0x4E91C) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[]{(byte) 0x82, 0x7D};
        }
    },
    BOOTLOADER_READOUT_UNPROTECT_SECTORS(0x4E980) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[]{(byte) 0x92, 0x6D};
        }
    };

    /**
     * The full ID. Values above 0xFF tell the bootloader constants apart, but getBuffer never
     * writes them into a frame.
     */
    private final int commandID;

    STM32Commands(int commandID) {
        this.commandID = commandID;
    }

    public int getID() {
        return commandID;
    }

    /**
     * The low eight bits of the ID: 0x1A for AUTHEN_APPLICATION, and 0xF5 for BOOTLOADER
     * (0x4E3F5).
     */
    public byte getBCID() {
        return (byte) commandID;
    }

    /**
     * XORs size-1 bytes from offset, leaving out the last byte of the range, which callers reserve
     * for the result. A null buffer or an out-of-range span is logged and yields 0x00.
     */
    private static byte xorCheckSum(byte[] buffer, int offset, int size) {
        byte checksum = 0x00;
        try {
            Preconditions.checkNotNull(buffer);
            // Requires 0 <= offset <= offset+size-1 <= buffer.length, so size must be at least 1.
            Preconditions.checkPositionIndexes(offset, offset + size - 0x01, buffer.length);
            for (int i = offset; i < offset + size - 0x01; i++) {
                checksum = (byte) (buffer[i] ^ checksum);
            }
        } catch (Exception e) {
            Log.e("STM32Commands$xorCheckSum", e.getMessage());
            checksum = 0x00;
        }
        return checksum;
    }

    /**
     * Copies exactly four bytes, then appends Tools.checkSum taken over all five while the last
     * slot is still zero.
     */
    private static byte[] bootloaderAddress(byte[] data) {
        byte[] action = new byte[0x05];
        action[0x00] = data[0x00];
        action[0x01] = data[0x01];
        action[0x02] = data[0x02];
        action[0x03] = data[0x03];
        action[0x04] = Tools.checkSum(action);
        return action;
    }

    private static byte[] bootloaderBytes(byte data) {
        // Decrements before encoding, so a count of 16 gives {0x0F, 0xF0}, and 0 wraps to give
        // {0xFF, 0x00}.
        data--;
        return new byte[]{data, (byte) ~data};
    }

    /**
     * Builds length minus one, the payload, then a checksum: four payload bytes give a six-byte
     * frame starting 0x03, and an empty payload gives {0xFF, checksum}.
     */
    private static byte[] bootloaderAction(byte[] data) {
        byte[] action = new byte[data.length + 0x02];
        action[0x00] = (byte) (data.length - 0x01);
        System.arraycopy(data, 0x00, action, 0x01, data.length);
        // Tools.checkSum reads the whole array while this last slot is still zero.
        action[action.length - 0x01] = Tools.checkSum(action);
        return action;
    }

    /**
     * Passing the length as the middle argument makes checkPositionIndexes enforce start <=
     * data.length <= end, an inclusive length range. Null or out-of-range input is logged and
     * returns false.
     */
    private static boolean checkDataBuffer(byte[] data, int start, int end) {
        try {
            Preconditions.checkNotNull(data);
            Preconditions.checkPositionIndexes(start, data.length, end);
            return true;
        } catch (Exception e) {
            Log.e("STM32Commands$checkDataBuffer", e.getMessage());
        }
        return false;
    }
}
