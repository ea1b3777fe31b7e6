/*
 * Configures the calendar-strategy pass for calls. It names the three types the pass may yield and
 * lists the covered-call factory, then the calendar call-spread factory, for the base class to
 * use. hasEnoughToMatch gates the pass, and short calls ordered by requirement are its candidates.
 */
package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredCall;
import com.mivirel.jasom.margins.service.matching.strategy.CreditSpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.DebitSpreadWithCalls;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

public class CalendarStrategyWithCallsFactory extends
	AbstractCalendarStrategyFactory {

    @Override
    protected void init() {
	matchTypes = ImmutableList.of(CoveredCall.class,
		CreditSpreadWithCalls.class, DebitSpreadWithCalls.class);
	factories = ImmutableList.of(MatchingFactories.COVEREDCALLFACTORY,
		MatchingFactories.CALENDARSPREADWITHCALLSFACTORY);
    }

    @Override
    protected boolean hasEnoughToMatch(StrategyList strategies) {
	// The pass runs when a short call or call credit spread exists together with a covered call.
	// It also runs when a short call or call debit spread exists together with a call credit
	// spread. For example, holding only short calls and debit spreads gives false.
	return ((strategies.hasShortCall() || strategies
		.hasCreditSpreadWithCalls()) && strategies.hasCoveredCall())
		|| ((strategies.hasShortCall() || strategies.hasDebitSpreadWithCalls()) && strategies
			.hasCreditSpreadWithCalls());
    }

    @Override
    protected Iterator<Strategy> getMatchingList(StrategyList strategies) {
	return strategies.getShortCallByRequirementIterator();
    }

}
