package com.mivirel.jasom.margins.service.rate.caching;

/**
 * A price band of an override rule.
 */
public class OverridePart extends HouseRulePart {
	private static final long serialVersionUID = 1L;
}
