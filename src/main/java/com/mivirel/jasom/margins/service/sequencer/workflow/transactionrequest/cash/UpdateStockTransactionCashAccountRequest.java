/*
 * Assembles the station sequence for updating a stock transaction on a cash account, reusing the
 * result carried by the update request.
 */
package com.mivirel.jasom.margins.service.sequencer.workflow.transactionrequest.cash;

import com.mivirel.jasom.margins.service.domain.MarginTransactionUpdateRequest;
import com.mivirel.jasom.margins.service.domain.MarginUpdateRequest;
import com.mivirel.jasom.margins.service.matching.StrategyGroupSet;
import com.mivirel.jasom.margins.service.sequencer.stations.AccountRollupStation;
import com.mivirel.jasom.margins.service.sequencer.stations.CashEffect;
import com.mivirel.jasom.margins.service.sequencer.stations.ConcentrationStation;
import com.mivirel.jasom.margins.service.sequencer.stations.EffectCalculationStation;
import com.mivirel.jasom.margins.service.sequencer.stations.FlattenCreationStation;
import com.mivirel.jasom.margins.service.sequencer.stations.OrderEffect;
import com.mivirel.jasom.margins.service.sequencer.stations.QuantityAdjustStation;
import com.mivirel.jasom.margins.service.sequencer.stations.RateStation;
import com.mivirel.jasom.margins.service.sequencer.stations.UpdateAccountStation;
import com.mivirel.jasom.margins.service.sequencer.stations.UpdateMatchingStation;
import com.mivirel.jasom.margins.service.sequencer.workflow.Workflow;

/**
 * A stock update runs the quantity adjustment, then a single pass of concentration, rates, update
 * matching and rollup, before updating the account.
 */
public class UpdateStockTransactionCashAccountRequest extends Workflow
{
	private MarginUpdateRequest updateRequest;

	public UpdateStockTransactionCashAccountRequest(MarginUpdateRequest request)
	{
		this.updateRequest = request;
		// Set before init runs, since every station is constructed with this result.
		this.result = request.getResult();
		init();
	}

	@Override
	protected void init()
	{
		addStation(new CashEffect(result));
		addStation(new QuantityAdjustStation(result));
		// Each pass here uses false, and UpdateMatchingStation takes the place of the
		// MatchingStation used by the full-processing workflows.
		addStation(new ConcentrationStation(result, false));
		addStation(new RateStation(result, false));
		addStation(new UpdateMatchingStation(result));
		addStation(new AccountRollupStation(result, false));
		addStation(new EffectCalculationStation(result));
		// The update request must be a MarginTransactionUpdateRequest; the same cast is made again
		// below.
		addStation(new UpdateAccountStation(result, (MarginTransactionUpdateRequest) updateRequest));
		// Built with the update request's existing projected matches, cast to StrategyGroupSet. It
		// follows the account update and precedes the order effect. QuantityAdjustStation, earlier
		// in this sequence, marks the transaction position as flattening when the trade offsets an
		// opposite-side holding.
		addStation(new FlattenCreationStation(result, (StrategyGroupSet) ((MarginTransactionUpdateRequest) updateRequest).
				getExistingProjectedMatches()));
		addStation(new OrderEffect(result));
	}
}
