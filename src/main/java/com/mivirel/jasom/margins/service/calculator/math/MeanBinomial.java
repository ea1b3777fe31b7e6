/*
 * Prices an option on a recombining binomial tree twice, once with STEPS steps and once with STEPS
 * + 1 steps, and returns the mean of the two values. The tree delta and gamma are averaged the
 * same way. When the spread of the underlying over the remaining time, or the strike, is too small
 * for a tree, the method instead compares immediate and forward intrinsic values. Rho and vega
 * come from closed-form expressions in d1. Theta comes from calculateTheta, which reprices one day
 * earlier through this method.
 */
package com.mivirel.jasom.margins.service.calculator.math;

/**
 * Binomial model that averages the results of an even and an odd number of steps.
 */
class MeanBinomial extends OptionsModel implements MeanBinomialMBean {

    private static final int STEPS = 30;

    /**
     * Per-thread double[5][STEPS + 2]. Rows 0..3 rotate as node levels during backward induction,
     * and row 4 holds each level's lowest underlying price. The width fits the STEPS + 2 nodes of
     * the odd tree's expiry level.
     */
    private static final ThreadLocal price_tree = new ThreadLocal();

    protected double makePricing(final PricingParameters fpp, final GreekSet greeks) {
        if (greeks != null)
            greeks.clear();

        // Zero days continues with years 0 and both discounts at 1, which forces the branch below.
        if (fpp.days_to_expiration < 0)
            return 0;

        final boolean is_put = fpp.is_put;
        final double underlying = fpp.root_price * fpp.underlying_factor;
        final double strike = fpp.strike;

        double years = 0;
        double years_sqrt = 0;
        double deviation = 0;
        double yield_years_exp = 1;
        double rate_years_exp = 1;
        double strike_years = 0;
        if (fpp.days_to_expiration > 0) {
            years = fpp.days_to_expiration / 365.2422;
            years_sqrt = Math.sqrt(years);
            deviation = fpp.volatility * years_sqrt;
            yield_years_exp = Math.exp(- fpp.getEffectiveYield() * years);
            rate_years_exp = Math.exp(- fpp.interest_rate * years);
            strike_years = strike * rate_years_exp * years;
        }

        // p1 is exercise now and p2 is the payoff against forward values. For example, a call with
        // underlying 100, strike 90, rate discount 0.99 and yield discount 1 gives p2 = 100 - 89.1
        // = 10.9 > p1 = 10, so it returns 10.9. Only an American option with p1 > p2 returns p1.
        if (deviation <= MIN_DEVIATION || strike <= MIN_STRIKE) {
            final double p1 = intrinsic(underlying, is_put, strike);
            final double p2 = intrinsic(underlying * yield_years_exp, is_put, strike * rate_years_exp);
            if (p1 > p2 && !fpp.is_european) {
                if (greeks != null) {
                    greeks.setDelta(1);
                    greeks.setRho(strike_years);
                    if (is_put) {
                        greeks.setDelta(- greeks.getDelta());
                        greeks.setRho(- greeks.getRho());
                    }
                    greeks.setTheta(calculateTheta(p1, fpp));
                }
                return p1;
            } else if (p2 > 0) {
                if (greeks != null) {
                    greeks.setDelta(yield_years_exp);
                    greeks.setRho(strike_years);
                    if (is_put) {
                        greeks.setDelta(- greeks.getDelta());
                        greeks.setRho(- greeks.getRho());
                    }
                    greeks.setTheta(calculateTheta(p2, fpp));
                }
                return p2;
            } else
                return 0;
        }

        double[][] tree = (double[][])price_tree.get();
        if (tree == null)
            price_tree.set(tree = new double[5][STEPS + 2]);

        double[] prices = null;
        double[] hold_prices = null;

        // Do even step calculation for price

        double[] bottoms = tree[4];
        bottoms[0] = underlying;

        double price = 0;
        double period = years / STEPS;
        // Node i of a level is bottoms[step] * vertical^i. down_move makes the average of a down
        // and an up move equal the drift exp((r - q) * period), so each branch has weight one
        // half, discounted in hold_ratio.
        double vertical = Math.exp(2 * fpp.volatility * Math.sqrt(period));
        double down_move = 2 * Math.exp((fpp.interest_rate - fpp.getEffectiveYield()) * period) / (vertical + 1);
        double hold_ratio = 0.5 * Math.exp(- fpp.interest_rate * period);

        for (int i = 1; i <= STEPS; i++)
            bottoms[i] = bottoms[i - 1] * down_move;

        // Level step reads level step + 1 from the previously filled row. Because step & 3 gives
        // consecutive levels different rows, rows 0, 1 and 2 end up holding levels 0, 1 and 2.
        for (int step = STEPS; step >= 0; step--) {
            hold_prices = prices;
            prices = tree[step & 3];

            double underlying_price = bottoms[step];
            // A European option may exercise only at expiry. There hold_value is 0, so each node
            // becomes max(payoff, 0).
            final boolean exer = step == STEPS || !fpp.is_european;
            for (int i = 0; i <= step; i++) {
                final double exercise = exer ?
                    (is_put ? strike - underlying_price : underlying_price - strike) : 0;
                final double hold_value = step < STEPS ? hold_ratio * (hold_prices[i] + hold_prices[i + 1]) : 0;
                prices[i] = exercise > hold_value ? exercise : hold_value;
                underlying_price *= vertical;
            }
        }

        price += tree[0][0];

        if (greeks != null) {
            // Delta is the level-1 price difference over the underlying spread bottoms[1] *
            // vertical - bottoms[1]. Gamma is a second difference over the three level-2 nodes.
            final double divider = bottoms[1] * (vertical - 1);
            final double delta = (tree[1][1] - tree[1][0]) / divider;
            final double gamma = (tree[2][2] - (vertical + 1) * tree[2][1] + vertical * tree[2][0]) / (divider * divider * down_move * vertical);
            greeks.setDelta(greeks.getDelta() + delta);
            greeks.setGamma(greeks.getGamma() + gamma);
        }

        // Do odd step calculation for price

        period = years / (STEPS + 1);
        vertical = Math.exp(2 * fpp.volatility * Math.sqrt(period));
        down_move = 2 * Math.exp((fpp.interest_rate - fpp.getEffectiveYield()) * period) / (vertical + 1);
        hold_ratio = 0.5 * Math.exp(- fpp.interest_rate * period);

        // bottoms[0] still holds the spot; only levels 1..STEPS + 1 are rebuilt for the odd tree.
        for (int i = 1; i <= STEPS + 1; i++)
            bottoms[i] = bottoms[i - 1] * down_move;

        for (int step = STEPS + 1; step >= 0; step--) {
            hold_prices = prices;
            prices = tree[step & 3];

            double underlying_price = bottoms[step];
            final boolean exer = step == STEPS + 1 || !fpp.is_european;
            for (int i = 0; i <= step; i++) {
                final double exercise = exer ?
                    (is_put ? strike - underlying_price : underlying_price - strike) : 0;
                final double hold_value = step <= STEPS ? hold_ratio * (hold_prices[i] + hold_prices[i + 1]) : 0;
                prices[i] = exercise > hold_value ? exercise : hold_value;
                underlying_price *= vertical;
            }
        }

        price += tree[0][0];

        if (greeks != null) {
            final double divider = bottoms[1] * (vertical - 1);
            final double delta = (tree[1][1] - tree[1][0]) / divider;
            final double gamma = (tree[2][2] - (vertical + 1) * tree[2][1] + vertical * tree[2][0]) / (divider * divider * down_move * vertical);
            greeks.setDelta(greeks.getDelta() + delta);
            greeks.setGamma(greeks.getGamma() + gamma);
        }

        // Combine both results

        if (greeks != null) {
            greeks.setDelta(greeks.getDelta() * 0.5);
            greeks.setGamma(greeks.getGamma() * 0.5);
            // Vega is the normal density at d1, DIFNM * exp(-d1^2 / 2), times the yield-discounted
            // underlying and the square root of years. For a put, rho has strike_years subtracted.
            final double d1 = (Math.log(underlying / strike) + (fpp.interest_rate - fpp.getEffectiveYield()) * years) / deviation + deviation * 0.5;
            greeks.setRho(strike_years * StockModel.normal(d1 - deviation));
            if (is_put)
                greeks.setRho(greeks.getRho() - strike_years);
            greeks.setVega(DIFNM * Math.exp(- 0.5 * d1 * d1) * underlying * yield_years_exp * years_sqrt); // DIFNM = 1 / sqrt(2 * pi)
            greeks.setTheta(calculateTheta(price * 0.5, fpp));
        }

        // price holds the sum of both tree values, so this is their mean.
        return price * 0.5;
    }

    @Override
    public String toString() {
        return "Binomial";
    }
}
