package com.meldavo.smartpos.sdk.entity;

import org.json.JSONObject;

/**
 * Hears the outcome of a QR payment (BATCSBPay): called once, on the polling thread, when the
 * customer has paid.
 */
public interface BATCSBPayListener {

	void payResponse(JSONObject payResult);
}
