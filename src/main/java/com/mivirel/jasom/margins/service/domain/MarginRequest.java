/*
 * Base of the requests computed on one account. The constructor fixes the account and the pricing
 * mode; the hierarchy and the TIMS flag may be set afterwards. MarginResult.setRequest copies all
 * of these, together with the request date and the option pricing model, into a result.
 */
package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.math.OptionPricingModel;
import com.mivirel.jasom.margins.service.matching.hierarchy.MarginHierarchy;

/**
 * A request computed on one account's positions and orders.
 */
public abstract class MarginRequest extends MarginProcessRequest {

    /**
     * PreviousDay is the pricing MarginAdvisorCalculationRequest starts with.
     */
    public enum Pricing {
        PreviousDay, RealTime
    }

    private final Account account;
    private final Pricing pricing;
    /**
     * Null until setMarginHierarchy is called.
     */
    private MarginHierarchy marginHierarchy;
    /**
     * Starts at the DEFAULT model and has no setter here, so every request built from these
     * classes carries DEFAULT.
     */
    private OptionPricingModel optionPricingModel = OptionPricingModel.DEFAULT;
    private boolean includeTIMSCalculation;

    protected MarginRequest(Account account, Pricing pricing) {
        this.account = account;
        this.pricing = pricing;
    }

    public Account getAccount() {
        return account;
    }

    public Pricing getPricing() {
        return pricing;
    }

    public MarginHierarchy getMarginHierarchy() {
        return marginHierarchy;
    }

    public void setMarginHierarchy(MarginHierarchy marginHierarchy) {
        this.marginHierarchy = marginHierarchy;
    }

    public OptionPricingModel getOptionPricingModel() {
        return optionPricingModel;
    }

    /**
     * Whether a portfolio-margin account also gets the TIMS (clearing) result.
     */
    public boolean isIncludeTIMSCalculation() {
        return includeTIMSCalculation;
    }

    public void setIncludeTIMSCalculation(boolean includeTIMSCalculation) {
        this.includeTIMSCalculation = includeTIMSCalculation;
    }
}
