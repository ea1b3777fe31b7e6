package com.mivirel.jasom.margins.service.calculator.curve;

/**
 * Capturing different volatility forms on the volatility skew and a derivative
 * of Gatheral's SVI
 *
 * <p>
 * Volatility_p = a + b * { rho * (s - m) + sqrt[ (s - m)^2 + sigma^2 ] }
 * </p>
 */
public class FivePointsCurve extends VolatilityCurve {
	private final double alpha;
	private final double beta;
	private final double rho;
	private final double mu;
	private final double sigma;
	
	/**
	 * Explicitly declared private to only allow for Builder usage 
	 * 
	 * @param builder source of the curve parameters
	 */
	private FivePointsCurve(Builder builder) {
		alpha = builder.alpha;
		beta = builder.beta;
		rho = builder.rho;
		mu = builder.mu;
		sigma = builder.sigma;
	}

	public static class Builder {
		private final double alpha;
		private final double beta;
		private final double rho;
		private final double mu;
		private final double sigma;
		
		public Builder(double alpha, double beta, double rho, double mu,
				double sigma) {
			this.alpha = alpha;
			this.beta = beta;
			this.rho = rho;
			this.mu = mu;
			this.sigma = sigma;
		}

		public FivePointsCurve build() {
			// Returns null instead of throwing when any parameter is NaN, so callers must
			// null-check; infinite values pass this check.
			if((!Double.isNaN(alpha)) && 
					(!Double.isNaN(beta)) &&
					(!Double.isNaN(rho)) &&
					(!Double.isNaN(mu)) &&
					(!Double.isNaN(sigma)))
				return new FivePointsCurve(this);
			else 
				return null;
		}
	}
	
	/**
	 * Calculate volatility for a given moneyness and curve parameters
	 *
	 * @param moneyness Curve coordinate
	 * @return implied volatility
	 */
	@Override
	protected double getCurveVolatility(double moneyness) {
		return getVolatility(moneyness);
	}
	
	/**
	 * Compute volatility for a moneyness level
	 *
	 * @param moneyness 	curve position
	 * @return total variance
	 */
	private double getVolatility(double moneyness) {
		// p is the offset from mu. For example, with mu 0.1 and moneyness 0.3, p is 0.2. The
		// square-root term is at least |sigma|, and equals it when p is 0.
		double p = moneyness - mu;
		// With rho 0 and p 0 this reduces to alpha + beta * |sigma|.
		return alpha + beta * (rho * p + Math.sqrt(p * p + sigma * sigma));
	}
}
