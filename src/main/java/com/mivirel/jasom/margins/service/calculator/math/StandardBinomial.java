/*
 * Prices an option on a 30-step binomial lattice and can fill a GreekSet with its sensitivities.
 * makePricing returns 0 for expired options. When deviation or strike is near zero, it compares
 * intrinsic value now with intrinsic value on discounted forward prices. Otherwise it runs
 * backward induction through a per-thread set of arrays reused across calls. Delta, gamma and
 * theta come from the first levels of the lattice, while rho and vega come from a closed-form d1.
 */
package com.mivirel.jasom.margins.service.calculator.math;

class StandardBinomial extends OptionsModel implements StandardBinomialMBean
{
    /*
     * Number of binomial tree steps.
     */
    private static final int STEPS = 30;

    /**
     * Thread local storage to avoid array allocation overhead.
     */
    private static final ThreadLocal price_tree = new ThreadLocal();

    protected double makePricing(
        PricingParameters fpp,
        GreekSet greeks
    ) {
        // Greeks are cleared before any early return, so a greek a branch never sets reads as
        // zero, including gamma and vega in the intrinsic branch.
        if (greeks != null)
            greeks.clear();                      // Zero all.

        // Expired option.
        if (fpp.days_to_expiration < 0.0)
            return 0.0;

        //..........................................................
        // Setup initial data.
        //..........................................................
        final boolean is_put = fpp.is_put;
        final double underlying = fpp.root_price * fpp.underlying_factor;
        final double strike = fpp.strike;

        double years = 0.0;
        double years_sqrt = 0.0;
        double deviation = 0.0;
        double yield_years_exp = 1.0;
        double rate_years_exp = 1.0;
        double strike_years = 0.0;

        final double yield = fpp.getEffectiveYield();

        // When days_to_expiration is exactly zero these keep their defaults, so deviation is 0 and
        // the intrinsic branch below always handles the option.
        if (fpp.days_to_expiration > 0.0)    // Only if result is interesting
        {
            years = fpp.days_to_expiration / StockModel.DAYS_IN_YEAR;
            years_sqrt = Math.sqrt(years);
            deviation = fpp.volatility * years_sqrt;

            // Discount factors for yield and interest.
            yield_years_exp = Math.exp(-yield * years);
            rate_years_exp = Math.exp(-fpp.interest_rate * years);
            // strike_years is K·e^(−rT)·T, the rho magnitude before any normal factor; both the
            // intrinsic branch and the lattice rho reuse it.
            strike_years = strike * rate_years_exp * years;
        }

        // Special handling for very small volatilities.
        // Assuming no implied deviation, i.e. intrinsic price.
        //
        if ((deviation <= 0.0001) || (strike <= 0.005))
        {
            final double p1 =
                intrinsic(underlying, is_put, strike);

            // p2 is the intrinsic value of the forward: the underlying discounted by yield against
            // the strike discounted by interest, i.e. holding to expiry with no volatility.
            final double p2 =
                intrinsic(underlying * yield_years_exp,
                          is_put, strike * rate_years_exp);

            // The test is written as !(p1 > p2), so a NaN comparison falls to the hold-to-expiry
            // value; early exercise is taken only for American options whose immediate payoff
            // beats p2.
            if (!(p1 > p2) || fpp.is_european)
            {
                if (p2 > 0.0)
                {
                    if (greeks != null)
                    {
                        greeks.setDelta(yield_years_exp);
                        greeks.setTheta((yield - fpp.interest_rate) *
                                        underlying * yield_years_exp);
                        greeks.setRho(strike_years);
                        if (is_put)
                        {
                            // Put greeks are the call formulas with the sign flipped; interest on
                            // the option value is then added to theta in both cases.
                            greeks.setDelta(-greeks.getDelta());
                            greeks.setTheta(-greeks.getTheta());
                            greeks.setRho(-greeks.getRho());
                        }
                        greeks.setTheta(greeks.getTheta() +
                            fpp.interest_rate * p2);
                    }
                    return p2;
                }
                else return 0.0;
            }
            else                                 // Early exercise of an American option.
            {
                if (greeks != null)
                {
                    greeks.setDelta(1.0);
                    greeks.setTheta((yield - fpp.interest_rate) *
                                    underlying);
                    greeks.setRho(strike_years);
                    if (is_put)
                    {
                        greeks.setDelta(-greeks.getDelta());
                        greeks.setTheta(-greeks.getTheta());
                        greeks.setRho(-greeks.getRho());
                    }
                    greeks.setTheta(greeks.getTheta() +
                        fpp.interest_rate * p1);
                }
                return p1;
            }
        }

        //..........................................................
        // Pricing lattice for the underlying.
        //..........................................................
        double[][] r = (double[][])price_tree.get();

        // The arrays are allocated once per thread, and every cell read below is first written in
        // the same call, so values left by an earlier call are never used.
        if (r == null)                           // First run.
        {
            // Rows 0..3 hold option values cyclically, row 4 the lowest prices.
            r = new double[5][STEPS + 1];
            price_tree.set(r);
        }

        double[] arr1 = null;                    // Next time step,
        double[] arr2 = null;                    // Prev.time step.
        double[] arr3 = r[4];
        arr3[0] = underlying;                    // Initial price.

        // Other parameters for subdividing years.
        final double tscala = years / STEPS;
        // uu is the ratio between neighbouring nodes on one level, and dd is how far the lowest
        // node moves between levels; a node S has children S·dd and S·dd·uu, whose average
        // S·dd·(1+uu)/2 equals S·e^((r−yield)·dt).
        final double uu     = Math.exp(2.0*fpp.volatility*Math.sqrt(tscala));
        final double dd     = 2.0 * Math.exp((fpp.interest_rate -
            yield)*tscala) / (uu + 1.0);

        // Both children get probability one half, so a node's continuation value is this
        // discounted weight times the sum of its two children.
        final double pdd    = 0.5*Math.exp(-fpp.interest_rate*tscala);

        for(int i = 1; i <= STEPS; i++)          // Price ranges.
            arr3[i] = arr3[i-1] * dd;

        for(int i=STEPS ; i>=0 ; i--)            // Tree run.
        {
            arr2 = arr1;                         // Shift references
            // Because of i & 3, level 30 uses row 2, level 29 uses row 1, and so on, so levels 2,
            // 1 and 0 end in distinct rows 2, 1 and 0 for the greeks, and each level reads the
            // next one from a different row.
            arr1 = r[i & 3];                     // in terms of time.
            double price = arr3[i];              // Next level

            // A European option counts intrinsic value only at expiry; an American option takes,
            // at every node, the greater of exercise and continuation.
            final boolean exer =                 // Exercise test.
                (i == STEPS) || !fpp.is_european ;

            for(int j=0 ; j<=i ; j++)            // Price calculation.
            {
                final double p =                 // Instrinsic value.
                    exer                         // option value.
                        ? (is_put                //
                            ? strike - price     // Put.
                            : price - strike)    // Call.
                        : 0.0;                   //

                final double pc = p < 0.0 ? 0.0 : p;

                // At expiry there is no later level, so pn is 0 and the node holds the clipped
                // payoff.
                final double pn =                 // Construct tree backward
                    i < STEPS                     // next price level.
                    ? pdd*(arr2[j] + arr2[j+1])   //
                    : 0.0;                        //

                arr1[j] = pc > pn ? pc : pn;
                price *= uu;
            }
        }

        // Delta and gamma are finite differences on levels 1 and 2; theta then follows from the
        // Black-Scholes equation rV − (r−q)SΔ − ½σ²S²Γ.
        if (greeks != null)                      // Calculate greeks.
        {
            // divider is the gap between the two level-1 prices, arr3[1]·uu and arr3[1].
            final double divider = arr3[1] * (uu - 1.0);

            // Delta.
            greeks.setDelta((r[1][1] - r[1][0]) / divider);

            // Gamma.
            greeks.setGamma((r[2][2] - (uu + 1.0) * r[2][1] + uu * r[2][0]) /
                ((divider * divider) * dd * uu));

            // Theta.
            greeks.setTheta(fpp.interest_rate * r[0][0] -
                (fpp.interest_rate - yield) * underlying * greeks.getDelta() -
                    (0.5 * fpp.volatility * fpp.volatility *
                     underlying * underlying) * greeks.getGamma());

            //  Rho and Vega through d1.
            final double d1 = (Math.log(underlying / strike) +
                    (fpp.interest_rate - yield) * years) /
                        deviation + deviation * 0.5;

            // For a call, rho is K·T·e^(−rT)·N(d2); for a put, subtracting strike_years gives
            // −K·T·e^(−rT)·N(−d2).
            greeks.setRho(strike_years * StockModel.normal(d1 - deviation));
            if (is_put)
                greeks.setRho(greeks.getRho() - strike_years);

            // Vega scales e^(−d1²/2) by the underlying, the yield discount factor and √T.
            greeks.setVega(DIFNM * Math.exp(-0.5 * d1 * d1) *
                underlying * yield_years_exp * years_sqrt);
        }

        // Row 0 column 0 is the single level-0 node, the option value at the current underlying.
        return r[0][0];                 // Basic option price.
    }
}
