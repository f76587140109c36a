/*
 * Caches the NDEF attributes of each newly scanned tag, keeps a growable list of NdefRecords, and
 * writes that list to the tag as one NdefMessage. onNewIntent must run first, because it fills the
 * inherited mNdef, mFormatable and technology mask and copies type, size and writability from
 * mNdef. The static create methods build records that callers pass to addRecords or removeRecords.
 * writeNDEF then writes the list through mNdef, or formats mFormatable with it when mNdef is
 * absent.
 */
package com.welsaza.library.nfc.tech.mandatory;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Build;
import android.util.Log;

import com.welsaza.library.nfc.Nfc;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class TypeNdef extends Nfc {

	/*
	 * Ndef Attributes
	 */
	private String mType;
	/**
	 * mType, mMaxSize and mWritable are set only by onNewIntent when mNdef is present; otherwise
	 * they keep their earlier values.
	 */
	private int mMaxSize;
	private boolean mWritable;

	/*
	 * Attribute to hold set of NdefRecords
	 */
	private NdefRecord records[] = new NdefRecord[0];
	/**
	 * recordCount always equals records.length, because both addRecords and removeRecords rebuild
	 * the array at the new size.
	 */
	private int recordCount = 0;

	/**
	 * Instantiates a new TypeNdef components.
	 * 
	 * @param activity the activity
	 */
	public TypeNdef(Activity activity) {
		super(activity);
	}

	@Override
	public boolean onNewIntent(Activity activity, Intent intent) {

		super.onNewIntent(activity, intent);
		// A tag flagged only as formatable still returns true here, but attributes are read only
		// when mNdef is present.
		if (((mRFTechnology & TAG_NDEF) == TAG_NDEF) || ((mRFTechnology & TAG_NDEF_FORMATABLE) == TAG_NDEF_FORMATABLE)) {
			/*
			 * Get Ndef available Attributes
			 */

			if (mNdef != null) {

				mType = mNdef.getType();
				mMaxSize = mNdef.getMaxSize();
				mWritable = mNdef.isWritable();

			}

			return true;

		}

		return false;

	}

	/**
	 * Builds a well-known Text record with an empty id. The payload is a status byte of 2 (the
	 * length of "en"), the two ASCII bytes of "en", then payloadData in the platform default
	 * charset; for "Hi" that gives 5 bytes.
	 */
	public static NdefRecord createTextRecord(final String payloadData) throws UnsupportedEncodingException {
		String payload = "en";

		final byte[] langBytes = payloadData.getBytes();
		final byte[] textBytes = payload.getBytes("US-ASCII");
		final int langLength = textBytes.length;
		final int textLength = langBytes.length;
		final byte[] payloadDatas = new byte[1 + langLength + textLength];

		// status byte: language code length, UTF-8 flag left clear
		payloadDatas[0] = (byte) langLength;

		// copy the language code and the bytes of our string
		System.arraycopy(textBytes, 0, payloadDatas, 1, langLength);
		System.arraycopy(langBytes, 0, payloadDatas, 1 + langLength, textLength);

		final NdefRecord record = new NdefRecord((short) 1, NdefRecord.RTD_TEXT, new byte[0], payloadDatas);

		return record;
	}

	/**
	 * Parses data as a complete encoded NDEF record rather than wrapping it as a payload;
	 * malformed bytes throw FormatException.
	 */
	public static NdefRecord createDataRecord(byte[] data) throws FormatException {

		NdefRecord record = new NdefRecord(data);

		return record;

	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static NdefRecord createAppRecord(String packageName) {

		NdefRecord appRecord = NdefRecord.createApplicationRecord(packageName);

		return appRecord;

	}

	/**
	 * Appends at the end by copying into a temporary array and then into a new array one slot
	 * longer, so each add costs time proportional to the current count.
	 */
	public void addRecords(NdefRecord records2) {

		NdefRecord[] tempRecord = new NdefRecord[recordCount];

		System.arraycopy(records, 0, tempRecord, 0, recordCount);

		records = new NdefRecord[recordCount + 1];

		System.arraycopy(tempRecord, 0, records, 0, recordCount);

		records[recordCount] = records2;

		recordCount += 1;

	}

	/**
	 * Removes the record at index and shifts later ones down. With 4 records and index 1, records
	 * 0, 2 and 3 go into a new array of 3. An index outside 0..recordCount-1 fails the check and
	 * is caught, leaving the list unchanged.
	 */
	public void removeRecords(int index) {
		try {
			Preconditions.checkElementIndex(index, recordCount);
			NdefRecord[] tempRecord1 = new NdefRecord[index];
			NdefRecord[] tempRecord2 = new NdefRecord[recordCount - index - 1];
			System.arraycopy(records, 0, tempRecord1, 0, index);
			System.arraycopy(records, index + 1, tempRecord2, 0, recordCount - index - 1);
			records = new NdefRecord[recordCount - 1];
			System.arraycopy(tempRecord1, 0, records, 0, index);
			System.arraycopy(tempRecord2, 0, records, index, recordCount - index - 1);
			recordCount -= 1;
		} catch (Exception e) {
			/*ignore*/
		}

	}

	/**
	 * Returns true only after a completed write or format. It returns false for a read-only tag,
	 * too little space, or no NDEF support. An empty record list makes the NdefMessage constructor
	 * throw, and the outer catch turns that into IOException.
	 */
	public boolean writeNDEF() throws IOException, FormatException {

		try {

			NdefMessage message = new NdefMessage(records);

			if (mNdef != null) {
				// Closing first means isConnected is false below, so connect runs on every write.
				mNdef.close();

				if (!mNdef.isConnected()) {
					mNdef.connect();
				}

				// mWritable is the value cached at onNewIntent, while the size check reads the
				// tag's max size afresh.
				if (!mWritable) {
					displayMessage("Read-only tag.");
					/*
					 * Doesn't have enough space
					 */
				} else if (mNdef.getMaxSize() < message.toByteArray().length) {

					displayMessage("Tag doesn't have enough free space.");

				} else {
					mNdef.writeNdefMessage(message);
					displayMessage("Tag written successfully.");
					mNdef.close();
					return true;
				}
				// Read-only or too small: the connection opened above is closed again.
				mNdef.close();

			} else {
				if (mFormatable != null) {
					try {
						mFormatable.connect();
						mFormatable.format(message);
						displayMessage("Tag written successfully!");
						mFormatable.close();
						return true;

					} catch (IOException e) {
						displayMessage("Unable to format tag to NDEF.");
						// This IOException is caught by the outer catch as well, so the failure is
						// logged twice and rethrown as a new IOException.
						throw new IOException();

					}

				} else {
					displayMessage("Tag doesn't appear to support NDEF format.");
				}

			}
		} catch (Exception e) {

			displayMessage("Failed to write tag" + e.toString());
			// A failed write or format leaves no connection open.
			try { if (mNdef != null) mNdef.close(); else mFormatable.close(); } catch (Exception x) {}
			// Every failure, including the format failure above, reaches the caller as an
			// IOException with no message or cause.
			throw new IOException();

		}
		return false;

	}

	/**
	 * Status messages go only to the log under tag TypeNdef.
	 */
	private void displayMessage(String msg) {
		Log.i("TypeNdef", msg);
	}

	/**
	 * Gets the max size.
	 * 
	 * @return the max size
	 */
	public int getMaxSize() {

		return mMaxSize;

	}

	/**
	 * Gets the type.
	 * 
	 * @return the type
	 */
	public String getType() {

		return mType;

	}

	/**
	 * Boxes the cached flag, which is false until onNewIntent has read an Ndef tag.
	 */
	public Boolean isWritable() {

		return mWritable;

	}

}
