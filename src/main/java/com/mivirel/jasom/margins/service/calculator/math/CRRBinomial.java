/*
 * Prices American or European options on a Cox-Ross-Rubinstein binomial tree with STEPS periods.
 * Expired options return zero. When sigma*sqrt(T) is tiny or the strike is near zero, intrinsic
 * and discounted forward values are compared directly instead of building the tree. Otherwise an
 * underlying lattice is filled, payoffs are set at expiry, and the per-thread price buffer is
 * rolled back to the root. Delta, gamma and theta come from the first tree nodes; rho and vega use
 * Black-Scholes closed forms.
 */
package com.mivirel.jasom.margins.service.calculator.math;

/**
 * Provide the <em>Cox, Rubinstein, Ross</em> binomial model for both <em>American</em> and <em>European</em> options
 * valuations.
 *
 */
public class CRRBinomial extends OptionsModel implements CRRBinomialMBean {

    /**
     * Number of periods; the lattice arrays are STEPS + 2 square, so row STEPS is the expiry
     * layer.
     */
    private static final int STEPS = 30;
    /**
     * Holds one double[][] price buffer per thread, reused across calls on that thread.
     */
    private static final ThreadLocal price_tree = new ThreadLocal();

    /**
     * Package-private, so instances can only be created from within this package.
     */
    CRRBinomial() {
    }

    @Override
    protected double makePricing(PricingParameters fpp, GreekSet greeks) {
        if (greeks != null) {
            greeks.clear();
        }

        /**
         * Expired Date
         *
         * Zero price and zero greek.
         */
        if (fpp.days_to_expiration < 0) {
            return 0;
        }

        /**
         * Calculation Terms.
         */
        boolean is_put = fpp.is_put;

        double underlying = fpp.root_price * fpp.underlying_factor;
        double strike = fpp.strike;
        double years = 0; //years to expiry
        double years_sqrt = 0; //square root of time to expiry
        double deviation = 0; // volatility scaled to time to expiry
        double yield_years_exp = 1.0;
        double rate_years_exp = 1.0;
        double strike_years = 0; // rho factor

        /**
         * ALL PV calculations only come about within after expired number.
         */
        double yield = fpp.getEffectiveYield();

        if (fpp.days_to_expiration > 0) {
            years = fpp.days_to_expiration / 365.2422;
            years_sqrt = Math.sqrt(years);
            deviation = fpp.volatility * years_sqrt;
            yield_years_exp = Math.exp((-yield) * years);
            rate_years_exp = Math.exp((-fpp.interest_rate) * years);
            // Rho factor K * e^(-rT) * T.
            strike_years = strike * rate_years_exp * years;
        }

        /**
         * Exit at PV.
         */
        if (deviation <= 1.0e-4 || strike <= 5.0e-3) {
            // p1 is exercise now; p2 is intrinsic on the yield-discounted spot and rate-discounted
            // strike.
            double p1 = intrinsic(underlying, is_put, strike);
            double p2 = intrinsic(underlying * yield_years_exp, is_put, strike * rate_years_exp);
            // An American option is worth p1 when immediate exercise beats the discounted value.
            if (p1 > p2 && (!fpp.is_european)) {
                if (greeks != null) {
                    greeks.setDelta(1.0);
                    // Theta starts as (q - r) * S, its sign is flipped for puts, and then r times
                    // the price is added.
                    greeks.setTheta((yield - fpp.interest_rate) * underlying);
                    greeks.setRho(strike_years);
                    if (is_put) {
                        greeks.setDelta(-1.0 * greeks.getDelta());
                        greeks.setTheta(-1.0 * greeks.getTheta());
                        greeks.setRho(-1.0 * greeks.getRho());
                    }
                    greeks.setTheta(greeks.getTheta() + fpp.interest_rate * p1);
                }
                return p1;
            } else if (p2 > 0.0) {
                if (greeks != null) {
                    greeks.setDelta(yield_years_exp);
                    greeks.setTheta((yield - fpp.interest_rate) * underlying * yield_years_exp);
                    greeks.setRho(strike_years);
                    if (is_put) {
                        greeks.setDelta(-1.0 * greeks.getDelta());
                        greeks.setTheta(-1.0 * greeks.getTheta());
                        greeks.setRho(-1.0 * greeks.getRho());
                    }
                    greeks.setTheta(greeks.getTheta() + fpp.interest_rate * p2);
                }
                return p2;
            }
            // Neither value is positive, so price and greeks stay zero.
            return 0.0;
        }

        /**
         * Principal Function.
         */
        double[][] price = (double[][]) price_tree.get();
        // n = 32 when STEPS is 30.
        int n = STEPS + 2;
        if (price == null) {
            // Every entry that the induction reads is written earlier in the same call, so values
            // left by a previous pricing on this thread are not used.
            price_tree.set(price = new double[n][n]);
        }

        double period = years / STEPS; // Time period in years.
        // The underlying lattice is allocated fresh on each call.
        double[][] array = new double[n][n];
        // u = e^(sigma*sqrt(dt)), d = 1/u and P_up = (e^((r-q)dt) - d) / (u - d); e.g. sigma 0.2
        // and dt 0.01 give u of about 1.0202.
        double u = Math.exp(fpp.volatility * Math.sqrt(period)),
                d = 1.0 / u,
                P_up = (Math.exp((fpp.interest_rate - yield) * period) - d) / (u - d),
                P_down = 1.0 - P_up;

        /**
         * End of Period calculations.
         */
        for (int i = 0; i <= n - 1; i++) {
            for (int j = 0; j <= i; j++) {
                /**
                 * Payoff at expiry, set once the underlying tree is filled.
                 */
                if (i == n - 1) {
                    if (!fpp.is_put) {
                        // Row n - 2 (expiry) is written on the last outer pass, after row n - 2 of
                        // array has been filled by earlier passes.
                        price[n - 2][j] = Math.max(array[n - 2][j] - strike, 0.0);
                    } else {
                        price[n - 2][j] = Math.max(strike - array[n - 2][j], 0.0);
                    }
                }
                // Node value S * u^j * d^(i-j), where j counts up moves.
                array[i][j] = underlying * Math.pow(u, j) * Math.pow(d, i - j);
            }
        }

        /**
         * Preceding periods calculations.
         */
        for (int i = n - 3; i >= 0; i--) {
            for (int j = 0; j <= i; j++) {
                /**
                 * European options.
                 */
                if (fpp.is_european) {
                    // Discounted risk-neutral expectation of the two child nodes.
                    price[i][j] = Math.exp((-fpp.interest_rate) * period)
                            * (P_up * price[i + 1][j + 1] + P_down * price[i + 1][j]);
                } /**
                 * Conditional branch ends, American with call options.
                 */
                else if (!fpp.is_european && !fpp.is_put) {
                    // American value is the larger of exercising now and the discounted
                    // continuation.
                    price[i][j] = Math.max(array[i][j] - strike,
                            Math.exp((-fpp.interest_rate) * period)
                            * (P_up * price[i + 1][j + 1] + (1.0 - P_up) * price[i + 1][j]));
                } /**
                 * American with put options.
                 */
                else {
                    price[i][j] = Math.max(strike - array[i][j],
                            Math.exp((-fpp.interest_rate) * period)
                            * (P_up * price[i + 1][j + 1] + (1.0 - P_up) * price[i + 1][j]));
                }
            }
        }

        /**
         * Greek calculations.
         */
        double vertical = Math.exp(2.0 * fpp.volatility * Math.sqrt(period));
        double down_move = 2.0 * Math.exp((fpp.interest_rate - yield) * period) / (vertical + 1.0);
        if (greeks != null) {
            double divider = underlying * down_move * (vertical - 1.0);
            // Delta is the difference of the two step-one option values over divider = S *
            // down_move * (vertical - 1).
            greeks.setDelta((price[1][1] - price[1][0]) / divider);
            greeks.setGamma(
                    (price[2][2] - (vertical + 1.0) * price[2][1] + vertical * price[2][0])
                    / (divider * divider * down_move * vertical));
            // Theta follows from the Black-Scholes equation rearranged: rV - (r-q)S*Delta -
            // 0.5*sigma^2*S^2*Gamma.
            greeks.setTheta(fpp.interest_rate * price[0][0]
                    - (fpp.interest_rate - yield) * underlying * greeks.getDelta()
                    - 0.5 * fpp.volatility * fpp.volatility * underlying * underlying * greeks.getGamma());

            // d1 uses the undiscounted spot and strike with (r - q) * T, for the closed-form rho
            // and vega.
            double d1 = (Math.log(underlying / strike) + (fpp.interest_rate - yield) * years) / deviation
                    + deviation * 0.5;
            greeks.setRho(strike_years * StockModel.normal(d1 - deviation));
            if (is_put) {
                // Put rho equals call rho minus K * e^(-rT) * T.
                greeks.setRho(greeks.getRho() - strike_years);
            }

            greeks.setVega(DIFNM * Math.exp(-0.5 * d1 * d1) * underlying * yield_years_exp * years_sqrt);
        }

        return price[0][0];
    }
}
