/*
 * Builds raw command frames for NFC tag commands. Each enum constant carries a numeric code and
 * overrides getBuffer to turn caller data into the bytes to send. Constants without a payload
 * return a fixed array and ignore data. The others put opcode bytes in front of a slice of data.
 * Those that check length go through checkDataBuffer and return null when data is too short, so
 * callers must handle a null frame.
 */
package com.welsaza.library.nfc.tech;

import android.util.Log;

import com.welsaza.library.nfc.CommandsHandler;
import com.google.common.base.Preconditions;

/**
 * 定義公版指令
 * */
public enum Commands implements CommandsHandler {
	/**
	 * 請求(REQA)指令
	 * */
	REQA(4010) {
		@Override
		public byte[] getBuffer(byte[] data) {
			return new byte[] { 0x26 };
		}
	},
	/**
	 * 喚醒(WUPA)指令
	 * */
	WUPA(4020) {
		@Override
		public byte[] getBuffer(byte[] data) {
			return new byte[] { 0x52 };
		}
	},
	/**
	 * 防碰撞(ANTICOLLISION)指令
	 * */
	ANTICOLLISION(4030) {
		@Override
		public byte[] getBuffer(byte[] data) {
			return new byte[] { 0x00 };
		}
	},
	/**
	 * 防碰撞 Level 1 (ANTICOLLISION LEVEL 1)指令
	 * */
	ANTICOLLISION_LEVEL1(4031) {
		@Override
		public byte[] getBuffer(byte[] data) {
			return new byte[] { (byte) 0x93, 0x20 };
		}
	},
	/**
	 * 防碰撞 Level 2 (ANTICOLLISION LEVEL 2)指令
	 * */
	ANTICOLLISION_LEVEL2(4032) {
		@Override
		public byte[] getBuffer(byte[] data) {
			return new byte[] { (byte) 0x95, 0x20 };
		}
	},
	/**
	 * 選擇(SELECTED)指令
	 * */
	SELECTED(4040) {
		@Override
		public byte[] getBuffer(byte[] data) {
			return new byte[] { 0x00 };
		}
	},
	/**
	 * 選擇 Level 1 (SELECTED LEVEL 1)指令
	 * */
	SELECTED_LEVEL1(4041) {
		@Override
		public byte[] getBuffer(byte[] data) {
			// The frame is 0x93 0x70 0x88 followed by four bytes of data, so data must hold at
			// least four bytes because this path checks no length.
			byte[] buffer = new byte[7];
			buffer[0] = (byte) 0x93;
			buffer[1] = 0x70;
			buffer[2] = (byte) 0x88;
			System.arraycopy(data, 0, buffer, 3, 4);
			return buffer;
		}
	},
	/**
	 * 選擇 Level 2 (SELECTED LEVEL 2)指令
	 * */
	SELECTED_LEVEL2(4042) {
		@Override
		public byte[] getBuffer(byte[] data) {
			byte[] buffer = new byte[7];
			buffer[0] = (byte) 0x95;
			buffer[1] = 0x70;
			// Five data bytes fill the seven-byte frame after the two-byte header, so data shorter
			// than five bytes makes arraycopy throw.
			System.arraycopy(data, 0, buffer, 2, 5);
			return buffer;
		}
	},
	/**
	 * 待機狀態(IDLE)指令
	 * */
	IDLE_STATE(4050) {
		@Override
		public byte[] getBuffer(byte[] data) {
			// Only data[0] is sent, so longer data passes the check and its extra bytes are
			// dropped.
			if (checkDataBuffer(data, 0x1, data.length)) {
				return new byte[] { 0x50, data[0] };
			}
			else {
				return null;
			}
		}
	},
	/**
	 * 讀取Broadcom EEPROM內容(READ EEPROM)指令
	 * 
	 * */
	READ_EEPROM(4060) {
		@Override
		public byte[] getBuffer(byte[] data) {
			if (checkDataBuffer(data, 0x1, data.length)) {
				return new byte[] { 0x30, data[0] };
			}
			else {
				return null;
			}
		}
	},
	/**
	 * 寫入Broadcom EEPROM內容(WRITE EEPROM)指令
	 * 
	 * */
	WRITE_EEPROM(4070) {
		@Override
		public byte[] getBuffer(byte[] data) {
			// At least five bytes are needed. With three bytes the check fails and null is
			// returned; otherwise the frame is 0xA2 followed by data[0] to data[4].
			if (checkDataBuffer(data , 0x5 , data.length)) {
				byte[] buffer = new byte[6];
				buffer[0] = (byte) 0xA2;
				System.arraycopy(data, 0, buffer, 1, 5);
				return buffer;
			}
			else {
				return null;
			}
		}
	},
	/**
	 * 寫入EEPROM內容(COMPATIBILITY WRITE EEPROM)指令
	 * */
	COMPATIBILITY_WRITE_EEPROM(4080) {
		@Override
		public byte[] getBuffer(byte[] data) {
			return new byte[] { 0x00 };
		}
	},
	/**
	 * 寫入EEPROM位置(COMPATIBILITY WRITE EEPROM Address)指令
	 * */
	COMPATIBILITY_WRITE_EEPROM_ADDRESS(4081) {
		@Override
		public byte[] getBuffer(byte[] data) {
			if (checkDataBuffer(data, 0x1, data.length)) {
				return new byte[] { (byte) 0xA0, data[0] };
			}
			else {
				return null;
			}
		}
	},
	/**
	 * 寫入EEPROM內容(COMPATIBILITY WRITE EEPROM Data)指令
	 * */
	COMPATIBILITY_WRITE_EEPROM_DATA(4082) {
		@Override
		public byte[] getBuffer(byte[] data) {
			// Returns just the first 16 bytes of data, with no opcode in front.
			if (checkDataBuffer(data, 0x10, data.length)) {
				byte[] buffer = new byte[0x10];
				System.arraycopy(data, 0, buffer, 0, 0x10);
				return buffer;
			}
			else {
				return null;
			}
		}
	};
	
	/**
	 * 定義指令代碼
	 * */
	private final int commandID;

	/**
	 * 設定指令代碼
	 * */
	private Commands(int id) {
		commandID = id;
	}

	/**
	 * 取得指令代碼
	 * */
	public int getID() {
		// Returns the code given to the constant, for example 4041 for SELECTED_LEVEL1.
		return commandID;
	}

	/**
	 * 取得指令緩衝資料
	 * */
	@Override
	public abstract byte[] getBuffer(byte[] data);

	/**
	 * 對進入到 Buffer 資料進行確認是否符合定義長度
	 * */
	private static boolean checkDataBuffer(byte[] data, int min_size,
			int max_size) {
		try {
			Preconditions.checkNotNull(data);
			// Callers pass data.length as max_size, so the upper bound always holds and only the
			// minimum length really counts: a minimum of 5 with a length of 3 throws
			// IndexOutOfBoundsException.
			Preconditions.checkPositionIndexes(min_size, data.length, max_size);
		}
		catch (Exception e) {
			// A failed check is logged, not rethrown, so callers see only false and turn it into a
			// null frame.
			Log.e("Commands$checkDataBuffer", e.getMessage());
			return false;
		}
		return true;
	}
}
