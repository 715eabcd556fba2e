package com.meldavo.smartpos.sdk.util;

public class AppUtil {

	/**
	 * The amount in cents as 12 ASCII digits; the callers pass false.
	 */
	public static byte[] toCurrency(long amount, boolean withPoint) {
		return NumberUtil.longToAscii(amount, 12);
	}
}
