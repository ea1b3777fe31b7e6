package com.mivirel.jasom.margins.service.calculator;

import java.util.Calendar;

/**
 * Converts between epoch milliseconds and Calendar in the default time zone; null stays null.
 */
public final class CalendarUtil {

    private CalendarUtil() {}

    public static Calendar getCalendar(Long millis) {
        if (millis == null)
            return null;
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    public static Long getTimeInMillis(Calendar calendar) {
        return calendar == null ? null : calendar.getTimeInMillis();
    }
}
