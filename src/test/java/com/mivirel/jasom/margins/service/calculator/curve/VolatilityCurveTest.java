/*
 * Checks strike volatilities read from curves built by the five- and three-parameter builders
 * against a root price of 100, that limits set on an existing curve change later readings, and
 * that a NaN parameter makes either builder return null instead of a curve.
 */
package com.mivirel.jasom.margins.service.calculator.curve;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VolatilityCurveTest {

    @Test
    void fivePointsCurve() {
        final VolatilityCurve curve = new FivePointsCurve.Builder(0.1, 0.5, -0.3, 0, 0.2).build();
        assertEquals(0.196478, curve.getStrikeVolatility(110, 100), 1e-6);
    }

    @Test
    void threePointsCurveWithLimits() {
        final VolatilityCurve curve = new ThreePointsCurve.Builder(0.5, -0.2, 0.1).build();
        assertEquals(0.271516, curve.getStrikeVolatility(90, 100), 1e-6);
        assertEquals(0.268565, curve.getStrikeVolatility(120, 100), 1e-6);
        // The same curve object is read again after the limits are set, so both pairs of readings
        // come from one instance.
        curve.setIvCurveLowerLimit(-0.05);
        curve.setIvCurveUpperLimit(0.05);
        assertEquals(0.2601, curve.getStrikeVolatility(90, 100), 1e-6);
        assertEquals(0.255025, curve.getStrikeVolatility(120, 100), 1e-6);
    }

    @Test
    void nanParameterGivesNoCurve() {
        assertNull(new FivePointsCurve.Builder(0.1, Double.NaN, -0.3, 0, 0.2).build());
        assertNull(new ThreePointsCurve.Builder(0.5, -0.2, Double.NaN).build());
    }
}
