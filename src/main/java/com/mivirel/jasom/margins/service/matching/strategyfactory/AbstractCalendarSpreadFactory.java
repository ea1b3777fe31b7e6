package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.matching.StrategyFilters;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractSpread;

import java.util.Iterator;

/**
 * Moves the long leg of a spread built in this pass to a short option, usually of another
 * expiration, when that lowers the maintenance requirement: the short option and the long leg make
 * a calendar credit or debit spread and the spread's short leg goes back to naked. A short option
 * seed is tried against the debit spreads, a credit spread seed against the short options. New
 * spreads wait in the temporary list, since the spread lists are being walked.
 */
public abstract class AbstractCalendarSpreadFactory extends AbstractStrategyFactory {

    protected abstract Iterator<Strategy> getDebitSpreadList(StrategyList strategies);

    protected abstract Iterator<Strategy> getShortOptionList(StrategyList strategies);

    @Override
    protected boolean hasEnoughToMatch(StrategyList strategies) {
        return getShortOptionList(strategies).hasNext();
    }

    @Override
    protected Iterator<Strategy> getMatchingList(StrategyList strategies, Strategy strategy) {
        return StrategyFilters.IsShortOptionPredicate.apply(strategy) ? getDebitSpreadList(strategies)
                : StrategyFilters.IsCreditSpreadPredicate.apply(strategy) ? getShortOptionList(strategies)
                : StrategyList.EMPTY_ITERATOR;
    }

    @Override
    protected boolean findStrategies(StrategyList strategies, Hierarchy hierarchy, boolean checkNakedException,
            Strategy strategy1, Strategy strategy2) {
        boolean isSpreadFirst = strategy1 instanceof AbstractSpread;
        Strategy spread = isSpreadFirst ? strategy1 : strategy2;
        Strategy shortOption = isSpreadFirst ? strategy2 : strategy1;
        Strategy longLeg = AbstractCoveredFactory.getOriginal(spread, StrategyFilters.IsLongOptionPredicate);
        Strategy shortLeg = AbstractCoveredFactory.getOriginal(spread, StrategyFilters.IsShortOptionPredicate);
        if (longLeg == null || shortLeg == null || shortLeg == shortOption
                || !StrategyFilters.IsShortOptionPredicate.apply(shortOption)
                || !strategies.getIsNewlyCreatedStrategy().apply(spread)
                || !StrategyFilters.getRightLongOptionPredicate(strategies.isVolatilityIndex() || strategies.isFRO(),
                        shortOption.getComponentStrategy().getItem().getComponentExpireMillis()).apply(longLeg)) {
            return false;
        }
        Strategy newStrategy = AbstractCoveredFactory.repair(this, hierarchy, strategies, shortOption, spread,
                longLeg, shortLeg);
        strategies.addStrategyToTemporaryList(newStrategy);
        return newStrategy != null;
    }
}
