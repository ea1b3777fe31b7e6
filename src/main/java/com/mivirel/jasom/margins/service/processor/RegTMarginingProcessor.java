package com.mivirel.jasom.margins.service.processor;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.MarginTransactionRequest;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.OrderTransaction;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.domain.SubAccount;
import com.mivirel.jasom.margins.service.domain.Transaction;
import com.mivirel.jasom.margins.service.exceptions.ErrorCode;
import com.mivirel.jasom.margins.service.exceptions.MarginsError;
import com.mivirel.jasom.margins.service.flattening.FlatteningEngine;
import com.mivirel.jasom.margins.service.flattening.OrderEffectCalculator;
import com.mivirel.jasom.margins.service.matching.MatchingEngine;
import com.mivirel.jasom.margins.service.matching.StrategyGroupSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of all strategy groups for current and projected account.
 *
 */
public class RegTMarginingProcessor implements MarginingProcessor {

	/**
	 * Process current positions and match them into strategy groups and adds warnings to the result
	 * 
	 * @param positions
	 *            list of current positions
	 */
	@Override
	public void processCurrentPositions(MarginResult marginResult, List<Position> positions) {

		StrategyGroupSet matches = new StrategyGroupSet();
		// The current matches are set before the empty check, so the result always holds a set,
		// even when there are no positions.
		marginResult.setCurrentMatches(matches);

		if (positions == null || positions.isEmpty()) {
			return;
		}

		Account account = marginResult.getCurrentAccount();

		// Add each position for matching and margin calculation
		for (Position position : positions) {
			Strategy nakedStrategy = position.getNakedStrategy();
			nakedStrategy.linkComponent();
			matches.add(nakedStrategy);
		}

		// With SkipMatching every position stays as its own naked strategy and no naked-position
		// warning is raised.
		if (marginResult.getMarginProcessingLevel() != MarginTransactionRequest.MarginProcessingLevel.SkipMatching) {

			MatchingEngine matchingEngine = new MatchingEngine();

			// Match all strategy groups
			matchingEngine.match(matches, account, marginResult.getMarginHierarchy(), marginResult.getWarnings());

			generateWarnings(marginResult, account, matches, matchingEngine, true);
		}
	}

	/**
	 * Clone positions of the projected account, rematch the affected underlyings and set the projected strategy groups
	 * 
	 * @return always true
	 */
	@Override
	public boolean processStockTransaction(MarginResult marginResult, Position currentPosition, boolean isUpdate) {

		Account projectedAccount = marginResult.getProjectedAccount();
		// A null position gives no affected underlyings, so nothing is rematched and every current
		// strategy is copied into the projection.
		List<String> underlyingCusips = (currentPosition == null) ? Collections.<String>emptyList() : currentPosition
				.getSecurity().getUnderlyingCusips();

		StrategyGroupSet matches = new StrategyGroupSet();

		// This must run before copyProjected, because it swaps clones into the projected account
		// and fills the map that copyProjected needs to clone the unchanged strategies.
		Map<Component, Component> clonePositionMap = clonePositions(matches, projectedAccount, underlyingCusips,
				isUpdate);

		// Reset before copying so that strategies from an earlier projection are not kept.
		marginResult.setProjectedMatches(new StrategyGroupSet());

		copyProjected(marginResult, underlyingCusips, clonePositionMap);

		MatchingEngine matchingEngine = null;

		// matchingEngine stays null when matching is skipped, and the same check below keeps
		// generateWarnings from using it.
		if (marginResult.getMarginProcessingLevel() != MarginTransactionRequest.MarginProcessingLevel.SkipMatching) {
			matchingEngine = new MatchingEngine();

			// Match all strategy groups
			matchingEngine.match(matches, projectedAccount, marginResult.getMarginHierarchy(), marginResult.getWarnings());
		}

		// Only the affected underlyings were rematched; the unchanged groups were already copied
		// above.
		marginResult.getProjectedMatches().addAll(matches);

		if (marginResult.getMarginProcessingLevel() != MarginTransactionRequest.MarginProcessingLevel.SkipMatching) {
			// The cast holds because the projected matches were set to a StrategyGroupSet above.
			generateWarnings(marginResult, projectedAccount, (StrategyGroupSet) marginResult.getProjectedMatches(),
					matchingEngine, false);
		}

		return true;
	}

	/**
	 * Does nothing for Reg T margining
	 * 
	 * @param currentPosition
	 */
	@Override
	public void addComponentMarginValue(Component currentPosition) {
	}

	private void copyProjected(MarginResult marginResult, List<String> affectedUnderlyingCusips,
			Map<Component, Component> clonePositionMap) {

		// copy all unchanged strategies to groupSet
		for (Map.Entry<String, Collection<Strategy>> entry : ((StrategyGroupSet) marginResult.getCurrentMatches())
				.asMap().entrySet()) {

			String cusip = entry.getKey();
			// Groups on affected underlyings were rebuilt from the projected positions, so their
			// current groups would be duplicates.
			if (affectedUnderlyingCusips.contains(cusip)) {
				// skip processed
				continue;
			}
			// On update the map is null and the current strategies are shared, not cloned.
			if (clonePositionMap != null) {
				for (Strategy origStrategy : entry.getValue()) {
					Strategy clone = origStrategy.cloneStrategyWithClonedComponents(clonePositionMap);
					// The clone takes the source's original strategies rather than whatever the
					// cloning left in it.
					clone.getOriginalStrategies().clear();
					clone.getOriginalStrategies().addAll(origStrategy.getOriginalStrategies());
					marginResult.getProjectedMatches().add(clone);
				}
			} else {
				marginResult.getProjectedMatches().addAll(entry.getValue());
			}
		}
	}

	/**
	 * Clone all positions in projected account, add new/updated positions in affected underlyings to groupSet
	 * and fill clonePosMap with unchanged positions and clones
	 * @param groupSet projected matches
	 * @param projectedAccount projectedAccount
	 * @param affectedUnderlyingCusips affected cusips
	 * @param isUpdate
	 * @return map with all unchanged positions and their clones, null if isUpdate
	 */
	private Map<Component, Component> clonePositions(StrategyGroupSet groupSet, Account projectedAccount,
			List<String> affectedUnderlyingCusips, boolean isUpdate) {
		// clone each position so as not to disturb current account when updating projected

		// key is unchanged original position, value its clone; null if isUpdate
		Map<Component, Component> clonePosMap = isUpdate ? null : new HashMap<Component, Component>(0);
		// only existing positions will be updated
		for (SubAccount subaccount : projectedAccount.getSubAccounts()) {
			List<Position> positions = subaccount.getPositions();
			if (positions.isEmpty()) {
				continue;
			}
			for (int i = 0; i < positions.size(); i++) {
				Position orig = positions.get(i);
				boolean isChanged = affectedUnderlyingCusips.contains(orig.getSecurity().getMainUnderlyingSecurity()
						.getCusip());
				// On update, unaffected positions keep their existing objects and are left out of
				// the map.
				if (isUpdate && !isChanged) {
					// no need to add or clone
					continue;
				}
				// replace original with clone
				Position clone = (Position) orig.clone();
				positions.set(i, clone);

				if (isChanged) {
					// process all changed positions
					if (clone.getSecurityQuantity() > 0.0) {
						// add clone
						Strategy strategy = clone.getNakedStrategy();
						strategy.linkComponent();
						groupSet.add(strategy);
					}
				} else if (!isUpdate) {
					// clone not changed positions
					clonePosMap.put(orig, clone);
				}
			}
		}
		return clonePosMap;
	}

	private void generateWarnings(MarginResult marginResult, Account account, StrategyGroupSet strategyGroups,
			MatchingEngine matchingEngine, boolean isCurrent) {

		Transaction transaction = marginResult.getTransaction();
		OrderTransaction orderTransaction = (transaction != null && transaction instanceof OrderTransaction) 
				? (OrderTransaction) transaction : null;
		if (!matchingEngine.setNakedTypes(strategyGroups, account, orderTransaction, true).isEmpty()) {
			// Warns only when the result's error level is at or past Conditional in the enum
			// order.
			if (MarginsError.ErrorLevel.Conditional.compareTo(marginResult.getErrorLevel()) <= 0) {
				marginResult.addWarnings(new MarginsError(ErrorCode.NAKED_POSITION, MarginsError.ErrorLevel.Conditional,
						MarginsError.Type.ACCOUNT, account, (isCurrent ? "Current" : "Projected") + " Account has Naked Position."));
			}
		}
	}

	@Override
	public void processOrders(MarginResult marginResult, List<Order> orders, 
			Map<Order, Order> pmOrders, boolean complexMode) {
		if (orders == null || orders.isEmpty()) {
			// nothing to process
			return;
		}
		FlatteningEngine flatteningEngine = new FlatteningEngine(marginResult, orders, complexMode);
		flatteningEngine.execute();
	}

		
	/**
	 * Calculate order effect and adjust requirements and naked types of strategies flattened by the orders
	 * @param marginResult
	 * @param orders
	 * @param pmOrders
	 * @param existingProjectedAccount
	 */
	@Override
	public void updateOrders(MarginResult marginResult, Collection<Order> orders, Map<Order, Order> pmOrders, Account existingProjectedAccount) {
		if (orders == null || orders.isEmpty()) {
			// nothing to process
			return;
		}
		Account projectedAccount = marginResult.getProjectedAccount();
		for (Order each : orders) {
			// reset old value
			each.setEffect(null);
			calcRegTEffect(each, projectedAccount);
			for (Map.Entry<ComponentStrategy, Double> entry : each.getusedCs().entrySet()) {
				double adjusted = entry.getValue();

				// Apply requirements of used component strategies
				ComponentStrategy cs = entry.getKey();
				// The sign picks the direction and the size is passed unsigned, so -2.0 becomes
				// 2.0 with false.
				OrderEffectCalculator.adjustRequirementValues(marginResult.getProjectedAccount(), each, cs, Math.abs(adjusted), adjusted > 0);
			}
		}
		//adjust nakedTypes of affected positions
		for (Strategy strategy : marginResult.getProjectedMatches()) {
			strategy.adjustRequirements();
			Order flattenOrder = strategy.getFlattenOrder();
			// Every strategy has its requirements adjusted, but naked types are reset only for
			// uncloned strategies flattened by one of these orders.
			if (strategy.isCloned() || !orders.contains(flattenOrder)) {
				continue;
			}
			if (!flattenOrder.getusedCs().isEmpty()) {
				// requirements already adjusted through used component strategies
				continue;
			}
			// A flatten order with no used component strategies counts its whole strategy once.
			OrderEffectCalculator.adjustRequirementValues(marginResult.getProjectedAccount(), flattenOrder, strategy, 1, true);
			strategy.setNakedType(marginResult.getProjectedAccount(), null, true);
		}
		// This runs after all requirements and naked types have been adjusted.
		OrderEffectCalculator.processOrders(marginResult, orders, false);
	}

	private void calcRegTEffect(Order order, Account projectedAccount) {
		for (OrderPart part : order.getOrderParts()) {
			// A flatten part is valued against the existing flatten position in its subaccount,
			// and any other part against itself.
			if (part.isFlatten()) {
				OrderEffectCalculator.adjustMarketValues(order,
						projectedAccount.getFlattenPositionInSubAccount(part.getSubAccountType(), part.getSecurity(),
								part.isBuy()), part.getSecurityQuantity(), false);
			} else {
				OrderEffectCalculator.adjustMarketValues(order, part, part.getSecurityQuantity(), true);
			}
		}
	}

}
