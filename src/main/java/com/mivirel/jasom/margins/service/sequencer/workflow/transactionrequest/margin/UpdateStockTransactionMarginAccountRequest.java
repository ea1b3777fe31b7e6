/*
 * Builds the station list for updating a margin account after a stock transaction, using the
 * result held by the update request. Cash and quantity effects come first. They are followed by a
 * single false-flagged pass of concentration, rate, update matching, PNR and rollup, then effect
 * calculation, SMA and, for day-trade accounts, day-trade buying power. The account update,
 * flatten creation from the request's existing projected matches, and order effect end the list.
 */
package com.mivirel.jasom.margins.service.sequencer.workflow.transactionrequest.margin;

import com.mivirel.jasom.margins.service.domain.MarginTransactionUpdateRequest;
import com.mivirel.jasom.margins.service.domain.MarginUpdateRequest;
import com.mivirel.jasom.margins.service.matching.StrategyGroupSet;
import com.mivirel.jasom.margins.service.sequencer.stations.AccountRollupStation;
import com.mivirel.jasom.margins.service.sequencer.stations.CashEffect;
import com.mivirel.jasom.margins.service.sequencer.stations.ConcentrationStation;
import com.mivirel.jasom.margins.service.sequencer.stations.DayTradeBuyingPowerEffect;
import com.mivirel.jasom.margins.service.sequencer.stations.EffectCalculationStation;
import com.mivirel.jasom.margins.service.sequencer.stations.FlattenCreationStation;
import com.mivirel.jasom.margins.service.sequencer.stations.OrderEffect;
import com.mivirel.jasom.margins.service.sequencer.stations.PNRStation;
import com.mivirel.jasom.margins.service.sequencer.stations.QuantityAdjustStation;
import com.mivirel.jasom.margins.service.sequencer.stations.RateStation;
import com.mivirel.jasom.margins.service.sequencer.stations.SMAEffect;
import com.mivirel.jasom.margins.service.sequencer.stations.UpdateAccountStation;
import com.mivirel.jasom.margins.service.sequencer.stations.UpdateMatchingStation;
import com.mivirel.jasom.margins.service.sequencer.workflow.Workflow;

public class UpdateStockTransactionMarginAccountRequest extends Workflow {

    private MarginUpdateRequest updateRequest;

    public UpdateStockTransactionMarginAccountRequest(MarginUpdateRequest request) {
        this.updateRequest = request;
        // The result is set before init() because each station is constructed with it.
        this.result = request.getResult();
        init();
    }

    @Override
    protected void init() {
        addStation(new CashEffect(result));
        addStation(new QuantityAdjustStation(result));

        // Only the false-flagged variants are used here. Matching goes through
        // UpdateMatchingStation rather than MatchingStation, and PNR sits between matching and
        // rollup.
        addStation(new ConcentrationStation(result, false));
        addStation(new RateStation(result, false));
        addStation(new UpdateMatchingStation(result));
        addStation(new PNRStation(result, false));
        addStation(new AccountRollupStation(result, false));

        addStation(new EffectCalculationStation(result));
        addStation(new SMAEffect(result));

        if (result.getCurrentAccount().isDayTradeAccount()) {
            addStation(new DayTradeBuyingPowerEffect(result));
        }

        addStation(new UpdateAccountStation(result, (MarginTransactionUpdateRequest) updateRequest));

        // The existing projected matches are read and cast once, when init() runs. A value that is
        // not a StrategyGroupSet throws ClassCastException.
        addStation(new FlattenCreationStation(result,
                (StrategyGroupSet) ((MarginTransactionUpdateRequest) updateRequest).getExistingProjectedMatches()));

        addStation(new OrderEffect(result));
    }
}
