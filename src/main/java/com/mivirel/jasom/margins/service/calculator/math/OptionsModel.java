/*
 * Base for pricing models. priceOption validates the parameters, checks an optional result cache,
 * and otherwise runs the subclass makePricing on a copy of the parameters, then normalizes and
 * stores the greeks. impliedVolatility inverts makePricing: it brackets volatility between zero
 * and a time-scaled ceiling, then refines it with a guarded Newton step that uses the returned
 * vega. calculateTheta, called by subclasses, reprices one day closer to expiry. The model
 * instances are shared singletons; the cache, the counters and MBean registration exist only when
 * the property "tdml.OptionsModel.cacheSize" is non-zero.
 */
package com.mivirel.jasom.margins.service.calculator.math;

import com.mivirel.jasom.margins.service.calculator.management.Management;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The abstract parent class for all option pricing models.
 */
public abstract class OptionsModel implements OptionsModelMBean {

    /**
     * Declared before the model singletons so it is already set when their constructors log during
     * class initialization.
     */
    private static final Log log = LogFactory.getLog(OptionsModel.class);

    protected static final OptionsModel BJERKSUND_STENSLAND = new BjerksundStensland();
    protected static final OptionsModel BLACK_SCHOLES = new BlackScholes();
    protected static final OptionsModel MEAN_BINOMIAL = new MeanBinomial();
    protected static final OptionsModel CRR_BINOMIAL = new CRRBinomial();

    protected static final OptionsModel DEFAULT = BJERKSUND_STENSLAND;

    private static final double VOLATILITY_ACCURACY = 0.0005;

    protected static final double FUTURES_VOLATILITY_ACCURACY = 0.00005;
    protected static final double LOW_PRICED_OPTIONS_VOLATILITY_ACCURACY = 0.0000001;

    protected static final double DIFNM = 1 / Math.sqrt(Math.PI * 2);

    protected static final double MIN_DEVIATION = 0.0001;
    protected static final double MAX_DEVIATION = 3.0;
    protected static final double MIN_STRIKE = 0.005;

    /**
     * Cache entry: a copy of the pricing inputs, which serves as its own key, plus the results
     * computed for them.
     */
    private static final class CachedParameters extends PricingParameters {

        public double theoretical_price;
        public double delta;
        public double gamma;
        public double theta;
        public double rho;
        public double vega;

        private CachedParameters() {}

        private CachedParameters(final PricingParameters fpp) {
            super(fpp);
        }
    }

    private final Cache<PricingParameters, CachedParameters> cache;
    /**
     * Read per instance from a system property; the default 0 disables the cache and MBean
     * registration.
     */
    private final int cache_size = Integer.getInteger("tdml.OptionsModel.cacheSize", 0);
    private final AtomicLong hit = new AtomicLong();
    private final AtomicLong miss = new AtomicLong();

    protected OptionsModel() {
        if (cache_size == 0) {
            cache = null;
        } else {
            cache = CacheBuilder.newBuilder().maximumSize(cache_size).build();
            final String simpleName = getClass().getSimpleName();
            log.info("Registering " + simpleName);
            Management.registerMBean(this, null, simpleName + ":type=OptionsModel");
        }
    }

    public int getSize() {
        return cache == null ? 0 : (int)cache.size();
    }

    public long getHit() {
        return hit.get();
    }

    public long getMiss() {
        return miss.get();
    }

    public static String isValidForPricing(final PricingParameters fpp) {
        if (isInvalidValue(fpp.volatility))
            return "Volatility is out of limits: " + fpp.volatility;
        return isValidParameters(fpp);
    }

    public static String isValidForVolatility(final PricingParameters fpp, final double market_price) {
        if (Double.isNaN(market_price) || Double.isInfinite(market_price) || market_price < 0)
            return "Market price is out of limits: " + market_price;
        return isValidParameters(fpp);
    }

    public static String isValidParameters(final PricingParameters fpp) {
        if (isInvalidValue(fpp.interest_rate, Double.NEGATIVE_INFINITY))
            return "Interest rate is out of limits: " + fpp.interest_rate;
        if (isInvalidValue(fpp.yield, Double.NEGATIVE_INFINITY))
            return "Yield is out of limits: " + fpp.yield;
        if (isInvalidValue(fpp.getEffectiveYield(), Double.NEGATIVE_INFINITY))
            return "Effective yield is out of limits: " + fpp.getEffectiveYield();
        if (Double.isNaN(fpp.root_price) || Double.isInfinite(fpp.root_price) || fpp.root_price <= 0)
            return "Root price is out of limits: " + DoubleFormat.PRICE.format(fpp.root_price);
        if (Double.isNaN(fpp.underlying_factor) || Double.isInfinite(fpp.underlying_factor) || fpp.underlying_factor <= 0)
            return "Underlying factor is out of limits: " + fpp.underlying_factor;
        if (Double.isNaN(fpp.strike) || Double.isInfinite(fpp.strike))
            return "Strike price is out of limits: " + DoubleFormat.STRIKE.format(fpp.strike);
        return null;
    }

    private static boolean isInvalidValue(final double v) {
        return isInvalidValue(v, 0);
    }

    /**
     * The negated comparisons make NaN invalid, since every comparison with NaN is false. Positive
     * infinity fails the 1000 bound.
     */
    private static boolean isInvalidValue(final double v, final double minValue) {
        return !(v >= minValue) || !(v <= 1000);
    }

    protected abstract double makePricing(PricingParameters fpp, GreekSet greeks);

    /**
     * Validation failures throw IllegalArgumentException. On a miss, the result is computed on a
     * copy that becomes the cache key. A scratch GreekSet replaces a null greeks because normalize
     * runs unconditionally. Misses are counted only when a cache exists.
     */
    public final double priceOption(final PricingParameters fpp, GreekSet greeks) {
        final String msg = isValidForPricing(fpp);
        if (msg != null)
            throw new IllegalArgumentException(msg);

        CachedParameters cp = cache == null ? null : cache.getIfPresent(fpp);

        if (cp != null) {
            if (greeks != null) {
                greeks.setDelta(cp.delta);
                greeks.setGamma(cp.gamma);
                greeks.setTheta(cp.theta);
                greeks.setRho(cp.rho);
                greeks.setVega(cp.vega);
            }
            hit.incrementAndGet();
            return cp.theoretical_price;
        }

        if (greeks == null)
            greeks = new GreekSet();

        cp = new CachedParameters(fpp);

        cp.theoretical_price = makePricing(cp, greeks);
        greeks.normalize(cp);
        cp.delta = greeks.getDelta();
        cp.gamma = greeks.getGamma();
        cp.theta = greeks.getTheta();
        cp.rho = greeks.getRho();
        cp.vega = greeks.getVega();

        if (cache != null) {
            cache.put(cp, cp);
            miss.incrementAndGet();
        }

        return cp.theoretical_price;
    }

    /**
     * Theta as one day of decay. With more than one day left it returns the price at days - 1
     * minus the current price, for example 4.80 - 5.00 = -0.20. With one day or less left it
     * returns intrinsic minus price. Expired contracts and non-finite prices give 0.
     */
    final double calculateTheta(final double currentPrice, final PricingParameters currentFpp) {
        if (Double.isNaN(currentPrice) || Double.isInfinite(currentPrice)) {
            return 0.0;
        } else {
            /* check days to expiration */
            if (currentFpp.getDaysToExpiration() <= 0) {
                return 0.0;
            } else if (currentFpp.getDaysToExpiration() <= 1) {
                double value =
                    intrinsic(currentFpp.root_price * currentFpp.underlying_factor, currentFpp.is_put, currentFpp.strike);
                return -1 * (currentPrice - value);
            }

            /* normal processing */
            /* copy current fpp object, so this object does not be changed(set days to expiration) */
            PricingParameters tMinus1Fpp = new PricingParameters(currentFpp);

            tMinus1Fpp.setDaysToExpiration(currentFpp.getDaysToExpiration() - 1);
            double tMinus1Price = makePricing(tMinus1Fpp, null);

            return tMinus1Price - currentPrice;
        }
    }

    /**
     * Writes each trial volatility into fpp.volatility. Negative infinity means the price is below
     * every model value; positive infinity means it is above the ceiling.
     */
    public final double impliedVolatility(final PricingParameters fpp, final double market_price, GreekSet greeks) {
        final String msg = isValidForVolatility(fpp, market_price);
        if (msg != null)
            throw new IllegalArgumentException(msg);

        double vol_accuracy = fpp.isFuturesOption() ? FUTURES_VOLATILITY_ACCURACY : VOLATILITY_ACCURACY;

        if (fpp.days_to_expiration < 0) {
            if (greeks != null)
                greeks.clear();
            // An expired option fits only a price within accuracy of zero.
            return fpp.volatility = market_price <= vol_accuracy ?
                0 : Double.POSITIVE_INFINITY;
        }

        if (market_price < 1e-2)
            vol_accuracy = LOW_PRICED_OPTIONS_VOLATILITY_ACCURACY;

        double vol_low = 0;
        fpp.volatility = vol_low;
        double price_low = makePricing(fpp, greeks);
        if (greeks != null)
            greeks.normalize(fpp);

        // Below the zero-volatility value, an American option's lower immediate payoff is accepted
        // as the floor; still below it, no volatility fits.
        if (market_price < price_low - vol_accuracy) {
            // Detect arbitrage cases
            final double exercise = intrinsic(fpp.root_price * fpp.underlying_factor, fpp.is_put, fpp.strike);
            if (!fpp.is_european && exercise < price_low)
                price_low = exercise;
            if (market_price < price_low - vol_accuracy)
                return fpp.volatility = Double.NEGATIVE_INFINITY;
            return fpp.volatility;
        } else if (market_price <= price_low + vol_accuracy)
            return fpp.volatility;

        // The ceiling is MAX_DEVIATION scaled to an annual volatility: 30 days gives 3 *
        // sqrt(365.2422 / 30) ≈ 10.47.
        double vol_high = MAX_DEVIATION;
        if (fpp.days_to_expiration > 0)
            vol_high *= Math.sqrt(365.2422 / fpp.days_to_expiration);
        fpp.volatility = vol_high;
        double price_high = makePricing(fpp, greeks);
        if (greeks != null)
            greeks.normalize(fpp);

        if (market_price > price_high + vol_accuracy)
            return fpp.volatility = Double.POSITIVE_INFINITY;
        else if (market_price >= price_high - vol_accuracy)
            return fpp.volatility;

        // The first guess interpolates linearly between the bracket prices.
        fpp.volatility = vol_low + (market_price - price_low) *
            (vol_high - vol_low) / (price_high - price_low);

        if (greeks == null)
            greeks = new GreekSet();

        // Each pass tightens the bracket with the new price. It stops on a price match, or returns
        // the bracket's midpoint once the bracket is narrower than MIN_DEVIATION.
        do {
            final double price = makePricing(fpp, greeks);
            final double vega = greeks.getVega();

            if (price < market_price - vol_accuracy) {
                vol_low = fpp.volatility;
                price_low = price;
            } else if (price > market_price + vol_accuracy) {
                vol_high = fpp.volatility;
                price_high = price;
            } else {
                greeks.normalize(fpp);
                return fpp.volatility;
            }

            if (vol_high - vol_low < MIN_DEVIATION) {
                greeks.normalize(fpp);
                return (vol_high + vol_low) / 2;
            }

            // Do quasi-Newton method

            fpp.volatility -= (price - market_price) / vega;
            // A Newton step that lands within 2% of either end of the bracket, or outside it, is
            // replaced by low + 0.02 * span + 0.96 * fraction * span. Here fraction = (market -
            // price_low) / (price_high - price_low) lies in 0..1, so a large step from a small
            // vega stays inside the bracket.
            if (fpp.volatility <= 0.98 * vol_low + 0.02 * vol_high ||
                fpp.volatility >= 0.98 * vol_high + 0.02 * vol_low)
                    fpp.volatility = 0.98 * vol_low + 0.02 * vol_high +
                        0.96 * (market_price - price_low) *
                        (vol_high - vol_low) / (price_high - price_low);
        } while (true);
    }

    /**
     * Immediate-exercise payoff, floored at zero.
     */
    protected static double intrinsic(final double underlying_price, final boolean is_put, final double strike) {
        final double result = is_put ? strike - underlying_price : underlying_price - strike;
        return result > 0 ? result : 0;
    }
}
