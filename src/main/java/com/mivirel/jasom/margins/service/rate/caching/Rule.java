package com.mivirel.jasom.margins.service.rate.caching;

/**
 * Base of the rate rules. NaN marks a rate that was never set.
 */
public class Rule implements CacheableRule {
	private static final long serialVersionUID = 1L;

	private Integer id;
	private double rate = Double.NaN;
	private Integer marketSegment;
	private Integer officeCode;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public static double ensureNotNaN(double value) {
		return Double.isNaN(value) ? 0.0 : value;
	}

	/**
	 * Gives the rate as a fraction of the price: a currency rate is an amount per unit, e.g. 2.50
	 * at price 10 gives 0.25. Without a usable price the rate is returned as is.
	 */
	public static double convertRate(double price, double rate, Boolean isCurrency) {
		return Boolean.TRUE.equals(isCurrency) && price > 0 ? rate / price : rate;
	}

	/**
	 * The plain rule ignores price, normal rate and concentration level; SpecialRule uses them.
	 */
	protected double getEffectiveRate(double price, double normalRate, CachingRulesEngine.ConcentrationLevel level) {
		return ensureNotNaN(getRate());
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public Integer getMarketSegment() {
		return marketSegment;
	}

	public void setMarketSegment(Integer marketSegment) {
		this.marketSegment = marketSegment;
	}

	public Integer getOfficeCode() {
		return officeCode;
	}

	public void setOfficeCode(Integer officeCode) {
		this.officeCode = officeCode;
	}
}
