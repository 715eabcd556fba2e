package com.meldavo.smartpos.sdk.message.iso8583;

/**
 * The fields of each trans type's request, by trans type.
 */
public class ISOField {

	public static final int[][] bitMap = new int[77][];

	static {
		// sign-in
		bitMap[12] = new int[] { 11, 41, 42, 60, 63 };
		// balance inquiry
		bitMap[0] = new int[] { 2, 3, 11, 14, 22, 23, 25, 26, 35, 36, 41, 42, 49, 52, 53, 55, 60 };
		// sale
		bitMap[1] = new int[] { 2, 3, 4, 11, 14, 22, 23, 25, 26, 35, 36, 41, 42, 49, 52, 53, 55, 60 };
		// super transfer
		bitMap[76] = new int[] { 2, 3, 4, 11, 14, 22, 25, 26, 35, 36, 41, 42, 49, 52, 53, 60, 61, 62 };
		// settlement
		bitMap[49] = new int[] { 11, 41, 42, 48, 49, 60, 63 };
		// sale reversal; F39 stays out: its response code is blank
		bitMap[70] = new int[] { 2, 3, 4, 11, 14, 22, 23, 25, 38, 41, 42, 49, 55, 60 };
	}
}
