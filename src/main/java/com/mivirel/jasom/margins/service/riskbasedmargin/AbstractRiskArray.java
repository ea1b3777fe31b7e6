/*
 * Keeps three parallel arrays of one length (raw risks, prices and volatilities per scenario),
 * plus equity and a cached worst-loss index. Writes that change risks reset the index to -1, and
 * the next read regenerates it through the subclass's generateWorstLossIndex. Reads of risks go
 * through calcRisk, so subclasses decide how a raw value is scaled.
 */
package com.mivirel.jasom.margins.service.riskbasedmargin;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Scenario risks with their price points. Risks are stored raw; subclasses scale them on read
 * through calcRisk. A worstLossIndex of -1 means it has to be generated again.
 */
public abstract class AbstractRiskArray implements Cloneable, Serializable {
    private static final long serialVersionUID = -4715270331385086917L;

    /**
     * Subclasses write this array directly, so any such write must also set worstLossIndex to -1.
     */
    protected double[] risks;
    private double[] prices;
    private double[] volatilities;
    protected int worstLossIndex = -1;
    protected double equity;

    protected AbstractRiskArray(int size) {
        risks = new double[size];
        prices = new double[size];
        volatilities = new double[size];
    }

    @Override
    public Object clone() {
        try {
            AbstractRiskArray result = (AbstractRiskArray) super.clone();
            // Each array is copied, so adding risk to a clone never changes the original.
            result.risks = risks.clone();
            result.prices = prices.clone();
            result.volatilities = volatilities.clone();
            return result;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static double[] arrayCopy(double[] src, int size) {
        return Arrays.copyOf(src, size);
    }

    public int getArraySize() {
        return risks.length;
    }

    /**
     * Slots past the end read as 0, so arrays of different sizes can be combined.
     */
    public double getRisk(int i) {
        // For example, slot 12 of a 10-slot array reads as 0 instead of throwing.
        return i < risks.length ? calcRisk(risks[i], false) : 0d;
    }

    public void addRisk(int i, double value) {
        // Unlike getRisk, an index past the end throws instead of growing the array.
        risks[i] += value;
        worstLossIndex = -1;
    }

    public double getEquity() {
        return equity;
    }

    public void addEquity(double value) {
        equity += value;
    }

    public void setPricePoint(int i, double price, double volatility) {
        // Grows all three arrays together, so setting point 12 on a 10-slot array makes every
        // array 13 long, with zeros in the new slots.
        expandArray(i + 1);
        prices[i] = price;
        volatilities[i] = volatility;
    }

    public double getPrice(int i) {
        return prices[i];
    }

    public double getVolatility(int i) {
        return volatilities[i];
    }

    /**
     * NaN when no worst loss index can be generated (empty array).
     */
    public double getWorstRisk() {
        int index = getWorstLossIndexInternal();
        return index == -1 ? Double.NaN : getRisk(index);
    }

    public int getWorstLossIndexInternal() {
        if (worstLossIndex == -1) {
            generateWorstLossIndex();
        }
        return worstLossIndex;
    }

    /**
     * -1 when the minimum outweighs the worst scenario loss.
     */
    public abstract int getWorstLossIndex();

    protected abstract void generateWorstLossIndex();

    public abstract double getMinimum();

    /**
     * The base class ignores addRisk; subclasses use it to tell a value being added into another
     * array from a plain read.
     */
    protected double calcRisk(double riskValue, boolean addRisk) {
        return riskValue;
    }

    protected boolean isSingleRisk() {
        return risks.length == 1;
    }

    protected void expandArray(int size) {
        // Arrays only grow, never shrink; Arrays.copyOf pads new slots with zeros.
        if (size > risks.length) {
            risks = arrayCopy(risks, size);
            prices = arrayCopy(prices, size);
            volatilities = arrayCopy(volatilities, size);
            worstLossIndex = -1;
        }
    }

    public void clear() {
        // Prices, volatilities and the size are kept; only risks and equity are reset.
        Arrays.fill(risks, 0d);
        equity = 0d;
        worstLossIndex = -1;
    }
}
