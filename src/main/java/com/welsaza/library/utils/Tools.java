package com.welsaza.library.utils;

import android.content.Context;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

public class Tools {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** The value in length bytes, big-endian. */
	public static byte[] parseFixIntToByteArray(int value, int length) {
		byte[] bytes = new byte[length];
		// Fills from the last byte back and drops the higher bits: 0x1234 with length 1 gives
		// {0x34}.
		for (int i = length - 1; i >= 0; i--, value >>>= 8) {
			bytes[i] = (byte) value;
		}
		return bytes;
	}

	/** The value in the fewest bytes that hold it, big-endian. */
	public static byte[] parseFixIntToByteArray(int value) {
		int length = 1;
		// The unsigned shift gives a negative value all 4 bytes; 0 gives {0x00} and 0x1234 gives
		// {0x12, 0x34}.
		while (length < 4 && (value >>> (8 * length)) != 0) {
			length++;
		}
		return parseFixIntToByteArray(value, length);
	}

	public static byte[] parseIntToByteArray(int value) {
		return parseFixIntToByteArray(value, 4);
	}

	/** Big-endian, unsigned. */
	public static int parseByteArrayToInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			// Past 4 bytes only the last 4 remain; {0xFF, 0xFF, 0xFF, 0xFF} gives -1.
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	public static String parseByteArrayToASCIIString(byte[] bytes) {
		return new String(bytes, StandardCharsets.US_ASCII);
	}

	/** Upper-case hex; null gives an empty string. */
	public static String parseByteArrayToHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				hex.append(String.format("%02X", b & 0xFF));
			}
		}
		return hex.toString();
	}

	public static String toHex(String text) {
		// getBytes() uses the platform's default charset.
		return parseByteArrayToHexString(text.getBytes());
	}

	/** Pairs of hex digits; an odd-length string is read with a leading 0. */
	public static byte[] parseHexStringToByteArray(String hex) {
		if (hex.length() % 2 != 0) {
			// "ABC" is read as {0x0A, 0xBC}.
			hex = "0" + hex;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** XOR of all bytes, the STM32 bootloader's checksum. */
	public static byte checkSum(byte[] bytes) {
		// An empty array gives 0.
		byte checksum = 0;
		for (byte b : bytes) {
			checksum ^= b;
		}
		return checksum;
	}
}
