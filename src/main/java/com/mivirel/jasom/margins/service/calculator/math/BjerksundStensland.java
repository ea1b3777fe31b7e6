/*
 * Prices American options with a closed-form early-exercise approximation built around one flat
 * trigger price, and fills the greeks by finite differences, repricing with shifted inputs.
 * makePricing returns zero once expired. It passes the case to BLACK_SCHOLES for European options,
 * for puts when the rate is not positive, for calls when the effective yield is not positive, and
 * whenever callPrice returns OUT_OF_RANGE. Puts reuse callPrice through putPrice by swapping spot
 * and strike.
 */
package com.mivirel.jasom.margins.service.calculator.math;

/**
 * Provide numerical calculations specified from <em>The Early Exercise Premium Representation of Foreign Exchange
 * Options</em> by Rudi Zagst, et al.
 *
 */
public class BjerksundStensland extends OptionsModel implements BjerksundStenslandMBean {

    /**
     * Sentinel that callPrice returns when the trigger price is at least 100 times spot;
     * makePricing compares each result against it and falls back to Black-Scholes.
     */
    private static final int OUT_OF_RANGE = -1;

    /**
     * Package-private, so instances can only be created from within this package.
     */
    BjerksundStensland() {
    }

    @Override
    protected double makePricing(PricingParameters fpp, GreekSet greeks) {
        // Cleared first so that every early return leaves no greeks from an earlier pricing in the
        // set.
        if (greeks != null) {
            greeks.clear();
        }
        /**
         * Exit on Expiration Date.
         *
         * Assume that Exercise Date is associated with the Expiration number.
         */
        if (fpp.days_to_expiration < 0) {
            return 0;
        }
        /**
         * Exit via European Exercise Framework.
         */
        if (fpp.is_european) {
            return BLACK_SCHOLES.makePricing(fpp, greeks);
        }
        boolean is_put = fpp.is_put;

        double s = fpp.root_price * fpp.underlying_factor; // Index Value.
        double x = fpp.strike; // Striking Price.
        // Days become years at 365.2422 days per year, e.g. 91 days gives about 0.2491 years.
        double t = fpp.days_to_expiration / 365.2422; // Time to Expiry.
        double r = fpp.interest_rate; // Continuous Compounded Interest Rate.
        double q = fpp.getEffectiveYield(); // Continuous Compounded Dividend Yield.
        // Carry b = r - q; putPrice and callPrice both take r and b rather than q.
        double b = r - q; // Cost of Carry.
        double sigma = fpp.volatility; // Volatility.
        /**
         * Shifts for the finite-difference greeks.
         */
        double sigma_shift = 0.001; // Volatility.
        double r_shift = 0.001; // Money Rate.
        // Shifts scale with spot: for s = 100 the delta shift is 1e-4 and the gamma shift is 1e-3.
        double s_d1_shift = s * 1e-6; // Index - 1st Derivatives.
        double s_d2_shift = 10 * s_d1_shift; // Index - 2nd Derivatives.
        double option_price = 0;

        if (is_put) {
            //exercise floor is zero if r<=0
            if (r <= 0) {
                // With a non-positive rate the put is priced as European.
                return BLACK_SCHOLES.makePricing(fpp, greeks);
            }
            option_price = putPrice(s, x, t, r, b, sigma);
            // Exact comparison with the sentinel value.
            if (option_price == OUT_OF_RANGE) {
                return BLACK_SCHOLES.makePricing(fpp, greeks);
            }
            if (greeks != null) {
                // Forward difference: reprice at s plus the shift and divide the change by the
                // shift.
                greeks.setDelta((putPrice(s + s_d1_shift, x, t, r, b, sigma) - option_price) / s_d1_shift);
                double price_left = putPrice(s - s_d2_shift, x, t, r, b, sigma);
                double price_right = putPrice(s + s_d2_shift, x, t, r, b, sigma);
                // Gamma uses a central second difference over the wider shift, with the base price
                // in the middle.
                greeks.setGamma(curvature(price_left, option_price, price_right, s_d2_shift));
                greeks.setVega((putPrice(s, x, t, r, b, sigma + sigma_shift) - option_price) / sigma_shift);
                greeks.setTheta(calculateTheta(option_price, fpp));
                // Both r and b are bumped so that q = r - b stays fixed while only the rate moves.
                greeks.setRho((putPrice(s, x, t, r + r_shift, b + r_shift, sigma) - option_price) / r_shift);
            }
        } else {
            //exercise floor is zero if q<=0
            if (q <= 0) {
                // With a non-positive effective yield the call is priced as European.
                return BLACK_SCHOLES.makePricing(fpp, greeks);
            }
            option_price = callPrice(s, x, t, r, b, sigma);
            if (option_price == OUT_OF_RANGE) {
                return BLACK_SCHOLES.makePricing(fpp, greeks);
            }
            if (greeks != null) {
                greeks.setDelta((callPrice(s + s_d1_shift, x, t, r, b, sigma) - option_price) / s_d1_shift);
                double price_left = callPrice(s - s_d2_shift, x, t, r, b, sigma);
                double price_right = callPrice(s + s_d2_shift, x, t, r, b, sigma);
                greeks.setGamma(curvature(price_left, option_price, price_right, s_d2_shift));
                greeks.setVega((callPrice(s, x, t, r, b, sigma + sigma_shift) - option_price) / sigma_shift);
                greeks.setTheta(calculateTheta(option_price, fpp));
                greeks.setRho((callPrice(s, x, t, r + r_shift, b + r_shift, sigma) - option_price) / r_shift);
            }
        }
        return option_price;
    }

    /**
     * Central second difference (y1 - 2*y2 + y3) / step^2; e.g. y values 1, 0, 1 with step 1 give
     * 2.
     */
    private double curvature(double y1, double y2, double y3, double step) {
        return (y1 - 2.0 * y2 + y3) / (step * step);
    }

    /**
     * Put priced as a call with spot and strike swapped, rate r - b (which equals q) and carry -b.
     * In callPrice, r - b then becomes the original r, which makePricing requires to be positive.
     */
    protected double putPrice(double s, double x, double t, double r, double b, double sigma) {
        return callPrice(x, s, t, r - b, -b, sigma);
    }

    public double callPrice(double s, double x, double t, double r, double b, double sigma) {
        double deviation = sigma * Math.sqrt(t);
        double intrinsic = intrinsic(s, false, x);
        // Returns intrinsic value when sigma * sqrt(t) is below 1e-4 or the strike is below 0.005.
        if (deviation < 1.0e-4 || x < 5.0e-3) {
            return intrinsic;
        }
        double sigma_sqr = sigma * sigma;
        double beta_tmp = 0.5 - b / sigma_sqr;
        // beta is the positive root built from b and r relative to sigma squared; it feeds the
        // perpetual boundary below.
        double beta = beta_tmp + Math.sqrt(beta_tmp * beta_tmp + 2.0 * r / sigma_sqr);
        // r / (r - b) equals r / q for calls, and makePricing only reaches here with q > 0.
        double g = Math.max(x, r / (r - b) * x);
        // Perpetual exercise boundary x * beta / (beta - 1).
        double binf = x * beta / (beta - 1.0);
        // Trigger i moves from g toward binf by 1 - exp(-h), where h = (b*t + 2*deviation) * g /
        // (binf - g).
        double i = g + (binf - g) * (1.0 - Math.exp(-(b * t + 2.0 * deviation) * (g / (binf - g))));
        // Spot at or above the trigger means immediate exercise, so the value is intrinsic.
        if (s >= i) {
            return intrinsic;
        } else if (i >= 100.0 * s) {
            return OUT_OF_RANGE;
        }
        double si = s / i;
        double sx = s / x;
        double k1 = 2.0 * b / sigma_sqr;
        double di = (-Math.log(si) - b * t) / deviation;
        double dx = (-Math.log(sx) - b * t) / deviation;
        double n = -2.0 * Math.log(si) / deviation;
        double lambda = (-r + beta * b + 0.5 * beta * (beta - 1.0) * sigma_sqr) * t;
        double d = di - (beta - 0.5) * deviation;
        double si_pow_beta = Math.pow(si, beta);
        // phi is the difference of two StockModel.normalCompensated terms, used in the first price
        // component.
        double phi = StockModel.normalCompensated(d, si, beta) - StockModel.normalCompensated(d - n, si, 1.0 - k1 - beta);
        double price = (i - x) * (si_pow_beta - Math.exp(lambda) * phi);
        lambda = (-r + b) * t;
        price += Math.exp(lambda) * s
                * (phi(di - 0.5 * deviation, si, -1.0 - k1, n) - phi(dx - 0.5 * deviation, si, -1.0 - k1, n));
        lambda = -r * t;
        price += Math.exp(lambda) * x
                * (-phi(di + 0.5 * deviation, si, 1.0 - k1, n) + phi(dx + 0.5 * deviation, si, 1.0 - k1, n));
        // The result is floored at intrinsic value.
        return (price < intrinsic) ? intrinsic : price;
    }

    /**
     * N(d) minus the normalCompensated term at d - n, with m raised to m_power.
     */
    protected double phi(double d, double m, double m_power, double n) {
        return StockModel.normal(d) - StockModel.normalCompensated(d - n, m, m_power);
    }

    @Override
    public String toString() {
        return "Bjerksund-Stensland";
    }

}
