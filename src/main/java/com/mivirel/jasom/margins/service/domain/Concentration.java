/*
 * Holds one concentration measure: its kind (underlying, sector, sub-industry or industry), a
 * percentage and an applicability flag. The no-argument constructor leaves the percentage NaN as
 * unset, while the typed constructor starts it at 0.0.
 */
package com.mivirel.jasom.margins.service.domain;

public class Concentration implements Cloneable {
	
	public enum ConcentrationType {
		Underlying,
		Sector,
		SubIndustry,
		Industry
	};
	
	private ConcentrationType	type;
	private double 				percentage = Double.NaN;
	private boolean					applicable;
		
	public Concentration() {
	}
	
	public Concentration(ConcentrationType type) {
		this.type 			= type;
		this.percentage = 0.0;
	}

	@Override
	public Object clone() {
		Concentration result = null;
		
		try {
			// Object.clone makes a shallow copy. The fields are primitives and an enum, so the
			// copy can be changed independently.
			result = (Concentration)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return(result);
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public ConcentrationType getType() {
		return type;
	}

	public void setType(ConcentrationType type) {
		this.type = type;
	}

	public boolean isApplicable() {
		return applicable;
	}

	public void setApplicable(boolean applicable) {
		this.applicable = applicable;
	}
}
