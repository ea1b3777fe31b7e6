package com.mivirel.jasom.margins.service.calculator.curve;

/**
 * Capturing a three-parameter volatility form on the volatility skew
 */
public class ThreePointsCurve extends VolatilityCurve {
	
	private final double ivSmileBase;
	
	private final double ivSmileDelta1;
	
	private final double ivSmileDelta2;
	
	/**
	 * Explicitly declared private to only allow for Builder usage
	 * 
	 * @param builder source of the curve parameters
	 */
	private ThreePointsCurve(Builder builder) {
		ivSmileBase = builder.ivSmileBase;
		ivSmileDelta1 = builder.ivSmileDelta1;
		ivSmileDelta2 = builder.ivSmileDelta2;
	}

	public static class Builder {
		private final double ivSmileBase;
		private final double ivSmileDelta1;
		private final double ivSmileDelta2;
		
		public Builder(double ivSmileBase, double ivSmileDelta1, double ivSmileDelta2) {
			this.ivSmileBase = ivSmileBase;
			this.ivSmileDelta1 = ivSmileDelta1;
			this.ivSmileDelta2 = ivSmileDelta2;
		}

		/**
		 * Returns null instead of throwing when any parameter is NaN, so callers must null-check.
		 */
		public ThreePointsCurve build() {
			if(!Double.isNaN(ivSmileBase) &&
					(!Double.isNaN(ivSmileDelta1)) &&
					(!Double.isNaN(ivSmileDelta2)))
				return new ThreePointsCurve(this);
			else 
				return null;
		}
	}
	
	/**
	 * principal function
	 *
	 * @param moneyness The strike level positioned on the volatility curve
	 * @return The implied volatility associated with the strike level on the
	 *         curve
	 */
	@Override
	protected double getCurveVolatility(double moneyness) {
		// The linear smile is squared. For example, base 0.2, k1 -0.1 and moneyness -0.5 give
		// smile 0.25 and result 0.0625.
		return getVolatility(getSmile(moneyness, ivSmileBase, ivSmileDelta1, ivSmileDelta2));
	}

    /**
	 * get implied volatility for grid element on fitting curve
	 *
	 * @param delta the strike level
	 * @param smile_base base level of the smile
	 * @param smile_k1 slope for non-positive delta
	 * @param smile_k2 slope for positive delta
	 * @return square root of smile volatility
	 */
	private double getSmile(double delta, double smile_base, double smile_k1, double smile_k2) {
		double smile = smile_base;
		// Moneyness 0 takes this branch but adds nothing, so both sides meet at smile_base and the
		// curve stays continuous there.
		if (delta <= 0) {
			smile += delta * smile_k1;
		} else {
			smile += delta * smile_k2;
			// A floor applies only on the positive side, and only when base and k2 differ in sign.
			// Without it the smile would cross zero and its square would rise again. The
			// non-positive side has no floor.
			if ((smile_base * smile_k2) < 0) {
				smile = Math.max(0, smile);
			}
		}
		return smile;
	}
	
	/**
	 * Compute total implied volatility from the smile value associated with a
	 * specific strike level. The smile value relates to the implied volatility
	 * of a specific strike level.
	 *
	 * @param smile_value The smile value associated with strike level
	 * @return total implied volatility associated with the smile value and a
	 *         strike level
	 */
	private double getVolatility(double smile_value) {
		return smile_value * smile_value;
	}
}
