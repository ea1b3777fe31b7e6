/*
 * Exercises the option pricing models on one at-the-money case: model prices and Greeks, implied
 * volatility, effective yield from discrete dividends, rejected inputs, unreachable prices and the
 * result cache. Models come from OptionPricingModel or are built directly, take PricingParameters
 * and fill a GreekSet when one is given; implied volatility also writes its answer back into the
 * parameters.
 */
package com.mivirel.jasom.margins.service.calculator.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class OptionsModelTest {

    /**
     * Used as the days-to-expiry argument, this length stands for exactly one year, so YEAR / 2
     * below is half a year.
     */
    private static final double YEAR = 365.2422;

    /** r 5%, σ 20%, S = K = 100, one year. */
    private static PricingParameters atTheMoney(boolean european, boolean put) {
        return new PricingParameters(0.05, 0, 0.2, 100, 1, european, put, YEAR, 100);
    }

    @ParameterizedTest
    @EnumSource(value = OptionPricingModel.class, mode = EnumSource.Mode.EXCLUDE, names = "DEFAULT")
    void pricesGreeksAndImpliedVolatility(OptionPricingModel m) {
        final OptionsModel model = m.getModel();
        // European call, American put
        final double[] expected = switch (m) {
            case MEAN_BINOMIAL -> new double[] {10.467495, 6.106184};
            case CRR_BINOMIAL -> new double[] {10.384215, 6.062421};
            case BLACK_SCHOLES -> new double[] {10.450604, 5.573547};
            default -> new double[] {10.450604, 5.982989};
        };
        final GreekSet greeks = new GreekSet();
        assertEquals(expected[0], model.priceOption(atTheMoney(true, false), greeks), 1e-5);
        // Delta and gamma may drift between models; vega and rho must match to five decimals for
        // every model.
        assertEquals(0.6368, greeks.getDelta(), 2e-3);
        assertEquals(0.0188, greeks.getGamma(), 6e-4);
        assertEquals(37.524035, greeks.getVega(), 1e-5);
        assertEquals(53.232473, greeks.getRho(), 1e-5);
        assertEquals(expected[1], model.priceOption(atTheMoney(false, true), null), 1e-5);

        final PricingParameters fpp = atTheMoney(true, false);
        // The Black-Scholes price is the target for every model, so the recovered volatility is
        // only near 0.2.
        final double vol = model.impliedVolatility(fpp, 10.450604, null);
        assertEquals(0.2, vol, 2e-3);
        // Exact equality: the search leaves its answer in the parameters object.
        assertEquals(vol, fpp.getVolatility());
    }

    @Test
    void blackScholesGreeksAndDefaultFallbacks() {
        final OptionsModel bs = OptionPricingModel.BLACK_SCHOLES.getModel();
        final GreekSet greeks = new GreekSet();
        assertEquals(10.450604, bs.priceOption(atTheMoney(true, false), greeks), 1e-5);
        assertEquals(0.636831, greeks.getDelta(), 1e-5);
        assertEquals(0.018762, greeks.getGamma(), 1e-5);
        // Theta is per day: an annual value of about -6.41 divided by 365.2422.
        assertEquals(-0.017569, greeks.getTheta(), 1e-5);
        // Put-call parity holds: 10.450604 - 5.573547 = 4.877057, which is 100 - 100·e^(-0.05);
        // the reused GreekSet is overwritten by the put.
        assertEquals(5.573547, bs.priceOption(atTheMoney(true, true), greeks), 1e-5);
        assertEquals(-0.363169, greeks.getDelta(), 1e-5);
        assertEquals(-41.890469, greeks.getRho(), 1e-5);

        final OptionsModel def = OptionPricingModel.DEFAULT.getModel();
        assertSame(OptionPricingModel.BJERKSUND_STENSLAND.getModel(), def);
        // American call without yield: exactly Black-Scholes
        assertEquals(10.450604, def.priceOption(atTheMoney(false, false), null), 1e-6);
        assertEquals(20.460938, def.priceOption(new PricingParameters(0.02, 0.1, 0.3, 100, 1, false, false, YEAR, 80), null), 1e-5);
        // With negative days to expiry the price is 0 and the reused GreekSet's delta is reset to
        // 0.
        assertEquals(0, def.priceOption(new PricingParameters(0.05, 0, 0.2, 100, 1, false, true, -1, 100), greeks));
        assertEquals(0, greeks.getDelta());
        // At zero days a call with root 110 and strike 100 is worth its intrinsic 10.
        assertEquals(10, def.priceOption(new PricingParameters(0.05, 0, 0.2, 110, 1, false, false, 0, 100), null), 1e-9);
        // The default model prices this American put at 5.982989 with 20% volatility, so a market
        // price of 6.0 needs slightly more.
        assertEquals(0.200461, def.impliedVolatility(atTheMoney(false, true), 6.0, null), 1e-5);
    }

    @Test
    void effectiveYieldFromDividends() {
        final PricingParameters fpp = new PricingParameters(0.05, 0, 0.2, 100, 1, true, false, YEAR / 2, 100);
        // One dividend of 1.0 over half a year on a root of 100 annualises to 1/100 × 2 = 0.02.
        fpp.dividends = new double[] {1.0};
        fpp.days_to_dividends = new double[] {30};
        assertEquals(0.02, fpp.getEffectiveYield(), 1e-9);
        final PricingParameters quarterly = new PricingParameters(0.05, 0.01, 0.2, 100, 1, true, false, 200, 100);
        quarterly.dividends = new double[] {0.5, 0.5};
        quarterly.days_to_dividends = new double[] {20, 111.31};
        // Here the base yield 0.01, two payments and a frequency of 4 together give the pinned
        // value.
        quarterly.frequency = 4;
        assertEquals(0.02826211, quarterly.getEffectiveYield(), 1e-8);
    }

    @Test
    void invalidParametersAndUnreachablePrices() {
        final OptionsModel model = OptionPricingModel.DEFAULT.getModel();
        final PricingParameters noVol = new PricingParameters(0.05, 0, Double.NaN, 100, 1, true, false, YEAR, 100);
        assertEquals("Volatility is out of limits: NaN",
            assertThrows(IllegalArgumentException.class, () -> model.priceOption(noVol, null)).getMessage());
        final PricingParameters noRoot = new PricingParameters(0.05, 0, 0.2, 0, 1, true, false, YEAR, 100);
        // This check returns the message instead of throwing, showing zero in the same form
        // DoubleFormat.PRICE gives.
        assertEquals("Root price is out of limits: .00", OptionsModel.isValidForPricing(noRoot));
        assertEquals("Market price is out of limits: -1.0",
            assertThrows(IllegalArgumentException.class, () -> model.impliedVolatility(atTheMoney(true, false), -1, null)).getMessage());

        final PricingParameters deepInTheMoney = new PricingParameters(0.05, 0, 0.2, 110, 1, true, false, 30, 100);
        // A market price of 5 is below this call's intrinsic 10, so the search answers with
        // negative infinity.
        assertEquals(Double.NEGATIVE_INFINITY, model.impliedVolatility(deepInTheMoney, 5, null));
        assertEquals(Double.POSITIVE_INFINITY, model.impliedVolatility(atTheMoney(true, false), 99, null));
        final PricingParameters expired = new PricingParameters(0.05, 0, 0.2, 100, 1, true, false, -1, 100);
        // An expired option priced at its intrinsic 0 gets volatility 0; a price above that gets
        // positive infinity.
        assertEquals(0, model.impliedVolatility(expired, 0, null));
        assertEquals(Double.POSITIVE_INFINITY, model.impliedVolatility(expired, 1, null));
    }

    @Test
    void cacheServesRepeatsButNotOtherDividends() {
        // The cache size is read when a model is built, so a model built with the property set has
        // a cache whatever the shared singletons have.
        final String previous = System.setProperty("tdml.OptionsModel.cacheSize", "100");
        final OptionsModel model;
        try {
            model = new BlackScholes();
        } finally {
            if (previous == null)
                System.clearProperty("tdml.OptionsModel.cacheSize");
            else
                System.setProperty("tdml.OptionsModel.cacheSize", previous);
        }
        final GreekSet greeks = new GreekSet();
        // The first call misses and stores the entry; the next two hit it.
        for (int i = 0; i < 3; i++)
            assertEquals(10.450604, model.priceOption(atTheMoney(true, false), greeks), 1e-5);
        assertEquals(0.636831, greeks.getDelta(), 1e-5);
        assertEquals(1, model.getSize());
        assertEquals(2, model.getHit());
        assertEquals(1, model.getMiss());

        final PricingParameters withDividend = atTheMoney(true, false);
        // Dividends form part of the cache key: this call misses, adds a second entry, and the
        // price falls to 7.5771.
        withDividend.dividends = new double[] {5};
        withDividend.days_to_dividends = new double[] {30};
        assertEquals(7.5771, model.priceOption(withDividend, null), 1e-4);
        assertEquals(2, model.getSize());
    }
}
