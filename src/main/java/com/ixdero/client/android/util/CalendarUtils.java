package com.ixdero.client.android.util;

import java.util.Calendar;

public class CalendarUtils {
	/**
	 * Moves the calendar in place to 00:00:00.000 of its own day, in its own time zone.
	 */
	public static void setBeginningOfDay(Calendar calendar) {
		// The date and time zone stay as they were; only the time-of-day fields are zeroed.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}
}
