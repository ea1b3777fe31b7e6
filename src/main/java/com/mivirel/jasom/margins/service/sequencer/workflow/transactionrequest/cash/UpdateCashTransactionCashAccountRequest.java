/*
 * Assembles the station sequence for updating a cash transaction on a cash account: cash effect,
 * effect calculation, the account update and then the order effect.
 */
package com.mivirel.jasom.margins.service.sequencer.workflow.transactionrequest.cash;

import com.mivirel.jasom.margins.service.domain.MarginTransactionUpdateRequest;
import com.mivirel.jasom.margins.service.domain.MarginUpdateRequest;
import com.mivirel.jasom.margins.service.sequencer.stations.CashEffect;
import com.mivirel.jasom.margins.service.sequencer.stations.EffectCalculationStation;
import com.mivirel.jasom.margins.service.sequencer.stations.OrderEffect;
import com.mivirel.jasom.margins.service.sequencer.stations.UpdateAccountStation;
import com.mivirel.jasom.margins.service.sequencer.workflow.Workflow;

public class UpdateCashTransactionCashAccountRequest extends Workflow
{
	private MarginUpdateRequest updateRequest;

	public UpdateCashTransactionCashAccountRequest(MarginUpdateRequest request)
	{
		this.updateRequest = request;
		// The result comes from the update request and must be set before init, because each
		// station is built with it.
		this.result = request.getResult();
		init();
	}

	@Override
	protected void init()
	{
		addStation(new CashEffect(result));
		addStation(new EffectCalculationStation(result));
		// The update request must be a MarginTransactionUpdateRequest for this cast to succeed.
		addStation(new UpdateAccountStation(result, (MarginTransactionUpdateRequest) updateRequest));
		addStation(new OrderEffect(result));
	}
}
