/*
 * Matches a short option against long-side candidates to form spreads and related two-leg
 * strategies. The one-strategy findStrategies walks the filtered candidates and hands each pair to
 * the two-strategy overload. That overload builds the match, trims its quantity to what the shared
 * StrategyList still allows, and files it either as a complex strategy or in the spread list. The
 * walk ends at the first pair reported as a success, or once the strategy has no underlying units
 * left.
 */
package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.matching.StrategyFilters;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractConversionCollar;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractCovered;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractMarried;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractSpread;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;

import java.util.Iterator;

public abstract class AbstractSpreadFactory extends AbstractStrategyFactory {

  protected abstract Iterator<Strategy> getLongSideList(StrategyList strategies, Strategy strategy);

  @Override
  protected Iterator<Strategy> getMatchingList(StrategyList strategies, Strategy strategy) {
    // Either a volatility-index list or an FRO list sets the flag passed to the long-side
    // predicate.
    return Iterators.filter(getLongSideList(strategies, strategy), StrategyFilters.getSpreadLongSidePredicate(strategy, strategies.isVolatilityIndex()
        || strategies.isFRO()));
  }

  @Override
  protected boolean findStrategies(StrategyList strategies, Hierarchy hierarchy,
      boolean checkNakedException, Strategy strategy) {
    boolean result = false;
    Iterator<Strategy> matchingList = Iterators.filter(getMatchingList(strategies, strategy),
        Predicates.<Strategy> and(StrategyFilters.NotZeroQuantityPredicate, StrategyFilters.getTestConditionsPredicate(strategy)));

    while (matchingList.hasNext()) {
      result = findStrategies(strategies, hierarchy, checkNakedException, strategy, matchingList.next());
      // The remaining units are re-read after each attempt, so the loop stops once they reach zero
      // even without a success.
      if (result || getTotalUnderlyingUnit(strategy) <= 0) {
        break;
      }
    }
    return result;
  }

  @Override
  protected boolean findStrategies(StrategyList strategies, Hierarchy hierarchy,
      boolean checkNakedException, Strategy shortLeg, Strategy longLeg) {
    Strategy newStrategy = buildStrategy(hierarchy, strategies, shortLeg, longLeg);
    if (newStrategy != null) {
      newStrategy = checkAvailableQuantity(strategies, newStrategy, shortLeg, longLeg);
    }
    if (newStrategy != null) {
      // Complex strategies return false, so the caller keeps trying further candidates; among
      // simple strategies, only a spread that is not a credit spread ends the search with true.
      if (newStrategy.isComplexStrategy()) {
        strategies.addStrategy(newStrategy);
        return false;
      } else {
        strategies.addStrategyToSpreadList(newStrategy);
        return newStrategy instanceof AbstractSpread
            && !((AbstractSpread) newStrategy).isCredit();
      }
    }
    return false;
  }

  private Strategy checkAvailableQuantity(StrategyList strategies, Strategy newStrategy,
      Strategy shortLeg, Strategy longLeg) {
    int totalUnderlyingQuantity = getTotalUnderlyingUnit(newStrategy);
    int availableQuantity = totalUnderlyingQuantity;
    if (newStrategy instanceof AbstractSpread) {
      availableQuantity = strategies.checkSpreadQuantity(shortLeg, longLeg,
          totalUnderlyingQuantity);
    } else if (newStrategy instanceof AbstractMarried
        || (newStrategy instanceof AbstractConversionCollar && longLeg.isSingleItemStrategy())) {
      // A married or collar pairing is kept only when its maintenance deficiency per 100 units is
      // below the short leg's own; otherwise quantity 0 drops the match.
      if (newStrategy.getMaintDeficiencyPer100Unit() < shortLeg.getMaintDeficiencyPer100Unit()) {
        availableQuantity = strategies.useExtraLongQuantity(longLeg, totalUnderlyingQuantity);
      } else {
        availableQuantity = 0;
      }
    } else if (newStrategy instanceof AbstractCovered
        || (newStrategy instanceof AbstractConversionCollar && shortLeg.isSingleItemStrategy())) {
      availableQuantity = strategies.useEquityQuantity(shortLeg, totalUnderlyingQuantity);
    }
    if (availableQuantity == 0) {
      newStrategy = null;
    } else if (availableQuantity < totalUnderlyingQuantity) {
      newStrategy.setQuantity(availableQuantity);
    }
    return newStrategy;
  }
}
