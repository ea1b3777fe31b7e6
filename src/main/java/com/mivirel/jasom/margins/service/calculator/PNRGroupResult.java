/*
 * Holds the state shared by each level of the PNR result: accumulated market value with flags for
 * any short or option position, the value-versus-move function, and the positive and negative move
 * percentages found.
 */
package com.mivirel.jasom.margins.service.calculator;

import org.apache.commons.math3.analysis.UnivariateFunction;

abstract class PNRGroupResult {

	protected GroupValue groupValue = new GroupValue();
	
	protected UnivariateFunction function;
	
	protected PNRValue pnrValue = new PNRValue();
	
	public double getPositivePNRPercentage() {
		return pnrValue.positivePercentage;
	}

	public double getNegativePNRPercentage() {
		return pnrValue.negativePercentage;
	}

	protected static class GroupValue {
		
		protected double marketValue;
		
		protected boolean hasShort;		
		
		protected boolean hasOption; 
		
		/**
		 * Sums the values and ORs the flags, so a single short or option position marks the whole
		 * group.
		 */
		protected void adjustGroupValue(double value, boolean isShort, boolean isOption) {
			this.marketValue += value;
			this.hasShort = this.hasShort || isShort;
			this.hasOption = this.hasOption || isOption;
		}
	}

	protected static class PNRValue {
		
		/**
		 * NaN means no root has been found; PNRCalculator searches only while the value is still
		 * NaN.
		 */
		protected double positivePercentage = Double.NaN;
		
		protected double negativePercentage = Double.NaN;
	}

}
