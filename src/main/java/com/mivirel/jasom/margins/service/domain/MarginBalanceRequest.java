package com.mivirel.jasom.margins.service.domain;

/**
 * The balance of an account's current positions and, when it includes projected, of the account
 * once its open orders are filled.
 */
public class MarginBalanceRequest extends MarginRequest {

    public enum PNRType {
        UNCORRELATED, FULLYCORRELATED, UNCORRELATEDANDFULLYCORRELATED
    }

    private final boolean includesProjected;
    /** Null when no PNR is asked for. */
    private PNRType pnrType;
    private double eprLossThreshold = Double.NaN;

    public MarginBalanceRequest(Account account, boolean includesProjected, Pricing pricing) {
        super(account, pricing);
        this.includesProjected = includesProjected;
    }

    public boolean isIncludesProjected() {
        return includesProjected;
    }

    public PNRType getPNRType() {
        return pnrType;
    }

    public void setPNRType(PNRType pnrType) {
        this.pnrType = pnrType;
    }

    public double getEPRLossThreshold() {
        return eprLossThreshold;
    }

    public void setEPRLossThreshold(double eprLossThreshold) {
        this.eprLossThreshold = eprLossThreshold;
    }
}
