package com.mivirel.jasom.margins.service.domain;

/**
 * Computes each of the advisor's accounts, with one pricing and projection for all, and rolls them
 * up into the advisor account.
 */
public class MarginAdvisorCalculationRequest extends MarginAdvisorRequest {

    private boolean includeProjected;
    private MarginRequest.Pricing pricing = MarginRequest.Pricing.PreviousDay;

    public boolean isIncludeProjected() {
        return includeProjected;
    }

    public void setIncludeProjected(boolean includeProjected) {
        this.includeProjected = includeProjected;
    }

    public MarginRequest.Pricing getPricing() {
        return pricing;
    }

    public void setPricing(MarginRequest.Pricing pricing) {
        this.pricing = pricing;
    }
}
