package com.mivirel.jasom.margins.service.rate.caching;

import java.util.ArrayList;
import java.util.List;

/**
 * The house maintenance rate of a security type as price bands, per firm (market segment).
 */
public class HouseRule extends Rule {
	private static final long serialVersionUID = 1L;

	/**
	 * The names are the HOUSERULESTYPE values of the rules database.
	 */
	public enum SecurityType {
		LONGEQUITY, SHORTEQUITY, MUTUALFUND, FIXEDINCOME, EQUITYOPTION, NARROWINDEXOPTION, BROADINDEXOPTION
	}

	private SecurityType securityType;
	// Created on first use: XStream builds rules without running constructors or initialisers.
	private List<HouseRulePart> parts;

	@Override
	public Object clone() throws CloneNotSupportedException {
		HouseRule rule = (HouseRule) super.clone();
		rule.parts = parts == null ? null : new ArrayList<HouseRulePart>(parts);
		return rule;
	}

	public SecurityType getSecurityType() {
		return securityType;
	}

	public void setSecurityType(SecurityType securityType) {
		this.securityType = securityType;
	}

	public List<HouseRulePart> getParts() {
		if (parts == null)
			parts = new ArrayList<HouseRulePart>();
		return parts;
	}

	public void addPart(HouseRulePart part) {
		getParts().add(part);
	}

	/**
	 * The first part whose band holds the price, or null.
	 */
	public HouseRulePart getPart(double price) {
		for (HouseRulePart part : getParts()) {
			if (part.contains(price))
				return part;
		}
		return null;
	}
}
