/*
 * Checks the closed-form Black-Scholes prices and sensitivities against fixed six-decimal values
 * for one at-the-money case, then checks that the implied-volatility solver inverts a price and
 * falls to its floor when no volatility fits.
 */
package com.mivirel.jasom.margins.service.calculator;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BlackScholesTest {

    @Test
    void closedForms() {
        assertEquals(10.450604, BlackScholes.callPrice(100, 100, 0.05, 1, 0.2), 1e-6);
        // Put-call parity holds here: 10.450604 - 5.573547 = 4.877057 = 100 - 100e^-0.05.
        assertEquals(5.573547, BlackScholes.putPrice(100, 100, 0.05, 1, 0.2), 1e-6);
        assertEquals(8.652526, BlackScholes.callPrice(100, 100, 0.05, 1, 0.2, 0.03), 1e-6);
        assertEquals(0.018762, BlackScholes.gamma(100, 100, 0.05, 1, 0.2, 0), 1e-6);
        assertEquals(37.524035, BlackScholes.vega(100, 100, 0.05, 1, 0.2, 0), 1e-6);
        // Both thetas equal the yearly theta divided by 252, for example -6.4140 / 252 =
        // -0.025452.
        assertEquals(-0.025452, BlackScholes.callTheta(100, 100, 0.05, 1, 0.2, 0), 1e-6);
        assertEquals(-0.006579, BlackScholes.putTheta(100, 100, 0.05, 1, 0.2, 0), 1e-6);
        assertEquals(0.532325, BlackScholes.callRho(100, 100, 0.05, 1, 0.2, 0), 1e-6);
        assertEquals(-0.418905, BlackScholes.putRho(100, 100, 0.05, 1, 0.2, 0), 1e-6);
        assertEquals(BlackScholes.callDelta(100, 100, 0.05, 1, 0.2, 0) - 1, BlackScholes.putDelta(100, 100, 0.05, 1, 0.2, 0), 1e-12);
        assertEquals(0.199999, BlackScholes.callIv(100, 100, 0.05, 1, 10.450584), 1e-6);
    }

    @Test
    void callIvBelowIntrinsicGivesFloor() {
        // A price of 3 is below 100 - 100e^-0.05 = 4.877, so no volatility reproduces it and the
        // solver returns its lower bound 0.01.
        assertEquals(0.01, BlackScholes.callIv(100, 100, 0.05, 1, 3), 1e-12);
    }
}
