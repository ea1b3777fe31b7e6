package com.mivirel.jasom.margins.service.riskbasedmargin;

/**
 * Portfolio margin scenario profit and loss: a loss is negative. Gains added from another array
 * are credited at this array's offset.
 */
public class RiskArray extends AbstractRiskArray {
    private static final long serialVersionUID = 3326436383946418521L;

    private final double offset;
    private double minimum;
    private double calculatedPrice;
    private double realHairCut;
    private boolean flatVolatility;
    private boolean effective;

    public RiskArray(int size, double offset) {
        super(size);
        this.offset = offset;
    }

    /**
     * With addRisk a gain is scaled by the offset, e.g. 100 at offset 0.9 gives 90.
     */
    @Override
    protected double calcRisk(double riskValue, boolean addRisk) {
        return addRisk && riskValue > 0 ? riskValue * offset : riskValue;
    }

    public void addFrom(RiskArray riskArray) {
        expandArray(riskArray.getArraySize());
        for (int i = 0; i < getArraySize(); i++) {
            risks[i] += calcRisk(riskArray.getRisk(i), true);
        }
        addMinimum(riskArray.minimum);
        addEquity(riskArray.equity);
    }

    public void removeFrom(RiskArray riskArray) {
        for (int i = 0; i < getArraySize(); i++) {
            risks[i] -= calcRisk(riskArray.getRisk(i), true);
        }
        addMinimum(-riskArray.minimum);
        addEquity(-riskArray.equity);
    }

    /**
     * Limit orders keep the worse value of each slot. Other orders take the new value, or 0 when
     * the old and new values differ in sign.
     */
    void adjustWithOrderRiskArray(RiskArray riskArray, boolean limitOrder) {
        expandArray(riskArray.getArraySize());
        equity = riskArray.equity;
        minimum = Math.abs(riskArray.minimum);
        for (int i = 0; i < getArraySize(); i++) {
            double risk = riskArray.getRisk(i);
            risks[i] = limitOrder ? Math.min(risks[i], risk) : risks[i] * risk <= 0d ? 0d : risk;
        }
        worstLossIndex = -1;
    }

    public void addMinimum(double value) {
        minimum += value;
        worstLossIndex = -1;
    }

    @Override
    public double getMinimum() {
        return minimum;
    }

    @Override
    protected void generateWorstLossIndex() {
        for (int i = 0; i < getArraySize(); i++) {
            if (worstLossIndex == -1 || risks[i] < risks[worstLossIndex]) {
                worstLossIndex = i;
            }
        }
    }

    @Override
    public int getWorstLossIndex() {
        int index = getWorstLossIndexInternal();
        return index != -1 && Math.max(0d, -getRisk(index)) >= minimum ? index : -1;
    }

    /**
     * The larger of the worst scenario loss and the minimum.
     */
    double getRequirement() {
        return Math.max(Math.max(0d, -getWorstRisk()), minimum);
    }

    /**
     * True when the other array carries the larger requirement.
     */
    public boolean compareRiskArray(RiskArray riskArray) {
        return riskArray.getRequirement() > getRequirement();
    }

    public double getCalculatedPrice() {
        return calculatedPrice;
    }

    public void setCalculatedPrice(double calculatedPrice) {
        this.calculatedPrice = calculatedPrice;
    }

    public void setRealHairCut(double realHairCut) {
        this.realHairCut = realHairCut;
    }

    public void setFlatVolatility(boolean flatVolatility) {
        this.flatVolatility = flatVolatility;
    }

    public boolean isEffective() {
        return effective;
    }

    void setEffective(boolean effective) {
        this.effective = effective;
    }

    /**
     * Buying power change if the minimum governs.
     */
    public double getMinBPEffect() {
        return -minimum;
    }

    /**
     * Buying power change if scenario i governs: its loss, at least the minimum.
     */
    public double getBPEffect(int i) {
        return -Math.max(Math.max(0d, -getRisk(i)), minimum);
    }
}
