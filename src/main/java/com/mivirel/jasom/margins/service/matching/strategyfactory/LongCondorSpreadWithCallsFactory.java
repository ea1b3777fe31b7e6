/*
 * Combines call credit spreads and call debit spreads into long condors or long butterflies. The
 * pass runs only when both spread kinds are present. The base class receives credit-spread
 * candidates from getMatchingList and debit spreads from getDebitSpreadList. It also receives
 * long-call legs from getCreditSpreadLegList, priced off the short side and the debit spread's
 * width. createStrategy then picks the class from the size of the gathered bag.
 */
package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.flattening.HashBag;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractSpread;
import com.mivirel.jasom.margins.service.matching.strategy.LongButterflySpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.LongCondorSpreadWithCalls;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

public class LongCondorSpreadWithCallsFactory extends
	AbstractLongCondorFactory {
    @Override
    protected void init() {
	matchTypes = ImmutableList.of(LongCondorSpreadWithCalls.class,
		LongButterflySpreadWithCalls.class);
	ratio = new double[] { 1, 1 };
    }

    @Override
    protected Strategy createStrategy(int totalUnderlyingUnit,
	    HashBag<Component> components, Security underlying,
	    boolean allNaked) {
	// A bag of size 4 becomes a LongCondorSpreadWithCalls, and any other size becomes a
	// LongButterflySpreadWithCalls.
	return components.size() == 4 ? new LongCondorSpreadWithCalls(
		totalUnderlyingUnit, components, underlying, allNaked)
		: new LongButterflySpreadWithCalls(totalUnderlyingUnit,
			components, underlying, allNaked);
    }

    @Override
    protected boolean hasEnoughToMatch(StrategyList strategies) {
	// Both spread kinds must exist, because each result needs one of each. With only credit
	// spreads, the pass is skipped.
	return strategies.hasCreditSpreadWithCalls()
		&& strategies.hasDebitSpreadWithCalls();
    }

    @Override
    protected Iterator<Strategy> getMatchingList(StrategyList strategies) {
	return strategies.getCreditSpreadWithCallsIterator(Double.NaN);
    }

    @Override
    protected Iterator<Strategy> getDebitSpreadList(StrategyList strategies) {
	return strategies.getDebitSpreadWithCallsIterator();
    }

    @Override
    protected Iterator<Strategy> getCreditSpreadLegList(
	    StrategyList strategies, Strategy shortSide, Strategy debitSpread) {
	// The long-call lookup strike is the short side's strike plus the debit spread's width. For
	// example, a short strike of 50 with a spread of 5 asks for long calls at 55.
	return strategies.getLongCallIterator(shortSide
		.getComponentStrategy().getComponentStrike()
		+ ((AbstractSpread) debitSpread).getSpread());
    }

}
