/*
 * Holds the SPAN risk parameters of one futures component and turns them into the price and
 * volatility move of each scenario. The offset arrays are indexed by scenario. getPriceChange and
 * getVolatilityChange read index j from them, so with the default arrays j must lie in 0..15, or
 * an ArrayIndexOutOfBoundsException is thrown. Both ranges start as NaN, so every scenario move is
 * NaN until setPriceRange and setVolatilityRange are called.
 */
package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.rate.caching.FuturesRule;
import com.mivirel.jasom.margins.service.spanmargin.SpreadChargeParameters;

/**
 * The SPAN parameters of a futures component. Scenario j moves the price by
 * priceRange × (priceOffset[j] + extremeMoveOffset[j] × extremeMoveMultiplier) and the volatility
 * by volatilityRange × volatilityOffset[j]; the offsets default to the 16 standard SPAN scenarios,
 * whose last two are the extreme moves.
 */
public class SPANRequirement {

	private String commodityGroup;
	private String combinedCommodity;
	private double priceRange = Double.NaN;
	/**
	 * Defaults to Value. getPriceChange does not read it and scales the range as stored, so
	 * interpreting the move under this method is left to the caller.
	 */
	private FuturesRule.QuotationMethod priceRangeQuotationMethod = FuturesRule.QuotationMethod.Value;
	private double volatilityRange = Double.NaN;
	private FuturesRule.QuotationMethod volatilityRangeQuotationMethod = FuturesRule.QuotationMethod.Value;
	/**
	 * Example with a price range of 6: index 2 moves the price up 6 × 1/3 = 2, and index 8 moves
	 * it down 6 × 2/3 = 4.
	 */
	private double[] priceOffset = {0, 0, 1d/3, 1d/3, -1d/3, -1d/3, 2d/3, 2d/3, -2d/3, -2d/3, 1, 1, -1, -1, 0, 0};
	/**
	 * Pairs each price step with volatility up (+1) and down (−1). The two extreme scenarios at
	 * indices 14 and 15 leave volatility unchanged.
	 */
	private double[] volatilityOffset = {1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 0, 0};
	/**
	 * Only indices 14 and 15 are non-zero. With the multiplier 3 and a price range of 6, they move
	 * the price by +18 and −18, and their price offsets of 0 add nothing.
	 */
	private double[] extremeMoveOffset = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, -1};
	/**
	 * The extreme multiplier, the covered fraction and the delta scaling factor have getters but
	 * no setters, so every instance keeps these defaults.
	 */
	private double extremeMoveMultiplier = 3;
	private double extremeMoveCoveredFraction = 0.35;
	private double deltaScalingFactor = 1;
	private double shortOptionMinimum = 0;
	private double intradayRate = Double.NaN;
	private FuturesRule.SOMCalcMethod somCalcMethod = FuturesRule.SOMCalcMethod.SUM;
	/**
	 * These three spread parameter objects start null and stay null until their setters are
	 * called.
	 */
	private SpreadChargeParameters intraCommoditySpreadCharge;
	private SpreadChargeParameters interCommoditySpreadCredit;
	private SpreadChargeParameters deliveryCharge;

	/**
	 * The signed price move of scenario j (positive = up) in the quotation unit of the price range.
	 */
	public double getPriceChange(int j) {
		// The price offset and the scaled extreme offset are added before multiplying by the
		// range. For index 15 with a range of 6: 6 × (0 + (−1) × 3) = −18.
		return priceRange * (priceOffset[j] + extremeMoveOffset[j] * extremeMoveMultiplier);
	}

	public double getVolatilityChange(int j) {
		// For index 1 with a volatility range of 0.04: 0.04 × −1 = −0.04. Indices 14 and 15 give
		// 0.
		return volatilityRange * volatilityOffset[j];
	}

	public String getCommodityGroup() {
		return commodityGroup;
	}

	public void setCommodityGroup(String commodityGroup) {
		this.commodityGroup = commodityGroup;
	}

	public String getCombinedCommodity() {
		return combinedCommodity;
	}

	public void setCombinedCommodity(String combinedCommodity) {
		this.combinedCommodity = combinedCommodity;
	}

	public double getPriceRange() {
		return priceRange;
	}

	public void setPriceRange(double priceRange) {
		this.priceRange = priceRange;
	}

	public FuturesRule.QuotationMethod getPriceRangeQuotationMethod() {
		return priceRangeQuotationMethod;
	}

	public void setPriceRangeQuotationMethod(FuturesRule.QuotationMethod priceRangeQuotationMethod) {
		this.priceRangeQuotationMethod = priceRangeQuotationMethod;
	}

	public double getVolatilityRange() {
		return volatilityRange;
	}

	public void setVolatilityRange(double volatilityRange) {
		this.volatilityRange = volatilityRange;
	}

	public FuturesRule.QuotationMethod getVolatilityRangeQuotationMethod() {
		return volatilityRangeQuotationMethod;
	}

	public void setVolatilityRangeQuotationMethod(FuturesRule.QuotationMethod volatilityRangeQuotationMethod) {
		this.volatilityRangeQuotationMethod = volatilityRangeQuotationMethod;
	}

	/**
	 * One entry per scenario, as a fraction of the price range.
	 */
	public double[] getPriceOffset() {
		// The array itself is returned, so a caller writing into it changes every later
		// getPriceChange of this instance. Each instance gets its own arrays from the field
		// initializers, so other instances are unaffected.
		return priceOffset;
	}

	/**
	 * Non-zero entries mark the extreme scenarios and give their direction.
	 */
	public double[] getExtremeMoveOffset() {
		return extremeMoveOffset;
	}

	public double getExtremeMoveMultiplier() {
		return extremeMoveMultiplier;
	}

	public double getExtremeMoveCoveredFraction() {
		return extremeMoveCoveredFraction;
	}

	public double getDeltaScalingFactor() {
		return deltaScalingFactor;
	}

	public double getShortOptionMinimum() {
		return shortOptionMinimum;
	}

	public void setShortOptionMinimum(double shortOptionMinimum) {
		this.shortOptionMinimum = shortOptionMinimum;
	}

	/**
	 * NaN when no intraday rate applies.
	 */
	public double getIntradayRate() {
		return intradayRate;
	}

	public void setIntradayRate(double intradayRate) {
		this.intradayRate = intradayRate;
	}

	public FuturesRule.SOMCalcMethod getSomCalcMethod() {
		return somCalcMethod;
	}

	public void setSomCalcMethod(FuturesRule.SOMCalcMethod somCalcMethod) {
		this.somCalcMethod = somCalcMethod;
	}

	public SpreadChargeParameters getIntraCommoditySpreadCharge() {
		return intraCommoditySpreadCharge;
	}

	public void setIntraCommoditySpreadCharge(SpreadChargeParameters intraCommoditySpreadCharge) {
		this.intraCommoditySpreadCharge = intraCommoditySpreadCharge;
	}

	public SpreadChargeParameters getInterCommoditySpreadCredit() {
		return interCommoditySpreadCredit;
	}

	public void setInterCommoditySpreadCredit(SpreadChargeParameters interCommoditySpreadCredit) {
		this.interCommoditySpreadCredit = interCommoditySpreadCredit;
	}

	public SpreadChargeParameters getDeliveryCharge() {
		return deliveryCharge;
	}

	public void setDeliveryCharge(SpreadChargeParameters deliveryCharge) {
		this.deliveryCharge = deliveryCharge;
	}
}
