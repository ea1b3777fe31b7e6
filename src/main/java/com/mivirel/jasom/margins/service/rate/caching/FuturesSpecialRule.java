package com.mivirel.jasom.margins.service.rate.caching;

/**
 * A special rule for futures, kept per kind of futures margin.
 */
public class FuturesSpecialRule extends SpecialRule {
	private static final long serialVersionUID = 1L;

	public enum FuturesSpecialRuleType {
		REGULAR, REGULAR_OPTION, IRA, IRA_OPTION, INTRADAY
	}
}
