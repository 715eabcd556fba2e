/*
 * Maps a trans type to its request message type and processing code, as ASCII digit bytes; types
 * without a case, such as a sale (1), get 0200 and 000000.
 */
package com.meldavo.smartpos.sdk.message.iso8583;

/**
 * The request message type and processing code of each trans type.
 */
public class MessageType {

	public static byte[] getReqMsgType(int transType) {
		switch (transType) {
		case 12:
			return "0800".getBytes();
		case 49:
			return "0500".getBytes();
		case 70:
			return "0400".getBytes();
		default:
			return "0200".getBytes();
		}
	}

	public static byte[] getProcessingCode(int transType) {
		switch (transType) {
		case 0:
			return "310000".getBytes();
		case 76:
			return "400000".getBytes();
		default:
			return "000000".getBytes();
		}
	}
}
