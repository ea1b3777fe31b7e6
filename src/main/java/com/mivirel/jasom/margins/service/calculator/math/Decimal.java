package com.mivirel.jasom.margins.service.calculator.math;

final class Decimal {

    private Decimal() {}

    /**
     * Folds a value into an int; values equal under == (0.0 and -0.0 too) give equal ints.
     */
    static int compose(double value) {
        return value == 0 ? 0 : Double.hashCode(value);
    }
}
