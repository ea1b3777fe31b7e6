package com.mivirel.jasom.margins.service.sequencer.workflow;

import com.mivirel.jasom.margins.service.domain.MarginBalanceRequest;
import com.mivirel.jasom.margins.service.domain.MarginRequest;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.sequencer.stations.AccountRollupStation;
import com.mivirel.jasom.margins.service.sequencer.stations.ConcentrationStation;
import com.mivirel.jasom.margins.service.sequencer.stations.DefaultValueStation;
import com.mivirel.jasom.margins.service.sequencer.stations.InitializationStation;
import com.mivirel.jasom.margins.service.sequencer.stations.MatchingStation;
import com.mivirel.jasom.margins.service.sequencer.stations.OrderEffect;
import com.mivirel.jasom.margins.service.sequencer.stations.PNRStation;
import com.mivirel.jasom.margins.service.sequencer.stations.PricingStation;
import com.mivirel.jasom.margins.service.sequencer.stations.RateStation;

/**
 * The balances of the current positions, the PNR when asked for, and with projection the effect
 * of the open orders on a projected copy. An order transaction is always projected: it is the
 * what-if of its order, which joins the open orders (InitializationStation).
 */
public class BalanceRequest extends Workflow {

    public BalanceRequest(MarginRequest request, MarginResult result) {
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
        addStation(new PNRStation(result, true));
        addStation(new AccountRollupStation(result, true));
        if (!(request instanceof MarginBalanceRequest) || ((MarginBalanceRequest) request).isIncludesProjected()) {
            addStation(new AccountRollupStation(result, false));
            addStation(new OrderEffect(result));
        }
    }
}
