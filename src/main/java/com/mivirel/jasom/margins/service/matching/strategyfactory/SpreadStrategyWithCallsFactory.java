/*
 * Seeds spread matching on the call side from the strategy list's short calls, and does nothing
 * when there are none. matchTypes names the strategy types this family may produce. factories
 * lists the two sub-factories, condor first and plain spreads with calls second, in the order the
 * parent uses them.
 */
package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.strategy.Collar;
import com.mivirel.jasom.margins.service.matching.strategy.Conversion;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredCall;
import com.mivirel.jasom.margins.service.matching.strategy.CreditSpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.DebitSpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.LongButterflySpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.LongCondorSpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.MarriedCall;
import com.mivirel.jasom.margins.service.matching.strategy.ReverseConversion;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

/**
 * The call side of SpreadStrategyWithPutsFactory: short calls seed condor and butterfly matching,
 * then plain spreads with calls.
 */
public class SpreadStrategyWithCallsFactory extends AbstractSpreadStrategyFactory {

    @Override
    protected void init() {
        // The condor pair comes first: the parent gates the condor sub-factory with subList(0, 2).
        matchTypes = ImmutableList.of(LongCondorSpreadWithCalls.class, LongButterflySpreadWithCalls.class,
                DebitSpreadWithCalls.class, CreditSpreadWithCalls.class, CoveredCall.class, MarriedCall.class,
                Conversion.class, Collar.class, ReverseConversion.class);
        // Keep the condor factory ahead of the plain spreads factory, matching the order of the
        // first two match types.
        factories = ImmutableList.of(MatchingFactories.LONGCONDORSPREADWITHCALLSFACTORY,
                MatchingFactories.SPREADWITHCALLSFACTORY);
    }

    @Override
    protected boolean hasEnoughToMatch(StrategyList strategies) {
        // Without a short call there is no seed, so matching for this family is skipped.
        return strategies.hasShortCall();
    }

    @Override
    protected Iterator<Strategy> getMatchingList(StrategyList strategies) {
        // Every short call is a possible first leg; the sub-factories choose the rest.
        return strategies.getShortCallIterator();
    }
}
