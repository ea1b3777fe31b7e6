/*
 * Describes an equity security and adjusts its margin figures. Money-market status is decided
 * once, from the CUSIP prefix or an MMDA-style symbol, and then cached. A leveraged-ETF
 * multiplier, forced to a magnitude of at least one, scales eligible per-unit requirements up to a
 * cap of the price. Its sign decides whether the EPR price moves use the negative and positive
 * arguments in swapped order.
 */
package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.calculator.RiskBasedMarginCalculator;

public class Equity extends DeliverableSecurity {
		
	public enum EquityType {
	}

	private Boolean			otc_bbn;
	private EquityType 	equityType;
	/**
	 * Null until isMoneyMarketFund first runs; it then caches that answer for every later call.
	 */
	private Boolean 		moneyMarketFund = null;
	
	private double leveragedETFMultiplier = Double.NaN;
	
	public Equity() {
	}
	
	public Boolean isOtc_bbn() {
		return otc_bbn;
	}
	
	public void setOtc_bbn(Boolean otc_bbn) {
		this.otc_bbn = otc_bbn;
	}

	public EquityType getEquityType() {
		return equityType;
	}

	public void setEquityType(EquityType equityType) {
		this.equityType = equityType;
	}

	@Override
	public boolean isMoneyMarketFund() {
		if(moneyMarketFund == null){
			// True when the trimmed, upper-cased CUSIP starts with 9ZZZ, or when a non-null symbol
			// passes isMMDA. getCusip must not return null here.
			moneyMarketFund = getCusip().trim().toUpperCase().startsWith("9ZZZ") ||
								(getSymbol() != null && isMMDA(getSymbol().trim().toUpperCase()));
		}
		return moneyMarketFund;
	}

	private boolean isMMDA(String symbol) {
		if(!symbol.startsWith("MMDA")){
			return false;
		}
		// At least one character must follow MMDA, and every remaining character must be a digit.
		// MMDA123 passes, while MMDA and MMDA12X fail.
		if(symbol.length() < 5) 
			return false;
		
		for(int pos = 4; pos < symbol.length(); pos++){
			if(!Character.isDigit(symbol.charAt(pos))){
				return false;
			}
		}
		
		return true;
	}
	
	public void setLeveragedETFMultiplier(double leveragedETFMultiplier) {
		this.leveragedETFMultiplier = leveragedETFMultiplier;
	}

	public double getLeveragedETFMultiplier() {
		// A magnitude below one, including 0.0, is replaced and stored back: 0.5 becomes 1.0 and
		// -0.5 becomes -1.0. NaN fails the comparison and is returned unchanged.
		if(Math.abs(leveragedETFMultiplier) < 1.0) {
			leveragedETFMultiplier = leveragedETFMultiplier < 0.0
					? -1.0
					: 1.0;
		}
		
		return leveragedETFMultiplier;
	}
	
	@Override
	public void setPerUnitRequirement(Requirement requirement, double price, Component component) {
		
		double result = requirement.calcPerUnitRequirement(price);
		
		if(requirement.getType() != Requirement.RequirementType.RegT &&		// otherwise only broker charges, not regulatory
		   requirement.getRuleType() != Requirement.RuleType.Special &&
				Boolean.FALSE.equals(requirement.getIsRuleCurrency())){
			
			// Scaling applies only when isRuleCurrency is explicitly FALSE; a null flag skips it.
			// The rate is then recomputed from the scaled per-unit amount.
			result = adjustByLeveragedETFMultiplier(result, price);
			
			requirement.setRate(DoubleMath.div(result, price));
		}
		
		requirement.setPerUnit(result);
	}

	public double adjustByLeveragedETFMultiplier(double value, double cap) {
		double multiplier;
		// With multiplier 3 and cap 50, a value of 10 gives 30 and a value of 20 gives min(50, 60)
		// = 50. A magnitude of 1 or NaN returns the value unchanged.
		return (multiplier = Math.abs(getLeveragedETFMultiplier())) > 1.0
				? Math.min(cap, DoubleMath.mul(value, multiplier))
				: value;
	}

	@Override
	public double[] getEPRPriceMoves(){
		// Inverse (negative-multiplier) products swap the negative and positive EPR arguments; an
		// unset (NaN) multiplier is not inverse.
		if(!(getLeveragedETFMultiplier() < 0.0)) {
			return RiskBasedMarginCalculator.calcPriceMoves(null,
					null, 
					10,
					getNegativeEpr(),
					getPositiveEpr());
		} else {
			return RiskBasedMarginCalculator.calcPriceMoves(null,
					null, 
					10,
					getPositiveEpr(), 
					getNegativeEpr());
		}
	}
}
