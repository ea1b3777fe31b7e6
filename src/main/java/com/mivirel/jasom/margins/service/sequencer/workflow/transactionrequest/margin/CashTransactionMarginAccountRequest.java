/*
 * Builds the ordered station list for a cash transaction request on a margin account.
 * Initialization, default values and pricing come first. Under full processing, concentration,
 * rate, matching and rollup stations are added with true before the cash effect and again with
 * false after it. The effect, SMA and, for day-trade accounts, day-trade buying-power stations
 * follow the second group.
 */
package com.mivirel.jasom.margins.service.sequencer.workflow.transactionrequest.margin;

import com.mivirel.jasom.margins.service.domain.MarginRequest;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.MarginTransactionRequest;
import com.mivirel.jasom.margins.service.sequencer.stations.AccountRollupStation;
import com.mivirel.jasom.margins.service.sequencer.stations.CashEffect;
import com.mivirel.jasom.margins.service.sequencer.stations.ConcentrationStation;
import com.mivirel.jasom.margins.service.sequencer.stations.DayTradeBuyingPowerEffect;
import com.mivirel.jasom.margins.service.sequencer.stations.DefaultValueStation;
import com.mivirel.jasom.margins.service.sequencer.stations.EffectCalculationStation;
import com.mivirel.jasom.margins.service.sequencer.stations.InitializationStation;
import com.mivirel.jasom.margins.service.sequencer.stations.MatchingStation;
import com.mivirel.jasom.margins.service.sequencer.stations.PricingStation;
import com.mivirel.jasom.margins.service.sequencer.stations.RateStation;
import com.mivirel.jasom.margins.service.sequencer.stations.SMAEffect;
import com.mivirel.jasom.margins.service.sequencer.workflow.Workflow;

public class CashTransactionMarginAccountRequest extends Workflow {

    public CashTransactionMarginAccountRequest(MarginRequest request, MarginResult result) {
        super(request, result);
    }

    @Override
    protected void init() {
        // Every station gets the same result object, so whatever one station leaves on it is
        // shared with the stations after it.
        addStation(new InitializationStation(result, request));

        addStation(new DefaultValueStation(result)); //Default values, placed right after initialization, before any other process
        addStation(new PricingStation(result));

        // The cast needs the request to be a MarginTransactionRequest, otherwise
        // ClassCastException is thrown. The level is read again below, so both conditional groups
        // follow the same check.
        if (((MarginTransactionRequest) request).getMarginProcessingLevel().isFullProcessing()) {
            addStation(new ConcentrationStation(result, true));
            addStation(new RateStation(result, true));
            addStation(new MatchingStation(result, true));
            addStation(new AccountRollupStation(result, true));
        }

        addStation(new CashEffect(result));

        if (((MarginTransactionRequest) request).getMarginProcessingLevel().isFullProcessing()) {
            addStation(new ConcentrationStation(result, false));
            addStation(new RateStation(result, false));
            addStation(new MatchingStation(result, false));
            addStation(new AccountRollupStation(result, false));
            addStation(new EffectCalculationStation(result));
            addStation(new SMAEffect(result));
            // This station is added only for day-trade accounts, and only under full processing
            // because it sits inside that block.
            if (request.getAccount().isDayTradeAccount()) {
                addStation(new DayTradeBuyingPowerEffect(result));
            }
        }
    }
}
