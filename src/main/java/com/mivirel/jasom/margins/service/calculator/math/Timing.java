/*
 * Turns epoch milliseconds into day numbers of one time zone; the default-zone instance reads that
 * zone once, at class load.
 */
package com.mivirel.jasom.margins.service.calculator.math;

import java.util.TimeZone;

/**
 * Calendar days of a time zone, numbered from the epoch.
 */
final class Timing {

    static final Timing LOCAL = new Timing(TimeZone.getDefault());
    static final Timing CST = new Timing(TimeZone.getTimeZone("America/Chicago"));

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final TimeZone zone;

    private Timing(TimeZone zone) {
        this.zone = zone;
    }

    Day getByTime(long millis) {
        // Adding the zone offset makes days turn at local midnight, and floorDiv keeps instants
        // before the epoch on negative days, so -1 ms in UTC gives day -1.
        return new Day((int) Math.floorDiv(millis + zone.getOffset(millis), DAY_MILLIS));
    }

    static final class Day {
        public final int day_id;

        Day(int day_id) {
            this.day_id = day_id;
        }
    }
}
