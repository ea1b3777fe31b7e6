package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.flattening.HashBag;
import com.mivirel.jasom.margins.service.matching.StrategyFilters;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractSpread;
import com.mivirel.jasom.margins.service.matching.strategy.ShortStraddle;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.Iterator;

/**
 * Pairs a call side (short call, short stock, married call, new credit call spread) with a put side
 * (short put, long stock, married put, new credit put spread), one to one, into a ShortStraddle.
 */
public class ShortStraddleFactory extends AbstractStrategyFactory {

    /**
     * A single short option itself; the short leg a spread was built from; null otherwise (stock,
     * married strategies, long options).
     */
    public static final Function<Strategy, Strategy> GetShortOptionFunction = new Function<Strategy, Strategy>() {
        @Override
        public Strategy apply(Strategy strategy) {
            return StrategyFilters.IsShortOptionPredicate.apply(strategy) ? strategy
                    : strategy instanceof AbstractSpread
                            ? AbstractCoveredFactory.getOriginal(strategy, StrategyFilters.IsShortOptionPredicate)
                            : null;
        }
    };

    @Override
    protected void init() {
        matchTypes = ImmutableList.<Class<? extends Strategy>> of(ShortStraddle.class);
        ratio = new double[] { 1, 1 };
    }

    @Override
    protected Strategy createStrategy(int totalUnderlyingUnit, HashBag<Component> components, Security underlying,
            boolean allowNaked) {
        return new ShortStraddle(totalUnderlyingUnit, components, underlying, allowNaked);
    }

    @Override
    protected boolean hasEnoughToMatch(StrategyList strategies) {
        return strategies.getShortStraddleCallSide().hasNext() && strategies.getShortStraddlePutSide().hasNext();
    }

    @Override
    protected Iterator<Strategy> getMatchingList(StrategyList strategies) {
        return strategies.getShortStraddleCallSide();
    }

    @Override
    protected Iterator<Strategy> getMatchingList(StrategyList strategies, Strategy callSide) {
        return Iterators.filter(strategies.getShortStraddlePutSide(), StrategyFilters.getShortStraddlePredicate(callSide));
    }

    /**
     * Added straight to the results, as complex strategies are.
     */
    @Override
    protected boolean findStrategies(StrategyList strategies, Hierarchy hierarchy, boolean checkNakedException,
            Strategy callSide, Strategy putSide) {
        Strategy newStrategy = buildStrategy(hierarchy, strategies, callSide, putSide);
        strategies.addStrategy(newStrategy);
        return newStrategy != null;
    }
}
