/*
 * Applies risk-based margining to current positions, stock transactions and orders held in a
 * MarginResult. For current positions, RiskBasedMarginCalculator results are stored on the current
 * account's balance. For orders, calcOrderEffect fills each order's Effect deltas against the
 * projected account and collects the risk arrays of parts flagged for PM calculation into a map
 * keyed by product group and class group. calcRequirement then uses that map to give each order
 * its incremental PM requirement and available funds, so every order's effect must be computed
 * before the map is consumed.
 */
package com.mivirel.jasom.margins.service.processor;

import com.mivirel.jasom.margins.service.calculator.RiskBasedMarginCalculator;
import com.mivirel.jasom.margins.service.calculator.math.OptionPricingModel;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Effect;
import com.mivirel.jasom.margins.service.domain.MarginRequest;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.MutualFund;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.PMRequirement;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.SubAccount;
import com.mivirel.jasom.margins.service.flattening.OrderEffectCalculator;
import com.mivirel.jasom.margins.service.riskbasedmargin.ClassGroup;
import com.mivirel.jasom.margins.service.riskbasedmargin.RiskArray;
import com.mivirel.jasom.margins.service.riskbasedmargin.RiskBasedMarginingResult;
import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PMMarginingProcessor implements MarginingProcessor {
	/**
	 * Sorts orders by entry time, then by id, with nulls first on each key. compareOrder uses it
	 * only to break ties, and the earlier order wins: entry times 100 and 200 with equal risk give
	 * the order entered at 100.
	 */
	private final static Ordering<Order> OrderIdOrdering = Ordering.compound(Arrays.asList(
			Ordering.<Long> natural().nullsFirst().onResultOf(new Function<Order, Long>() {
				@Override
				public Long apply(Order input) {
					return input.getDateTimeEnteredMillis();
				}
			}),
			Ordering.<Long> natural().nullsFirst().onResultOf(new Function<Order, Long>() {
				@Override
				public Long apply(Order input) {
					return input.getId();
				}
			})
			));

	@Override
	public void processCurrentPositions(
			MarginResult marginResult,
			List<Position> positions) {

		// With no positions, neither balance result is set or changed.
		if ( positions == null || positions.isEmpty() ) return;

		Account account = marginResult.getCurrentAccount();
		OptionPricingModel optionPricingModel = marginResult.getOptionPricingModel();
		long requestDateMillis = marginResult.getRequestDateMillis();
		MarginRequest.Pricing pricing = marginResult.getPricing();

		// The TIMS result is built only when requested. The TDAC result pairs two calculator runs
		// that differ only in the last boolean flag.
		if ( marginResult.includeTIMSCalculation() ) {
			account.getAccountBalance().setTIMSPMResult(new RiskBasedMarginingResult(
					RiskBasedMarginCalculator.execute(account, positions, requestDateMillis, optionPricingModel, true, true, pricing), null));
		}

		account.getAccountBalance().setTDACPMResult(new RiskBasedMarginingResult(
				RiskBasedMarginCalculator.execute(account, positions, requestDateMillis, optionPricingModel, false, true, pricing),
				RiskBasedMarginCalculator.execute(account, positions, requestDateMillis, optionPricingModel, false, false, pricing)));

		// If TIMS calculation is off, the comparison uses whatever TIMS result the balance already
		// holds.
		account.getAccountBalance().getTDACPMResult().compareWith(account.getAccountBalance().getTIMSPMResult());
	}

	@Override
	public boolean processStockTransaction(
			MarginResult marginResult,
			Position position,
			boolean isUpdate) {

		// Returns true only when the projected position for this sub-account and security is
		// flagged for PM calculation. Its transaction risk array is then updated from the matching
		// current-account position.
		Account account = marginResult.getProjectedAccount();

		SubAccount.SubAccountType subAccountType = position.getSubAccountType();
		Security security = position.getSecurity();

		Position adjustedPosition = account.getPositionInSubAccount(subAccountType, security);
		if ( adjustedPosition.isPMCalc() ) {
			RiskBasedMarginCalculator.updateTransactionRiskArray(
					marginResult.getRequestDateMillis(), marginResult.getOptionPricingModel(), marginResult.getPricing(),
					marginResult.includeTIMSCalculation(),
					account,
					marginResult.getCurrentAccount().getPositionInSubAccount(subAccountType, security),
					adjustedPosition);
			return true;
		}

		return false;
	}

	@Override
	public void addComponentMarginValue( Component component ) {

		// Mutual funds are valued at their aged quantity rather than at the component's long or
		// short market value. A mutual fund sell goes to non-marginable short value, negated, and
		// does not touch non-capped margin value.
		if (component.getSecurity() instanceof MutualFund) {
			double longMarketValue = component.getMarketValue(false, component.getAgedQuantity());
			double realtimeLongmarketValue = component.getMarketValue(true, component.getAgedQuantity());
			if (component.isBuy()) {
				component.addLongMarginValue(longMarketValue);
				component.addRealTimeLongMarginValue(realtimeLongmarketValue);
				component.addNonCappedMarginValue(longMarketValue);
			} else {
				component.addShortMarginValue(longMarketValue);
				component.addRealTimeShortMarginValue(realtimeLongmarketValue);
				component.addNonMarginableShortMarketValue(-longMarketValue);
			}
		} else {
			// Other securities count their full market value as margin value. For example, a buy
			// worth 1000 adds 1000 to long and non-capped margin, and a sell worth 400 adds 400 to
			// short margin and takes 400 from non-capped margin.
			if ( component.isBuy() ) {
				double longMarketValue = component.getLongMarketValue();
				double realtimeLongmarketValue = component.getRealTimeLongMarketValue();
				component.addLongMarginValue(longMarketValue);
				component.addRealTimeLongMarginValue(realtimeLongmarketValue);
				component.addNonCappedMarginValue(longMarketValue);
			} else {
				double shortMarketValue = component.getShortMarketValue();
				double realtimeShortmarketValue = component.getRealTimeShortMarketValue();
				component.addShortMarginValue( shortMarketValue );
				component.addRealTimeShortMarginValue(realtimeShortmarketValue);
				component.addNonCappedMarginValue(-shortMarketValue);
			}
		}
	}

	@Override
	public void processOrders(
			MarginResult marginResult,
			List<Order> orders,
			Map<Order, Order> pmMaps, boolean isUpdate) {

		if ( orders == null || orders.isEmpty() ) return;

		// Maps "productGroup<TAB>classGroup" to each order's pair of risk arrays; the second array
		// in each pair starts as a clone of the first.
		Map<String, Map<Order, RiskArray[]>> riskMap = new HashMap<String, Map<Order, RiskArray[]>>(orders.size());

		for (Order order : orders) {
			// The matching original order from pmMaps, if any, is passed along so the cash effect
			// and the CreditDebitLimit equity can account for it.
			calcOrderEffect(marginResult, riskMap, order, pmMaps == null? null:pmMaps.get(order));
		}

		calcRequirement(marginResult, riskMap);
	}

	private void calcOrderEffect(
			MarginResult marginResult,
			Map<String, Map<Order, RiskArray[]>> riskMap,
			Order order,
			Order oriOrder) {

		Account account = marginResult.getProjectedAccount();
		Effect effect = order.getEffect();
		// The cash effect is recomputed only for orders with no original, or when the net order
		// amount is NaN. Otherwise the cash deltas already on the effect are kept.
		if ( oriOrder == null || Double.isNaN(order.getNetOrderAmount()) ) {
			order.cashEffect(account);
		}

		// Value deltas are zeroed before the parts are summed, so repeat calls do not accumulate.
		OrderEffectCalculator.setZeroValues(order, true, true);
		effect.setDeltaSegregatedCash(0);
		effect.setDeltaSMA(0);
		effect.setRequirementReallocation(0);

		double longmarketvalue = 0d;
		double shortmarketvalue = 0d;
		double longmarginvalue = 0d;
		double shortmarginvalue = 0d;
		double rtlongmarketvalue = 0d;
		double rtshortmarketvalue = 0d;
		double rtlongmarginvalue = 0d;
		double rtshortmarginvalue = 0d;
		double longoptionmarketvalue = 0d;
		double shortoptionmarketvalue = 0d;
		double noncappedmarginvalue = 0d;
		for (OrderPart part : order.getOrderParts()) {
			boolean isMF = part.getSecurity() instanceof MutualFund;
			boolean isOption = part.getSecurity().isOption();
			double mfMarketValue = 0, mfRTMarketValue = 0;
			// When a flatten position exists for the part's side, the part is treated as closing
			// and its values are booked to the opposite side.
			Position flattenPosition = account.getFlattenPositionInSubAccount(part.getSubAccountType(), part.getSecurity(), part.isBuy());

			if ( isMF ) {
				double quantity = part.getAgedQuantity();
				// Caps the mutual fund quantity at the flatten position's aged quantity. A part of
				// 150 aged shares against a flatten position of 100 is valued at 100.
				if ( flattenPosition != null && quantity > flattenPosition.getAgedQuantity() ) quantity = flattenPosition.getAgedQuantity();
				mfMarketValue = part.getMarketValue(false, quantity);
				mfRTMarketValue = part.getMarketValue(true, quantity);
			}

			double value;

			if ( flattenPosition == null ) {
				value = part.getLongMarketValue(); longmarketvalue += value;
				// For a mutual fund on the part's own side, the margin value uses the
				// aged-quantity value instead of market value.
				longmarginvalue += isMF && part.isBuy()? mfMarketValue:value; if (isOption) longoptionmarketvalue += value;
				noncappedmarginvalue += value;

				value = part.getShortMarketValue(); shortmarketvalue += value;
				shortmarginvalue += isMF && !part.isBuy()? mfMarketValue:value;  if (isOption) shortoptionmarketvalue += value;
				noncappedmarginvalue -= value;

				value = part.getRealTimeLongMarketValue(); rtlongmarketvalue += value;
				rtlongmarginvalue += isMF && part.isBuy()? mfRTMarketValue:value;

				value = part.getRealTimeShortMarketValue(); rtshortmarketvalue += value;
				rtshortmarginvalue += isMF && !part.isBuy()? mfRTMarketValue:value;
			} else {
				// Closing part: long value reduces the short totals and short value reduces the
				// long totals. A long value of 500 gives short market value -500 and non-capped
				// margin +500.
				value = part.getLongMarketValue(); shortmarketvalue -= value;
				shortmarginvalue -= isMF && part.isBuy()? mfMarketValue:value;  if (isOption) shortoptionmarketvalue -= value;
				noncappedmarginvalue += value;

				value = part.getShortMarketValue(); longmarketvalue -= value;
				longmarginvalue -= isMF && !part.isBuy()? mfMarketValue:value; if (isOption) longoptionmarketvalue -= value;
				noncappedmarginvalue -= value;

				value = part.getRealTimeLongMarketValue(); rtshortmarketvalue -= value;
				rtshortmarginvalue -= isMF && part.isBuy()? mfRTMarketValue:value;

				value = part.getRealTimeShortMarketValue(); rtlongmarketvalue -= value;
				rtlongmarginvalue -= isMF && !part.isBuy()? mfRTMarketValue:value;
			}
			// The flatten position is passed so addToRiskMap can flip the sign of the closing
			// part's risk.
			if ( part.isPMCalc() ) {
				addToRiskMap(marginResult, riskMap, part, flattenPosition, null);
			}
		}

		effect.setDeltaLongMarketValue(longmarketvalue);
		effect.setDeltaShortMarketValue(shortmarketvalue);
		effect.setDeltaRealTimeLongMarginValue(rtlongmarginvalue);
		effect.setDeltaRealTimeLongMarketValue(rtlongmarketvalue);
		effect.setDeltaRealTimeShortMarginValue(rtshortmarginvalue);
		effect.setDeltaRealTimeShortMarketValue(rtshortmarketvalue);
		effect.setDeltaLongOptionMarketValue(longoptionmarketvalue);
		effect.setDeltaShortOptionMarketValue(shortoptionmarketvalue);
		effect.setDeltaLongMarginValue(longmarginvalue);
		effect.setDeltaShortMarginValue(shortmarginvalue);
		effect.setDeltaNonCappedMarginValue(noncappedmarginvalue);
		// For CreditDebitLimit orders, the equity delta starts as minus the commission and fees.
		// With an original order it also subtracts the original's long minus short market value
		// plus its total cash before being stored. Without one, it is stored first and then
		// reduced by this order's own total cash.
		if ( order.getType() == Order.OrderType.CreditDebitLimit) {
			double delta = -order.getCommissionFeesAmount();
			if ( oriOrder != null ) {
				delta -= oriOrder.getEffect().getDeltaLongMarketValue() - oriOrder.getEffect().getDeltaShortMarketValue() + oriOrder.getEffect().getDeltaTotalCash();
				effect.setDeltaEquity(delta);
			} else {
				effect.setDeltaEquity(delta);
				delta -= effect.getDeltaTotalCash();
			}

			// If short margin is below longmarginvalue - delta, the margin is adjusted. Example:
			// long 1000 and delta -50 give 1050; a short margin of 800 has the same sign, so short
			// margin becomes 1050. With opposite signs, long margin becomes short margin plus
			// delta instead.
			double adjustedsmv = longmarginvalue - delta;
			if ( shortmarginvalue < adjustedsmv  ) {
				if ( shortmarginvalue * adjustedsmv < 0 ) {
					effect.setDeltaLongMarginValue(shortmarginvalue + delta);
				} else {
					effect.setDeltaShortMarginValue(adjustedsmv);
				}
			}
		} else {
			// Equity delta = cash + long margin − short margin. For example, cash -1000 with long
			// margin 1000 and short margin 0 gives 0.
			effect.setDeltaEquity(effect.getDeltaTotalCash() + longmarginvalue - shortmarginvalue);
		}
	}

	private void calcRequirement(MarginResult marginResult, Map<String, Map<Order, RiskArray[]>> riskMap) {

		if ( riskMap != null ) {
			RiskBasedMarginingResult pmResult = marginResult.getProjectedAccount().getAccountBalance().getTDACPMResult();
			for ( Map.Entry<String, Map<Order, RiskArray[]>> e : riskMap.entrySet() ) {
				// The split limit of 2 keeps any further tabs inside the class group name. Both
				// groups must already exist in the projected TDAC result.
				String[] names = e.getKey().split("\t", 2);
				ClassGroup classGroup = pmResult.getProductGroup(names[0]).getClassGroup(names[1]);
				Map<Order, RiskArray[]> orderMap = e.getValue();
				// Each processOrder call removes one order from orderMap, so the count is taken
				// first and every order in the group is handled exactly once.
				int size = orderMap.size();
				for (int i=0; i<size; i++) {
					processOrder(names[0], classGroup, orderMap, marginResult);
				}
			}
		}
	}

	private void addToRiskMap(
			MarginResult marginResult,
			Map<String, Map<Order, RiskArray[]>> riskMap,
			OrderPart part, Position flattenPosition,
			Account existingProjectedAccount) {

		Order order = part.getOrder();
		PMRequirement pmRequirement = part.getPmRequirement();
		String name = pmRequirement.getProductGroup() + "\t" + pmRequirement.getClassGroup();
		Map<Order, RiskArray[]> orderMap = riskMap.get(name);
		if ( orderMap == null ) {
			orderMap = new HashMap<Order, RiskArray[]>(2);
			riskMap.put(name, orderMap);
		}

		RiskArray[] riskArray = orderMap.get(order);
		if ( riskArray == null ) {
			double[] scenarios = pmRequirement.getScenarios(false);
			// Each array has one slot per scenario, or 10 when there are no scenarios. The clone
			// gives the second array the same shape.
			RiskArray theRiskArray = new RiskArray(scenarios == null ? 10 : scenarios.length, 1);
			orderMap.put(order, riskArray = new RiskArray[]{theRiskArray, (RiskArray) theRiskArray.clone()});
		}

		RiskArray[] partRiskArray;
		// Without an existing projected account the part's risk is calculated fresh. Otherwise its
		// arrays are copied from that account.
		if ( existingProjectedAccount == null ) {
			partRiskArray = RiskBasedMarginCalculator.getOrderRiskArray(
					marginResult.getRequestDateMillis(), marginResult.getOptionPricingModel(), marginResult.getPricing(),
					marginResult.getProjectedAccount(), part);
			if ( flattenPosition != null ) {
				// For closing parts, addMinimum gets minus twice the current minimum; a minimum of
				// -300 passes 600.
				partRiskArray[0].addMinimum(-2*partRiskArray[0].getMinimum());
				partRiskArray[1].addMinimum(-2*partRiskArray[1].getMinimum());
			}
		} else {
			partRiskArray = RiskBasedMarginCalculator.copyOrderRiskArray(marginResult.getProjectedAccount(), existingProjectedAccount, part);
		}

		// Parts of the same order in the same class group add into one pair of arrays.
		riskArray[0].addFrom(partRiskArray[0]);
		riskArray[1].addFrom(partRiskArray[1]);
	}

	private void processOrder(String productName, ClassGroup classGroup, Map<Order, RiskArray[]> orderMap, MarginResult marginResult) {
		// Picks the next order, removes its arrays and prices their incremental requirement,
		// passing whether it is a limit order.
		Order order = getFirstOrder( orderMap, classGroup.getRiskArray().getWorstLossIndex());
		double rbRequirement = RiskBasedMarginCalculator.getOrderEffect(
				marginResult.getProjectedAccount(), productName, classGroup.getName(),
				orderMap.remove(order), order.isLimitOrder());
		Effect effect = order.getEffect();
		// A NaN requirement (set by updateOrders) counts as 0, so the new requirement replaces it
		// instead of adding to it.
		effect.setDeltaPMRequirement(rbRequirement + (Double.isNaN(effect.getDeltaPMRequirement())? 0d:effect.getDeltaPMRequirement()));

		// Available funds and buying power with MMF both equal equity minus requirement; equity 0
		// and requirement 200 give -200.
		double af = effect.getDeltaEquity() - effect.getDeltaPMRequirement();
		effect.setDeltaAvailableFunds(af);
		effect.setDeltaBuyingPowerWithMMF(af);
	}

	private Order getFirstOrder(Map<Order, RiskArray[]> orderMap, int worstLossIndex) {
		Order result = null;
		RiskArray rResult = null;
		for ( Map.Entry<Order, RiskArray[]> e : orderMap.entrySet() )  {
			int levelDifference;
			Order order = e.getKey();
			RiskArray[] theRiskArray = e.getValue();
			// Takes the second array when compareRiskArray is true, and the first otherwise.
			RiskArray riskArray = theRiskArray[0].compareRiskArray( theRiskArray[1] )? theRiskArray[1]:theRiskArray[0];
			// An order with a lower parent level is always picked first. Within the same level,
			// compareOrder decides.
			if ( result == null || (levelDifference=(result.getParentLevel()-order.getParentLevel())) > 0 ||
					( levelDifference == 0 && compareOrder(result, rResult, order, riskArray, worstLossIndex) ) ) {
				result = order;
				rResult = riskArray;
			}
		}
		return result;
	}

	private boolean compareOrder(Order result, RiskArray rResult, Order order, RiskArray riskArray, int worstLossIndex) {
		double diff;
		// With no worst-loss index, the candidate wins when its minimum is higher. Otherwise it
		// wins when its risk at that index is lower: 50 against the candidate's 30 gives diff 20,
		// so the candidate wins.
		if ( worstLossIndex == -1 ) {
			diff = riskArray.getMinimum() - rResult.getMinimum();
		} else {
			diff = rResult.getRisk(worstLossIndex) - riskArray.getRisk(worstLossIndex);
		}

		return diff > 0 || (diff == 0 && OrderIdOrdering.compare(result, order) > 0);
	}

	@Override
	public void updateOrders(
			MarginResult marginResult,
			Collection<Order> orders,
			Map<Order, Order> pmMaps,
			Account existingProjectedAccount) {

		// Only the projected account's open orders are handled. Those listed in orders are fully
		// recomputed; the rest keep their cash and value deltas, have their requirement fields
		// reset, and get their risk copied from existingProjectedAccount.
		List<Order> openOrders = marginResult.getProjectedAccount().getOpenOrders();
		if ( openOrders == null || openOrders.isEmpty() ) return;

		Map<String, Map<Order, RiskArray[]>> riskMap = new HashMap<String, Map<Order, RiskArray[]>>(openOrders.size());

		for (Order order : openOrders) {
			if ( orders != null && orders.contains(order) ) {
				order.setEffect( null );

				calcOrderEffect(marginResult, riskMap, order, pmMaps == null? null:pmMaps.get(order));
				continue;
			}
			// NaN marks these fields for calcRequirement to fill, so processOrder sets them rather
			// than adding to stale values.
			order.getEffect().setDeltaPMRequirement(Double.NaN);
			order.getEffect().setDeltaAvailableFunds(Double.NaN);
			order.getEffect().setDeltaBuyingPowerWithMMF(Double.NaN);
			for (OrderPart part : order.getOrderParts()) {
				if ( part.isPMCalc() ) {
					addToRiskMap(marginResult, riskMap, part, null, existingProjectedAccount);
				}
			}
		}

		calcRequirement(marginResult, riskMap);
	}

}
