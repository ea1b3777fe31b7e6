package com.mivirel.jasom.margins.service.processor;

import com.mivirel.jasom.margins.service.calculator.SPANMarginCalculator;
import com.mivirel.jasom.margins.service.domain.AbstractOption;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Effect;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.SPANRequirement;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.SubAccount;
import com.mivirel.jasom.margins.service.flattening.OrderEffectCalculator;
import com.mivirel.jasom.margins.service.spanmargin.CombinedCommodity;
import com.mivirel.jasom.margins.service.spanmargin.SPANMarginingResult;
import com.mivirel.jasom.margins.service.spanmargin.SPANRiskArray;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Perform SPAN margining.
 */
public class SPANMarginingProcessor implements MarginingProcessor {

	@Override
	public void processCurrentPositions(MarginResult marginResult, List<Position> positions) {
		// With null or no positions, the account's SPAN result is left unchanged.
		if (positions != null && !positions.isEmpty()) {
			Account account = marginResult.getCurrentAccount();

			SPANMarginingResult spanResult = SPANMarginCalculator.execute(account, positions, marginResult.getRequestDateMillis(),
					marginResult.getOptionPricingModel());

			account.getAccountBalance().setSPANResult(spanResult);

		}
	}

	@Override
	public boolean processStockTransaction(MarginResult marginResult, Position stockTransaction,
                                           boolean addPositionToCurrentAccount) {
		Account projectedAccount = marginResult.getProjectedAccount();
		SubAccount.SubAccountType subAccountType = stockTransaction.getSubAccountType();
		Security security = stockTransaction.getSecurity();

		Position position = projectedAccount.getPositionInSubAccount(subAccountType, security);
		// The position from the current account is paired with the one from the projected account.
		// Net cash comes from the projected balance.
		Position clonePosition = marginResult.getCurrentAccount().getPositionInSubAccount(subAccountType, security);

		SPANMarginCalculator.updateTransactionRiskArray(marginResult.getRequestDateMillis(), marginResult.getOptionPricingModel(),
				projectedAccount, clonePosition, position, projectedAccount.getAccountBalance()
						.getNetCashAmount());

		return true;
	}

	@Override
	public void addComponentMarginValue(Component component) {
		// Option components get no margin values here. A short component reduces the non-capped
		// margin value.
		if (!component.getSecurity().isOption()) {
			if (component.isBuy()) {
				double longMarginValue = component.getLongMarketValue();
				component.addLongMarginValue(longMarginValue);
				component.addRealTimeLongMarginValue(component.getRealTimeLongMarketValue());
				component.addNonCappedMarginValue(longMarginValue);
			} else {
				double shortMarginValue = component.getShortMarketValue();
				component.addShortMarginValue(shortMarginValue);
				component.addRealTimeShortMarginValue(component.getRealTimeShortMarketValue());
				component.addNonCappedMarginValue(-shortMarginValue);
			}
		}
	}

	@Override
	/**
	 * Calculates the effect of each order and then the SPAN requirement effect per combined commodity.
	 */
	public void processOrders(MarginResult marginResult, List<Order> orders, Map<Order, Order> pmMaps, boolean saveValuesInOrderings) {
		if (orders != null && !orders.isEmpty()) {
			// All orders are recorded first so the requirement pass sees every order in each
			// combined commodity.
			Map<String, Map<Order, CombinedCommodity>> riskMap = new HashMap<String, Map<Order, CombinedCommodity>>(orders.size());

			// record all the risk arrays to the risk map
			for (Order order : orders)
				calcOrderEffect(marginResult, riskMap, order);

			// start calculating the order effect from the first level
			calcRequirement(marginResult, riskMap);
		}
	}

	/**
	 * Calculates the market and margin value effect of an order and records the risk arrays of its parts.
	 * 
	 * @param riskMap
	 *            : Map keyed by commodity group name and combined commodity name, holding a combined commodity per order.
	 * @param order
	 *            : The order whose effect is calculated against the projected account.
	 */
	private void calcOrderEffect(MarginResult marginResult, Map<String, Map<Order, CombinedCommodity>> riskMap, Order order) {
		Account account = marginResult.getProjectedAccount();
		Effect effect = order.getEffect();
		// This must run before the delta total cash is read below for deltaEquity.
		order.cashEffect(account);
		OrderEffectCalculator.setZeroValues(order, true, true);
		effect.setDeltaSegregatedCash(0);
		effect.setDeltaSMA(0);
		effect.setRequirementReallocation(0);

		// Opening parts add their market values to the same side; parts flattening a projected position subtract them from
		// the opposite side. Only non-option parts contribute margin values.
		double orderLongMarketValue = 0;
		double orderShortMarketValue = 0;
		double orderLongMarginValue = 0;
		double orderShortMarginValue = 0;
		double orderRTLongMarketValue = 0;
		double orderRTShortMarketValue = 0;
		double orderRTLongMarginValue = 0;
		double orderRTShortMarginValue = 0;
		double orderLongOptionMarketValue = 0;
		double orderShortOptionMarketValue = 0;
		double noncappedMarginValue = 0;
		boolean hasOption = false;
		for (OrderPart part : order.getOrderParts()) {
			boolean isOption = part.getSecurity().isOption();
			hasOption |= isOption;

			// If no projected position can be found, the part is opening and its market and margin values are added. If a
			// position is found, the part is closing and its values are deducted.
			Position projectedPosition = account.getFlattenPositionInSubAccount(part.getSubAccountType(), part.getSecurity(),
					part.isBuy());
			if (projectedPosition == null) {
				double marketValue = part.getLongMarketValue();
				orderLongMarketValue += marketValue;
				if (!isOption) {
					orderLongMarginValue += marketValue;
					noncappedMarginValue += marketValue;
				} else
					orderLongOptionMarketValue += marketValue;

				marketValue = part.getShortMarketValue();
				orderShortMarketValue += marketValue;
				if (!isOption) {
					orderShortMarginValue += marketValue;
					noncappedMarginValue -= marketValue;
				} else
					orderShortOptionMarketValue += marketValue;

				marketValue = part.getRealTimeLongMarketValue();
				orderRTLongMarketValue += marketValue;
				if (!isOption)
					orderRTLongMarginValue += marketValue;

				marketValue = part.getRealTimeShortMarketValue();
				orderRTShortMarketValue += marketValue;
				if (!isOption)
					orderRTShortMarginValue += marketValue;
			} else {
				double marketValue = part.getLongMarketValue();
				orderShortMarketValue -= marketValue;
				if (!isOption) {
					orderShortMarginValue -= marketValue;
					noncappedMarginValue += marketValue;
				} else
					orderShortOptionMarketValue -= marketValue;

				marketValue = part.getShortMarketValue();
				orderLongMarketValue -= marketValue;
				if (!isOption) {
					orderLongMarginValue -= marketValue;
					noncappedMarginValue -= marketValue;
				} else
					orderLongOptionMarketValue -= marketValue;

				marketValue = part.getRealTimeLongMarketValue();
				orderRTShortMarketValue -= marketValue;
				if (!isOption)
					orderRTShortMarginValue -= marketValue;

				marketValue = part.getRealTimeShortMarketValue();
				orderRTLongMarketValue -= marketValue;
				if (!isOption)
					orderRTLongMarginValue -= marketValue;
			}
			addToRiskMap(marginResult, riskMap, part, projectedPosition, null);
		}

		effect.setDeltaLongMarketValue(orderLongMarketValue);
		effect.setDeltaShortMarketValue(orderShortMarketValue);
		effect.setDeltaRealTimeLongMarginValue(orderRTLongMarginValue);
		effect.setDeltaRealTimeLongMarketValue(orderRTLongMarketValue);
		effect.setDeltaRealTimeShortMarginValue(orderRTShortMarginValue);
		effect.setDeltaRealTimeShortMarketValue(orderRTShortMarketValue);
		effect.setDeltaLongOptionMarketValue(orderLongOptionMarketValue);
		effect.setDeltaShortOptionMarketValue(orderShortOptionMarketValue);
		effect.setDeltaLongMarginValue(orderLongMarginValue);
		effect.setDeltaShortMarginValue(orderShortMarginValue);
		effect.setDeltaNonCappedMarginValue(noncappedMarginValue);

		// Credit/debit limit orders without options change equity only by commission and fees
		if (order.getType() == Order.OrderType.CreditDebitLimit && !hasOption) {
			double deltaEquity = -order.getCommissionFeesAmount();
			effect.setDeltaEquity(deltaEquity);

			// Worked example: commission and fees 5 and delta total cash -1000 give deltaEquity -5
			// and reallocation 995. With long margin value 1000 and short margin value 0,
			// adjustedSmv is 5, so the short margin value becomes 5, and cash + long - short =
			// -1000 + 1000 - 5 = -5 matches deltaEquity.
			double equityReallocation = deltaEquity - effect.getDeltaTotalCash();
			double adjustedSmv = orderLongMarginValue - equityReallocation;
			// Margin values are only changed when the short margin value is below adjustedSmv.
			// Otherwise they stay as computed.
			if (orderShortMarginValue < adjustedSmv) {
				// If short margin value and adjusted short margin value differ in sign, the reallocation goes to the long
				// margin value instead
				if (orderShortMarginValue * adjustedSmv < 0)
					effect.setDeltaLongMarginValue(orderShortMarginValue + equityReallocation);
				else
					effect.setDeltaShortMarginValue(adjustedSmv);
			}
		} else
			effect.setDeltaEquity(effect.getDeltaTotalCash() + orderLongMarginValue - orderShortMarginValue);
	}

	/**
	 * Calculates the SPAN requirement effect of the orders recorded in the risk map.
	 * 
	 * @param riskMap
	 *            : Map keyed by commodity group name and combined commodity name, holding a combined commodity per order.
	 */
	private void calcRequirement(MarginResult marginResult, Map<String, Map<Order, CombinedCommodity>> riskMap) {
		if (riskMap != null) {
			SPANMarginingResult spanResult = marginResult.getProjectedAccount().getAccountBalance().getSPANResult();

			for (Map.Entry<String, Map<Order, CombinedCommodity>> entry : riskMap.entrySet()) {
				// With a limit of 2, any further tabs stay inside the combined commodity name.
				String[] names = entry.getKey().split("\t", 2);
				CombinedCommodity combinedCommodity = spanResult.getCommodityGroup(names[0]).getCombinedCommodity(names[1]);

				Map<Order, CombinedCommodity> orderMap = entry.getValue();
				// The count is taken once because each processOrder call removes one order from
				// orderMap, so testing orderMap.size() in the loop would stop after about half the
				// orders.
				int size = orderMap.size();

				// for the combined commodities with multiple orders, process one order at a time, each picked against the
				// current risk array
				for (int i = 0; i < size; i++)
					processOrder(names[0], combinedCommodity, orderMap, marginResult);
			}
		}
	}

	/**
	 * Adds the risk array of an order part to the combined commodity of its order in the risk map.
	 * 
	 * @param projectedPosition
	 *            : The projected position flattened by the part, or null for an opening part.
	 * @param projectedAccount
	 *            : The existing projected account to copy the risk array from, or null to calculate it.
	 */
	private void addToRiskMap(MarginResult marginResult, Map<String, Map<Order, CombinedCommodity>> riskMap, OrderPart part,
			Position projectedPosition, Account projectedAccount) {
		Order order = part.getOrder();
		SPANRequirement spanRequirement = part.getSPANRequirement();
		// The tab joins group and combined commodity names. calcRequirement splits on the first
		// tab, so a tab inside the group name would split the key in the wrong place.
		String combinedCommodityName = spanRequirement.getCommodityGroup() + "\t" + spanRequirement.getCombinedCommodity();

		Map<Order, CombinedCommodity> orderMap = riskMap.get(combinedCommodityName);
		if (orderMap == null) {
			orderMap = new HashMap<Order, CombinedCommodity>(2);
			riskMap.put(combinedCommodityName, orderMap);
		}

		CombinedCommodity combinedCommodity = orderMap.get(order);
		if (combinedCommodity == null) {
			// When there is no intra-commodity spread charge, the initial-to-maintenance ratio
			// defaults to 1.
			combinedCommodity = new CombinedCommodity(combinedCommodityName, spanRequirement.getPriceOffset().length,
					spanRequirement.getIntraCommoditySpreadCharge() == null ? 1 : spanRequirement.getIntraCommoditySpreadCharge()
							.getInitialMaintenanceRatio(), spanRequirement.getIntradayRate(), spanRequirement.getSomCalcMethod());
			orderMap.put(order, combinedCommodity);
		}

		SPANRiskArray partRiskArray;
		if (projectedAccount == null) {
			// a flattening option part also carries the short option minimum
			partRiskArray = SPANMarginCalculator.getOrderRiskArray(marginResult.getRequestDateMillis(),
					marginResult.getOptionPricingModel(), marginResult.getProjectedAccount(), part);
			// The minimum is negative and scales with the delta scaling factor and quantity.
			// Copied risk arrays get no such minimum.
			if (projectedPosition != null && part.getSecurity().isOption())
				partRiskArray.addMinimum(
						-spanRequirement.getShortOptionMinimum() * spanRequirement.getDeltaScalingFactor()
								* part.getSecurityQuantity(), ((AbstractOption) part.getSecurity()).isPut());
		} else {
			// in case of order update, the risk array is copied from the existing projected account
			partRiskArray = SPANMarginCalculator.copyOrderRiskArray(marginResult.getProjectedAccount(), projectedAccount, part);
		}
		combinedCommodity.addComponentRiskArray(part, partRiskArray);
	}

	private void processOrder(String segmentGroupName, CombinedCommodity combinedCommodity, Map<Order, CombinedCommodity> orderMap,
			MarginResult marginResult) {
		// The worst loss index comes from the combined commodity's current risk array, so each
		// pick depends on the orders already applied in earlier passes.
		Order order = getFirstOrder(orderMap, combinedCommodity.getRiskArray().getWorstLossIndexInternal());

		Effect effect = order.getEffect();
		double rbRequirement = SPANMarginCalculator.getOrderEffect(marginResult.getProjectedAccount(), segmentGroupName,
				combinedCommodity, orderMap.remove(order), order.isLimitOrder(), effect.getDeltaTotalCash());

		// NaN marks a requirement that was reset in updateOrders and counts as 0. Otherwise the
		// result adds to the existing value, so an order spanning several combined commodities
		// accumulates one requirement per commodity.
		effect.setDeltaSPANRequirement(rbRequirement
				+ (Double.isNaN(effect.getDeltaSPANRequirement()) ? 0 : effect.getDeltaSPANRequirement()));
		double af = effect.getDeltaEquity() - effect.getDeltaSPANRequirement();
		effect.setDeltaAvailableFunds(af);
		effect.setDeltaBuyingPowerWithMMF(af);
	}

	// Picks the order to process next: the lowest parent level first; at equal level, the one with the higher risk plus
	// charge at the worst loss index, or the higher minimum plus charge when there is no worst loss index.
	private Order getFirstOrder(Map<Order, CombinedCommodity> orderMap, int worstLossIndex) {
		Order order = null;
		CombinedCommodity combinedCommodity = null;
		SPANRiskArray riskArray = null;

		for (Map.Entry<Order, CombinedCommodity> entry : orderMap.entrySet()) {
			Order currentOrder = entry.getKey();
			CombinedCommodity currentCombinedCommodity = entry.getValue();
			// Starting at 1 makes the first entry always selected, so riskArray and
			// combinedCommodity are set before any comparison reads them.
			int levelDifference = 1;
			if (order != null) {
				levelDifference = order.getParentLevel() - currentOrder.getParentLevel();
				if (levelDifference < 0)
					continue;
			}
			// A charge of 0 is read as not yet calculated, so a combined commodity whose real
			// charge is 0 is recalculated on every pass.
			if (currentCombinedCommodity.getCharge() == 0)
				SPANMarginCalculator.calcCharge(currentCombinedCommodity);

			SPANRiskArray currentRiskArray = currentCombinedCommodity.getRiskArray();

			// At equal parent level the current entry replaces the chosen one only if it is
			// strictly greater, so ties keep whichever came first in HashMap iteration order. A
			// lower parent level always replaces, and a higher one was skipped above.
			if (levelDifference <= 0
					&& (worstLossIndex == -1 || !(currentRiskArray.getRisk(worstLossIndex) + currentCombinedCommodity.getCharge() > riskArray
							.getRisk(worstLossIndex) + combinedCommodity.getCharge()))
					&& (worstLossIndex != -1 || !(currentRiskArray.getMinimum() + currentCombinedCommodity.getCharge() > riskArray
							.getMinimum() + combinedCommodity.getCharge())))
				continue;

			order = currentOrder;
			combinedCommodity = currentCombinedCommodity;
			riskArray = currentRiskArray;
		}
		return order;
	}

	@Override
	/**
	 * For update order flow, the updated orders are recalculated. The requirement effect is cleared for orders that are not
	 * updated.
	 */
	public void updateOrders(MarginResult marginResult, Collection<Order> orderUpdates,
                             Map<Order, Order> orderCancelUpdateMap, Account projectedAccount) {
		List<Order> existOrders = marginResult.getProjectedAccount().getOpenOrders();
		if (existOrders == null || existOrders.isEmpty())
			return;

		Map<String, Map<Order, CombinedCommodity>> riskMap = new HashMap<String, Map<Order, CombinedCommodity>>(existOrders.size());
		// record all the existing orders to the risk map
		for (Order order : existOrders) {
			if (orderUpdates != null && orderUpdates.contains(order)) {
				// the effect of an updated order is cleared and calculated again
				order.setEffect(null);
				calcOrderEffect(marginResult, riskMap, order);
			} else {
				// for orders not going to be updated, the requirement effect is reset and the risk arrays are copied from the
				// existing projected account
				order.getEffect().setDeltaSPANRequirement(Double.NaN);
				order.getEffect().setDeltaAvailableFunds(Double.NaN);
				order.getEffect().setDeltaBuyingPowerWithMMF(Double.NaN);

				for (OrderPart part : order.getOrderParts())
					addToRiskMap(marginResult, riskMap, part, null, projectedAccount);
			}
		}
		// start calculating the order effect from the first level
		calcRequirement(marginResult, riskMap);
	}
}
