/*
 * Formats the present local time as a fourteen-digit year-to-second stamp.
 */
package com.meldavo.smartpos.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
