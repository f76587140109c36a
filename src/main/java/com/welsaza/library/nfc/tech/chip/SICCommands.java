package com.welsaza.library.nfc.tech.chip;

import android.util.Log;

import com.welsaza.library.nfc.CommandsHandler;
import com.google.common.base.Preconditions;

/**
 * SIC chipset commands
 *
 * Each command wraps the given data into the buffer sent to the chip.
 *
 */

public enum SICCommands implements CommandsHandler {

	/**
	 *
	 * Transmit according to remote unit setting
	 *
	 * data length: 0~40(*)
	 *
	 * the corresponding value of <Data> represents bytes (MSB first) of UDB.
	 *
	 * the LSB of <Data> is transmitted 1st.
	 *
	 * the last byte of <Data> is ITF_Attrib (include MDU settings)
	 *
	 */

	TXRU(8010) {
		// Unlike the other commands this one runs no length check, so a null array throws here and
		// any length, including zero, is sent as is. Example: 3 data bytes give a 4-byte buffer
		// with 0xB1 first.
		@Override
		public byte[] getBuffer(byte[] data) {
			int datlen = data.length;
			byte[] buffer = new byte[datlen + 1];

			buffer[0] = (byte) 0xB1;
			System.arraycopy(data, 0, buffer, 1, datlen);

			return buffer;
		}
	},

	/**
	 *
	 * Receive according to remote unit setting
	 *
	 * receive one byte then send an ACK command instant as below:
	 * ( ITF2UART, 0x01, 0xB2, 0x51 )
	 *
	 * data length: 1
	 *
	 * the corresponding value of <Data> stands for reissue options.
	 * = 00 : receive and issue NAK to notify the Remote Unit of garbled packet
	 * = 01 : no additional receive retry
	 * = 02 : no additional receive retry (instant “NAK” will be issued)
	 * = 03~ 04 : reserved
	 * = 05~ 1A : receive retry up to 10 times. (reserved)
	 * = 1B~ 1F : reserved
	 * = 20~ 3F : receive retry up to 32 times. (reserved)
	 * = 40~ FE : receive retry up to (value-1) times. (except odd value to keep as a remainder table alignment)
	 * = FF : keep receiving until customer resets
	 *
	 * If the value of “Reissue times” is “00” or “01”
	 * the Response of this command will be “NG” if
	 *     RSPWTime < the toggle time of remote rising and falling edge of the packet based on the remote device interface setting
	 * or
	 *     RSPWTime < the FWT setting based on remote device interface setting
	 *
	 * and this command will be issued back immediately if garbled packet happen and <NAK_Disable>’s value is “FF”
	 *
	 */
	RXUR(8020) {
		@Override
		public byte[] getBuffer(byte[] data) {
			// The upper bound passed is the array's own length, so any array of at least one byte
			// passes; only data[0] is sent and extra bytes are dropped. A null array throws at
			// data.length before the check can run.
			return (!checkDataBuffer(data, 1, data.length)) ?
					null :
					new byte[]{ (byte) 0xB2, data[0] };
		}
	},

	/**
	 *
	 * Transmit according to remote unit setting, then receive
	 *
	 * data length: 1 ~ 64
	 *
	 * the corresponding value of <Data> represents bytes (MSB first) of UDB
	 * and must be shorter than FIFO capacity.
	 *
	 */

	TRXRU(8030) {
		@Override
		public byte[] getBuffer(byte[] data) {
			// Here the bound is fixed, so 1 to 64 bytes are accepted; an empty or longer array
			// makes getBuffer return null.
			if (!checkDataBuffer(data, 1, 64))
				return null;

			int datlen = data.length;
			byte[] buffer = new byte[datlen + 1];

			buffer[0] = (byte) 0xB3;
			System.arraycopy(data, 0, buffer, 1, datlen);

			return buffer;
		}
	},

	/**
	 *
	 * Clear flag
	 *
	 * data length: 1 ~ (*)
	 *
	 * the corresponding value of <Data> represents bytes to clear / not to clear.
	 *
	 */

	CLEAR_FLAGS(8040) {
		@Override
		public byte[] getBuffer(byte[] data) {
			// Only the first byte is sent, even though the flag data may be longer; callers get
			// null for an empty array.
			return (!checkDataBuffer(data, 1, data.length)) ?
					null :
					new byte[]{ (byte) 0xB4, data[0] };
		}
	},

	/**
	 *
	 * Read register page
	 *
	 * data length: 1
	 *
	 * the corresponding value of <Register_Page> represents the register page to read.
	 *
	 */

	READ_REGISTER_PAGE(8050) {
		@Override
		public byte[] getBuffer(byte[] data) {
			return (!checkDataBuffer(data, 1, data.length)) ?
					null :
					new byte[]{ (byte) 0xB5, data[0] };
		}
	},

	/**
	 *
	 * Write register page
	 *
	 * data length: 2
	 *
	 * the corresponding value of 1st(Register_Page) <Data> represents the register page to write.
	 * the corresponding value of 2nd <Data> represents the value of the page to write.
	 *
	 */

	WRITE_REGISTER_PAGE(8060) {
		@Override
		public byte[] getBuffer(byte[] data) {
			byte[] buffer;

			// At least two bytes are required and only the first two, page then value, are copied;
			// the result is always 3 bytes.
			if (!checkDataBuffer(data, 2, data.length))
				return null;

			buffer = new byte[3];

			buffer[0] = (byte) 0xB6;
			System.arraycopy(data, 0, buffer, 1, 2);

			return buffer;
		}
	};

	private final int commandID;

	SICCommands(int commandID){
		this.commandID = commandID;
	}

	public int getID() {
		return commandID;
	}

	/**
	 * Turns a precondition failure into false and a log line, so callers see null rather than an
	 * exception. The index check requires min_size <= data.length <= max_size.
	 */
	private static boolean checkDataBuffer(byte[] data, int min_size, int max_size) {
		try {
			Preconditions.checkNotNull(data);
			Preconditions.checkPositionIndexes(min_size, data.length, max_size);

			return true;
		}
		catch (Exception ex) {
			Log.e("SICCommands$checkDataBuffer", ex.getMessage());
			return false;
		}
	}

	@Override
	public abstract byte[] getBuffer(byte[] data);
}
