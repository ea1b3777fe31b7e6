/*
 * Represents a held quantity of a security, long or short, with settlement-related quantities that
 * stay NaN until set. Validation adds a required long/short indicator to the inherited checks.
 * Aged quantity falls back to the inherited value and is capped at the security quantity.
 * Money-market and savings amounts come from market value only for securities of those kinds, and
 * pricing runs position pricing and then security pricing against the same margin result.
 */
package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.pricing.position.PositionPricing;
import com.mivirel.jasom.margins.service.pricing.security.SecurityPricing;
import com.mivirel.jasom.margins.service.validation.ConstraintsValidator;

public class Position extends Component {
	
	public enum LongShort {

		Long,
		Short;
		
		/**
		 * Flips the side: Long gives Short and Short gives Long.
		 */
		public LongShort reverse() {
			return this == Long
					? Short
					: Long;
		}
	}
	
	private LongShort 	longShortIndicator;
	private double 		settledQuantity = Double.NaN;
	private double 		unsettledSellQuantity = Double.NaN;
	private double 		currentDayPurchasedQuantity = Double.NaN;
	private double 		startOfDayQuantity = Double.NaN;
	private double 		nonNegotiableQuantity = Double.NaN;
	private double 		agedQuantity = Double.NaN;
	private double 		accruedInterest = Double.NaN;
		
	public Position() {
		super();
	}
	
	public Position(Security security) {
		super(security);
	}
	
	@Override
	public void acceptValidator(ConstraintsValidator validator) {
		validator.validateNotNull("longShortIndicator", longShortIndicator);
		
		super.acceptValidator(validator);
	}

	/**
	 * With check false, the raw stored field is returned, possibly NaN and uncapped. With true,
	 * the value goes through the lazy fallback and the cap in getAgedQuantity().
	 */
	public double getAgedQuantity(boolean check) {
		return check 
				? getAgedQuantity()
				: agedQuantity;
	}
	
	@Override
	public double getAgedQuantity() {
		// NaN means unset, so the inherited value is fetched once and stored. The cap is applied
		// on every read but never stored: a stored 120 with a security quantity of 100 returns
		// 100.
		if(Double.isNaN(agedQuantity)) {
			agedQuantity = super.getAgedQuantity();
		}
		return Math.min(agedQuantity, getSecurityQuantity());
	}

	public void setAgedQuantity(double agedQuantity) {
		this.agedQuantity = agedQuantity;
	}
	
	public double getCurrentDayPurchasedQuantity() {
		return currentDayPurchasedQuantity;
	}
	
	public void setCurrentDayPurchasedQuantity(double currentDayPurchasedQuantity) {
		this.currentDayPurchasedQuantity = currentDayPurchasedQuantity;
	}
	
	public LongShort getLongShortIndicator() {
		return longShortIndicator;
	}
	
	public void setLongShortIndicator(LongShort longShortIndicator) {
		this.longShortIndicator = longShortIndicator;
	}
			
	public double getNonNegotiableQuantity() {
		return nonNegotiableQuantity;
	}
	
	public void setNonNegotiableQuantity(double nonNegotiableQuantity) {
		this.nonNegotiableQuantity = nonNegotiableQuantity;
	}
	
	public double getSettledQuantity() {
		return settledQuantity;
	}
	
	public void setSettledQuantity(double settledQuantity) {
		this.settledQuantity = settledQuantity;
	}
	
	public double getStartOfDayQuantity() {
		return startOfDayQuantity;
	}
	
	public void setStartOfDayQuantity(double startOfDayQuantity) {
		this.startOfDayQuantity = startOfDayQuantity;
	}
	
	public double getUnsettledSellQuantity() {
		return unsettledSellQuantity;
	}
	
	public void setUnsettledSellQuantity(double unsettledSellQuantity) {
		this.unsettledSellQuantity = unsettledSellQuantity;
	}
	
	@Override
	public boolean isBuy() {
		// Only Long counts as a buy; Short or an unset indicator returns false.
		return longShortIndicator == LongShort.Long;
	}
	
	public double getMoneyMarketFundAmount() {
		// Money-market positions report market value plus accrued interest, and every other
		// position reports 0.0.
		return getSecurity().isMoneyMarketFund()
				? DoubleMath.add(getMarketValue(false), getAccruedInterestAmount())
				: 0.0;
	}
	
	@Override
	public double getAccruedInterestAmount() {
		return getSecurity().isMoneyMarketFund()
				?  getMarketValue(Double.isNaN(accruedInterest) ? 0.0 : accruedInterest)
				: 0.0;
	}

	@Override
	public void setPricing(MarginResult marginResult, boolean filledSettledTransactionsOnly) {
		// Position pricing runs before security pricing. The second step receives this position
		// and its average-pricing flag, boxed.
		new PositionPricing(marginResult).execute(this, filledSettledTransactionsOnly);
		new SecurityPricing(marginResult, this, Boolean.valueOf(isAveragePricing())).execute();
	}

	public void setAccruedInterest(double accruedInterest) {
		this.accruedInterest = accruedInterest;
	}
	
	public double getAccruedInterest() {
		return accruedInterest;
	}
	
	@Override
	public double getSavingsAmount() {
		// Only savings securities report a savings amount, and it is their long market value.
		return getSecurity().isSavings()
				? getLongMarketValue()
				: 0.0;
	}
}
