/*
 * Holds one margin requirement of a given kind (RegT, maintenance, SRO or cash) with its rule
 * data, per-unit amount, quantity and cached total. Unset doubles are NaN. The rate falls back to
 * the rule rate, and the currency flag falls back to the rule's currency flag. The total is
 * computed lazily as perUnit times quantity rounded to two decimals, and is cleared whenever
 * quantity or perUnit changes. RequirementType maps each kind to the matching getter on a
 * RequirementHolder.
 */
package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.calculator.RequirementHolder;
import com.mivirel.jasom.margins.service.rate.caching.SpecialRule;

public class Requirement implements Cloneable {
	
	public enum RuleType {
		
		MarginProcessing,
		House,
		Special,
		Override;
	}
	
	public enum RequirementType {
		
		RegT {
			@Override
			public Requirement getRequirement(RequirementHolder holder) {
				return holder.getRegTRequirement();
			}
		},
		Maint {
			@Override
			public Requirement getRequirement(RequirementHolder holder) {
				return holder.getMaintRequirement();
			}
		},
		SRO {
			@Override
			public Requirement getRequirement(RequirementHolder holder) {
				return holder.getSRORequirement();
			}
		},
		Cash {
			@Override
			public Requirement getRequirement(RequirementHolder holder) {
				return holder.getCashRequirement();
			}
		};
		
		/**
		 * Each constant returns the holder's requirement of its own kind, so callers can select
		 * one by type without a switch.
		 */
		public abstract Requirement getRequirement(RequirementHolder holder);
	}
	
	private	RequirementType				type;
	protected double							rate = Double.NaN;
	private double 								normalRate = Double.NaN;
	private double							ruleRate = Double.NaN;
	private double								tenPercentRuleRatio = Double.NaN;
	private Boolean							isCurrency;
	private Boolean							isRuleCurrency;
	protected double							perUnit = Double.NaN;
	private Integer							ruleId;
	private RuleType							ruleType;
	protected double							quantity = Double.NaN;
	private SpecialRule.SpecialRuleType			specialRuleType;
	protected double							total = Double.NaN;
	
	
	public Requirement(RequirementType type) {
		this.type = type;
	}
	
	public Requirement(RequirementType type, double quantity, double perUnit) {
		this.type 			= type;
		this.quantity 		= quantity;
		this.perUnit 		= perUnit;
		// The total stays NaN so that getTotal computes it from the given quantity and perUnit.
		this.total			= Double.NaN;
	}
	
	@Override
	public Object clone() {
		Requirement result = null;
		
		try {
			// A shallow copy. The fields are primitives, boxed values or enums, so the clone can
			// be changed independently.
			result = (Requirement)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return(result);
	}
	
	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
		// Clearing the cached total makes the next getTotal recompute it with the new quantity;
		// setPerUnit does the same.
		this.total	  = Double.NaN;
	}

	public Boolean getIsCurrency() {
		// With no explicit flag, the rule's currency flag is copied in and cached. If that is also
		// null, the lookup repeats on the next call.
		if(isCurrency == null){
			isCurrency = getIsRuleCurrency();
		}
		return isCurrency;
	}

	public void setIsCurrency(Boolean isCurrency) {
		this.isCurrency = isCurrency;
	}
	
	public Boolean getIsRuleCurrency() {
		return isRuleCurrency;
	}
		
	public void setIsRuleCurrency(Boolean isRuleCurrency) {
		this.isRuleCurrency = isRuleCurrency;
	}
	
	public double getPerUnit() {
		return perUnit;
	}

	public void setPerUnit(double perUnit) {
		this.perUnit = perUnit;
		this.total	 = Double.NaN;
	}
	
	public double getRate() {
		// An unset rate takes the rule rate and keeps it. If the rule rate is also NaN, the rate
		// stays NaN and the lookup is retried next time. setRate overrides this.
		if(Double.isNaN(rate)){
			rate = getRuleRate();
		}
		
		return rate;		
	}
	
	public void setRate(double rate) {
		this.rate = rate;
	}

	public Integer getRuleId() {
		return ruleId;
	}

	public void setRuleId(Integer ruleId) {
		this.ruleId = ruleId;
	}

	public RuleType getRuleType() {
		return ruleType;
	}

	public void setRuleType(RuleType ruleType) {
		this.ruleType = ruleType;
	}
	
	public double getTotal() {
		// For example, perUnit 2.345 and quantity 100 give 234.5. The result stays cached until
		// quantity or perUnit changes; setRate does not clear it.
		if(Double.isNaN(total)){
			total = calcTotal(quantity);
		}
		return total;
	}

	public double calcTotal(double quantity) {
		// Uses the quantity argument rather than the field and caches nothing, so it can total any
		// quantity without touching the stored total.
		return DoubleMath.round(DoubleMath.mul(perUnit, quantity), 2);
	}

	public RequirementType getType() {
		return type;
	}

	public void setType(RequirementType type) {
		this.type = type;
	}

	public double getRuleRate() {
		return ruleRate;
	}

	public void setRuleRate(double ruleRate) {
		this.ruleRate = ruleRate;
	}
	
	public void setTenPercentRuleRatio(double tenPercentRuleRatio) {
		this.tenPercentRuleRatio = tenPercentRuleRatio;
	}

	public double getTenPercentRuleRatio() {
		return tenPercentRuleRatio;
	}
	
	public double getNormalRate() {
		return normalRate;
	}

	public void setNormalRate(double normalRate) {
		this.normalRate = normalRate;
	}
	
	public double calcPerUnitRequirement(double price) {

		double result = 0.0;
		
		// No rule rate yields 0.0. A currency rule rate is already a per-unit amount and is used
		// as is. Otherwise the rule rate is a fraction of price: 0.25 at price 40 gives 10. A null
		// currency flag counts as not currency.
		if (!Double.isNaN(getRuleRate())) {
			if (Boolean.TRUE.equals(getIsRuleCurrency())) {
				result = getRuleRate();
			} else {
				result = DoubleMath.mul(price, getRuleRate());
			}
		} 
		
		return result;
	}
	
	public void setSpecialRuleType(SpecialRule.SpecialRuleType specialRuleType) {
		this.specialRuleType = specialRuleType;
	}

	public SpecialRule.SpecialRuleType getSpecialRuleType() {
		return specialRuleType;
	}
}
