/*
 * Records, for one Order or Transaction, separate changes to the account's figures: cash, market
 * and margin values, equity, requirements, SMA, available funds and buying power. Each field has
 * its own getter and setter, and no method reads one field to work out another, so the setters may
 * be called in any order. A setter replaces the stored number rather than adding to it, so the
 * last call for a figure wins. The owner is fixed when the effect is built and cannot change.
 */
package com.mivirel.jasom.margins.service.domain;

/**
 * The changes an Order or a Transaction makes to the account's values. NaN means the value is not
 * affected.
 */
public class Effect {

    /**
     * The Order or Transaction given to the constructor; final and with no setter, so the effect
     * stays tied to that one owner.
     */
    private final Object owner;

    /**
     * Each delta starts at NaN rather than 0, so a figure nobody touched can be told apart from
     * one whose change is exactly zero; a caller that sums deltas with plain + gets NaN unless it
     * checks Double.isNaN first.
     */
    private double deltaTotalCash = Double.NaN;
    private double deltaCashAvailableForTradingWithMMF = Double.NaN;
    private double deltaCashAvailableForWithdrawalWithMMF = Double.NaN;
    private double deltaSegregatedCash = Double.NaN;
    /**
     * The market-value and margin-value deltas follow the same long/short and closing/real-time
     * split as the Rollupable getters of Component, with one field for each getter.
     */
    private double deltaLongMarketValue = Double.NaN;
    private double deltaShortMarketValue = Double.NaN;
    private double deltaRealTimeLongMarketValue = Double.NaN;
    private double deltaRealTimeShortMarketValue = Double.NaN;
    /**
     * The option market values are held apart from the long and short totals above; nothing here
     * keeps the two in step, so each must be set on its own.
     */
    private double deltaLongOptionMarketValue = Double.NaN;
    private double deltaShortOptionMarketValue = Double.NaN;
    private double deltaLongMarginValue = Double.NaN;
    private double deltaShortMarginValue = Double.NaN;
    private double deltaRealTimeLongMarginValue = Double.NaN;
    private double deltaRealTimeShortMarginValue = Double.NaN;
    private double deltaNonCappedMarginValue = Double.NaN;
    private double deltaEquity = Double.NaN;
    /**
     * One delta for each requirement kind (RegT, maintenance, SRO, non-capped RegT, PM and SPAN);
     * none is derived from another here, so setting one leaves the rest as they were.
     */
    private double deltaRegT = Double.NaN;
    private double deltaMaintenance = Double.NaN;
    private double deltaSRO = Double.NaN;
    private double deltaNonCappedRegTRequirement = Double.NaN;
    private double deltaPMRequirement = Double.NaN;
    private double deltaSPANRequirement = Double.NaN;
    private double deltaSMA = Double.NaN;
    /**
     * Defaults to NaN like the deltas and is read and written only through its own getter and
     * setter.
     */
    private double requirementReallocation = Double.NaN;
    private double deltaAvailableFunds = Double.NaN;
    private double deltaBuyingPowerWithMMF = Double.NaN;
    private double deltaDayTradeBuyingPower = Double.NaN;

    /**
     * The two constructors allow only an Order or a Transaction as owner; every figure still
     * starts as NaN until its setter is called.
     */
    public Effect(Order order) {
        this.owner = order;
    }

    public Effect(Transaction transaction) {
        this.owner = transaction;
    }

    public double getDeltaTotalCash() {
        return deltaTotalCash;
    }

    /**
     * Overwrites the stored value, so two changes to total cash must be added by the caller before
     * the call; passing Double.NaN marks the figure as not affected again.
     */
    public void setDeltaTotalCash(double deltaTotalCash) {
        this.deltaTotalCash = deltaTotalCash;
    }

    public double getDeltaCashAvailableForTradingWithMMF() {
        return deltaCashAvailableForTradingWithMMF;
    }

    public void setDeltaCashAvailableForTradingWithMMF(double deltaCashAvailableForTradingWithMMF) {
        this.deltaCashAvailableForTradingWithMMF = deltaCashAvailableForTradingWithMMF;
    }

    public double getDeltaCashAvailableForWithdrawalWithMMF() {
        return deltaCashAvailableForWithdrawalWithMMF;
    }

    public void setDeltaCashAvailableForWithdrawalWithMMF(double deltaCashAvailableForWithdrawalWithMMF) {
        this.deltaCashAvailableForWithdrawalWithMMF = deltaCashAvailableForWithdrawalWithMMF;
    }

    public double getDeltaSegregatedCash() {
        return deltaSegregatedCash;
    }

    public void setDeltaSegregatedCash(double deltaSegregatedCash) {
        this.deltaSegregatedCash = deltaSegregatedCash;
    }

    public double getDeltaLongMarketValue() {
        return deltaLongMarketValue;
    }

    public void setDeltaLongMarketValue(double deltaLongMarketValue) {
        this.deltaLongMarketValue = deltaLongMarketValue;
    }

    public double getDeltaShortMarketValue() {
        return deltaShortMarketValue;
    }

    public void setDeltaShortMarketValue(double deltaShortMarketValue) {
        this.deltaShortMarketValue = deltaShortMarketValue;
    }

    public double getDeltaRealTimeLongMarketValue() {
        return deltaRealTimeLongMarketValue;
    }

    public void setDeltaRealTimeLongMarketValue(double deltaRealTimeLongMarketValue) {
        this.deltaRealTimeLongMarketValue = deltaRealTimeLongMarketValue;
    }

    public double getDeltaRealTimeShortMarketValue() {
        return deltaRealTimeShortMarketValue;
    }

    public void setDeltaRealTimeShortMarketValue(double deltaRealTimeShortMarketValue) {
        this.deltaRealTimeShortMarketValue = deltaRealTimeShortMarketValue;
    }

    public double getDeltaLongOptionMarketValue() {
        return deltaLongOptionMarketValue;
    }

    public void setDeltaLongOptionMarketValue(double deltaLongOptionMarketValue) {
        this.deltaLongOptionMarketValue = deltaLongOptionMarketValue;
    }

    public double getDeltaShortOptionMarketValue() {
        return deltaShortOptionMarketValue;
    }

    public void setDeltaShortOptionMarketValue(double deltaShortOptionMarketValue) {
        this.deltaShortOptionMarketValue = deltaShortOptionMarketValue;
    }

    public double getDeltaLongMarginValue() {
        return deltaLongMarginValue;
    }

    public void setDeltaLongMarginValue(double deltaLongMarginValue) {
        this.deltaLongMarginValue = deltaLongMarginValue;
    }

    public double getDeltaShortMarginValue() {
        return deltaShortMarginValue;
    }

    public void setDeltaShortMarginValue(double deltaShortMarginValue) {
        this.deltaShortMarginValue = deltaShortMarginValue;
    }

    public double getDeltaRealTimeLongMarginValue() {
        return deltaRealTimeLongMarginValue;
    }

    public void setDeltaRealTimeLongMarginValue(double deltaRealTimeLongMarginValue) {
        this.deltaRealTimeLongMarginValue = deltaRealTimeLongMarginValue;
    }

    public double getDeltaRealTimeShortMarginValue() {
        return deltaRealTimeShortMarginValue;
    }

    public void setDeltaRealTimeShortMarginValue(double deltaRealTimeShortMarginValue) {
        this.deltaRealTimeShortMarginValue = deltaRealTimeShortMarginValue;
    }

    public double getDeltaNonCappedMarginValue() {
        return deltaNonCappedMarginValue;
    }

    public void setDeltaNonCappedMarginValue(double deltaNonCappedMarginValue) {
        this.deltaNonCappedMarginValue = deltaNonCappedMarginValue;
    }

    /**
     * Equity is kept in its own field and is not computed from the cash or market-value deltas, so
     * setting those leaves this NaN unless it is set directly.
     */
    public double getDeltaEquity() {
        return deltaEquity;
    }

    public void setDeltaEquity(double deltaEquity) {
        this.deltaEquity = deltaEquity;
    }

    public double getDeltaRegT() {
        return deltaRegT;
    }

    public void setDeltaRegT(double deltaRegT) {
        this.deltaRegT = deltaRegT;
    }

    public double getDeltaMaintenance() {
        return deltaMaintenance;
    }

    public void setDeltaMaintenance(double deltaMaintenance) {
        this.deltaMaintenance = deltaMaintenance;
    }

    public double getDeltaSRO() {
        return deltaSRO;
    }

    public void setDeltaSRO(double deltaSRO) {
        this.deltaSRO = deltaSRO;
    }

    public double getDeltaNonCappedRegTRequirement() {
        return deltaNonCappedRegTRequirement;
    }

    public void setDeltaNonCappedRegTRequirement(double deltaNonCappedRegTRequirement) {
        this.deltaNonCappedRegTRequirement = deltaNonCappedRegTRequirement;
    }

    public double getDeltaPMRequirement() {
        return deltaPMRequirement;
    }

    public void setDeltaPMRequirement(double deltaPMRequirement) {
        this.deltaPMRequirement = deltaPMRequirement;
    }

    public double getDeltaSPANRequirement() {
        return deltaSPANRequirement;
    }

    public void setDeltaSPANRequirement(double deltaSPANRequirement) {
        this.deltaSPANRequirement = deltaSPANRequirement;
    }

    /**
     * Like the requirement deltas, it stays NaN until its setter is called and is not derived from
     * the other fields.
     */
    public double getDeltaSMA() {
        return deltaSMA;
    }

    public void setDeltaSMA(double deltaSMA) {
        this.deltaSMA = deltaSMA;
    }

    public double getRequirementReallocation() {
        return requirementReallocation;
    }

    public void setRequirementReallocation(double requirementReallocation) {
        this.requirementReallocation = requirementReallocation;
    }

    /**
     * Available funds and the two buying-power figures below are separate fields; setting one does
     * not change the others.
     */
    public double getDeltaAvailableFunds() {
        return deltaAvailableFunds;
    }

    public void setDeltaAvailableFunds(double deltaAvailableFunds) {
        this.deltaAvailableFunds = deltaAvailableFunds;
    }

    public double getDeltaBuyingPowerWithMMF() {
        return deltaBuyingPowerWithMMF;
    }

    public void setDeltaBuyingPowerWithMMF(double deltaBuyingPowerWithMMF) {
        this.deltaBuyingPowerWithMMF = deltaBuyingPowerWithMMF;
    }

    public double getDeltaDayTradeBuyingPower() {
        return deltaDayTradeBuyingPower;
    }

    public void setDeltaDayTradeBuyingPower(double deltaDayTradeBuyingPower) {
        this.deltaDayTradeBuyingPower = deltaDayTradeBuyingPower;
    }
}
