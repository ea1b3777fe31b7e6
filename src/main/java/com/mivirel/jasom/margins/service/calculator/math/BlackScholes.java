package com.mivirel.jasom.margins.service.calculator.math;

/**
 * Provide an equivalent map to the <i>Black-Scholes</i> option pricing model, which is strictly for
 * valuing <i>European</i> style options.
 *
 */
class BlackScholes extends OptionsModel implements BlackScholesMBean {

    @Override
    protected double makePricing(PricingParameters fpp, GreekSet greeks) {
        if (greeks != null) {
            greeks.clear();
        }
        /**
         * Exit on Expiration Date.
         *
         * Assume that Exercise Date is associated with the Expiration number.
         */
        if (fpp.days_to_expiration < 0) {
            // Only negative days exit here. Zero days keeps years at 0 and reaches the intrinsic
            // exit with no discounting.
            return 0;
        }
        /**
         * Calculation Terms.
         */
        double underlying = fpp.root_price * fpp.underlying_factor;
        // Keeps the undiscounted spot, because underlying is replaced by S·e^(-qT) below and gamma
        // is taken against the undiscounted spot.
        double gamma_correction = underlying; // Undiscounted underlying used to scale Gamma.
        double strike = fpp.strike;
        double years = 0; //years to expiry
        double years_sqrt = 0; //square root of time to expiry
        double deviation = 0; // volatility scaled to time to expiry
        double yield_years_exp = 1.0;
        double strike_years = 0; // rho factor
        /**
         * PV calculations only come about within after expiration number.
         */
        if (fpp.days_to_expiration > 0) {
            years = fpp.days_to_expiration / 365.2422;
            years_sqrt = Math.sqrt(years);
            deviation = fpp.volatility * years_sqrt;
            yield_years_exp = Math.exp((-fpp.getEffectiveYield()) * years);
            // Both legs become present values. For example, r = 0.05 over one year turns strike
            // 100 into about 95.12.
            underlying *= yield_years_exp;
            strike *= Math.exp((-fpp.interest_rate) * years);
            strike_years = strike * years;
        }

        double yield_underlying = fpp.getEffectiveYield() * underlying; //q*S
        double rate_strike = fpp.interest_rate * strike; //r*K

        /**
         * Exit at PV.
         */
        if (deviation <= 1.0e-4 || strike <= 5.0e-3) {

            /**
             * If equal, then the intrinsic value is \"ZERO\" for both calls and puts.
             */
            if (TosMath.equals(underlying, strike) || (fpp.is_put ^ (underlying < strike))) {
                return 0.0;
            }
            // On this path gamma and vega stay at their cleared zero; delta is ±e^(-qT).
            double option_price = intrinsic(underlying, fpp.is_put, strike);
            if (greeks != null) {
                // Delta
                greeks.setDelta(yield_years_exp);
                // Rho
                greeks.setRho(strike_years);

                if (fpp.is_put) {
                    greeks.setDelta(-1.0 * greeks.getDelta());
                    greeks.setRho(-1.0 * greeks.getRho());
                }
                // Theta
                greeks.setTheta(calculateTheta(option_price, fpp));
            }
            return option_price;
        }

        /**
         * Principal Function.
         */
        double d1 = (Math.log(underlying / strike)) / deviation + (deviation * 0.5);
        double normal_d1 = StockModel.normal(d1);
        double normal_d2 = StockModel.normal(d1 - deviation);
        double option_price = (normal_d1 * underlying) - (normal_d2 * strike);
        if (fpp.is_put) {
            // The put comes from parity: P = C - (S·e^(-qT) - K·e^(-rT)).
            option_price -= (underlying - strike);
        }

        /**
         * Greeks.
         */
        if (greeks != null) {
            // A density-shaped term scaled by the discounted spot, shared by gamma and vega.
            double dif_normal_d1 = DIFNM * Math.exp(-0.5 * d1 * d1) * underlying;
            greeks.setDelta(yield_years_exp * normal_d1);
            greeks.setGamma(dif_normal_d1 / (gamma_correction * gamma_correction * deviation));
            greeks.setRho(strike_years * normal_d2);
            greeks.setVega(dif_normal_d1 * years_sqrt);

            if (fpp.is_put) {
                // Put delta is call delta minus e^(-qT), and put rho is call rho minus
                // strike_years.
                greeks.setDelta(greeks.getDelta() - yield_years_exp);
                greeks.setRho(greeks.getRho() - strike_years);
            }
            // Theta
            greeks.setTheta(calculateTheta(option_price, fpp));
        }

        return option_price;

    }

    @Override
    public String toString() {
        return "Black-Scholes";
    }

}
