package com.mivirel.jasom.margins.service.rate;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.MarginRateResult;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.rate.caching.CachingRulesEngine;

/**
 * The margin rates and amounts of one account's rules.
 */
public interface RulesEngine {

	double getInterestRate();

	double getNakedOptionMinDollar();

	/** NaN when no rate is set. */
	double getIRASPANMarginRate(boolean hasOption);

	/** NaN when no threshold is set. */
	double getIntradaySPANNetLiquidationThreshold();

	double getDayTradeAccountMinimumEquityAmount();

	/**
	 * Sets the component strategy's maintenance and SRO requirements from the rules at the given
	 * (capped) price.
	 */
	void resetEquityRequirement(ComponentStrategy componentStrategy, double price);

	/**
	 * The concentration level of a holding that is the given fraction of the account.
	 */
	CachingRulesEngine.ConcentrationLevel getConcentrationLevel(double fraction);

	/**
	 * Sets the component's RegT, maintenance and SRO requirements from the winning rules.
	 */
	void setRates(Component component, CachingRulesEngine.ConcentrationLevel level);

	/**
	 * The winning maintenance rule of a security in this account.
	 */
	MarginRateResult getMarginRate(Security security);
}
