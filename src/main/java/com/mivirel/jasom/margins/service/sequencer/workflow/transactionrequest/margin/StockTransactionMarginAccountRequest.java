/*
 * Builds the ordered station list for a stock transaction request on a margin account.
 * Initialization, default values and pricing always run first. Under full processing,
 * concentration, rate, matching and rollup stations are added with true before the cash effect and
 * again with false after the quantity adjustment. Effect, SMA and, for day-trade accounts,
 * day-trade buying-power stations close the list.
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
import com.mivirel.jasom.margins.service.sequencer.stations.QuantityAdjustStation;
import com.mivirel.jasom.margins.service.sequencer.stations.RateStation;
import com.mivirel.jasom.margins.service.sequencer.stations.SMAEffect;
import com.mivirel.jasom.margins.service.sequencer.workflow.Workflow;

public class StockTransactionMarginAccountRequest extends Workflow {

    public StockTransactionMarginAccountRequest(MarginRequest request, MarginResult result) {
        super(request, result);
    }

    @Override
    protected void init() {
        addStation(new InitializationStation(result, request));

        addStation(new DefaultValueStation(result)); //Default values, placed right after initialization, before any other process
        addStation(new PricingStation(result));

        // Any MarginRequest that is not a MarginTransactionRequest throws ClassCastException here.
        // The same level is read again below, so both conditional groups agree.
        if (((MarginTransactionRequest) request).getMarginProcessingLevel().isFullProcessing()) {
            addStation(new ConcentrationStation(result, true));
            addStation(new RateStation(result, true));
            addStation(new MatchingStation(result, true));
            addStation(new AccountRollupStation(result, true));
        }

        addStation(new CashEffect(result));
        // Quantity adjustment sits between the cash effect and the false-flagged group, so under
        // full processing those stations run after it. It is the only station here that the cash
        // workflow lacks.
        addStation(new QuantityAdjustStation(result));

        if (((MarginTransactionRequest) request).getMarginProcessingLevel().isFullProcessing()) {
            addStation(new ConcentrationStation(result, false));
            addStation(new RateStation(result, false));
            addStation(new MatchingStation(result, false));
            addStation(new AccountRollupStation(result, false));
            addStation(new EffectCalculationStation(result));
            addStation(new SMAEffect(result));
            // The day-trade check reads the account from the request, and it is reached only under
            // full processing.
            if (request.getAccount().isDayTradeAccount()) {
                addStation(new DayTradeBuyingPowerEffect(result));
            }
        }
    }
}
