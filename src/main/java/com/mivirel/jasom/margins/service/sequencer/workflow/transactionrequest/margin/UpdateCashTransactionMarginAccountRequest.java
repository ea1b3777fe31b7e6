/*
 * Builds the station list for updating a margin account after a cash transaction, working on the
 * result carried by the update request. Cash effect, effect calculation and SMA run first, and
 * day-trade buying power is added for day-trade accounts. The account update and order effect
 * close the list.
 */
package com.mivirel.jasom.margins.service.sequencer.workflow.transactionrequest.margin;

import com.mivirel.jasom.margins.service.domain.MarginTransactionUpdateRequest;
import com.mivirel.jasom.margins.service.domain.MarginUpdateRequest;
import com.mivirel.jasom.margins.service.sequencer.stations.CashEffect;
import com.mivirel.jasom.margins.service.sequencer.stations.DayTradeBuyingPowerEffect;
import com.mivirel.jasom.margins.service.sequencer.stations.EffectCalculationStation;
import com.mivirel.jasom.margins.service.sequencer.stations.OrderEffect;
import com.mivirel.jasom.margins.service.sequencer.stations.SMAEffect;
import com.mivirel.jasom.margins.service.sequencer.stations.UpdateAccountStation;
import com.mivirel.jasom.margins.service.sequencer.workflow.Workflow;

public class UpdateCashTransactionMarginAccountRequest extends Workflow {

    private MarginUpdateRequest updateRequest;

    public UpdateCashTransactionMarginAccountRequest(MarginUpdateRequest request) {
        this.updateRequest = request;
        // The result must be assigned before init() runs, because every station is constructed
        // with it.
        this.result = request.getResult();
        init();
    }

    @Override
    protected void init() {
        addStation(new CashEffect(result));
        addStation(new EffectCalculationStation(result));

        addStation(new SMAEffect(result));

        // Unlike the new-request workflows, the day-trade check reads the account from the result.
        if (result.getCurrentAccount().isDayTradeAccount()) {
            addStation(new DayTradeBuyingPowerEffect(result));
        }

        // The stored request must be a MarginTransactionUpdateRequest, otherwise
        // ClassCastException is thrown while init() runs.
        addStation(new UpdateAccountStation(result, (MarginTransactionUpdateRequest) updateRequest));

        addStation(new OrderEffect(result));
    }
}
