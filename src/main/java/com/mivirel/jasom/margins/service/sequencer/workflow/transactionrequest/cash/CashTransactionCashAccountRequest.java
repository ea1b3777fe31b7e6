/*
 * Assembles the station sequence for a cash transaction on a cash account, using the request and
 * result held by Workflow. Initialization, default values, pricing and CashEffect are always
 * added. The request's processing level decides whether the concentration, rate, matching and
 * rollup passes and the effect calculation are added around CashEffect.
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
import com.mivirel.jasom.margins.service.sequencer.stations.RateStation;
import com.mivirel.jasom.margins.service.sequencer.workflow.Workflow;

public class CashTransactionCashAccountRequest extends Workflow {

    public CashTransactionCashAccountRequest(MarginRequest request, MarginResult result) {
        super(request, result);
    }

    @Override
    protected void init() {
        // Only the initialization station receives the request; every later station works from the
        // shared result alone.
        addStation(new InitializationStation(result, request));
        addStation(new DefaultValueStation(result));
        // PricingStation prices the current account's components, and it is added ahead of
        // CashEffect.
        addStation(new PricingStation(result));
        // The cast fails during init() if the request is not a MarginTransactionRequest. Full
        // processing runs concentration, rates, matching and rollup once with true before CashEffect and
        // once with false after it, then effect calculation.
        if(((MarginTransactionRequest) request).getMarginProcessingLevel().isFullProcessing())
        {
            addStation(new ConcentrationStation(result, true));
            addStation(new RateStation(result, true));
            addStation(new MatchingStation(result, true));
            addStation(new AccountRollupStation(result, true));
        }
        // Added at every processing level, so without full processing the sequence has four
        // stations.
        addStation(new CashEffect(result));
        if(((MarginTransactionRequest) request).getMarginProcessingLevel().isFullProcessing())
        {
            addStation(new ConcentrationStation(result, false));
            addStation(new RateStation(result, false));
            addStation(new MatchingStation(result, false));
            addStation(new AccountRollupStation(result, false));
            // Effect calculation is added only under full processing, after the second pass.
            addStation(new EffectCalculationStation(result));
        }
    }
}
