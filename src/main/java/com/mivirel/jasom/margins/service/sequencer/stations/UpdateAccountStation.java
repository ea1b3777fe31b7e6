package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.MarginTransactionUpdateRequest;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.matching.StrategyGroupSet;

/**
 * Commits the transaction into the update request's result: the projected account and its
 * position strategies become the current ones, and a fresh projection of them is started for the
 * open orders.
 */
public class UpdateAccountStation extends PortfolioEffect {

    private final MarginTransactionUpdateRequest updateRequest;

    public UpdateAccountStation(MarginResult marginResult, MarginTransactionUpdateRequest updateRequest) {
        super(marginResult);
        this.updateRequest = updateRequest;
    }

    @Override
    protected void apply() {
        MarginResult result = updateRequest.getResult();
        Account account = result.getProjectedAccount();
        StrategyGroupSet matches = new StrategyGroupSet();
        if (result.getProjectedMatches() != null)
            for (Strategy strategy : result.getProjectedMatches())
                if (strategy.getFlattenOrder() == null)
                    matches.add(strategy);
        result.setCurrentAccount(account);
        result.setCurrentMatches(matches);
        result.setProjectedAccount((Account) account.clone());
        result.setProjectedMatches(new StrategyGroupSet());
    }
}
