/*
 * Turns single short puts into CashCoveredPut strategies. hasEnoughToMatch lets the pass start
 * when any short put exists. getMatchingList narrows the short-put iterator with
 * ShortPutPredicate. findStrategies builds one strategy per candidate through buildStrategy, gives
 * the result to the StrategyList's put list and reports whether one was built.
 */
package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.flattening.HashBag;
import com.mivirel.jasom.margins.service.matching.StrategyFilters;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.CashCoveredPut;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.Iterator;

public class CashCoveredPutFactory extends AbstractStrategyFactory {
    /**
     * Keeps a strategy only if it passes the shared short-option filter and its option security
     * has a NaN cash-in-lieu requirement. Guava's Predicates.and tests its parts in order and
     * stops at the first false. So the cast to Option below is reached only for strategies the
     * short-option filter accepted.
     */
    private static final Predicate<Strategy> ShortPutPredicate = Predicates
	    .and(StrategyFilters.IsShortOptionPredicate,
		    new Predicate<Strategy>() {

			@Override
			public boolean apply(Strategy input) {
			    // Only NaN passes this test. Any real number, zero included, counts as a
			    // cash-in-lieu requirement and drops the put from the candidates.
			    return Double.isNaN(((Option) input
				    .getComponentStrategy().getItem()
				    .getSecurity()).getCashInLieuRequirement());
			}
		    });

    @Override
    protected void init() {
	matchTypes = ImmutableList.<Class<? extends Strategy>> of(CashCoveredPut.class);
	// One leg per strategy, because a cash-covered put is built from the short put alone.
	ratio = new double[] { 1 };
    }

    @Override
    protected Strategy createStrategy(int totalUnderlyingUnit,
	    HashBag<Component> components, Security underlying,
	    boolean allNaked) {
	return new CashCoveredPut(totalUnderlyingUnit, components, underlying,
		allNaked);
    }

    @Override
    protected boolean hasEnoughToMatch(StrategyList strategies) {
	return strategies.hasShortPut();
    }

    @Override
    protected Iterator<Strategy> getMatchingList(StrategyList strategies) {
	return Iterators.filter(strategies.getShortPutIterator(),
		ShortPutPredicate);
    }

    @Override
    protected boolean findStrategies(StrategyList strategies,
	    Hierarchy hierarchy, boolean checkNakedExecption, Strategy strategy) {
	Strategy newStrategy = buildStrategy(hierarchy, strategies, strategy);
	// addStrategyToPutList is called with the buildStrategy result whether or not a strategy was
	// built.
	strategies.addStrategyToPutList(newStrategy);

	// True only when buildStrategy produced a strategy, which tells the caller whether this
	// candidate matched.
	return newStrategy != null;
    }
}
