package com.mivirel.jasom.margins.service.rate.caching;

import com.mivirel.jasom.margins.service.spanmargin.SpreadChargeParameters;

/**
 * SPAN parameters of a futures product (keyed by its root symbol); its enums tell how the SPAN
 * calculation combines and moves values. NaN or null marks an unset value (the SPAN default serves).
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

	private String symbol;
	private String commodityGroup;
	private String combinedCommodity;
	private double priceRange = Double.NaN;
	private QuotationMethod priceRangeQuotationMethod;
	private double volatilityRange = Double.NaN;
	private QuotationMethod volatilityRangeQuotationMethod;
	private double shortOptionMinimum = Double.NaN;
	private SOMCalcMethod somCalcMethod;
	private SpreadChargeParameters intraCommoditySpreadCharge;
	private SpreadChargeParameters interCommoditySpreadCredit;
	private SpreadChargeParameters deliveryCharge;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String getSymbol() {
		return symbol;
	}

	public String getCommodityGroup() {
		return commodityGroup;
	}

	public String getCombinedCommodity() {
		return combinedCommodity;
	}

	public double getPriceRange() {
		return priceRange;
	}

	public QuotationMethod getPriceRangeQuotationMethod() {
		return priceRangeQuotationMethod;
	}

	public double getVolatilityRange() {
		return volatilityRange;
	}

	public QuotationMethod getVolatilityRangeQuotationMethod() {
		return volatilityRangeQuotationMethod;
	}

	public double getShortOptionMinimum() {
		return shortOptionMinimum;
	}

	public SOMCalcMethod getSomCalcMethod() {
		return somCalcMethod;
	}

	public SpreadChargeParameters getIntraCommoditySpreadCharge() {
		return intraCommoditySpreadCharge;
	}

	public SpreadChargeParameters getInterCommoditySpreadCredit() {
		return interCommoditySpreadCredit;
	}

	public SpreadChargeParameters getDeliveryCharge() {
		return deliveryCharge;
	}
}
