/*
 * Pairs a spread or a short leg with a debit spread from the subclass's list, then completes the
 * pair with a third strategy from the subclass's credit-spread leg list to form a long condor.
 * Candidates are filtered lazily with Guava predicates on expiration and strike order, and each
 * match is built through the inherited buildStrategy and added to the shared StrategyList. Leg
 * ratios come from strike widths, and the three-strategy path trims the built quantity to what the
 * StrategyList still allows for the short and long legs.
 */
package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.matching.SortingFormula;
import com.mivirel.jasom.margins.service.matching.StrategyFilters;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractSpread;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;

import java.util.Iterator;

public abstract class AbstractLongCondorFactory extends AbstractStrategyFactory {

	/**
	 * Unit ratios for a three-strategy match; this same array instance is returned whenever the
	 * width check gives exactly 1.
	 */
	private static final double[] RATIO = new double[] {1D, 1D, 1D};

	@Override
	protected double[] getStrategyRatio(Strategy[] oriStrategies) {
		// With three strategies the middle one must be a spread (the cast fails otherwise), and
		// its width is compared with the distance between the outer strikes: outer strikes 100 and
		// 110 with a spread of 5 give 10 / 5 = 2 and ratios {1, 2, 1}.
		if (oriStrategies.length == 3) {
			double ratio = DoubleMath.div(Math.abs(DoubleMath.sub(oriStrategies[0]
					.getComponentStrategy().getComponentStrike(),
					oriStrategies[2].getComponentStrategy().getComponentStrike())),
					((AbstractSpread) oriStrategies[1]).getSpread());
			return ratio == 1D ? RATIO : new double[] {1D, ratio, 1D};
		}
		// Otherwise the first two strategies must both be spreads, and their widths are divided:
		// widths 10 and 5 give {1, 2}, while equal widths fall back to the inherited ratio.
		double ratio = DoubleMath.div(((AbstractSpread) oriStrategies[0]).getSpread(),
				((AbstractSpread) oriStrategies[1]).getSpread());
		return ratio == 1D ? super.getStrategyRatio(oriStrategies) : new double[] {1D, ratio};
	}

	@Override
	protected Iterator<Strategy> getMatchingList(StrategyList strategies, Strategy strategy) {
		// A spread is matched against debit spreads with compatible expirations and strikes; any
		// other strategy is treated as a short leg and goes through the short-side filter.
		return strategy instanceof AbstractSpread ? getDebitSpreadBySpread(strategies, strategy)
				: getDebitSpreadByShortLeg(strategies, strategy);
	}

	protected abstract Iterator<Strategy> getDebitSpreadList(StrategyList strategies);

	private Iterator<Strategy> getDebitSpreadBySpread(StrategyList strategies, Strategy strategy) {
		boolean isPut = strategy.isPut();
		// For a put, component 0 is the short side and component 1 the long side; for a call the
		// order is swapped.
		ComponentStrategy shortSide = strategy.getComponentStrategy(isPut ? 0 : 1);
		ComponentStrategy longSide = strategy.getComponentStrategy(isPut ? 1 : 0);
		return Iterators.<Strategy>filter(getDebitSpreadList(strategies), Predicates.and(
				StrategyFilters.getComplexSpreadExpirationPredicate(
					strategies.isVolatilityIndex(),
					shortSide.getItem().getComponentExpireMillis(),
					longSide.getItem().getComponentExpireMillis()),
				getRightSpreadStrikePredicate(
					shortSide.getComponentStrike(), longSide.getComponentStrike())));
	}

	private Predicate<Strategy> getRightSpreadStrikePredicate(final double shortStrike, final double longStrike) {
		Predicate<Strategy> predicate = new Predicate<Strategy>() {
			@Override
			public boolean apply(Strategy input) {
				// Candidates are indexed the other way round from the given strategy, so component
				// 1 of a put candidate and component 0 of a call candidate give its short strike.
				boolean isPut = input.isPut();
				double inputShortStrike = input.getComponentStrategy(isPut ? 1 : 0).getComponentStrike();
				double inputLongStrike = input.getComponentStrategy(isPut ? 0 : 1).getComponentStrike();
			    if (isPut) {
			    	// Both inequalities are strict, so a candidate sharing a strike with the given
			    	// spread is rejected; the call test mirrors the put test.
			    	return inputLongStrike > shortStrike && longStrike < inputShortStrike;
			    }
			    return inputLongStrike < shortStrike && longStrike > inputShortStrike;
			}
		};
		return predicate;
	}

	private Iterator<Strategy> getDebitSpreadByShortLeg(StrategyList strategies, Strategy strategy) {
		ComponentStrategy cs = strategy.getComponentStrategy();
		return Iterators.<Strategy>filter(getDebitSpreadList(strategies),
				StrategyFilters.getRightSpreadFromShortSide(cs.getComponentStrike(),
						cs.getItem().getComponentExpireMillis(), strategies.isVolatilityIndex()));
	}

	@Override
	protected boolean findStrategies(StrategyList strategies, Hierarchy hierarchy,
			boolean checkNakedException, Strategy first, Strategy second) {
		// When the first strategy is a spread, the pair alone forms the match: the built strategy
		// goes to addStrategy even if null, and only a non-null result counts as success.
		if (first instanceof AbstractSpread) {
			Strategy newStrategy = buildStrategy(hierarchy, strategies, first, second);
			strategies.addStrategy(newStrategy);
			return newStrategy != null;
		}
		return super.findStrategies(strategies, hierarchy, checkNakedException, first, second);
	}

	@Override
	protected Iterator<Strategy> getMatchingList(StrategyList strategies, Strategy first, Strategy second) {
		return Iterators.<Strategy>filter(getCreditSpreadLegList(strategies, first, second),
				getRightLonhOptionForLongSpreadPredicate(strategies, first, second));
	}

	protected abstract Iterator<Strategy> getCreditSpreadLegList(StrategyList strategies, Strategy first,
			Strategy second);

	private Predicate<Strategy> getRightLonhOptionForLongSpreadPredicate(StrategyList strategies,
			Strategy shortSide, Strategy debitSpread) {
		ComponentStrategy creditShortLeg = shortSide.getComponentStrategy();
		ComponentStrategy debitShortLeg = debitSpread.getComponentStrategy(debitSpread.isPut() ? 1 : 0);
		return Predicates.<Strategy>and(
				StrategyFilters.getRightLongOptionPredicate(strategies.isVolatilityIndex(),
						SortingFormula.<Long>later(creditShortLeg.getItem().getComponentExpireMillis(),
								debitShortLeg.getItem().getComponentExpireMillis())),
				getRightCreditLegPredicate(creditShortLeg.getComponentStrike(),
						debitShortLeg.getComponentStrike()));
	}

	private Predicate<Strategy> getRightCreditLegPredicate(
			final double creditShortStrike, final double debitShortStrike) {
		return new Predicate<Strategy>() {
			@Override
			public boolean apply(Strategy input) {
				boolean isPut = input.isPut();
				double inputStrike = input.getComponentStrategy().getComponentStrike();
			    // A put candidate must strike strictly below both short strikes and a call
			    // strictly above both: with short strikes 95 and 100, a put at 90 passes and one
			    // at 95 fails.
			    if (isPut) {
			    	return inputStrike < Math.min(creditShortStrike, debitShortStrike);
			    }
			    return inputStrike > Math.max(creditShortStrike, debitShortStrike);
			}
		};
	}

	@Override
	protected boolean findStrategies(StrategyList strategies, Hierarchy hierarchy,
			boolean checkNakedException, Strategy first, Strategy second, Strategy third) {
		// The first strategy is the short leg and the third the long leg for the quantity check;
		// the second strategy is not passed to it.
		Strategy newStrategy = buildStrategy(hierarchy, strategies, first, second, third);
		if (newStrategy != null) {
			newStrategy = checkAvailableQuantity(strategies, newStrategy, first, third);
		}
		if (newStrategy != null) {
			strategies.addStrategy(newStrategy);
		}
		return newStrategy != null;
	}

	/**
	 * Checks how much of the short leg and the long leg can still be used together as a spread
	 * and reduces the quantity of the new strategy accordingly.
	 *
	 * @param strategies {@link StrategyList}
	 * @return the new strategy, or null if no quantity is available
	 */
	private Strategy checkAvailableQuantity(StrategyList strategies, Strategy newStrategy, Strategy shortLeg, Strategy longLeg) {
		// The ratio comes from the last component for a put and from the first for a call, and it
		// scales units into underlying quantity: 200 units at ratio 2 give 400, and if only 300
		// are available the quantity becomes 300 / 2 = 150.
		double ratio = (newStrategy.isPut() ? newStrategy.getLastComponentStrategy() : newStrategy.getComponentStrategy()).getRatio();
		int totalUnderlyingQuantity = StrategyList.round(DoubleMath.mul(newStrategy.getTotalUnderlyingUnit(), ratio));
		int availableQuantity = strategies.checkSpreadQuantity(shortLeg, longLeg, totalUnderlyingQuantity);
		if (availableQuantity == 0) {
			newStrategy = null;
		} else if (availableQuantity < totalUnderlyingQuantity) {
			newStrategy.setQuantity(StrategyList.round(DoubleMath.div(availableQuantity, ratio)));
		}
		return newStrategy;
	}
}
