/*
 * Loads a HEX or S-record (S19) file from the work folder into static buffers, split into address
 * records, and makes them readable by index. storeFileToBuffer calls storeFile to read the file
 * once and split it into lines with the start codes removed. It then parses line after line
 * through ReadHexDataLineByLine, which checks the checksum and fills the shared HexFile fields.
 * Each parsed line then adds to the current HexDataRecords entry or opens a new one. All state is
 * static and shared, so one file is held at a time; clearBuffer resets it, and the getters read
 * records by index after a load.
 */
package com.welsaza.library.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class BootloaderBuffer {
	/**
	 * 2^24 - 1 bytes: the most storeFile reads from a file, and the size of every record's data
	 * array until it is trimmed.
	 */
	private static final int BUFFER_SIZE = 16777215;
	/**
	 * Opened by storeFile and closed at its end; isAvailable asks it for remaining bytes.
	 */
	private static BufferedInputStream mBufferedInput = null;
	/**
	 * Put in front of the filename, so filenames are relative to the work folder.
	 */
	private static String mPath = FileHandler.DEFAULT_WORK_FOLDER;
	private static int mFileSize = 0;
	/**
	 * Width in hex digits of the address field of the last parsed line: 4 for HEX, and 4, 6 or 8
	 * for S-records. New records size their address arrays from it.
	 */
	private static int mAddressLength = 0;
	private static FILE_FORMAT mFormat = FILE_FORMAT.HEX;
	
	/**
	 * One entry per address section, grown one entry at a time by createNewRecords.
	 */
	private static HexDataRecords[] records;
	/**
	 * The file's lines with their start codes removed, filled by storeFile.
	 */
	private static String[] mBufferString;
	
	/**
	 * Record type values as read from the type field of a HEX line.
	 */
	public static final int INTEL_HEX_DATA_RECORD = 0;
	public static final int INTEL_HEX_END_OF_FILE_RECORD = 1;
	public static final int INTEL_HEX_EXTENDED_SEGMENT_ADDRESS_RECORD = 2;
	public static final int INTEL_HEX_START_SEGMENT_ADDRESS_RECORD = 3;
	public static final int INTEL_HEX_EXTENDED_LINEAR_ADDRESS_RECORD = 4;
	public static final int INTEL_HEX_START_LINEAR_ADDRESS_RECORD = 5;
	/**
	 * S-record types are stored as 'S' plus the digit after the S, so S0 is 'S', S1 is 'T' and S9
	 * is the backslash.
	 */
	public static final int S_RECORD = 'S';
	public static final int S_RECORD_S0_BLOCK_HEADER = 'S';
	public static final int S_RECORD_S1_DATA_SEQUENCE = 'T';
	public static final int S_RECORD_S2_DATA_SEQUENCE = 'U';
	public static final int S_RECORD_S3_DATA_SEQUENCE = 'V';
	public static final int S_RECORD_S5_RECORD_COUNT = 'X';
	public static final int S_RECORD_S7_END_OF_BLOCK = 'Z';
	public static final int S_RECORD_S8_END_OF_BLOCK = '[';
	public static final int S_RECORD_S9_END_OF_BLOCK = '\\';
	
	private static final byte START_CODE_INTEL_HEX = ':';
	private static final byte START_CODE_S_RECORD = 'S';
	/**
	 * Cursor, in hex characters, into the line being parsed; each separate call reads from it and
	 * moves it on.
	 */
	private static int bIndex = 0;
	/**
	 * Index of the record that lines are added to; -1 before the first record exists.
	 */
	private static int rIndex = 0;
	
	/**
	 * Parses the whole file into records. Any error is logged and rethrown as a bare IOException:
	 * a checksum mismatch, a HEX file with no end-of-file line (the line index runs past the
	 * array), or an S1 to S3 line before any S0 line.
	 */
	public static void storeFileToBuffer(String filename) throws IOException {
		try {
			storeFile(filename);

			boolean end_of_file = false;
			
			// Starts with no records; the first createNewRecords call moves rIndex to 0.
			rIndex = -1;
			records = new HexDataRecords[rIndex + 1];
			
			for (int line = 0; end_of_file == false; line ++) {
				// A line whose checksum does not match fails the whole file.
				if (ReadHexDataLineByLine(line) == null)
					throw new IOException();
				
				switch (HexFile.mRecordType) {
				case INTEL_HEX_DATA_RECORD:
					if (rIndex < 0) createNewRecords();
					// The data lands at its 16-bit address inside the record's large buffer, so
					// placement does not depend on line order.
					System.arraycopy(HexFile.mData, 0, records[rIndex].mDataRecord, HexFile.mAddress, HexFile.mByteCount);
					if (records[rIndex].mStartAddress > HexFile.mAddress)
						records[rIndex].mStartAddress = HexFile.mAddress;
					// The length sums rounded line sizes, not the span: 16-byte lines at 0x0100
					// and 0x0110 give 32, so the trim keeps 0x0100 to 0x011F.
					records[rIndex].mDataLength += rangeDataLength(HexFile.mByteCount);
					break;
				case INTEL_HEX_EXTENDED_LINEAR_ADDRESS_RECORD:
				case INTEL_HEX_EXTENDED_SEGMENT_ADDRESS_RECORD:
					// An extended address line starts a new record, and its data bytes fill the
					// front of mAddrRecord; the data lines after it go into that record.
					createNewRecords();
					System.arraycopy(HexFile.mData, 0, records[rIndex].mAddrRecord, 0, HexFile.mByteCount);
					break;
				case INTEL_HEX_START_LINEAR_ADDRESS_RECORD:
				case INTEL_HEX_START_SEGMENT_ADDRESS_RECORD:
					// The start address bytes go into the current record's mJumpRecord.
					System.arraycopy(HexFile.mData, 0, records[rIndex].mJumpRecord, 0, HexFile.mByteCount);
					break;
				case INTEL_HEX_END_OF_FILE_RECORD:
					// Trims every record to the used span starting at its mStartAddress. For example,
					// start 0x0100 and length 0x40 keeps bytes 0x0100 to 0x013F. The start address
					// is also written into bytes 2 and 3 of its mAddrRecord.
					for (rIndex = 0; rIndex < records.length; rIndex++) {
						byte[] UdataRecord = new byte[records[rIndex].mDataLength];
						System.arraycopy(records[rIndex].mDataRecord, records[rIndex].mStartAddress, UdataRecord, 0, records[rIndex].mDataLength);
						// When an extended address line came first, bytes 0 and 1 already hold its
						// value, so the four bytes together give the full start address.
						System.arraycopy(Tools.parseFixIntToByteArray(records[rIndex].mStartAddress, 2), 0, records[rIndex].mAddrRecord, 2, 2);
						records[rIndex].mDataRecord = new byte[records[rIndex].mDataLength];
						System.arraycopy(UdataRecord, 0, records[rIndex].mDataRecord, 0, records[rIndex].mDataLength);
					}
					
					end_of_file = true;
					break;
					
				case S_RECORD:
					// An S0 line opens a new record, and its data is read as a fixed header: 20
					// bytes of name, 2 of version, 2 of revision, then comment text.
					createNewRecords();
					// The header fields are cut from the line's data; a short header leaves the later
					// fields empty and the name without its padding.
					byte[] header = Arrays.copyOf(HexFile.mData, Math.max(HexFile.mData.length, 24));
					byte[] b_mModuleName = new byte[20];	// initial size is 20
					System.arraycopy(header, 0, b_mModuleName, 0, b_mModuleName.length);
					records[rIndex].mModuleName = Tools.parseByteArrayToASCIIString(b_mModuleName).trim();

					byte[] b_mVersion = new byte[2]; // initial size is 2
					System.arraycopy(header, b_mModuleName.length, b_mVersion, 0, b_mVersion.length);
					records[rIndex].mVersion = Tools.parseByteArrayToInt(b_mVersion);

					byte[] b_mRevision = new byte[2]; // initial size is 2
					System.arraycopy(header, b_mModuleName.length + b_mVersion.length, b_mRevision, 0, b_mRevision.length);
					records[rIndex].mRevision = Tools.parseByteArrayToInt(b_mRevision);

					// The comment is whatever follows the first 24 bytes, so it is empty for a
					// header of 24 bytes or fewer.
					byte[] b_mTextComment = new byte[header.length - (b_mModuleName.length + b_mVersion.length + b_mRevision.length)];
					System.arraycopy(header, b_mModuleName.length + b_mVersion.length + b_mRevision.length, b_mTextComment, 0, b_mTextComment.length);
					records[rIndex].mTextComment = Tools.parseByteArrayToASCIIString(b_mTextComment);
					break;
				// The S5 count comes from the address field; the case then falls through and is
				// treated like an end line.
				case S_RECORD_S5_RECORD_COUNT:
					records[rIndex].mRecordCounter = HexFile.mAddress;
				case S_RECORD_S7_END_OF_BLOCK:
				case S_RECORD_S8_END_OF_BLOCK:
				case S_RECORD_S9_END_OF_BLOCK:
					// An end line stops the loop only when it is the file's last line; otherwise
					// parsing goes on.
					if (mBufferString.length == line + 1)
						end_of_file = true;
					break;
				case S_RECORD_S1_DATA_SEQUENCE:
				case S_RECORD_S2_DATA_SEQUENCE:
				case S_RECORD_S3_DATA_SEQUENCE:
					// Lines follow each other in the record's data.
					System.arraycopy(HexFile.mData, 0, records[rIndex].mDataRecord, records[rIndex].mDataLength, HexFile.mData.length);
					// The first data line of a record sets both address arrays, mAddressLength / 2
					// bytes wide: 2 for S1, 3 for S2 and 4 for S3.
					if (records[rIndex].mDataLength == 0) {
						records[rIndex].mAddrRecord = Tools.parseFixIntToByteArray(HexFile.mAddress, mAddressLength / 2);
						records[rIndex].mJumpRecord = Tools.parseFixIntToByteArray(HexFile.mAddress, mAddressLength / 2);
					}
					// Rounded up, so a 30-byte line moves the next line's offset by 32.
					records[rIndex].mDataLength += rangeDataLength(HexFile.mData.length);
					break;
				}
			}
		} catch (Exception e) {
			Log.i("BootloaderBuffer$storeFileToBuffer", "This file : \"" + filename + "\" has error. please check file is correct?");
			e.getStackTrace();
			// A read that failed leaves the stream open; closing it twice does no harm.
			try { mBufferedInput.close(); } catch (Exception x) {}
			// The cause is dropped; callers get a new IOException with no message.
			throw new IOException();
		}
	}
	
	// rounds the byte count up to a multiple of 4
	private static int rangeDataLength(int length) { return ((length + 3)/4)*4; }
	/**
	 * Grows records by one entry, copying the old entries, and leaves rIndex on the new entry.
	 * From -1 it gives one entry at 0, and from 0 two entries with rIndex at 1. The new record
	 * takes its address width from the line just parsed.
	 */
	private static void createNewRecords() {
		HexDataRecords[] temp = new HexDataRecords[++rIndex];
		System.arraycopy(records, 0, temp, 0, rIndex++);
		records = new HexDataRecords[rIndex--];
		System.arraycopy(temp, 0, records, 0, rIndex);
		records[rIndex] = new HexDataRecords();
		records[rIndex].mAddressLength = mAddressLength;
		records[rIndex].setAddrRecord();
	}
	
	/**
	 * Reads the file with one read call into a BUFFER_SIZE array and keeps only the bytes
	 * returned. The first byte picks the format. An empty file makes read return -1, so the array
	 * allocation throws.
	 */
	private static void storeFile(String filename) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		mBufferedInput = new BufferedInputStream(new FileInputStream(mPath + filename));
		
		mFileSize = mBufferedInput.read(buffer);
		
		byte[] Ubuffer = new byte[mFileSize];
		System.arraycopy(buffer, 0, Ubuffer, 0, mFileSize);
		
		mFormat = checkFileFormat(Ubuffer[0]);
		
		switch (mFormat) {
		case HEX:
			// Both LF and CRLF line ends split; every ':' is removed, not only the leading one.
			mBufferString = Tools.parseByteArrayToASCIIString(Ubuffer).replaceAll(":", "").split("\\r?\\n");
			break;
		case S19:
			// Removing every S leaves the type digit first on each line.
			mBufferString = Tools.parseByteArrayToASCIIString(Ubuffer).replaceAll("S", "").split("\\r?\\n");
			break;
		default:
			break;
		}
		mBufferedInput.close();
	}
	
	/**
	 * Any first byte other than 'S' is taken as HEX.
	 */
	private static FILE_FORMAT checkFileFormat(byte startCode) {
		return startCode == START_CODE_S_RECORD ? FILE_FORMAT.S19 : FILE_FORMAT.HEX;
	}
	
	/**
	 * Resets the shared state and leaves an empty record array, so getLengthRecords gives 0; the
	 * stream is dropped, not closed.
	 */
	public static void clearBuffer() {
		mBufferedInput = null;
		mBufferString = null;
		mFileSize = 0;
		
		mAddressLength = 0;
		mFormat = FILE_FORMAT.HEX;
		bIndex = 0;
		rIndex = 0;
		records = new HexDataRecords[0];
	}

	/**
	 * Parses one line into the HexFile fields once its checksum passes, and returns the data
	 * bytes, or null on a mismatch. Fields are read left to right by moving bIndex; for HEX that
	 * is 2 digits of count, 4 of address, 2 of type, then the data. The checksum digits stay
	 * unread.
	 */
	private static byte[] ReadHexDataLineByLine(int line) {
		bIndex = 0; 
        if (checksumCalculator(mBufferString[line])) {
    		switch (mFormat) {
    		case HEX:
    			mAddressLength = 4;
    			HexFile.mByteCount = separateDataToInteger(mBufferString[line], 2);
    			HexFile.mAddress = separateDataToInteger(mBufferString[line], mAddressLength);
    			HexFile.mRecordType = separateDataToInteger(mBufferString[line], 2);
    			HexFile.mData = separateDataToByteArray(mBufferString[line], HexFile.mByteCount * 2);
    			break;
    		case S19:
    			mAddressLength = 0;
    			// The single type digit is added to 'S' to match the S_RECORD constants.
    			HexFile.mRecordType = S_RECORD + separateDataToInteger(mBufferString[line], 1);
    			HexFile.mByteCount = separateDataToInteger(mBufferString[line], 2);
    			// address width in hex digits depends on the record type
    			switch (HexFile.mRecordType) {
    			// The cases fall through and add up: S3 and S7 get 8 digits, S2 and S8 get 6, and
    			// the rest get 4.
    			case S_RECORD_S7_END_OF_BLOCK:
    			case S_RECORD_S3_DATA_SEQUENCE:
    				mAddressLength += 2;
    			case S_RECORD_S8_END_OF_BLOCK:
    			case S_RECORD_S2_DATA_SEQUENCE:
    				mAddressLength += 2;
    			case S_RECORD:
    			case S_RECORD_S5_RECORD_COUNT:
    			case S_RECORD_S9_END_OF_BLOCK:
    			case S_RECORD_S1_DATA_SEQUENCE:
        			mAddressLength += 4;
        			break;
    			}
    			// For an S1 line with count 0x13, the data that follows the address is 38 - 4 - 2
    			// = 32 hex digits, which is 16 bytes.
    			HexFile.mAddress = separateDataToInteger(mBufferString[line], mAddressLength);
    			// The count covers the address and the checksum too.
    			HexFile.mData = separateDataToByteArray(mBufferString[line], HexFile.mByteCount * 2 - mAddressLength - 2);
    			break;
    		default:
    			break;
    		}
            return HexFile.mData;
        }
		return null;
	}
	
	/**
	 * Reads byte_length hex digits at bIndex as one number and moves bIndex past them.
	 */
	private static int separateDataToInteger(String mBufferString, int byte_length) {
		return Integer.parseInt(mBufferString.substring(bIndex, bIndex += byte_length), 16);
	}
	
	private static byte[] separateDataToByteArray(String mBufferString, int byte_length) {
		return Tools.parseHexStringToByteArray(mBufferString.substring(bIndex, bIndex += byte_length));
	}
	
	/**
	 * For HEX, the negated byte sum of every byte but the last must equal the last byte: 00 00 00
	 * 01 FF sums to 1, and -1 gives 0xFF. For S19, the bits are inverted on the sum from the
	 * second byte to the one before the last. Sums wrap within a byte.
	 */
	private static boolean checksumCalculator(String bufferString) {
		byte[] buffer = Tools.parseHexStringToByteArray(bufferString);
		
		int buflen = buffer.length;
		
        byte cs = 0;
        switch (mFormat) {
        case HEX:
            for (int i = 0 ; i < buflen -1 ; i++)
                    cs += buffer[i];
            
            cs = (byte) (~cs + 1);
            
            break;
        case S19:
            for (int i = 1 ; i < buflen -1 ; i++)
                    cs += buffer[i];
            
            cs ^= 0xFFFFFFFF;
            
            break;
        default:
        	break;
        }
        
        return cs == buffer[buflen-1];
    }
	
	/**
	 * Fields of the last parsed line, overwritten by each ReadHexDataLineByLine call.
	 */
	private static class HexFile {

		private static int mByteCount;
		private static int mAddress;
		private static int mRecordType;
		private static byte[] mData;
		
	}
	
	/**
	 * One address section. mDataRecord starts at BUFFER_SIZE bytes and, for HEX, is cut to
	 * mDataLength at the end-of-file line.
	 */
	private static class HexDataRecords {
		private String mModuleName = "";
		private int mVersion = 0;
		private int mRevision = 0;
		private String mTextComment = "";
		private int mAddressLength = 4;
		private int mDataLength = 0;
		private byte[] mAddrRecord;
		private byte[] mJumpRecord;
		private byte[] mDataRecord = new byte[BUFFER_SIZE];
		
		private int mRecordCounter = 0;
		private int mStartAddress = 0;
		
		private void setAddrRecord() {
			// 0xFFFF is at or above every 16-bit address, so the first HEX data line brings
			// mStartAddress down to its own address.
			mStartAddress = 0xFFFF;
			mAddrRecord = new byte[mAddressLength];
			mJumpRecord = new byte[mAddressLength];
		}
	}
	
	/**
	 * False when no stream was opened or it is closed, since available() then throws; storeFile
	 * closes the stream before returning.
	 */
	public static boolean isAvailable() {
		boolean check = false;
		try {
			check = mBufferedInput.available() > 0;
		} catch (Exception e) {	}
		return check;
	}
	
	/**
	 * The header fields come from the S0 line; HEX records keep the defaults.
	 */
	public String getModuleName(int index) {
		return records[index].mModuleName;
	}
	
	public int getVersion(int index) {
		return records[index].mVersion;
	}

	public int getRevision(int index) {
		return records[index].mRevision;
	}

	public String getTextComment(int index) {
		return records[index].mTextComment;
	}

	/**
	 * Set from the address field of an S5 line.
	 */
	public int getRecordCounter(int index) {
		return records[index].mRecordCounter;
	}
	
	public static String getBufferString(int line) {
		return mBufferString[line];
	}
	
	public static int getFileSize() {
		return mFileSize;
	}
	
	/**
	 * The sum of rounded line sizes. For S-records the data array stays BUFFER_SIZE long, so this
	 * value, not the array length, marks the data used.
	 */
	public static int getDataLengthRecord(int index) {
		return records[index].mDataLength;
	}
	
	/**
	 * Returns the stored array itself, so writes to it change the record.
	 */
	public static byte[] getDataRecord(int index) {
		return records[index].mDataRecord;
	}
	
	public static byte[] getAddrRecord(int index) {
		return records[index].mAddrRecord;
	}
	
	public static byte[] getJumpRecord(int index) {
		return records[index].mJumpRecord;
	}
	
	/**
	 * The array lengths of all records added up. Returns 0 when there are no records.
	 */
	public static int getAllDataLengthRecords() {
		int length = 0;
		for (int i = 0; i < records.length; i++)
			length += records[i].mDataRecord.length;
		return length;
	}
	
	public static int getLengthRecords() {
		return records.length;
	}
	
	private enum FILE_FORMAT {
		HEX, S19,
	}
}
