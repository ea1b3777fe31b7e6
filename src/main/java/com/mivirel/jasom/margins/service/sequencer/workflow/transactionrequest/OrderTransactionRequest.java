package com.mivirel.jasom.margins.service.sequencer.workflow.transactionrequest;

import com.mivirel.jasom.margins.service.domain.MarginRequest;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.sequencer.stations.AccountRollupStation;
import com.mivirel.jasom.margins.service.sequencer.stations.ConcentrationStation;
import com.mivirel.jasom.margins.service.sequencer.stations.DefaultValueStation;
import com.mivirel.jasom.margins.service.sequencer.stations.InitializationStation;
import com.mivirel.jasom.margins.service.sequencer.stations.MatchingStation;
import com.mivirel.jasom.margins.service.sequencer.stations.OrderEffect;
import com.mivirel.jasom.margins.service.sequencer.stations.PricingStation;
import com.mivirel.jasom.margins.service.sequencer.stations.RateStation;
import com.mivirel.jasom.margins.service.sequencer.workflow.Workflow;

/**
 * The what-if of a new order, for margin and cash accounts: the order joins the open orders
 * (InitializationStation) and its effect comes out of the projection of all of them.
 */
public class OrderTransactionRequest extends Workflow {

    public OrderTransactionRequest(MarginRequest request, MarginResult result) {
        super(request, result);
    }

    @Override
    protected void init() {
        addStation(new InitializationStation(result, request));
        addStation(new DefaultValueStation(result));
        addStation(new PricingStation(result));
        addStation(new ConcentrationStation(result, true));
        addStation(new RateStation(result, true));
        addStation(new MatchingStation(result, true));
        addStation(new AccountRollupStation(result, true));
        addStation(new AccountRollupStation(result, false));
        addStation(new OrderEffect(result));
    }
}
