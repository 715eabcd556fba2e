package com.meldavo.smartpos.sdk.util;

public class ByteUtil {

	/**
	 * Packs digits ASCII digits (hex letters and '=' too, as track data holds them) two to a
	 * byte. For an odd count, align 0 puts the digits first and pads the last nibble; align 1
	 * pads the first nibble.
	 */
	public static void asciiToBCD(byte[] ascii, int asciiOffset, byte[] bcd, int bcdOffset,
			int digits, int align) {
		int nibble = (digits % 2 == 1 && align == 1) ? 1 : 0;
		for (int i = 0; i < (digits + 1) / 2; i++) {
			bcd[bcdOffset + i] = 0;
		}
		for (int i = 0; i < digits; i++, nibble++) {
			int c = ascii[asciiOffset + i];
			int value = (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f') ? (c & 0x0F) + 9 : c & 0x0F;
			bcd[bcdOffset + nibble / 2] |= (byte) (nibble % 2 == 0 ? value << 4 : value);
		}
	}

	/**
	 * Unpacks digits nibbles into ASCII; for an odd count align 1 skips the first nibble.
	 */
	public static void bcdToAscii(byte[] bcd, int bcdOffset, byte[] ascii, int asciiOffset,
			int digits, int align) {
		int nibble = (digits % 2 == 1 && align == 1) ? 1 : 0;
		for (int i = 0; i < digits; i++, nibble++) {
			int b = bcd[bcdOffset + nibble / 2];
			int value = nibble % 2 == 0 ? (b >> 4) & 0x0F : b & 0x0F;
			ascii[asciiOffset + i] = (byte) (value < 10 ? '0' + value : 'A' + value - 10);
		}
	}

	/**
	 * Unpacks length bytes into twice as many ASCII digits.
	 */
	public static byte[] bcdToAscii(byte[] bcd, int offset, int length) {
		byte[] ascii = new byte[length * 2];
		bcdToAscii(bcd, offset, ascii, 0, ascii.length, 0);
		return ascii;
	}

	public static byte[] bcdToAscii(byte[] bcd) {
		return bcdToAscii(bcd, 0, bcd.length);
	}

	public static int bcdToInt(byte[] bcd) {
		return Integer.parseInt(new String(bcdToAscii(bcd)));
	}

	public static byte[] str2Bcd(String digits) {
		byte[] bcd = new byte[(digits.length() + 1) / 2];
		asciiToBCD(digits.getBytes(), 0, bcd, 0, digits.length(), 0);
		return bcd;
	}

	/**
	 * Returns 0 when the two ranges hold the same bytes, otherwise the first difference, or the
	 * difference in length.
	 */
	public static int compareByteArray(byte[] a, int aOffset, int aLength, byte[] b, int bOffset,
			int bLength) {
		for (int i = 0; i < aLength && i < bLength; i++) {
			if (a[aOffset + i] != b[bOffset + i]) {
				return (a[aOffset + i] & 0xFF) - (b[bOffset + i] & 0xFF);
			}
		}
		return aLength - bLength;
	}
}
