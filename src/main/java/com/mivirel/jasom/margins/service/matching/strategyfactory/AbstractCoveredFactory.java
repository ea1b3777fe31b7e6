package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.matching.StrategyFilters;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.Iterator;

/**
 * Moves the stock of a covered strategy built in this pass to a short option (the seed) whose
 * naked requirement is higher than the covered option's, when that lowers the maintenance
 * requirement. The covered option goes back to naked; the new covered strategy goes to the
 * covered list, which the subclasses' finalProcess hands on.
 */
public abstract class AbstractCoveredFactory extends AbstractStrategyFactory {

    /**
     * The single option the covered strategy was built from, or null.
     */
    public static final Function<Strategy, Strategy> GetOptionSideFunction = new Function<Strategy, Strategy>() {
        @Override
        public Strategy apply(Strategy covered) {
            return getOriginal(covered, StrategyFilters.IsOptionPredicate);
        }
    };

    protected abstract Iterator<Strategy> getCoveredList(StrategyList strategies);

    @Override
    protected boolean hasEnoughToMatch(StrategyList strategies) {
        return getCoveredList(strategies).hasNext();
    }

    @Override
    protected Iterator<Strategy> getMatchingList(StrategyList strategies, Strategy shortOption) {
        return StrategyFilters.IsShortOptionPredicate.apply(shortOption) ? getCoveredList(strategies)
                : StrategyList.EMPTY_ITERATOR;
    }

    @Override
    protected boolean findStrategies(StrategyList strategies, Hierarchy hierarchy, boolean checkNakedException,
            Strategy shortOption, Strategy covered) {
        Strategy option = GetOptionSideFunction.apply(covered);
        Strategy equity = getOriginal(covered, StrategyFilters.IsEquityPredicate);
        if (option == null || equity == null || option == shortOption
                || !strategies.getIsNewlyCreatedStrategy().apply(covered)) {
            return false;
        }
        Strategy newStrategy = repair(this, hierarchy, strategies, shortOption, covered, equity, option);
        strategies.addStrategyToCoveredList(newStrategy);
        return newStrategy != null;
    }

    /**
     * The first single-item original of the strategy that passes the predicate, or null.
     */
    static Strategy getOriginal(Strategy strategy, Predicate<Strategy> predicate) {
        for (Strategy original : strategy.getOriginalStrategies().keySet()) {
            if (original.isSingleItemStrategy() && predicate.apply(original)) {
                return original;
            }
        }
        return null;
    }

    /**
     * Breaks up to the seed's units of built, giving them back to its originals kept and freed,
     * and builds the seed with kept instead. Returns the new strategy when the seed plus built
     * owed more maintenance per 100 units than the new strategy plus freed; otherwise undoes the
     * break and returns null.
     */
    static Strategy repair(AbstractStrategyFactory factory, Hierarchy hierarchy, StrategyList strategies,
            Strategy seed, Strategy built, Strategy kept, Strategy freed) {
        int units = Math.min(getTotalUnderlyingUnit(seed), getTotalUnderlyingUnit(built));
        double before = DoubleMath.add(seed.getMaintRequirementAmount(100), built.getMaintRequirementAmount(100));
        built.reduceQuantity(units);
        kept.increaseStrategyQuantity(units);
        freed.increaseStrategyQuantity(units);
        Strategy result = factory.buildStrategy(hierarchy, strategies, seed, kept);
        if (result != null
                && before > DoubleMath.add(result.getMaintRequirementAmount(100), freed.getMaintRequirementAmount(100))) {
            if (getTotalUnderlyingUnit(result) > units) {
                result.setQuantity(units);
            }
            return result;
        }
        built.increaseStrategyQuantity(units);
        kept.reduceQuantity(units);
        freed.reduceQuantity(units);
        return null;
    }
}
