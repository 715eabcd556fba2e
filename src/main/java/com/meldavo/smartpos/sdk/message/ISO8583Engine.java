package com.meldavo.smartpos.sdk.message;

import android.content.Context;

import com.meldavo.smartpos.sdk.message.control.ISO8583Controller;

public class ISO8583Engine {

	private static ISO8583Engine engine;

	private Context context;

	public static synchronized ISO8583Engine getInstance(Context context) {
		if (engine == null) {
			engine = new ISO8583Engine();
		}
		engine.context = context;
		return engine;
	}

	/**
	 * newTrans: each call of the controller starts from a new transaction in UtilFor8583.
	 */
	public ISO8583Controller generateISO8583Controller(String merchId, String termId, boolean newTrans) {
		return new ISO8583Controller(context, merchId, termId, newTrans);
	}
}
