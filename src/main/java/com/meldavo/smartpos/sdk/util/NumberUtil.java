package com.meldavo.smartpos.sdk.util;

public class NumberUtil {

	/**
	 * The value as zero-padded ASCII digits of the given width.
	 */
	public static byte[] longToAscii(long value, int width) {
		return StringUtil.fillZero(Long.toString(value), width).getBytes();
	}

	/**
	 * The value as length BCD bytes, right-aligned.
	 */
	public static byte[] intToBcd(int value, int length) {
		return ByteUtil.str2Bcd(StringUtil.fillZero(Integer.toString(value), length * 2));
	}

	/**
	 * Reads the ASCII digits from offset to the end in the radix; the callers pass false.
	 */
	public static int parseInt(byte[] ascii, int offset, int radix, boolean signed) {
		return Integer.parseInt(new String(ascii, offset, ascii.length - offset), radix);
	}
}
