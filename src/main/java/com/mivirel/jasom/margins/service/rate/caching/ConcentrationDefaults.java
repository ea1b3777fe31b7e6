/*
 * Holds one set of concentration thresholds and per-tier rates from the rules cache, as a plain
 * bean with getters, setters and a shallow clone.
 */
package com.mivirel.jasom.margins.service.rate.caching;

/**
 * The concentration thresholds (fractions of the account) and the rates of the lower, mid and upper
 * tiers.
 */
public class ConcentrationDefaults implements CacheableRule {
	private static final long serialVersionUID = 1L;

	/**
	 * getConcentrationLevel tests these with >= from the upper threshold down. With lower 0.1, mid
	 * 0.2 and upper 0.3, a fraction of 0.25 fails 0.3, passes 0.2 and gives Mid, so the thresholds
	 * should ascend.
	 */
	private double lwrPercentage;
	private double midPercentage;
	private double uprPercentage;
	private double lwrRate;
	private double midRate;
	private double uprRate;

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone is enough here because every field is a primitive double.
		return super.clone();
	}

	public double getLwrPercentage() {
		return lwrPercentage;
	}

	public void setLwrPercentage(double lwrPercentage) {
		this.lwrPercentage = lwrPercentage;
	}

	public double getMidPercentage() {
		return midPercentage;
	}

	public void setMidPercentage(double midPercentage) {
		this.midPercentage = midPercentage;
	}

	public double getUprPercentage() {
		return uprPercentage;
	}

	public void setUprPercentage(double uprPercentage) {
		this.uprPercentage = uprPercentage;
	}

	public double getLwrRate() {
		return lwrRate;
	}

	public void setLwrRate(double lwrRate) {
		this.lwrRate = lwrRate;
	}

	public double getMidRate() {
		return midRate;
	}

	public void setMidRate(double midRate) {
		this.midRate = midRate;
	}

	public double getUprRate() {
		return uprRate;
	}

	public void setUprRate(double uprRate) {
		this.uprRate = uprRate;
	}
}
