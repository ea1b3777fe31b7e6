/*
 * Holds one portfolio-margin rule as a cloneable cache entry: group names, a minimum value, an
 * offset and scenario price moves, all set through setters after the no-argument construction.
 */
package com.mivirel.jasom.margins.service.rate.caching;

/**
 * Portfolio-margin parameters of an underlying (or of one security of it). NaN marks an unset value,
 * and null price moves mean the default scenarios.
 */
public class PMRule implements CacheableRule {
	private static final long serialVersionUID = 1L;

	private String underlyingSymbol;
	private String classGroup;
	private String productGroup;
	private double minimumValue = Double.NaN;
	private double offset = Double.NaN;
	private double[] priceMoves;
	private String securityCusip;

	@Override
	public Object clone() throws CloneNotSupportedException {
		PMRule rule = (PMRule) super.clone();
		// Only the price-move array needs copying; the other fields are strings or primitives, so
		// a clone made for another cache never shares scenario values with this rule.
		rule.priceMoves = priceMoves == null ? null : priceMoves.clone();
		return rule;
	}

	public void setUnderlyingSymbol(String underlyingSymbol) {
		this.underlyingSymbol = underlyingSymbol;
	}

	public String getClassGroup() {
		return classGroup;
	}

	public void setClassGroup(String classGroup) {
		this.classGroup = classGroup;
	}

	public String getProductGroup() {
		return productGroup;
	}

	public void setProductGroup(String productGroup) {
		this.productGroup = productGroup;
	}

	public double getMinimumValue() {
		return minimumValue;
	}

	public void setMinimumValue(double minimumValue) {
		this.minimumValue = minimumValue;
	}

	public double getOffset() {
		return offset;
	}

	public void setOffset(double offset) {
		this.offset = offset;
	}

	/**
	 * Returns the stored array itself, so a caller that changes it changes this rule; the setter
	 * likewise keeps the reference it is given.
	 */
	public double[] getPriceMoves() {
		return priceMoves;
	}

	public void setPriceMoves(double[] priceMoves) {
		this.priceMoves = priceMoves;
	}

	public void setSecurityCusip(String securityCusip) {
		this.securityCusip = securityCusip;
	}
}
