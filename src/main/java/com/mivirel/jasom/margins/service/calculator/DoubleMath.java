package com.mivirel.jasom.margins.service.calculator;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Decimal arithmetic on doubles: each value is taken as its shortest decimal form, so
 * add(0.1, 0.2) gives 0.3. NaN and infinite operands (and division by zero) give what plain
 * double arithmetic gives.
 */
public final class DoubleMath {

    private DoubleMath() {}

    public static double add(double a, double b) {
        final double plain = a + b;
        return Double.isFinite(plain) ? decimal(a).add(decimal(b)).doubleValue() : plain;
    }

    public static double sub(double a, double b) {
        final double plain = a - b;
        return Double.isFinite(plain) ? decimal(a).subtract(decimal(b)).doubleValue() : plain;
    }

    public static double mul(double a, double b, double... more) {
        double plain = a * b;
        for (double m : more)
            plain *= m;
        if (!Double.isFinite(plain))
            return plain;
        BigDecimal result = decimal(a).multiply(decimal(b));
        for (double m : more)
            result = result.multiply(decimal(m));
        return result.doubleValue();
    }

    public static double div(double a, double b) {
        return Double.isFinite(a) && Double.isFinite(b) && b != 0 ?
            decimal(a).divide(decimal(b), MathContext.DECIMAL128).doubleValue() : a / b;
    }

    /**
     * Rounds half up to the given number of decimal places, e.g. round(2.0005, 3) = 2.001.
     */
    public static double round(double value, int places) {
        return Double.isFinite(value) ? decimal(value).setScale(places, RoundingMode.HALF_UP).doubleValue() : value;
    }

    private static BigDecimal decimal(double value) {
        return BigDecimal.valueOf(value);
    }
}
