/*
 * Pulls data out of JSON network responses. One method returns the first object of a response's
 * "body" array; the other returns a response body's "prdtList" entries with a fixed set of
 * routing, merchant and terminal fields stripped from each.
 */
package com.meldavo.smartpos.sdk.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetConnectionResponseUtils {

	public static JSONObject getResponseData8583(JSONObject dataJson) {
		JSONObject bodyJson = null;

		if (null != dataJson) {
			try {
				JSONArray bodyArray = dataJson.optJSONArray("body");
				if (null != bodyArray && bodyArray.length() > 0) {
					// getJSONObject throws when the first element is not an object, and the catch
					// then leaves the result null, the same as for a missing or empty array.
					bodyJson = bodyArray.getJSONObject(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return bodyJson;
	}

	public static JSONArray getPaymentItems(JSONObject paymentBody) {
		JSONArray paymentArray = null;

		if (null != paymentBody) {
			JSONArray itemsArray = paymentBody.optJSONArray("prdtList");

			// A missing or empty list yields null rather than an empty array.
			if (null != itemsArray && itemsArray.length() > 0) {
				paymentArray = new JSONArray();

				for (int i = 0; i < itemsArray.length(); i++) {
					JSONObject paymentItem = itemsArray.optJSONObject(i);

					// The removals edit the caller's item objects in place, and the returned array
					// holds those same objects rather than copies.
					paymentItem.remove("payment_icon");
					paymentItem.remove("prdt_no");
					paymentItem.remove("msg_send_type");
					paymentItem.remove("msg_type");
					paymentItem.remove("classes");
					paymentItem.remove("brh_mcht_mcc");
					paymentItem.remove("pay_type");
					paymentItem.remove("print_type");
					paymentItem.remove("brh_key_index");
					paymentItem.remove("brh_mcht_cd");
					paymentItem.remove("templates");
					paymentItem.remove("msg_destination");
					paymentItem.remove("brh_term_id");
					paymentItem.remove("misc");
					paymentItem.remove("open_brh");

					paymentArray.put(paymentItem);
				}
			}
		}

		return paymentArray;
	}

}
