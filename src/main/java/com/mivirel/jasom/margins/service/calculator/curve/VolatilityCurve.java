package com.mivirel.jasom.margins.service.calculator.curve;

public abstract class VolatilityCurve {
	/**
	 * NaN means no limit. Both bounds start unset, so moneyness is unclamped until a setter is
	 * called.
	 */
	private double ivCurveLowerLimit = Double.NaN;
	
	private double ivCurveUpperLimit = Double.NaN;
	

	public double getIvCurveLowerLimit() {
		return ivCurveLowerLimit;
	}

	public void setIvCurveLowerLimit(double ivCurveLowerLimit) {
		this.ivCurveLowerLimit = ivCurveLowerLimit;
	}

	public double getIvCurveUpperLimit() {
		return ivCurveUpperLimit;
	}

	public void setIvCurveUpperLimit(double ivCurveUpperLimit) {
		this.ivCurveUpperLimit = ivCurveUpperLimit;
	}
	
    /**
     * get volatility for a Strike on the curve
     *
     * @param strike              strike level
     * @param forward_price       forward price associated with underlying index
     * @return the curve volatility at the moneyness conformed to the
     *         ivCurveLowerLimit and ivCurveUpperLimit
     */
    public double getStrikeVolatility(double strike, double forward_price) {
        double moneyness = getDelta(strike, forward_price);
        // The lower bound is applied first, so if lower exceeds upper the upper bound wins. A NaN
        // moneyness passes both clamps unchanged, because Math.max and Math.min return NaN.
        if (!Double.isNaN(ivCurveLowerLimit)) {
        	moneyness = Math.max(ivCurveLowerLimit, moneyness);
        }
        if (!Double.isNaN(ivCurveUpperLimit)) {
        	moneyness = Math.min(ivCurveUpperLimit, moneyness);
        }
        return getCurveVolatility(moneyness);
    }
    
    /**
     * Principal function
     *
     * @param moneyness The strike level positioned on the volatility curve
     * @return The implied volatility associated with the strike level on the
     *         curve
     */
    protected abstract double getCurveVolatility(double moneyness);
    
	/**
	 * Calculate moneyness for a given strike relative to the forward value of the index it is associated with
	 *
	 * @param strike        strike level
	 * @param forward_index forward price associated with underlying index
	 * @return moneyness as a %
	 */
	public static double getDelta(double strike, double forward_index) {
		// Log-moneyness: strike 110 against forward 100 gives ln 1.1 ≈ 0.0953, and equal values
		// give 0. A zero strike gives -Infinity, and a negative ratio gives NaN.
		return Math.log(strike / forward_index);
	}
}
