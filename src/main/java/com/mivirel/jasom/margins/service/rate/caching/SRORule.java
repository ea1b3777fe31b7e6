/*
 * Holds one SRO rule, with a rate, a SRORuleType and a currency flag, as a cloneable, serializable
 * cache entry. getEffectiveRate passes the rate through Rule.ensureNotNaN and then
 * Rule.convertRate, together with the price and the currency flag.
 */
package com.mivirel.jasom.margins.service.rate.caching;

public class SRORule implements CacheableRule {
	private static final long serialVersionUID = 1L;

	public enum SRORuleType {
		SROBOXLONGSIDE,
		SROBOXSHORTSIDE, SROSTANDARDREQ, SRONARROWREQ, SROBROADREQ, SROBONDCONVERT, SROBONDNONCONV, SROBONDNONCONVPAR, SROBONDAGENCY, SROBONDAGENCYPAR, SROBONDGOV_LEVEL1, SROBONDGOV_LEVEL2, SROBONDGOV_LEVEL3, SROBONDGOV_LEVEL4, SROBONDGOV_LEVEL5, SROBONDGOV_LEVEL6, SROBONDGOVPAR, SROBONDMUNI, SROBONDMUNIPAR, SROBONDMUNIVARIABLERATE, SROMMUTUALFUND, SROBONDMMBILL,
	}

	/**
	 * NaN marks an unset rate until a constructor or setRate supplies one.
	 */
	private double rate = Double.NaN;
	private SRORuleType type;
	private Boolean isCurrency = false;

	public SRORule() {
	}

	public SRORule(double rate, SRORuleType type) {
		this();
		this.rate = rate;
		this.type = type;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy; this works because CacheableRule extends Cloneable.
		// The fields are a double, an enum and a Boolean, so copies share no mutable state.
		Object r = super.clone();

		return r;
	}

	public Boolean isCurrency() {
		return isCurrency;
	}

	public void setIsCurrency(Boolean isCurrency) {
		this.isCurrency = isCurrency;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public SRORuleType getType() {
		return type;
	}

	public void setType(SRORuleType type) {
		this.type = type;
	}

	/*****************************
	 * PROTECTED AREA
	 ******************************/

	protected double getEffectiveRate(double price) {
		return Rule.convertRate(price, Rule.ensureNotNaN(rate), isCurrency);
	}

}
