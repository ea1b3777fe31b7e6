/*
 * Aggregates the combined commodities of one commodity group into a single risk array and initial
 * margin total, both kept current incrementally. Before a combined commodity changes, its
 * contribution is taken out with removeEffect, and after the change it is put back with addEffect,
 * so callers must keep that pairing. Maintenance margin is the risk at index 0 of the summed
 * array, and each performance bond subtracts the array's option value. getOrderEffect uses the
 * same pairing to swap in an order-adjusted combined commodity, read the resulting bond and swap
 * the original back.
 */
package com.mivirel.jasom.margins.service.spanmargin;

import com.mivirel.jasom.margins.service.calculator.SPANMarginCalculator;
import com.mivirel.jasom.margins.service.calculator.math.OptionPricingModel;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.SPANRequirement;
import com.mivirel.jasom.margins.service.rate.caching.FuturesRule;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CommodityGroup implements Cloneable {
	private final String name;

	/**
	 * Running total of the member risk arrays, changed through addEffect and removeEffect.
	 */
	private SPANRiskArray riskArray;
	/**
	 * Sum of each member's initial final risk, kept in step with riskArray by the same add and
	 * remove calls.
	 */
	private double initialMargin = 0;
	/**
	 * True while at least one member has an option. It is set when a member is added and
	 * recomputed by resetHasOption when a member's flag flips.
	 */
	private boolean hasOption = false;

	/**
	 * Members keyed by combined commodity name.
	 */
	private Map<String, CombinedCommodity> combinedCommodities = new HashMap<String, CombinedCommodity>(2);

	public CommodityGroup(final String name, final FuturesRule.SOMCalcMethod somCalcMethod) {
		this.name = name;
		riskArray = new SPANRiskArray(1, somCalcMethod);
	}

	@Override
	public Object clone() {
		CommodityGroup result = null;
		try {
			// Deep copy: the risk array and every combined commodity are cloned, so credit
			// recalculation or effect changes on the copy leave this group untouched; the name and
			// the primitive totals come from super.clone.
			result = (CommodityGroup) super.clone();

			if (riskArray != null) {
				result.riskArray = (SPANRiskArray) riskArray.clone();
			}

			if (combinedCommodities != null) {
				result.combinedCommodities = new HashMap<String, CombinedCommodity>(combinedCommodities.size());
				for (final Map.Entry<String, CombinedCommodity> entry : combinedCommodities.entrySet()) {
					result.combinedCommodities.put(entry.getKey(), (CombinedCommodity) entry.getValue().clone());
				}
			}
		} catch (final CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return result;
	}

	public String getName() {
		return name;
	}

	public SPANRiskArray getRiskArray() {
		return riskArray;
	}

	public void addCombinedCommodity(final CombinedCommodity combinedCommodity) {
		// Adds the member's current contribution to the totals; the option flag only ever turns on
		// here.
		combinedCommodities.put(combinedCommodity.getName(), combinedCommodity);

		addEffect(combinedCommodity);

		if (combinedCommodity.hasOption()) {
			hasOption = true;
		}
	}

	public CombinedCommodity getCombinedCommodity(final String name) {
		return combinedCommodities.get(name);
	}

	public Set<String> getCombinedCommodities() {
		// Sorted copy of the names, so callers can't change the map through it.
		return new TreeSet<String>(combinedCommodities.keySet());
	}

	public double getMaintenanceMargin() {
		return riskArray.getRisk(0);
	}

	public double getInitialMargin() {
		return initialMargin;
	}

	public double getPerformanceBond() {
		// Example: a risk of 1200 at index 0 and an option value of 200 give a bond of 1000.
		return getMaintenanceMargin() - riskArray.getOptionValue();
	}

	public double getInitialPerformanceBond() {
		return getInitialMargin() - riskArray.getOptionValue();
	}

	/**
	 * Does nothing unless the intraday state flips. Each member's contribution is removed before
	 * it recalculates and added after, so the totals subtract exactly what was added earlier.
	 */
	protected void calcIntradayMargin(final boolean oldValue, final boolean newValue) {
		if (oldValue != newValue) {
			for (final CombinedCommodity combinedCommodity : combinedCommodities.values()) {
				removeEffect(combinedCommodity);

				combinedCommodity.calcIntraDayMargin(oldValue, newValue);

				addEffect(combinedCommodity);
			}
		}
	}

	protected boolean hasOption() {
		return hasOption;
	}

	protected void updateCombinedCommodity(final long requestDateMillis, final OptionPricingModel model, final Position oldPosition,
			final Position newPosition, final boolean oldIntraDay) {
		// The lookup uses the new position's SPAN requirement and creates the combined commodity
		// on first use.
		final CombinedCommodity combinedCommodity = findCombinedCommodity(newPosition.getSPANRequirement());

		// Captured before the update so resetHasOption can tell whether this member gained or lost
		// its option.
		final boolean oldValue = combinedCommodity.hasOption();

		removeEffect(combinedCommodity);

		combinedCommodity.updateComponent(requestDateMillis, model, oldPosition, newPosition, oldIntraDay);

		addEffect(combinedCommodity);

		// Credit is recomputed over the whole group once the totals are back in step.
		reCalcCredit(this);

		resetHasOption(oldValue, combinedCommodity.hasOption());
	}

	private void resetHasOption(final boolean oldValue, final boolean newValue) {
		// Example: if the updated member lost its option, the group flag stays true only if
		// another member still has one. A gained option sets the flag directly without scanning.
		if (oldValue != newValue) {
			if (!newValue) {
				hasOption = false;
				for (final CombinedCommodity combinedCommodity : combinedCommodities.values()) {
					if (combinedCommodity.hasOption()) {
						hasOption = true;
						break;
					}
				}
			} else {
				hasOption = true;
			}
		}
	}

	private CombinedCommodity findCombinedCommodity(final SPANRequirement spanRequirement) {
		final String combinedCommodityName = spanRequirement.getCombinedCommodity();

		CombinedCommodity combinedCommodity = getCombinedCommodity(combinedCommodityName);
		if (combinedCommodity == null) {
			// A new combined commodity gets the price-offset count, the spread charge's
			// initial/maintenance ratio (or 1.0 when there is no spread charge), the intraday rate
			// and the SOM method. It is stored without addEffect.
			combinedCommodity = new CombinedCommodity(combinedCommodityName, spanRequirement.getPriceOffset().length,
					spanRequirement.getIntraCommoditySpreadCharge() == null ? 1.0
							: spanRequirement.getIntraCommoditySpreadCharge().getInitialMaintenanceRatio(), spanRequirement.getIntradayRate(),
					spanRequirement.getSomCalcMethod());
			combinedCommodities.put(combinedCommodityName, combinedCommodity);
		}

		return combinedCommodity;
	}

	protected SPANRiskArray addOrderRiskArray(final long requestDateMillis, final OptionPricingModel model, final OrderPart part) {
		final CombinedCommodity combinedCommodity = findCombinedCommodity(part.getSPANRequirement());

		return combinedCommodity.addOrderRiskArray(requestDateMillis, model, part);
	}

	public double getOrderEffect(final CombinedCommodity combinedCommodity, final CombinedCommodity orderCombinedCommodity,
			final boolean isLimitOrder, final boolean oldIntraday) {
		// Credit before the trial, compared below to decide whether this group's own credit must
		// be recomputed after restoring.
		final double oldCredit = riskArray.getCredit();

		// Temporarily swap in the combined commodity with the order applied, then restore the original
		removeEffect(combinedCommodity);

		final CombinedCommodity newCC = combinedCommodity.getOrderEffect(orderCombinedCommodity, isLimitOrder, oldIntraday);

		final String ccName = combinedCommodity.getName();
		combinedCommodities.put(ccName, newCC);
		addEffect(newCC);

		CommodityGroup newCG = this;
		boolean needReCalcCredit = false;
		if (newCC.needReCalcCredit()) {
			// When the order needs credit recalculated, the work is done on a deep clone taken
			// while the order-adjusted member is in place, so resetting credit deltas does not
			// touch this group's members.
			newCG = (CommodityGroup) clone();
			reCalcCredit(newCG);

			// A lower credit on the clone sets a flag to recompute credit on this group after the
			// original member is restored.
			if (newCG.riskArray.getCredit() < oldCredit) {
				needReCalcCredit = true;
			}
		}

		// Read from the clone when one was made, otherwise from this group while the trial member
		// is in place.
		final double newInitialPerformanceBond = newCG.getInitialPerformanceBond();

		// Undoes the swap in reverse order so the totals return to their values before the trial.
		removeEffect(newCC);
		combinedCommodities.put(ccName, combinedCommodity);
		addEffect(combinedCommodity);

		if (needReCalcCredit) {
			reCalcCredit(this);
		}

		// With false as the old value, this can only set the flag true, when the restored member
		// has an option.
		resetHasOption(false, combinedCommodity.hasOption());

		return newInitialPerformanceBond;
	}

	/**
	 * Works on the passed group, which need not be this one: it resets each member's credit delta,
	 * then has SPANMarginCalculator compute that group's credit.
	 */
	private void reCalcCredit(final CommodityGroup newGroup) {
		for (final CombinedCommodity cc : newGroup.combinedCommodities.values()) {
			cc.resetDeltaForCredit();
		}
		SPANMarginCalculator.calcCredit(newGroup);
	}

	public Component getFirstComponent() {
		// Returns the first member's first component in HashMap order, or null with no members;
		// other members aren't consulted if that one returns null.
		for (final CombinedCommodity combinedCommodity : combinedCommodities.values()) {
			return combinedCommodity.getFirstComponent();
		}

		return null;
	}

	public void removeEffect(final CombinedCommodity combinedCommodity) {
		riskArray.removeFrom(combinedCommodity.getRiskArray());
		initialMargin -= combinedCommodity.getInitialFinalRisk();
	}

	public void addEffect(final CombinedCommodity combinedCommodity) {
		riskArray.addFrom(combinedCommodity.getRiskArray());
		initialMargin += combinedCommodity.getInitialFinalRisk();
	}

	protected SPANRiskArray copyOrderRiskArray(final CommodityGroup commodityGroup, final OrderPart part) {
		final CombinedCommodity combinedCommodity = findCombinedCommodity(part.getSPANRequirement());

		// Finds or creates the matching combined commodity in both this group and the other one,
		// then copies between them.
		return combinedCommodity.copyOrderRiskArray(commodityGroup.findCombinedCommodity(part.getSPANRequirement()), part);
	}
}
