package fi.dallatra.ape.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time formats shared by the app. A new SimpleDateFormat is handed out on each call,
 * since the class is not thread safe.
 */
public class ApeFormat {

	/** The database's and the server's time stamp, e.g. "2024-05-31 14:05:00". */
	public static SimpleDateFormat sqlDateTimeFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	}

	public static SimpleDateFormat sqlDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	}

	/** The date as it is shown and typed, e.g. "31.05.2024". */
	public static SimpleDateFormat dateFormat() {
		return new SimpleDateFormat("dd.MM.yyyy", Locale.US);
	}

	public static SimpleDateFormat dateTimeFormat() {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
	}

	public static SimpleDateFormat dateTimeNoYearFormat() {
		return new SimpleDateFormat("dd.MM HH:mm", Locale.US);
	}

	/** 5430 s gives "01:30"; the seconds are dropped. */
	public static String secondsToHHMM(double seconds) {
		long total = (long) seconds;
		return String.format(Locale.US, "%02d:%02d", total / 3600, (total % 3600) / 60);
	}

	/** Parses a "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" text; null when it is neither. */
	public static Date mySqlDateToDate(String text) {
		if (text == null) return null;
		try {
			return sqlDateTimeFormat().parse(text);
		} catch (ParseException e) {
			try {
				return sqlDateFormat().parse(text);
			} catch (ParseException e2) {
				return null;
			}
		}
	}
}
