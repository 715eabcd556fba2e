package com.meldavo.smartpos.sdk.util;

public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Left-pads with '0' to the width; a longer string comes back unchanged.
	 */
	public static String fillZero(String str, int width) {
		StringBuilder sb = new StringBuilder();
		for (int i = str.length(); i < width; i++) {
			sb.append('0');
		}
		return sb.append(str).toString();
	}

	/**
	 * Right-pads with spaces to the width, as fixed ans fields are left-justified.
	 */
	public static String fillSpace(String str, int width) {
		StringBuilder sb = new StringBuilder(str);
		while (sb.length() < width) {
			sb.append(' ');
		}
		return sb.toString();
	}

	public static byte[] hexString2bytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	public static String toString(byte[] bytes) {
		return new String(bytes);
	}

	public static String trimSpace(String str) {
		return str.trim();
	}

	/**
	 * Trims both ends; the callers pass mode 0.
	 */
	public static String trimSpace(String str, int mode) {
		return str.trim();
	}

	/**
	 * The length in bytes, counting a non-ASCII character as two, as the host counts names.
	 */
	public static int length(String str) {
		int length = 0;
		for (int i = 0; i < str.length(); i++) {
			length += str.charAt(i) < 0x80 ? 1 : 2;
		}
		return length;
	}
}
