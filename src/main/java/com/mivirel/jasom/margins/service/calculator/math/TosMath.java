package com.mivirel.jasom.margins.service.calculator.math;

/**
 * Tolerant comparison of doubles.
 */
final class TosMath {

    private static final double EPSILON = 1e-9;

    private TosMath() {}

    /**
     * 0 when a and b lie within EPSILON of each other, otherwise as Double.compare (NaN greatest).
     */
    static int compare(double a, double b) {
        return Math.abs(a - b) <= EPSILON ? 0 : Double.compare(a, b);
    }

    static boolean equals(double a, double b) {
        return compare(a, b) == 0;
    }
}
