package com.mivirel.jasom.margins.service.pricing;

import java.util.Map;

/**
 * Builds the pricing steps of one pricing chain. The map is built once per initializer, on first
 * use, and shared by every switch created from it.
 */
public abstract class PricingInitializer {

    private Map<String, Object> pricingRules;

    protected abstract Map<String, Object> initialize();

    public Map<String, Object> getPricingRules() {
        if (pricingRules == null) {
            pricingRules = initialize();
        }
        return pricingRules;
    }
}
