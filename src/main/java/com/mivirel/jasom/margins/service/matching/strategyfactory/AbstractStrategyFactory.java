/*
 * Builds combined margin strategies from existing ones by matching up to three nested levels of
 * candidates. The public findStrategies checks the hierarchy and hasEnoughToMatch. Each level then
 * asks an overridable getMatchingList for partners of the strategies chosen so far and passes each
 * partner to the next level. The default lists are empty and the three-strategy level returns
 * false, so a subclass overrides the levels it uses. buildStrategy merges the chosen originals,
 * scaled by getStrategyRatio, into one strategy limited by the smallest original, then trims its
 * quantities to what the originals hold.
 */
package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.exceptions.MarginsError;
import com.mivirel.jasom.margins.service.flattening.HashBag;
import com.mivirel.jasom.margins.service.matching.MatchingProcess;
import com.mivirel.jasom.margins.service.matching.StrategyFilters;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.common.collect.Ordering;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractStrategyFactory {
	/**
	 * Strategy classes this factory produces; checked against the hierarchy before any matching
	 * starts.
	 */
	protected List<Class<? extends Strategy>> matchTypes = null;
	/**
	 * Per-position divisors for the originals passed to buildStrategy; it needs at least one entry
	 * per original.
	 */
	protected double[] ratio = null;

	public AbstractStrategyFactory() {
		// init runs before any subclass constructor body, so it must not rely on subclass fields
		// set there.
		init();
	}

	protected abstract void init();

	protected abstract Strategy createStrategy(int totalUnderlyingUnit,
			HashBag<Component> components, Security underlying,
			boolean allowNaked);

	protected abstract boolean hasEnoughToMatch(StrategyList strategies);

	public boolean findStrategies(StrategyList strategies, Hierarchy hierarchy,
			boolean checkNakedException, List<MarginsError> warnings) {
		boolean result = false;

		try {
			// Skips all work when the hierarchy forbids these strategy types or the list lacks the
			// kinds needed.
			if (hierarchy.isAllowedType(matchTypes, strategies.isFRO())
					&& hasEnoughToMatch(strategies)) {
				Iterator<Strategy> matchingList = Iterators.filter(
						getMatchingList(strategies),
						StrategyFilters.NotZeroQuantityPredicate);

				// Each call overwrites result, so the returned value reflects only the last
				// top-level candidate tried.
				while (matchingList.hasNext()) {
					result = findStrategies(strategies, hierarchy,
							checkNakedException, matchingList.next());
				}

				// finalProcess runs only after a full pass; an exception skips it and is recorded
				// as a warning instead.
				finalProcess(strategies);
			}
		} catch (Exception e) {
			MatchingProcess.addWarning(warnings, strategies, e);
		}

		return result;
	}

	protected Iterator<Strategy> getMatchingList(StrategyList strategies) {
		return StrategyList.EMPTY_ITERATOR;
	}

	/**
	 * Second level: tries each partner of strategy1 that passes strategy1's test conditions at the
	 * next level.
	 */
	protected boolean findStrategies(StrategyList strategies,
			Hierarchy hierarchy, boolean checkNakedException, Strategy strategy1) {
		boolean result = false;
		Iterator<Strategy> matchingList = Iterators.filter(
				getMatchingList(strategies, strategy1),
				Predicates.and(StrategyFilters.NotZeroQuantityPredicate,
						StrategyFilters.getTestConditionsPredicate(strategy1)));

		while (matchingList.hasNext()) {
			result = findStrategies(strategies, hierarchy, checkNakedException,
					strategy1, matchingList.next());

			// Stops once strategy1's rounded total underlying unit is zero or less, since nothing
			// is left of it to combine.
			if (getTotalUnderlyingUnit(strategy1) <= 0) {
				break;
			}
		}

		return result;
	}

	protected Iterator<Strategy> getMatchingList(StrategyList strategies,
			Strategy strategy1) {
		return StrategyList.EMPTY_ITERATOR;
	}

	protected boolean findStrategies(StrategyList strategies,
			Hierarchy hierarchy, boolean checkNakedException,
			Strategy strategy1, Strategy strategy2) {
		boolean result = false;
		Iterator<Strategy> matchingList = Iterators.filter(
				getMatchingList(strategies, strategy1, strategy2),
				Predicates.and(StrategyFilters.NotZeroQuantityPredicate,
						StrategyFilters.getTestConditionsPredicate(strategy1,
								strategy2)));

		while (matchingList.hasNext()) {
			result = findStrategies(strategies, hierarchy, checkNakedException,
					strategy1, strategy2, matchingList.next());

			if (getTotalUnderlyingUnit(strategy1) <= 0
					|| getTotalUnderlyingUnit(strategy2) <= 0) {
				break;
			}
		}

		return result;
	}

	protected Iterator<Strategy> getMatchingList(StrategyList strategies,
			Strategy strategy1, Strategy strategy2) {
		return StrategyList.EMPTY_ITERATOR;
	}

	/**
	 * Innermost level; the default matches nothing, so three-way factories must override it.
	 */
	protected boolean findStrategies(StrategyList strategies,
			Hierarchy hierarchy, boolean checkNakedException,
			Strategy strategy1, Strategy strategy2, Strategy strategy3) {

		return false;
	}

	protected void finalProcess(StrategyList strategies) {

	}

	public Strategy buildStrategy(Hierarchy hierarchy, StrategyList strategies,
			Strategy... oriStrategies) {
		// Starts at the maximum so the first original sets the running minimum.
		int totalUnderlyingUnit = Integer.MAX_VALUE;
		HashBag<Strategy> originalStrategies = new HashBag<Strategy>(
				oriStrategies.length);
		HashBag<Component> availableComponents = new HashBag<Component>(
				oriStrategies.length);

		HashBag<Component> components = new HashBag<Component>(
				oriStrategies.length);

		double[] strategyRatio = getStrategyRatio(oriStrategies);

		Order flattenOrder = null;
		int i = 0;

		// flattenOrder moves on whenever the current order is the parent of the next one, so it
		// ends on the deepest order seen among the originals and their order parts.
		for (Strategy oriStrategy : oriStrategies) {
			if (flattenOrder == null
					|| flattenOrder.isParentOrder(oriStrategy
							.getFlattenOrder())) {
				flattenOrder = oriStrategy.getFlattenOrder();
			}

			// Units this original can supply per unit of the new strategy: with ratio 2, an
			// original of 10 units allows 5. Division results are rounded to 10 decimals before
			// StrategyList.round.
			int oriTotalUnderlyingUnit = StrategyList.round(strategyRatio[i] == 1
					? oriStrategy.getTotalUnderlyingUnit()
					: DoubleMath.round(DoubleMath.div(
							oriStrategy.getTotalUnderlyingUnit(),
							strategyRatio[i]), 10));

			totalUnderlyingUnit = Math.min(totalUnderlyingUnit,
					oriTotalUnderlyingUnit);

			// Available quantities are recorded unscaled, while component ratios are multiplied by
			// the original's ratio, so a ratio-1 leg in an original with ratio 2 enters with ratio
			// 2.
			for (ComponentStrategy cs : oriStrategy.getStrategies()) {
				Component item = cs.getItem();

				availableComponents.add(item, cs.getQuantity());
				components.add(item, DoubleMath.mul(cs.getRatio(),
						strategyRatio[i]));

				if (item instanceof OrderPart
						&& (flattenOrder == null || flattenOrder
								.isParentOrder(((OrderPart) item).getOrder()))) {
					flattenOrder = ((OrderPart) item).getOrder();
				}
			}

			originalStrategies.add(oriStrategy, strategyRatio[i]);
			i++;
		}

		Strategy strategy = null;

		// A zero or negative minimum means some original has nothing left, so no strategy is
		// built.
		if (totalUnderlyingUnit > 0) {
			components = sortComponents(components,
					strategies.getComponentComparator());

			strategy = createStrategy(totalUnderlyingUnit, components,
					strategies.getUnderlying(), hierarchy.isAllowNaked());

			// The created class is checked again because createStrategy may choose among several
			// classes; a disallowed class yields null.
			if (hierarchy.isAllowedType(strategy.getClass(),
					strategies.isFRO())) {
				strategy.setOriginalStrategies(originalStrategies);
				strategy.setFlattenOrder(flattenOrder);
				adjustStrategyQuantity(strategy, availableComponents);
			} else {
				strategy = null;
			}
		} else {
			strategy = null;
		}

		return strategy;
	}

	/**
	 * Returns a new bag filled by inserting entries in the order of the comparator's sorted copy;
	 * the input bag is not changed.
	 */
	private HashBag<Component> sortComponents(HashBag<Component> components,
			Ordering<Map.Entry<Component, Double>> ordering) {
		HashBag<Component> result = new HashBag<Component>(components.size());

		for (Map.Entry<Component, Double> entry : ordering
				.sortedCopy(components.entrySet())) {
			result.put(entry.getKey(), entry.getValue());
		}

		return result;
	}

	protected double[] getStrategyRatio(Strategy[] oriStrategies) {
		return ratio;
	}

	public static final int getTotalUnderlyingUnit(Strategy strategy) {
		return StrategyList.round(strategy.getTotalUnderlyingUnit());
	}

	protected int getTotalUnderlyingUnitFromOriginalStrategy(
			Strategy oriStrategy) {
		return getTotalUnderlyingUnit(oriStrategy);
	}

	/**
	 * Lowers quantities in the new strategy that exceed what the originals hold, and scales the
	 * other components by the same factor.
	 */
	private void adjustStrategyQuantity(Strategy strategy,
			HashBag<Component> components) {
		double totalUnderlyingUnit = strategy.getTotalUnderlyingUnit();
		List<ComponentStrategy> componentStrategies = strategy.getStrategies();

		for (ComponentStrategy cs : componentStrategies) {
			double quantity = cs.getQuantity();
			double availableQuantity = components.get(cs.getItem());

			if (quantity > availableQuantity) {
				// For legs with a ratio other than 1, the needed quantity is capped at total units
				// times ratio divided by the multiplier; this becomes the base of the scaling
				// factor.
				if (cs.getRatio() != 1) {
					quantity = Math.min(
							quantity,
							DoubleMath.div(
									DoubleMath.mul(totalUnderlyingUnit,
											cs.getRatio()),
									cs.getMultiplierDivideByPercentage()));
				}

				// NaN marks the factor as not yet computed; it is computed at most once per
				// over-quantity component. Example: needed 10 with 8 available gives 0.8, so a
				// partner of 5 becomes about 4.
				double ratio = Double.NaN;
				cs.setQuantity(availableQuantity);

				for (ComponentStrategy newCs : componentStrategies) {
					if (newCs != cs) {
						if (Double.isNaN(ratio)) {
							ratio = DoubleMath.div(availableQuantity, quantity);
						}

						double newQuantity = DoubleMath.mul(ratio,
								newCs.getQuantity());
						double multiplier = newCs
								.getMultiplierDivideByPercentage();

						// Snaps the scaled quantity to a multiple of 1/multiplier.
						if (multiplier != 1) {
							newQuantity = DoubleMath.div(Math.round(DoubleMath
									.mul(newQuantity, multiplier)), multiplier);
						}

						// Takes 1e-05 off before rounding to 3 decimals, which biases the result
						// downward.
						newQuantity = DoubleMath.round(
								DoubleMath.sub(newQuantity, 1e-05), 3);

						// A new quantity is kept only when it converts to the same total
						// underlying units as the current one, so scaling never changes a
						// component's unit count.
						if (newCs.getQuantity() != newQuantity
								&& newCs.convertQuantityToTotalUnderlyingUnit(newCs
										.getQuantity()) == newCs
										.convertQuantityToTotalUnderlyingUnit(newQuantity)) {
							newCs.setQuantity(newQuantity);
						}
					}
				}
			}
		}
	}
}
