package com.mivirel.jasom.margins.service.pricing;

/**
 * Final steps for pricing: Execute() is the entry point
 */
public abstract class PricingSetter<T> {

    /**
     * Applies the real time, calculated and transaction price setters to the data, in that order.
     */
    public void execute(PricingData<T> target) {

        // The order is fixed here, and subclasses supply only the three steps.
        setRealTimePrice(target);
        setCalculatedPrice(target);
        setTransactionPrice(target);

    }

    /**
     * Each implementation puts the values on the appropriate variables and object contained in the PricingData object
     */
    protected abstract void setTransactionPrice(PricingData<T> target);

    /**
     * Called after setRealTimePrice and before setTransactionPrice.
     */
    protected abstract void setCalculatedPrice(PricingData<T> target);

    protected abstract void setRealTimePrice(PricingData<T> target);
}
