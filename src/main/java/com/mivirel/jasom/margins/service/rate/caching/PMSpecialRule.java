/*
 * Holds one special portfolio-margin rule, selected by pmType, whose add-ons, smile adjustments,
 * price moves and offset refine the plain PM parameters. Every numeric field starts as NaN, so a
 * caller can tell a field that was never set from an explicit zero. The rule is filled field by
 * field through setters and cloned with its own copy of the price-move array.
 */
package com.mivirel.jasom.margins.service.rate.caching;

/**
 * A special portfolio-margin rule for a stock, an index, a product group, a security or an account:
 * add-ons, smile adjustments, its own price moves and offset. NaN marks an unset value.
 */
public class PMSpecialRule extends SpecialRule {
	private static final long serialVersionUID = 1L;

	public enum PMSpecialRuleType {
		STOCK, INDEX, PRODUCT_GROUP, SECURITY, ACCOUNT
	}

	private PMSpecialRuleType pmType;
	private String accountID;
	private String securityId;
	/**
	 * Defaults to false, so a rule that never sets it leaves the security included.
	 */
	private boolean excluded;
	private double addOnReqPerc = Double.NaN;
	private double addOnPerUnit = Double.NaN;
	private double smileBaseAdj = Double.NaN;
	private double smile1Adj = Double.NaN;
	private double smile2Adj = Double.NaN;
	/**
	 * Null until set, which callers read as "no price moves of its own".
	 */
	private double[] priceMoves;
	private double offSet = Double.NaN;

	@Override
	public Object clone() throws CloneNotSupportedException {
		PMSpecialRule rule = (PMSpecialRule) super.clone();
		// A deep copy of the array keeps a cloned rule's scenario moves independent of the rule it
		// came from.
		rule.priceMoves = priceMoves == null ? null : priceMoves.clone();
		return rule;
	}

	public PMSpecialRuleType getPmType() {
		return pmType;
	}

	public void setPMType(PMSpecialRuleType pmType) {
		this.pmType = pmType;
	}

	public void setAccountID(String accountID) {
		this.accountID = accountID;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}

	public boolean isExcluded() {
		return excluded;
	}

	public void setExcluded(boolean excluded) {
		this.excluded = excluded;
	}

	public double getAddOnReqPerc() {
		return addOnReqPerc;
	}

	public void setAddOnReqPerc(double addOnReqPerc) {
		this.addOnReqPerc = addOnReqPerc;
	}

	public double getAddOnPerUnit() {
		return addOnPerUnit;
	}

	public void setAddOnPerUnit(double addOnPerUnit) {
		this.addOnPerUnit = addOnPerUnit;
	}

	public double getSmileBaseAdj() {
		return smileBaseAdj;
	}

	public void setSmileBaseAdj(double smileBaseAdj) {
		this.smileBaseAdj = smileBaseAdj;
	}

	public double getSmile1Adj() {
		return smile1Adj;
	}

	public void setSmile1Adj(double smile1Adj) {
		this.smile1Adj = smile1Adj;
	}

	public double getSmile2Adj() {
		return smile2Adj;
	}

	public void setSmile2Adj(double smile2Adj) {
		this.smile2Adj = smile2Adj;
	}

	/**
	 * Hands out the stored array, not a copy.
	 */
	public double[] getPriceMoves() {
		return priceMoves;
	}

	public void setPriceMoves(double[] priceMoves) {
		this.priceMoves = priceMoves;
	}

	public double getOffSet() {
		return offSet;
	}

	public void setOffSet(double offSet) {
		this.offSet = offSet;
	}
}
