package com.mivirel.jasom.margins.service.domain;

/**
 * A futures contract; it can be delivered on exercise of a futures option.
 */
public class Futures extends DeliverableSecurity {

	/**
	 * Units of the commodity in one contract; NaN when unset.
	 */
	private double contractUnits = Double.NaN;

	public double getContractUnits() {
		return contractUnits;
	}

	public void setContractUnits(double contractUnits) {
		this.contractUnits = contractUnits;
	}

	/**
	 * The contract units, or 1 while they are unset.
	 */
	@Override
	public double getSecurityMultiplier() {
		return Double.isNaN(contractUnits) ? 1 : contractUnits;
	}
}
