/*
 * Stand-in for the terminal's EMV level 2 kernel, a JNI class that the device supplies and no
 * registry serves. It lets the SDK run off a terminal: it keeps the parameters it is given and
 * answers the online result from the host's response code. It runs no card and no kernel.
 */
package cn.koolcloud.jni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EmvL2Interface {

	/** What downloadParam was given, by type: 0 EMV parameters, 1 CAPK. */
	private static final List<List<byte[]>> params = Arrays.asList(new ArrayList<byte[]>(),
			new ArrayList<byte[]>());

	/**
	 * Keeps the first length bytes of data as a parameter of the type; returns 0, or -1 for an
	 * unknown type.
	 */
	public static synchronized int downloadParam(byte[] data, int length, int type) {
		if (type < 0 || type >= params.size()) {
			return -1;
		}
		params.get(type).add(Arrays.copyOf(data, length));
		return 0;
	}

	/**
	 * Completes the card's online step: 0 when the host approved ("00"), -1 otherwise.
	 */
	public static int recvOnlineMessage(byte[] script72, char script72Length, byte[] issuerAuth91,
			char issuerAuth91Length, byte[] authCode, char authCodeLength, byte[] responseCode,
			char responseCodeLength) {
		return responseCodeLength == 2 && responseCode[0] == '0' && responseCode[1] == '0' ? 0 : -1;
	}
}
