/*
 * Checks that Logger prints messages at its own level and at every more severe level, by capturing
 * System.out while one message is logged at each level and reading back the level tags.
 */
package com.meldavo.smartpos.sdk;

import static org.junit.Assert.assertEquals;

import com.meldavo.smartpos.sdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LoggerTest {

	@Test
	public void eachLevelPrintsItsOwnAndTheMoreSevereLevels() {
		assertEquals("ERROR WARN INFO DEBUG", printedAt(Logger.DEBUG));
		assertEquals("ERROR WARN INFO", printedAt(Logger.INFO));
		assertEquals("ERROR WARN", printedAt(Logger.WARN));
		assertEquals("ERROR", printedAt(Logger.ERROR));
	}

	/**
	 * System.out is restored and the level reset to WARN in finally, so a failing call does not
	 * leave later tests printing into the buffer or at another level.
	 */
	private static String printedAt(int level) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Logger.setLogLevel(level);
			Logger.error("e");
			Logger.warn("w");
			Logger.info(LoggerTest.class, "i");
			Logger.debug(LoggerTest.class, "d");
		} finally {
			System.setOut(out);
			Logger.setLogLevel(Logger.WARN);
		}
		// The regex keeps only the capital word in the first square brackets of each line, so
		// lines holding "[ERROR] e" and "[WARN] w" become "ERROR WARN".
		return printed.toString().replaceAll("(?s)[^\\[]*\\[([A-Z]+)\\][^\\n]*\\n?", "$1 ").trim();
	}
}
