package com.cs.canalyzer.gui;

import java.sql.Timestamp;

/**
 * Date and time formats the analyzer's windows show, in the day.month.year form the database
 * library writes. Times go to the minute, which the dialogs' time labels have room for, e.g.
 * "26.07.2010 08:15".
 */
public class GUIConst {

	/** pattern of the date pickers */
	public static final String DATE_FORMAT_STRING = "dd.MM.yyyy";

	public static String DEFAULT_DATE_AND_TIME_FORMAT(Timestamp time) {
		// `<` reuses the previous argument, so one timestamp fills every field, zero-padded.
		return String.format("%td.%<tm.%<tY %<tH:%<tM", time);
	}

	public static String DEFAULT_DATE_FORMAT(Timestamp time) {
		return String.format("%td.%<tm.%<tY", time);
	}
}
