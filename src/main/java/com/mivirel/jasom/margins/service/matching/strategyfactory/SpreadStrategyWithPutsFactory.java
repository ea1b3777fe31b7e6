/*
 * Configures the put side of the spread-strategy pass. It lists nine strategy types the pass may
 * yield, from long condors and butterflies down to collars. It also lists the two factories it
 * relies on: long condor or butterfly puts first, then put spreads. hasEnoughToMatch requires a
 * short put, and the StrategyList's short puts are the candidates handed to the base class.
 */
package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.strategy.Collar;
import com.mivirel.jasom.margins.service.matching.strategy.Conversion;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.CreditSpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.DebitSpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.LongButterflySpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.LongCondorSpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.MarriedPut;
import com.mivirel.jasom.margins.service.matching.strategy.ReverseConversion;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

public class SpreadStrategyWithPutsFactory extends
	AbstractSpreadStrategyFactory {

    @Override
    protected void init() {
	matchTypes = ImmutableList.of(LongCondorSpreadWithPuts.class,
		LongButterflySpreadWithPuts.class, DebitSpreadWithPuts.class,
		CreditSpreadWithPuts.class, CoveredPut.class,
		MarriedPut.class, ReverseConversion.class, Conversion.class,
		Collar.class);
	// ImmutableList keeps this order, so the condor and butterfly factory comes before the plain
	// put-spread factory.
	factories = ImmutableList.of(
		MatchingFactories.LONGCONDORSPREADWITHPUTSFACTORY,
		MatchingFactories.SPREADWITHPUTSFACTORY);
    }

    @Override
    protected boolean hasEnoughToMatch(StrategyList strategies) {
	// One short put is enough to start, since each listed strategy uses a short put as its anchor.
	return strategies.hasShortPut();
    }

    @Override
    protected Iterator<Strategy> getMatchingList(StrategyList strategies) {
	return strategies.getShortPutIterator();
    }

}
