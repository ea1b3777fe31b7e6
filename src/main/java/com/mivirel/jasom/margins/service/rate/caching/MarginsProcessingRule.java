package com.mivirel.jasom.margins.service.rate.caching;

/**
 * One rate or amount of margins processing, per firm (market segment).
 */
public class MarginsProcessingRule extends Rule {
	private static final long serialVersionUID = 1L;

	/**
	 * The names are the column names of Margin.SpecialRules_getMarginProcessRules.
	 */
	public enum MarginsProcessingRuleType {
		/** Reg T initial rate of stocks, mutual funds and bonds. */
		REGTRATE,
		/** Regulatory maintenance rates of long and short holdings; also the fallback of the house rate. */
		MAINTLONGRATE, MAINTSHORTRATE,
		/** Dollar minimum of a naked option's maintenance per contract. */
		NAKEDOPTIONMINDOLLAR,
		/** Minimum equity of a day-trade account. */
		DAYTRADEMINEQUITY,
		/** Interest rate of option pricing. */
		INTERESTRATE,
		/** Rates applied to the SPAN performance bond of IRA accounts, without and with options. */
		IRASPANMARGINRATE, IRASPANOPTIONMARGINRATE,
		/** Net liquidation value from which the intraday SPAN rate applies. */
		INTRADAYSPANTHRESHOLD
	}

	private MarginsProcessingRuleType type;

	public MarginsProcessingRuleType getType() {
		return type;
	}

	public void setType(MarginsProcessingRuleType type) {
		this.type = type;
	}
}
