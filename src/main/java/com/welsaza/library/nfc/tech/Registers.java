package com.welsaza.library.nfc.tech;

public interface Registers {
	/**
	 * Default ATQA and SAK values.
	 * */
	public static final int FLAG_NFC_ATQA = 0x4400;
	/**
	 * FLAG_NFC_ATQA is an int while the other flags are bytes, so compare it without a byte cast.
	 */
	public static final byte FLAG_NFC_SAK = 0x0;
	/**
	 * ACK flag response by Broadcom(B_ACK)
	 */
	public static final byte FLAG_NFC_ACK = 0xA;
	/**
	 * NAK flag response by Broadcom(B_NAK)
	 */
	public static final byte FLAG_NFC_NAK = 0xF;
	/**
	 * Response of a Broadcom revision A reader.
	 */
	public static final byte FLAG_BROADCOM = 0x7B;
	/**
	 * Clean status flag(CLEAN_STATUS)
	 */
	public static final byte FLAG_CLEAN = 0x7C;
	/**
	 * A transceive data timeout(DISAPPEAR) that Broadcom
	 * not communication with SIC431x.
	 */
	public static final byte FLAG_DISAPPEAR = 0x7D;
	/**
	 * An exception error occurred while transceiving.
	 */
	public static final byte FLAG_EXCEPTION = 0x7E;
	/**
	 * An unknown response flag.
	 */
	public static final byte FLAG_UNKNOWN = 0x7F;
}
