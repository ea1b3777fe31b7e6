/*
 * Assembles the station sequence for a stock transaction on a cash account. The pricing stage
 * works on the current account before any effect is applied. CashEffect and then
 * QuantityAdjustStation change the result; the latter merges the traded position into the
 * projected account and adjusts cash from the transaction.
 */
package com.mivirel.jasom.margins.service.sequencer.workflow.transactionrequest.cash;

import com.mivirel.jasom.margins.service.domain.MarginRequest;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.MarginTransactionRequest;
import com.mivirel.jasom.margins.service.sequencer.stations.AccountRollupStation;
import com.mivirel.jasom.margins.service.sequencer.stations.CashEffect;
import com.mivirel.jasom.margins.service.sequencer.stations.ConcentrationStation;
import com.mivirel.jasom.margins.service.sequencer.stations.DefaultValueStation;
import com.mivirel.jasom.margins.service.sequencer.stations.EffectCalculationStation;
import com.mivirel.jasom.margins.service.sequencer.stations.InitializationStation;
import com.mivirel.jasom.margins.service.sequencer.stations.MatchingStation;
import com.mivirel.jasom.margins.service.sequencer.stations.PricingStation;
import com.mivirel.jasom.margins.service.sequencer.stations.QuantityAdjustStation;
import com.mivirel.jasom.margins.service.sequencer.stations.RateStation;
import com.mivirel.jasom.margins.service.sequencer.workflow.Workflow;

/**
 * This is the cash-transaction workflow plus QuantityAdjustStation. With full processing,
 * concentration, rates, matching and rollup run with true before the cash and quantity effects and with
 * false after them.
 */
public class StockTransactionCashAccountRequest extends Workflow {

    public StockTransactionCashAccountRequest(MarginRequest request, MarginResult result) {
        super(request, result);
    }

    @Override
    protected void init() {
        addStation(new InitializationStation(result, request));
        addStation(new DefaultValueStation(result));
        addStation(new PricingStation(result));
        // The request must be a MarginTransactionRequest, or this cast fails while the sequence is
        // being built.
        if(((MarginTransactionRequest) request).getMarginProcessingLevel().isFullProcessing())
        {
            addStation(new ConcentrationStation(result, true));
            addStation(new RateStation(result, true));
            addStation(new MatchingStation(result, true));
            addStation(new AccountRollupStation(result, true));
        }
        addStation(new CashEffect(result));
        // QuantityAdjustStation casts the result's transaction to StockTransaction, so this
        // workflow relies on the result holding one.
        addStation(new QuantityAdjustStation(result));
        // The level is read a second time; without full processing the sequence ends after
        // QuantityAdjustStation, five stations in all.
        if(((MarginTransactionRequest) request).getMarginProcessingLevel().isFullProcessing())
        {
            addStation(new ConcentrationStation(result, false));
            addStation(new RateStation(result, false));
            addStation(new MatchingStation(result, false));
            addStation(new AccountRollupStation(result, false));
            // Effect calculation is the last station and is added only under full processing.
            addStation(new EffectCalculationStation(result));
        }
    }

}
