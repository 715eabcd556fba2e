package com.meldavo.smartpos.sdk.message.iso8583;

public class ISO8583 {

	/**
	 * The length of the packed message: all that pack wrote before the offset.
	 */
	public static int GetDataLength(ISOData iso) {
		return iso.offset;
	}

	public static void GetDataBuffer(byte[] dest, short destOffset, ISOData iso) {
		System.arraycopy(iso.getDataBuffer(), 0, dest, destOffset, iso.offset);
	}
}
