/*
 * Checks StockModel's normal distribution helpers and its lognormal price probabilities for a root
 * of 100 with a 5% rate and 20% volatility over one year.
 */
package com.mivirel.jasom.margins.service.calculator.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StockModelTest {

    @Test
    void probabilitiesAndPrices() {
        final StockParameters p = new StockParameters(0, new double[0], new double[0], 0, 0.05, 0.2, 100, StockModel.DAYS_IN_YEAR);
        assertEquals(0.8413447, StockModel.normal(1), 1e-7);
        assertEquals(1.959964, StockModel.gausin(0.975), 1e-6);
        assertEquals(-1.281552, StockModel.gausin(0.1), 1e-6);
        // 0.440382 is 1 - N(0.15), where 0.15 = (0.05 - 0.2²/2)/0.2; the price at normal value 0
        // below is 100·e^0.03.
        assertEquals(0.440382, StockModel.getProbability(p, 100), 1e-6);
        assertEquals(103.045453, StockModel.getPriceByNormalValue(p, 0), 1e-6);
        final double touching = StockModel.getTouchingProbability(p, 120);
        assertEquals(0.412712, touching, 1e-6);
        // Inverting the touching probability recovers the 120 barrier.
        assertEquals(120, StockModel.getPriceByTouchingProbability(p, 1, touching), 1e-4);
    }
}
