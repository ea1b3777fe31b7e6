/*
 * Runs spread matching for one strategy by delegating in turn to two configured factories, each
 * gated by the hierarchy's allowed match types. The first factory handles short options against
 * the first two match types, and the second handles the remaining types. Matching repeats while
 * the strategy still has units above its naked quantity.
 */
package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.flattening.HashBag;
import com.mivirel.jasom.margins.service.matching.StrategyFilters;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;

import java.util.List;

public abstract class AbstractSpreadStrategyFactory extends AbstractStrategyFactory {

  protected List<MatchingFactories> factories;

  /**
   * Returns null unconditionally, because all strategies are built by the delegated factories.
   */
  @Override
  protected Strategy createStrategy(int totalUnderlyingUnit, HashBag<Component> components,
      Security underlying, boolean allowNaked) {
    return null;
  }

  @Override
  protected boolean findStrategies(StrategyList strategies, Hierarchy hierarchy,
      boolean checkNakedException, Strategy strategy) {
    // quantity of the strategy that is left for the naked calculation.
    int nakedQuantity = strategies.checkNakedQuantity(strategy);
    boolean result = true;
    // The first delegation's result is overwritten before the second runs, so the loop continues
    // only when the second factory succeeds; matchTypes needs at least two entries for subList(0,
    // 2).
    while (result && getTotalUnderlyingUnit(strategy) > nakedQuantity) {
      // spreads
      if (StrategyFilters.IsShortOptionPredicate.apply(strategy)
          && hierarchy.isAllowedType(matchTypes.subList(0, 2), strategies.isFRO())) {
        result = factories.get(0).getFactory()
            .findStrategies(strategies, hierarchy, checkNakedException, strategy);
      }
      // spreads vs. non-options
      result = false;
      if (getTotalUnderlyingUnit(strategy) > nakedQuantity
          && hierarchy.isAllowedType(
              matchTypes.subList(2, matchTypes.size()), strategies.isFRO()))
        result = factories.get(1).getFactory()
            .findStrategies(strategies, hierarchy, checkNakedException, strategy);
    }
    return result;
  }

}
