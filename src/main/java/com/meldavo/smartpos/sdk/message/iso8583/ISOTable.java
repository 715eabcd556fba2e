package com.meldavo.smartpos.sdk.message.iso8583;

/**
 * One field of an ISO 8583 table: its type is an attribute (0 binary, 4 numeric BCD, 8 an, 12
 * ans) plus a length kind (0 fixed, 1 LLVAR, 2 LLLVAR); its length is in digits, characters or
 * bytes, and in bits for fixed binary fields.
 */
public class ISOTable {

	public final byte fieldType;
	public final int fieldLen;

	public ISOTable(int fieldType, int fieldLen) {
		this.fieldType = (byte) fieldType;
		this.fieldLen = fieldLen;
	}
}
