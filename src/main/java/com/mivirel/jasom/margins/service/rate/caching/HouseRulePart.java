package com.mivirel.jasom.margins.service.rate.caching;

import java.io.Serializable;

/**
 * One price band of a house or override rule: the rate (an amount per unit when currency) for prices
 * from minPrice to maxPrice; a maxPrice of 0 (what a SQL NULL reads as) leaves the band open above.
 */
public class HouseRulePart implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean currency;
	private double maxPrice;
	private double minPrice;
	private double rate;

	public boolean contains(double price) {
		return price >= minPrice && (maxPrice <= 0 || price <= maxPrice);
	}

	public boolean isCurrency() {
		return currency;
	}

	public void setCurrency(boolean currency) {
		this.currency = currency;
	}

	public void setMaxPrice(double maxPrice) {
		this.maxPrice = maxPrice;
	}

	public void setMinPrice(double minPrice) {
		this.minPrice = minPrice;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}
}
