package com.meldavo.smartpos.sdk.util;

import android.content.Context;

import com.meldavo.smartpos.sdk.message.iso8583.ISO8583Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtil {

	private static final String MERCHANT_PARAMS_FILE = "merchant_params_preference_file";

	/**
	 * Returns batchId, the stored batch number, and transId, the next trace number, which is
	 * stored back; both six digits. After 999999 comes 000001.
	 */
	public static synchronized JSONObject getBatchAndTransId(Context context) {
		Map<String, ?> params = UtilForDataStorage.getPropertyBySharedPreferences(context, MERCHANT_PARAMS_FILE);
		int batchId = toInt(params.get("batchId"));
		int transId = toInt(params.get("transId")) + 1;
		if (transId > 999999) {
			transId = 1;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("transId", transId);
		UtilForDataStorage.savePropertyBySharedPreferences(context, MERCHANT_PARAMS_FILE, map);
		JSONObject batchAndTransId = new JSONObject();
		try {
			batchAndTransId.put("batchId", StringUtil.fillZero("" + batchId, 6));
			batchAndTransId.put("transId", StringUtil.fillZero("" + transId, 6));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return batchAndTransId;
	}

	/**
	 * Whether the stored merchant parameters hold a trace number to go on from; login stores 0.
	 */
	public static boolean isMerDataExist(Context context) {
		Map<String, ?> params = UtilForDataStorage.getPropertyBySharedPreferences(context, MERCHANT_PARAMS_FILE);
		return toInt(params.get("transId")) > 0;
	}

	/**
	 * The msc/txn/request body: the params, transType, the message in data, and the batchNo and
	 * traceNo that the message carries (F60 and F11).
	 */
	public static JSONObject makeRequestBody(Context context, String hex8583, JSONObject params,
			String apmpTransType) throws JSONException {
		JSONObject body = new JSONObject();
		for (Iterator<String> keys = params.keys(); keys.hasNext();) {
			String key = keys.next();
			body.put(key, params.get(key));
		}
		byte[][] fields = ISO8583Util.getFields(StringUtil.hexString2bytes(hex8583));
		body.put("transType", apmpTransType);
		body.put("data", hex8583);
		body.put("batchNo", new String(fields[60], 2, 6));
		body.put("traceNo", new String(fields[11]));
		return body;
	}

	private static int toInt(Object value) {
		return value == null ? 0 : Integer.parseInt(String.valueOf(value).trim());
	}
}
