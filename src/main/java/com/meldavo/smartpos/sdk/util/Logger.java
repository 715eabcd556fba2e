/*
 * Prints timestamped log lines to standard output. Each level method compares its rank with one
 * shared static threshold and, when the threshold is at least that rank, passes the message to a
 * single synchronized formatter.
 */
package com.meldavo.smartpos.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

	/**
	 * Starts at 4, the DEBUG rank, so all four levels print until setLogLevel lowers it.
	 */
	private static int logLevel = 4;
	public static final int ERROR = 1;

	public static final int WARN = 2;

	/**
	 * DEBUG ranks above INFO as the more verbose level, so setting INFO (3) keeps info output
	 * but hides debug.
	 */
	public static final int DEBUG = 4;

	public static final int INFO = 3;

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static void setLogLevel(int level) {
		// No range check: 0 or less hides every level, even ERROR, while 4 or more shows all.
		logLevel = level;
	}

	public static void main(String[] args) {
		info(Logger.class, "123");
	}


	public static void info(String log) {
		if (logLevel >= INFO)
			printLog(null, "INFO", log);
	}


	public static void info(Class<?> className, String log) {
		if (logLevel >= INFO)
			printLog(className, "INFO", log);
	}


	public static void debug(String log) {
		if (logLevel >= DEBUG)
			printLog(null, "DEBUG", log);
	}


	public static void debug(Class<?> className, String log) {
		if (logLevel >= DEBUG)
			printLog(className, "DEBUG", log);
	}


	public static void warn(String log) {
		if (logLevel >= WARN)
			printLog(null, "WARN", log);
	}


	public static void warn(Class<?> className, String log) {
		if (logLevel >= WARN)
			printLog(className, "WARN", log);
	}


	public static void error(String log) {
		if (logLevel >= ERROR)
			printLog(null, "ERROR", log);
	}


	public static void error(Class<?> className, String log) {
		if (logLevel >= ERROR)
			printLog(className, "ERROR", log);
	}


	/**
	 * Synchronized so that one caller at a time uses the shared SimpleDateFormat, which is not
	 * thread-safe. The line is the timestamp then "[INFO]-msg", or the timestamp then
	 * "Name-[INFO]-msg" when a class is given.
	 */
	private static synchronized void printLog(Class<?> className, String level, String log) {
		if (className == null)
			System.out.println(dateFormat.format(new Date()) + " [" + level + "]-" + log);
		else
			System.out.println(dateFormat.format(new Date()) + " " + className.getName() + "-[" + level + "]-"
					+ log);
	}

}
