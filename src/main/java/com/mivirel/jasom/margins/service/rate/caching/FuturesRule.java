package com.mivirel.jasom.margins.service.rate.caching;

/**
 * SPAN parameters of a futures symbol; its enums tell how the SPAN calculation combines and moves
 * values.
 */
public class FuturesRule implements CacheableRule {
	private static final long serialVersionUID = 1L;

	/**
	 * How the short option minimums of puts (index 0) and calls (index 1) combine.
	 */
	public enum SOMCalcMethod {
		SUM {
			@Override
			public double calculate(double[] minimum) {
				return minimum[0] + minimum[1];
			}
		},
		MAX {
			@Override
			public double calculate(double[] minimum) {
				return Math.max(minimum[0], minimum[1]);
			}
		};

		public abstract double calculate(double[] minimum);
	}

	/**
	 * How a scenario change is quoted: as a value added to the base, or as a fraction of it.
	 */
	public enum QuotationMethod {
		Value {
			@Override
			public double calculate(double base, double change) {
				return base + change;
			}
		},
		Percent {
			@Override
			public double calculate(double base, double change) {
				return base * (1 + change);
			}
		};

		public abstract double calculate(double base, double change);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
