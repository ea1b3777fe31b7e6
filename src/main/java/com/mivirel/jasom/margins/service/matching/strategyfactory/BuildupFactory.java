/*
 * Combines a short straddle with a long call and a long put into one spread. The straddle comes
 * first, then long calls listed at its first leg's strike, then long puts at its second leg's
 * strike. Each long side is filtered to single option positions. Whether the straddle's component
 * is a put decides if the long sides must match exactly or lie outside its strikes. Each complete
 * triple goes through buildStrategy with ratio 1 per original, and the result is added to the
 * strategy list.
 */
package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.flattening.HashBag;
import com.mivirel.jasom.margins.service.matching.SortingFormula;
import com.mivirel.jasom.margins.service.matching.StrategyFilters;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.ShortBoxSpread;
import com.mivirel.jasom.margins.service.matching.strategy.ShortIronSpread;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.Iterator;

public class BuildupFactory extends AbstractStrategyFactory {
	private static final Predicate<Strategy> IsSingleOptionPredicate = Predicates
			.and(StrategyFilters.IsSingleItemPredicate,
					StrategyFilters.IsOptionPredicate);

	protected void init() {
		matchTypes = ImmutableList.<Class<? extends Strategy>> of(
				ShortIronSpread.class, ShortBoxSpread.class);

		// One entry per original in the triple; ratio 1 takes each original at its own units, so
		// the spread's size is the smallest of the three.
		ratio = new double[] { 1, 1, 1 };
	}

	protected Strategy createStrategy(int totalUnderlyingUnit,
			HashBag<Component> components, Security underlying,
			boolean allowNaked) {
		// Depends on the component order set by the list's comparator in buildStrategy: a buy
		// first gives a ShortIronSpread, otherwise a ShortBoxSpread.
		return components.keySet().iterator().next().isBuy() ? new ShortIronSpread(
				totalUnderlyingUnit, components, underlying, allowNaked)
				: new ShortBoxSpread(totalUnderlyingUnit, components,
						underlying, allowNaked);
	}

	protected boolean hasEnoughToMatch(StrategyList strategies) {
		return strategies.hasShortStraddle() && strategies.hasLongCall()
				&& strategies.hasLongPut();
	}

	protected Iterator<Strategy> getMatchingList(StrategyList strategies) {
		return strategies.getShortStraddleIterator();
	}

	protected Iterator<Strategy> getMatchingList(StrategyList strategies,
			Strategy strategy1) {
		// The long-call lookup is keyed by the straddle's first-leg strike, then narrowed by the
		// side predicate.
		return Iterators.filter(strategies.getLongCallIterator(strategy1
				.getComponentStrategy(0).getComponentStrike()),
				Predicates.and(IsSingleOptionPredicate,
						getRightLongSideForShortStraddlePredicate(strategy1,
								true)));
	}

	protected Iterator<Strategy> getMatchingList(StrategyList strategies,
			Strategy strategy1, Strategy strategy2) {
		// The long-put lookup uses the straddle's second-leg strike in the same way.
		return Iterators.filter(strategies.getLongPutIterator(strategy1
				.getComponentStrategy(1).getComponentStrike()), Predicates.and(
				IsSingleOptionPredicate,
				getRightLongSideForShortStraddlePredicate(strategy1, false)));
	}

	protected boolean findStrategies(StrategyList strategies,
			Hierarchy hierarchy, boolean checkNakedException,
			Strategy strategy1, Strategy strategy2, Strategy strategy3) {
		Strategy newStrategy = buildStrategy(hierarchy, strategies, strategy1,
				strategy2, strategy3);

		// The result is passed to addStrategy even when null; the return value reports whether a
		// strategy was built.
		strategies.addStrategy(newStrategy);

		return newStrategy != null;
	}

	private Predicate<Strategy> getRightLongSideForShortStraddlePredicate(
			Strategy shortStraddle, boolean needCallSide) {
		final double strike = shortStraddle.getComponentStrategy(
				needCallSide ? 0 : 1).getComponentStrike();
		// exp comes from SortingFormula.later over both straddle legs' expiries; every long-side
		// candidate is compared against it.
		final Long exp = SortingFormula.later(shortStraddle
				.getComponentStrategy(0).getItem().getComponentExpireMillis(),
				shortStraddle.getComponentStrategy(1).getItem()
						.getComponentExpireMillis());

		// The straddle's no-argument component decides: a put selects the exact-match rule,
		// anything else the outside-strike rule.
		if (((Option) shortStraddle.getComponentStrategy().getItem()
				.getSecurity()).isPut()) {
			return getShortBoxSpreadLongSidePredicate(strike, exp);
		} else {
			return getShortIronSpreadLongSidePredicate(strike, exp,
					needCallSide);
		}
	}

	private Predicate<Strategy> getShortIronSpreadLongSidePredicate(
			final double strike, final Long exp, final boolean needCallSide) {
		return new Predicate<Strategy>() {
			public boolean apply(Strategy input) {
				ComponentStrategy inputCs = input.getComponentStrategy();

				// A long leg must expire no earlier than exp and lie beyond the straddle strike:
				// above it for the call side, below it for the put side. Example: a strike of 100
				// accepts a call at 105 but not one at 100.
				if (inputCs.getItem().getComponentExpireMillis() >= exp) {
					if (needCallSide) {
						return inputCs.getComponentStrike() > strike;
					} else {
						return inputCs.getComponentStrike() < strike;
					}
				} else {
					return false;
				}
			}
		};
	}

	private Predicate<Strategy> getShortBoxSpreadLongSidePredicate(
			final double strike, final Long exp) {
		return new Predicate<Strategy>() {
			public boolean apply(Strategy input) {
				ComponentStrategy inputCs = input.getComponentStrategy();

				// This long side needs an exact strike and expiry match, with strikes compared as
				// doubles using ==.
				return inputCs.getComponentStrike() == strike
						&& inputCs.getItem().getComponentExpireMillis()
								.equals(exp);
			}
		};
	}
}
