package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.matching.StrategyGroupSet;

import java.util.List;

/**
 * Brings back the open orders' strategies of the earlier projection on the underlyings the
 * transaction leaves alone, so those orders keep what they flatten and create.
 */
public class FlattenCreationStation extends PortfolioEffect {

    private final StrategyGroupSet existingProjectedMatches;

    public FlattenCreationStation(MarginResult marginResult, StrategyGroupSet existingProjectedMatches) {
        super(marginResult);
        this.existingProjectedMatches = existingProjectedMatches;
    }

    @Override
    protected void apply() {
        MarginResult result = getMarginResult();
        List<String> affectedCusips = result.getTransaction().getAffectedCusips();
        for (String cusip : existingProjectedMatches.getCusips()) {
            if (affectedCusips.contains(cusip))
                continue;
            for (Strategy strategy : existingProjectedMatches.getByCusip(cusip))
                if (strategy.getFlattenOrder() != null)
                    result.getProjectedMatches().add(strategy);
        }
    }
}
