/*
 * A bond security that adds a bond type, a T-bill factor, a maturity date and a variable-rate flag
 * to DeliverableSecurity. The factor is written by setTBillFactor but read by getFactor, and the
 * Boolean flag is null when not given.
 */
package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.CalendarUtil;

import java.util.Calendar;

public class FixedIncome extends DeliverableSecurity {

	public enum BondType {
		TBill,
		Treasury,
		Agency,
		Corporate,
		Municipal
	}

	private BondType bondType;
	/**
	 * The T-bill factor; NaN when unset.
	 */
	private double factor = Double.NaN;
	/**
	 * Stored as milliseconds; the maturity date getter and setter convert through CalendarUtil in
	 * both directions.
	 */
	private Long maturityDateMillis;
	private Boolean variableRate;

	public BondType getBondType() {
		return bondType;
	}

	public void setBondType(BondType bondType) {
		this.bondType = bondType;
	}

	public double getFactor() {
		return factor;
	}

	public void setTBillFactor(double factor) {
		this.factor = factor;
	}

	public Calendar getMaturityDate() {
		return CalendarUtil.getCalendar(maturityDateMillis);
	}

	public void setMaturityDate(Calendar maturityDate) {
		this.maturityDateMillis = CalendarUtil.getTimeInMillis(maturityDate);
	}

	public Boolean getVariableRate() {
		return variableRate;
	}

	public void setVariableRate(Boolean variableRate) {
		this.variableRate = variableRate;
	}
}
