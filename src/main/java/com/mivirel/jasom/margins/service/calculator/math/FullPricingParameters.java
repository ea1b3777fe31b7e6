/*
 * Subclasses PricingParameters without adding fields or methods, so each of its three constructors
 * only hands its arguments to the matching superclass constructor.
 */
package com.mivirel.jasom.margins.service.calculator.math;

public class FullPricingParameters extends PricingParameters
{
    public FullPricingParameters()
    {
    }

    public FullPricingParameters(
        final double interest_rate,
        final double yield,
        final double volatility,
        final double root_price,
        final double underlying_factor,
        final boolean is_european,
        final boolean is_put,
        final double days_to_expiration,
        final double strike)
    {
        // Passes all nine pricing inputs unchanged, and in the same order, to the superclass
        // constructor.
        super(interest_rate, yield, volatility, root_price,
            underlying_factor, is_european,
            is_put,
            days_to_expiration, strike);
    }

    /** Copies the given parameters. */
    public FullPricingParameters(final PricingParameters source)
    {
        super(source);
    }

}
