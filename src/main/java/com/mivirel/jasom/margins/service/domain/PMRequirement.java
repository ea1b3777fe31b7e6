package com.mivirel.jasom.margins.service.domain;

/**
 * The portfolio-margin parameters of a component: its product and class group, the price-move
 * scenarios and offset for clearing (TIMS) and for the house, the option minimum, the add-ons and
 * the volatility smile adjustments. NaN marks an unset add-on or adjustment; null scenarios mean
 * the default ones.
 */
public class PMRequirement {

	private String productGroup;
	private String classGroup;
	private double[] clearingScenarios;
	private double[] scenarios;
	private double clearingOffset = 1;
	private double offset = 1;
	private double minimumValue = 0;
	private double reqPerUnit = Double.NaN;
	private double reqPerc = Double.NaN;
	private double smileBase = Double.NaN;
	private double smileDelta1 = Double.NaN;
	private double smileDelta2 = Double.NaN;

	public String getProductGroup() {
		return productGroup;
	}

	public void setProductGroup(String productGroup) {
		this.productGroup = productGroup;
	}

	public String getClassGroup() {
		return classGroup;
	}

	public void setClassGroup(String classGroup) {
		this.classGroup = classGroup;
	}

	public double[] getScenarios(boolean isForClearing) {
		return isForClearing ? clearingScenarios : scenarios;
	}

	public void setScenarios(boolean isForClearing, double[] scenarios) {
		if (isForClearing)
			this.clearingScenarios = scenarios;
		else
			this.scenarios = scenarios;
	}

	public double getOffset(boolean isForClearing) {
		return isForClearing ? clearingOffset : offset;
	}

	public void setOffset(boolean isForClearing, double offset) {
		if (isForClearing)
			this.clearingOffset = offset;
		else
			this.offset = offset;
	}

	public double getMinimumValue() {
		return minimumValue;
	}

	public void setMinimumValue(double minimumValue) {
		this.minimumValue = minimumValue;
	}

	public double getReqPerUnit() {
		return reqPerUnit;
	}

	public void setReqPerUnit(double reqPerUnit) {
		this.reqPerUnit = reqPerUnit;
	}

	public double getReqPerc() {
		return reqPerc;
	}

	public void setReqPerc(double reqPerc) {
		this.reqPerc = reqPerc;
	}

	public double getSmileBase() {
		return smileBase;
	}

	public void setSmileBase(double smileBase) {
		this.smileBase = smileBase;
	}

	public double getSmileDelta1() {
		return smileDelta1;
	}

	public void setSmileDelta1(double smileDelta1) {
		this.smileDelta1 = smileDelta1;
	}

	public double getSmileDelta2() {
		return smileDelta2;
	}

	public void setSmileDelta2(double smileDelta2) {
		this.smileDelta2 = smileDelta2;
	}
}
