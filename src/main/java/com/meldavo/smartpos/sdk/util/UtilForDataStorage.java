/*
 * Wraps private SharedPreferences files whose names get the suffix set by the last environment
 * call, so a switch sends every later save, read and clear to another file.
 */
package com.meldavo.smartpos.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Stored parameters, kept apart for the production and the test environment.
 */
public class UtilForDataStorage {

	/**
	 * Empty for production; "_test" turns merchant_params_preference_file into
	 * merchant_params_preference_file_test.
	 */
	private static String environmentSuffix = "";

	public static synchronized void setProdEnvironment() {
		environmentSuffix = "";
	}

	public static synchronized void setTestEnvironment() {
		environmentSuffix = "_test";
	}

	private static synchronized SharedPreferences getPreferences(Context context, String file) {
		return context.getSharedPreferences(file + environmentSuffix, Context.MODE_PRIVATE);
	}

	/**
	 * Integers are stored as ints, all else as strings.
	 */
	public static void savePropertyBySharedPreferences(Context context, String file, Map<String, Object> map) {
		SharedPreferences.Editor editor = getPreferences(context, file).edit();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (entry.getValue() instanceof Integer) {
				// Integers keep their type, so getAll hands an Integer back to readers such as
				// MessageUtil.toInt.
				editor.putInt(entry.getKey(), (Integer) entry.getValue());
			} else {
				editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		// commit writes before it returns, so a read right after sees the new values.
		editor.commit();
	}

	public static Map<String, ?> getPropertyBySharedPreferences(Context context, String file) {
		return getPreferences(context, file).getAll();
	}

	public static void clearPropertyBySharedPreferences(Context context, String file) {
		getPreferences(context, file).edit().clear().commit();
	}
}
