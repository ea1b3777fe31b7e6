/*
 * Holds dividend inputs in package-visible fields that same-package code reads directly; only the
 * yield has accessors, and a no-argument instance starts with empty schedules and a zero yield and
 * frequency.
 */
package com.mivirel.jasom.margins.service.calculator.math;

/**
 * Dividend inputs: a yield plus scheduled dividends (ascending days from now) and their yearly
 * frequency.
 */
public class DividendsParameters {

    static final double[] EMPTY_DOUBLES = new double[0];

    double yield;
    double[] dividends = EMPTY_DOUBLES;
    double[] days_to_dividends = EMPTY_DOUBLES;
    int frequency;

    public DividendsParameters() {}

    /**
     * Shares the arrays of src rather than copying them, so a change to an element shows in both
     * instances.
     */
    public DividendsParameters(DividendsParameters src) {
        this(src.yield, src.dividends, src.days_to_dividends, src.frequency);
    }

    public DividendsParameters(double yield, double[] dividends, double[] days_to_dividends, int frequency) {
        this.yield = yield;
        this.dividends = dividends;
        this.days_to_dividends = days_to_dividends;
        this.frequency = frequency;
    }

    public double getYield() {
        return yield;
    }

    public void setYield(double yield) {
        this.yield = yield;
    }
}
