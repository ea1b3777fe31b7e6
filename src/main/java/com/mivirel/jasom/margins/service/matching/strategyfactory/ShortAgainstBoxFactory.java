/*
 * Pairs naked, marginable short equity with naked, marginable long equity of the same cusip into
 * ShortAgainstBox strategies. getMatchingList(strategies) yields the short side, and the
 * two-argument form, given one short equity, yields its long candidates. findStrategies then
 * builds the pair from both and keeps it in the strategy list's spread list.
 */
package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.flattening.HashBag;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.ShortAgainstBox;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.Iterator;

/**
 * Pairs naked marginable short stock with naked long stock of the same security, one to one. Runs
 * first, before the equity is counted for the options.
 */
public class ShortAgainstBoxFactory extends AbstractStrategyFactory {

    /**
     * Applied to both the short and the long side, so each leg must be a naked strategy whose item
     * is marginable and whose security is an Equity; options and other security kinds never match.
     */
    private static final Predicate<Strategy> ShortAgainstBoxPredicate = new Predicate<Strategy>() {
        @Override
        public boolean apply(Strategy input) {
            Component item = input.getComponentStrategy().getItem();
            return input.isNakedStrategy() && item.isMarginable() && item.getSecurity() instanceof Equity;
        }
    };

    @Override
    protected void init() {
        matchTypes = ImmutableList.<Class<? extends Strategy>> of(ShortAgainstBox.class);
        // Equal weights for the two legs, so one short unit pairs with one long unit.
        ratio = new double[] { 1, 1 };
    }

    @Override
    protected Strategy createStrategy(int totalUnderlyingUnit, HashBag<Component> components, Security underlying,
            boolean allowNaked) {
        return new ShortAgainstBox(totalUnderlyingUnit, components, underlying, allowNaked);
    }

    @Override
    protected boolean hasEnoughToMatch(StrategyList strategies) {
        // Matching only starts when both a long and a short equity exist; with either missing
        // there is nothing to pair.
        return strategies.hasLongEquity() && strategies.hasShortEquity();
    }

    @Override
    protected Iterator<Strategy> getMatchingList(StrategyList strategies) {
        // Only the short equities that pass the shared predicate seed the search.
        return Iterators.filter(strategies.getShortEquityIterator(), ShortAgainstBoxPredicate);
    }

    @Override
    protected Iterator<Strategy> getMatchingList(StrategyList strategies, Strategy shortEquity) {
        // Read once and held final so the anonymous predicate below can compare every long
        // candidate against it.
        final String cusip = shortEquity.getComponentStrategy().getItem().getSecurity().getCusip();
        // A long candidate must pass the shared predicate and carry the same cusip, so long stock
        // of another security is never paired.
        return Iterators.filter(strategies.getLongEquityIterator(), Predicates.and(ShortAgainstBoxPredicate,
                new Predicate<Strategy>() {
                    @Override
                    public boolean apply(Strategy input) {
                        return cusip.equals(input.getComponentStrategy().getItem().getSecurity().getCusip());
                    }
                }));
    }

    /**
     * Not complex, so it is kept with the new strategies and becomes a result at the end.
     */
    @Override
    protected boolean findStrategies(StrategyList strategies, Hierarchy hierarchy, boolean checkNakedException,
            Strategy shortEquity, Strategy longEquity) {
        Strategy newStrategy = buildStrategy(hierarchy, strategies, shortEquity, longEquity);
        strategies.addStrategyToSpreadList(newStrategy);
        // Reports success only when buildStrategy produced a strategy.
        return newStrategy != null;
    }
}
