/*
 * Configures the calendar-strategy pass for puts. It names the three types the pass may yield and
 * lists the covered-put factory, then the calendar put-spread factory, for the base class to use.
 * hasEnoughToMatch gates the pass, and short puts ordered by requirement are its candidates.
 */
package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.CreditSpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.DebitSpreadWithPuts;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

public class CalendarStrategyWithPutsFactory extends
	AbstractCalendarStrategyFactory {

    @Override
    protected void init() {
	matchTypes = ImmutableList.of(CoveredPut.class,
		CreditSpreadWithPuts.class, DebitSpreadWithPuts.class);
	factories = ImmutableList.of(MatchingFactories.COVEREDPUTFACTORY,
		MatchingFactories.CALENDARSPREADWITHPUTSFACTORY);
    }

    @Override
    protected boolean hasEnoughToMatch(StrategyList strategies) {
	// The pass runs when a short put or put credit spread exists together with a covered put. It
	// also runs when a short put or put debit spread exists together with a put credit spread. For
	// example, holding only short puts and debit spreads gives false.
	return ((strategies.hasShortPut() || strategies
		.hasCreditSpreadWithPuts()) && strategies.hasCoveredPut())
		|| ((strategies.hasShortPut() || strategies.hasDebitSpreadWithPuts()) && strategies
			.hasCreditSpreadWithPuts());
    }

    @Override
    protected Iterator<Strategy> getMatchingList(StrategyList strategies) {
	return strategies.getShortPutByRequirementIterator();
    }

}
