package com.meldavo.smartpos.sdk.message.iso8583;

import android.content.Context;

import com.meldavo.smartpos.sdk.message.parameter.UtilFor8583;
import com.meldavo.smartpos.sdk.util.ByteUtil;
import com.meldavo.smartpos.sdk.util.StringUtil;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ISO8583Util {

	/**
	 * Unpacks the bank host's reply into UtilFor8583, against the request that is still there
	 * and the given merchant and terminal. resCode (F39) is set only when unpack accepts the
	 * reply.
	 */
	public static JSONObject convert8583(Context context, String responseHex, JSONObject responseBody,
			String merchId, String termId) throws JSONException {
		UtilFor8583 utilFor8583 = UtilFor8583.getInstance();
		utilFor8583.terminalConfig.setTerminal(merchId, termId);
		boolean accepted;
		try {
			accepted = ISOPackager.unpack(StringUtil.hexString2bytes(responseHex), utilFor8583);
		} catch (RuntimeException e) {
			// a reply too short or not hex is not accepted
			accepted = false;
		}
		JSONObject result = new JSONObject();
		if (accepted) {
			result.put("resCode", StringUtil.toString(utilFor8583.trans.getResponseCode()));
		}
		result.put("refNo", utilFor8583.trans.getRRN());
		result.put("authCode", utilFor8583.trans.getAuthCode());
		result.put("batchNo", StringUtil.fillZero("" + utilFor8583.trans.getBatchNumber(), 6));
		result.put("traceNo", StringUtil.fillZero("" + utilFor8583.trans.getTrace(), 6));
		result.put("transAmount", utilFor8583.trans.getTransAmount());
		result.put("cardNo", utilFor8583.trans.getPAN());
		result.put("merchId", merchId);
		result.put("termId", termId);
		result.put("responseCode", responseBody.optInt("responseCode"));
		return result;
	}

	/**
	 * Reads a packed message (header included) back into its fields, by bit. Numeric fields come
	 * back as ASCII digits, fixed ones padded to whole bytes; the others as their bytes.
	 */
	public static byte[][] getFields(byte[] message) {
		byte[][] fields = new byte[65][];
		int offset = 5 + 6 + 2;
		byte[] bitmap = Arrays.copyOfRange(message, offset, offset + 8);
		offset += 8;
		for (int bit = 2; bit <= 64; bit++) {
			if ((bitmap[(bit - 1) / 8] & (0x80 >>> ((bit - 1) % 8))) == 0) {
				continue;
			}
			ISOTable field = CUPPack.isotable[bit];
			int lengthBytes = field.fieldType & 0x03;
			int length = lengthBytes == 0 ? field.fieldLen
					: ByteUtil.bcdToInt(Arrays.copyOfRange(message, offset, offset + lengthBytes));
			offset += lengthBytes;
			if ((field.fieldType & 0x0C) == ISOPackager.ATTN) {
				fields[bit] = new byte[lengthBytes == 0 ? (length + 1) / 2 * 2 : length];
				ByteUtil.bcdToAscii(message, offset, fields[bit], 0, fields[bit].length, 0);
				offset += (length + 1) / 2;
			} else {
				fields[bit] = Arrays.copyOfRange(message, offset, offset + length);
				offset += length;
			}
		}
		return fields;
	}
}
