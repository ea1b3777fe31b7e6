package com.mivirel.jasom.margins.service.calculator.math;

/**
 * The sensitivities a model fills in next to a price. A new set holds zeros.
 */
public class GreekSet {

    private double delta;
    private double gamma;
    private double theta;
    private double rho;
    private double vega;

    public double getDelta() {
        return delta;
    }

    public void setDelta(double delta) {
        this.delta = delta;
    }

    public double getGamma() {
        return gamma;
    }

    public void setGamma(double gamma) {
        this.gamma = gamma;
    }

    public double getTheta() {
        return theta;
    }

    public void setTheta(double theta) {
        this.theta = theta;
    }

    public double getRho() {
        return rho;
    }

    public void setRho(double rho) {
        this.rho = rho;
    }

    public double getVega() {
        return vega;
    }

    public void setVega(double vega) {
        this.vega = vega;
    }

    public void clear() {
        delta = gamma = theta = rho = vega = 0;
    }

    /**
     * The models take delta and gamma against root_price * underlying_factor; this turns them into
     * sensitivities to the root price and sets values that are not finite to 0. Applied once after
     * each makePricing.
     */
    public void normalize(PricingParameters fpp) {
        final double factor = fpp.underlying_factor;
        delta = finite(delta * factor);
        gamma = finite(gamma * factor * factor);
        theta = finite(theta);
        rho = finite(rho);
        vega = finite(vega);
    }

    private static double finite(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) ? 0 : value;
    }
}
