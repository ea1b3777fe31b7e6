package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.flattening.HashBag;
import com.mivirel.jasom.margins.service.matching.StrategyFilters;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.ShortBoxSpread;
import com.mivirel.jasom.margins.service.matching.strategy.ShortIronSpread;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.Iterator;

/**
 * Combines a credit spread with calls and a credit spread with puts, one to one, into a
 * ShortIronSpread, or into a ShortBoxSpread where box spreads can be matched.
 */
public class ShortSpreadFactory extends AbstractStrategyFactory {

    @Override
    protected void init() {
        matchTypes = ImmutableList.<Class<? extends Strategy>> of(ShortIronSpread.class, ShortBoxSpread.class);
        ratio = new double[] { 1, 1 };
    }

    /**
     * As in BuildupFactory: a bought first key (the long call above) gives ShortIronSpread,
     * otherwise ShortBoxSpread.
     */
    @Override
    protected Strategy createStrategy(int totalUnderlyingUnit, HashBag<Component> components, Security underlying,
            boolean allowNaked) {
        return components.keySet().iterator().next().isBuy()
                ? new ShortIronSpread(totalUnderlyingUnit, components, underlying, allowNaked)
                : new ShortBoxSpread(totalUnderlyingUnit, components, underlying, allowNaked);
    }

    @Override
    protected boolean hasEnoughToMatch(StrategyList strategies) {
        return strategies.hasCreditSpreadWithCalls() && strategies.hasCreditSpreadWithPuts();
    }

    @Override
    protected Iterator<Strategy> getMatchingList(StrategyList strategies) {
        return strategies.getCreditSpreadWithCallsIterator(Double.NaN);
    }

    @Override
    protected Iterator<Strategy> getMatchingList(StrategyList strategies, Strategy creditSpreadWithCalls) {
        return Iterators.filter(strategies.getCreditSpreadWithPutsIterator(Double.NaN),
                StrategyFilters.getShortSpreadPredicate(creditSpreadWithCalls, strategies.canMatchShortBoxSpread()));
    }

    /**
     * The result is complex, so it goes straight to the results.
     */
    @Override
    protected boolean findStrategies(StrategyList strategies, Hierarchy hierarchy, boolean checkNakedException,
            Strategy creditSpreadWithCalls, Strategy creditSpreadWithPuts) {
        Strategy newStrategy = buildStrategy(hierarchy, strategies, creditSpreadWithCalls, creditSpreadWithPuts);
        strategies.addStrategy(newStrategy);
        return newStrategy != null;
    }
}
