/*
 * Holds SPAN margin totals for an account across commodity groups. Performance bond, initial
 * performance bond and equity are running sums, updated by subtracting a group's values before it
 * changes and adding them back after. Margin is the initial performance bond scaled by a rate from
 * the rules engine reached through the first component found. Intraday margin switches on when net
 * cash plus equity reaches that engine's threshold. Position updates go through
 * updateCommodityGroup and what-if order costs through getOrderEffect, both relying on
 * CommodityGroup's own remove and add bookkeeping beneath.
 */
package com.mivirel.jasom.margins.service.spanmargin;

import com.mivirel.jasom.margins.service.calculator.math.OptionPricingModel;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.SPANRequirement;
import com.mivirel.jasom.margins.service.rate.RulesEngine;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SPANMarginingResult implements Cloneable {
	private double performanceBond = 0;
	private double initialPerformanceBond = 0;
	private double equity = 0;
	/**
	 * True while any group reports an option; it chooses which IRA SPAN rate the rules engine
	 * returns.
	 */
	private boolean hasOption = false;

	private Map<String, CommodityGroup> commodityGroups = new HashMap<String, CommodityGroup>(2);

	/**
	 * Cash side of the net liquidation value compared against the intraday threshold.
	 */
	private double netCash = 0;

	public SPANMarginingResult(final double netCash) {
		this.netCash = netCash;
	}

	@Override
	public Object clone() {
		SPANMarginingResult result = null;
		try {
			// Deep copy of every commodity group; the totals and net cash are copied as values by
			// super.clone.
			result = (SPANMarginingResult) super.clone();

			if (commodityGroups != null) {
				result.commodityGroups = new HashMap<String, CommodityGroup>(commodityGroups.size());
				for (final Map.Entry<String, CommodityGroup> entry : commodityGroups.entrySet()) {
					result.commodityGroups.put(entry.getKey(), (CommodityGroup) entry.getValue().clone());
				}
			}
		} catch (final CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return result;
	}

	public void addCommodityGroup(final CommodityGroup commodityGroup) {
		commodityGroups.put(commodityGroup.getName(), commodityGroup);

		// Totals take the group's values as they stand now; later changes to the group reach them
		// only through this class's update methods.
		performanceBond += commodityGroup.getPerformanceBond();
		initialPerformanceBond += commodityGroup.getInitialPerformanceBond();
		equity += commodityGroup.getRiskArray().getEquity();

		if (commodityGroup.hasOption()) {
			hasOption = true;
		}
	}

	public CommodityGroup getCommodityGroup(final String name) {
		return commodityGroups.get(name);
	}

	public Set<String> getCommodityGroups() {
		return new TreeSet<String>(commodityGroups.keySet());
	}

	public double getPerformanceBond() {
		return performanceBond;
	}

	public double getInitialPerformanceBond() {
		return initialPerformanceBond;
	}

	public double getMargin() {
		return getMargin(getInitialPerformanceBond());
	}

	private double getMargin(final double performanceBond) {
		// Negative bonds give zero margin. With no rules engine or a NaN rate, the bond is
		// returned as is. Example: a bond of 1000 and a rate of 1.5 give 1500.
		if (performanceBond < 0) {
			return 0;
		}

		final RulesEngine rulesEngine = getRulesEngine();
		if (rulesEngine != null) {
			final double rate = rulesEngine.getIRASPANMarginRate(hasOption);
			if (!Double.isNaN(rate)) {
				return performanceBond * rate;
			}
		}

		return performanceBond;
	}

	public double getEquity() {
		return equity;
	}

	public Component getFirstComponent() {
		for (final CommodityGroup commodityGroup : commodityGroups.values()) {
			return commodityGroup.getFirstComponent();
		}

		return null;
	}

	private RulesEngine getRulesEngine() {
		// Uses whichever group comes first in HashMap order; with no groups there is no engine and
		// the defaults apply.
		final Component component = getFirstComponent();
		return component == null ? null : component.getRulesEngine();
	}

	private boolean needIntraDayMagin() {
		// A missing engine or a NaN threshold means no intraday margin.
		final RulesEngine rulesEngine = getRulesEngine();
		if (rulesEngine != null) {
			final double threshold = rulesEngine.getIntradaySPANNetLiquidationThreshold();
			if (!Double.isNaN(threshold)) {
				// The comparison is inclusive: net cash of 20000 plus equity of 5000 against a
				// threshold of 25000 needs intraday margin.
				return netCash + equity >= threshold;
			}
		}

		return false;
	}

	/**
	 * oldValue must be the state computed before the latest change. When it differs from the
	 * current state, each group's bonds are taken out, recalculated for the new state and put
	 * back.
	 */
	public void calcIntradayMargin(final boolean oldValue) {
		final boolean newValue = needIntraDayMagin();
		if (oldValue != newValue) {
			for (final CommodityGroup commodityGroup : commodityGroups.values()) {
				performanceBond -= commodityGroup.getPerformanceBond();
				initialPerformanceBond -= commodityGroup.getInitialPerformanceBond();

				commodityGroup.calcIntradayMargin(oldValue, newValue);

				performanceBond += commodityGroup.getPerformanceBond();
				initialPerformanceBond += commodityGroup.getInitialPerformanceBond();
			}
		}
	}

	public void updateCommodityGroup(final long requestDateMillis, final OptionPricingModel model, final Position oldPosition,
			final Position newPosition, final double netCash) {
		// Finds or creates the group named by the new position's SPAN requirement.
		final CommodityGroup commodityGroup = findCommodityGroup(newPosition.getSPANRequirement());

		// Held across the update so equity is read from the same array before and after.
		final SPANRiskArray commodityGroupRiskArray = commodityGroup.getRiskArray();

		final boolean oldValue = commodityGroup.hasOption();

		// Intraday state before the change. It is passed down so combined commodities use the
		// prior state, and passed to calcIntradayMargin afterwards to detect a flip.
		final boolean oldIntraDay = needIntraDayMagin();

		performanceBond -= commodityGroup.getPerformanceBond();
		initialPerformanceBond -= commodityGroup.getInitialPerformanceBond();
		equity -= commodityGroupRiskArray.getEquity();

		commodityGroup.updateCombinedCommodity(requestDateMillis, model, oldPosition, newPosition, oldIntraDay);

		performanceBond += commodityGroup.getPerformanceBond();
		initialPerformanceBond += commodityGroup.getInitialPerformanceBond();
		equity += commodityGroupRiskArray.getEquity();

		// Set after the group update and before the intraday check, so the check sees the new cash
		// together with the new equity.
		this.netCash = netCash;

		resetHasOption(oldValue, commodityGroup.hasOption());

		calcIntradayMargin(oldIntraDay);
	}

	private void resetHasOption(final boolean oldValue, final boolean newValue) {
		if (oldValue != newValue) {
			if (!newValue) {
				hasOption = false;
				for (final CommodityGroup commodityGroup : commodityGroups.values()) {
					if (commodityGroup.hasOption()) {
						hasOption = true;
						break;
					}
				}
			} else {
				hasOption = true;
			}
		}
	}

	private CommodityGroup findCommodityGroup(final SPANRequirement spanRequirement) {
		final String commodityGroupName = spanRequirement.getCommodityGroup();

		CommodityGroup commodityGroup = getCommodityGroup(commodityGroupName);
		if (commodityGroup == null) {
			commodityGroup = new CommodityGroup(commodityGroupName, spanRequirement.getSomCalcMethod());
			commodityGroups.put(commodityGroupName, commodityGroup);
		}

		return commodityGroup;
	}

	public SPANRiskArray addOrderRiskArray(final long requestDateMillis, final OptionPricingModel model, final OrderPart part) {
		final CommodityGroup commodityGroup = findCommodityGroup(part.getSPANRequirement());

		return commodityGroup.addOrderRiskArray(requestDateMillis, model, part);
	}

	public double getOrderEffect(final String commodityGroupName, final CombinedCommodity combinedCommodity,
			final CombinedCommodity orderCombinedCommodity, final boolean isLimitOrder, final double cashEffect) {
		final boolean oldIntraDay = needIntraDayMagin();

		// The group must already be present under this name.
		final CommodityGroup commodityGroup = getCommodityGroup(commodityGroupName);
		final SPANRiskArray commodityGroupRiskArray = commodityGroup.getRiskArray();

		performanceBond -= commodityGroup.getPerformanceBond();
		initialPerformanceBond -= commodityGroup.getInitialPerformanceBond();
		equity -= commodityGroupRiskArray.getEquity();

		// Starts from the totals without this group, then adds the group's bond with the order
		// applied.
		double newInitialPerformanceBond = initialPerformanceBond;

		newInitialPerformanceBond += commodityGroup.getOrderEffect(combinedCommodity, orderCombinedCommodity, isLimitOrder, oldIntraDay);

		// Re-adds the group's values after its trial swap is undone, which may include a
		// recomputed credit.
		performanceBond += commodityGroup.getPerformanceBond();
		initialPerformanceBond += commodityGroup.getInitialPerformanceBond();
		equity += commodityGroupRiskArray.getEquity();

		netCash += cashEffect;

		// Only turns the flag on, when the group has an option; it never clears it here.
		resetHasOption(false, commodityGroup.hasOption());

		// The order's margin uses the rate for the current hasOption flag.
		return getMargin(newInitialPerformanceBond);
	}

	public boolean hasOption() {
		return hasOption;
	}

	public SPANRiskArray copyOrderRiskArray(final SPANMarginingResult spanResult, final OrderPart part) {
		final CommodityGroup commodityGroup = findCommodityGroup(part.getSPANRequirement());

		// Finds or creates the group in both results before delegating the copy.
		return commodityGroup.copyOrderRiskArray(spanResult.findCommodityGroup(part.getSPANRequirement()), part);
	}
}
