package com.mivirel.jasom.margins.service.pricing;

import java.util.Map;

/**
 * One entry point - lookup(). Inside lookup, the aimed step is looked up among the pricing steps.
 * A pricing step (object) is either another switch (lookup()) or a final Setter class (execute()).
 */
public abstract class PricingSwitch<T> {

    /**
     * Kept by reference, not copied.
     */
    private Map<String, Object> pricingSteps;

    public PricingSwitch(Map<String, Object> steps) {
        pricingSteps = steps;
    }

    public abstract void lookup(PricingData<T> data);

    /**
     * A null step means the lookup key had no entry, and it raises IllegalArgumentException. A
     * step that is not a PricingSwitch is cast to PricingSetter, so any other type throws
     * ClassCastException.
     */
    protected void applyNextStep(Object pricingSwitch, PricingData target) throws IllegalArgumentException  {

        if (pricingSwitch == null) {
            throw new IllegalArgumentException("PricingSwitch object is null. Check your initializer class and validate that your PricingSwitch instances are being created");
        }

        if (target == null) {
            throw new IllegalArgumentException("Target object is null. Check your initializer class and validate that your PricingSwitch instances are being created");
        }

        // Switches can nest, so this recurses until a setter is reached.
        if (pricingSwitch instanceof PricingSwitch) {
            PricingSwitch step = (PricingSwitch) pricingSwitch;
            step.lookup(target);
        }
        else {
            PricingSetter pricingSetter = (PricingSetter) pricingSwitch;
            pricingSetter.execute(target);
        }
    }

    public Map<String, Object> getPricingSteps() {
        return pricingSteps;
    }

    public void setPricingSteps(Map<String, Object> pricingSteps) {
        this.pricingSteps = pricingSteps;
    }
}
