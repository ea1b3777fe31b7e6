package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.flattening.HashBag;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;

import java.util.List;

/**
 * Runs, for each seed, the covered sub-factory (factories 0, gated by matchTypes 0) and then,
 * while the seed has units, the calendar spread sub-factory (factories 1, gated by the rest).
 */
public abstract class AbstractCalendarStrategyFactory extends AbstractStrategyFactory {

    /**
     * Set by init, which runs before field initializers, so it has none.
     */
    protected List<MatchingFactories> factories;

    @Override
    protected Strategy createStrategy(int totalUnderlyingUnit, HashBag<Component> components, Security underlying,
            boolean allowNaked) {
        // Builds nothing itself; the sub-factories do.
        return null;
    }

    @Override
    protected boolean findStrategies(StrategyList strategies, Hierarchy hierarchy, boolean checkNakedException,
            Strategy strategy) {
        boolean result = false;
        if (hierarchy.isAllowedType(matchTypes.subList(0, 1), strategies.isFRO())) {
            result = factories.get(0).getFactory().findStrategies(strategies, hierarchy, checkNakedException, strategy);
        }
        if (getTotalUnderlyingUnit(strategy) > 0
                && hierarchy.isAllowedType(matchTypes.subList(1, matchTypes.size()), strategies.isFRO())) {
            result |= factories.get(1).getFactory().findStrategies(strategies, hierarchy, checkNakedException, strategy);
        }
        return result;
    }

    /**
     * The sub-factories' final steps (the covered list goes to its own list before the other side
     * runs), then the calendar spreads kept in the temporary list go to their lists.
     */
    @Override
    protected void finalProcess(StrategyList strategies) {
        for (MatchingFactories factory : factories) {
            factory.getFactory().finalProcess(strategies);
        }
        strategies.addTemporaryStrategyToList();
    }
}
