/*
 * Extends a risk array with running totals for one position or group: a two-slot minimum, option
 * value, delta, charge and credit, plus an optional intraday multiplier applied in calcRisk.
 * Arrays are combined by addFrom and taken apart by removeFrom, which work slot by slot, or, when
 * this array is single-risk, put the other array's final risk into every slot. The final risk is
 * the non-negative worst risk plus charge minus credit, raised to the minimum. Changing the
 * minimum or copying from an order array sets worstLossIndex to -1.
 */
package com.mivirel.jasom.margins.service.spanmargin;

import com.mivirel.jasom.margins.service.rate.caching.FuturesRule;
import com.mivirel.jasom.margins.service.riskbasedmargin.AbstractRiskArray;

import java.util.Arrays;

public final class SPANRiskArray extends AbstractRiskArray {
	private static final long serialVersionUID = 2990554840479193690L;
	
	/**
	 * Slot 0 sums minimums added with putOpt true and slot 1 those added with putOpt false;
	 * getMinimum() passes both slots to the rule's calculate to get one value.
	 */
	private double[] minimum = {0d, 0d};
	private double optionValue;
	private double delta;
	private double charge;
	private double credit;
	/**
	 * NaN means no intraday rate is set, so calcRisk returns risk values unscaled.
	 */
	private double intradayRate = Double.NaN;
	private final FuturesRule.SOMCalcMethod somCalcMethod;
	
	public SPANRiskArray(int size, FuturesRule.SOMCalcMethod somCalcMethod) {
		super(size);
		this.somCalcMethod = somCalcMethod;
	}

	@Override
	public Object clone() {
		SPANRiskArray newObject = (SPANRiskArray)super.clone();
		// The minimum array is copied so that the clone and the original do not share totals.
		newObject.minimum = arrayCopy(this.minimum, 2);
		return newObject;
	}
	
	public double getOptionValue() {
		return optionValue;
	}
	
	public void addOptionValue(double value) {
		this.optionValue += value;
	}
	
	
	public double getDelta() {
		return delta;
	}

	public void setDelta(double delta) {
		this.delta = delta;
	}
	
	protected double getCharge() {
		return this.charge;
	}
	
	protected void addCharge(double value) {
		this.charge += value;
	}
	
	protected void clearCharge() {
		this.charge = 0d;
	}
	
	protected double getCredit() {
		return this.credit;
	}

	protected void addCredit(double value) {
		this.credit += value;
	}

	public void clearCredit() {
		this.credit = 0d;
	}
	
	protected boolean hasChargeOrCredit() {
		return this.charge != 0d || this.credit != 0d;
	}
	
	protected void setIntradayRate(double intradayRate) {
		this.intradayRate = intradayRate;
	}
	
	@Override
	public void clear() {
		super.clear();
		Arrays.fill(this.minimum, 0d);
		this.optionValue = 0;
		this.delta = 0;
		this.charge = 0d;
		this.credit = 0d;
	}
	
	@Override
	protected double calcRisk(double riskValue, boolean addRisk) {
		// Example: riskValue 100 with intradayRate 0.5 gives 50. The addRisk flag plays no part in
		// the result.
		return Double.isNaN(intradayRate) ? riskValue : riskValue * intradayRate;
	}

	@Override
	protected void generateWorstLossIndex() {
		if(this.getArraySize() > 0) {
			this.worstLossIndex = 0;
			double worstLoss = risks[this.worstLossIndex];
			for(int i = 1; i < this.getArraySize(); ++i) {
				if(risks[i] > worstLoss) {
					worstLoss = risks[i];
					this.worstLossIndex = i;
				}
			}
		}
	}
	
	@Override
	public int getWorstLossIndex() {
		this.getWorstLossIndexInternal();
		// Example: risk -20 is floored to 0, then charge 5 and credit 2 give 3. With a minimum of
		// 4 the result is -1, because the minimum dominates and no scenario index is worst.
		return this.worstLossIndex != -1
				&& Math.max(0d, this.getRisk(this.worstLossIndex)) + charge - credit >= this.getMinimum()
			? this.worstLossIndex : -1;
	}

	protected double getFinalRisk() {
		// Example: with the same numbers, max(3, 4) gives 4.
		return Math.max(Math.max(0d, this.getWorstRisk()) + charge - credit, this.getMinimum());
	}
	
	public void addFrom(SPANRiskArray riskArray) {
		// A single-risk array adds the other array's final risk to each slot. Otherwise it first
		// grows to the other array's size and then adds slot by slot.
		boolean isSingleRisk = isSingleRisk();
		if(!isSingleRisk) {
			this.expandArray(riskArray.getArraySize());
		}
		for(int i = 0; i < this.getArraySize(); ++i) {
			this.addRisk(i, isSingleRisk ? riskArray.getFinalRisk() : riskArray.getRisk(i));
		}
		this.addMinimum(riskArray.getMinimum(true), true);
		this.addMinimum(riskArray.getMinimum(false), false);
		this.addEquity(riskArray.getEquity());
		this.addOptionValue(riskArray.getOptionValue());
		this.addCharge(riskArray.getCharge());
		this.addCredit(riskArray.getCredit());
		this.delta += riskArray.delta;
	}
	
	public void removeFrom(SPANRiskArray riskArray) {
		// A null argument leaves this array unchanged. Every total below is reduced by the same
		// amounts that addFrom adds.
		if(riskArray != null) {
			boolean isSingleRisk = isSingleRisk();
			if(!isSingleRisk) {
				this.expandArray(riskArray.getArraySize());
			}
			for(int i = 0; i < this.getArraySize(); ++i) {
				this.risks[i] -= isSingleRisk ? riskArray.getFinalRisk() : riskArray.getRisk(i);
			}
			this.addMinimum(-riskArray.getMinimum(true), true);
			this.addMinimum(-riskArray.getMinimum(false), false);
			this.addEquity(-riskArray.getEquity());
			this.addOptionValue(-riskArray.getOptionValue());
			this.addCharge(-riskArray.getCharge());
			this.addCredit(-riskArray.getCredit());
			this.delta -= riskArray.delta;
		}
	}
	
	protected void adjustWithOrderRiskArray(SPANRiskArray riskArray, boolean limitOrder) {
		this.equity = riskArray.equity;
		// Absolute values are stored, so the order array's minimums count as non-negative here.
		this.minimum[0] = Math.abs(riskArray.minimum[0]);
		this.minimum[1] = Math.abs(riskArray.minimum[1]);
		this.optionValue = riskArray.optionValue;
		double risk;
		for(int i = 0; i < this.getArraySize(); ++i) {
			risk = riskArray.risks[i];
			// For a limit order each slot keeps the larger of the two values. Otherwise a slot
			// becomes 0 where the two values differ in sign or either is zero, and takes the
			// order's value where the signs match.
			if(limitOrder) {
				if(risk > this.risks[i]) {
					this.risks[i] = risk;
				}
			} else {
				risks[i] = this.risks[i]*risk <= 0d ? 0d : risk;
			}
		}
		this.worstLossIndex = -1;
	}
	
	public void addMinimum(double value, boolean putOpt) {
		this.minimum[putOpt ? 0 : 1] += value; 
		this.worstLossIndex = -1;
	}
	
	public double getMinimum(boolean putOpt) {
		return this.minimum[putOpt ? 0 : 1];
	}

	@Override
	public double getMinimum() {
		return this.somCalcMethod.calculate(this.minimum);
	}
}
