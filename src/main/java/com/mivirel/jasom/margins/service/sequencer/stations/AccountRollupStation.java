package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.domain.SubAccount;

import java.util.Set;

/**
 * Sums the current (or projected) account into its sub-accounts and balance: market values from
 * the positions, requirements and margin values from the legs of the matched strategies. The
 * balance computes equity, calls and buying power from these sums through the account's methods.
 * Without projected matches the projected account holds the current strategies.
 */
public class AccountRollupStation extends PortfolioEffect {

    private final boolean current;

    public AccountRollupStation(MarginResult marginResult, boolean current) {
        super(marginResult);
        this.current = current;
    }

    @Override
    protected void apply() {
        MarginResult result = getMarginResult();
        Account account = current ? result.getCurrentAccount() : result.getProjectedAccount();
        Set<Strategy> matches = current || result.getProjectedMatches() == null ? result.getCurrentMatches()
                : result.getProjectedMatches();
        Account.TradingFundsType tradingFundsType = account.getTradingFundsType();
        AccountBalance balance = account.getAccountBalance();
        balance.clearValuesMap(tradingFundsType);
        for (SubAccount subAccount : account.getSubAccounts()) {
            subAccount.clearValuesMap(tradingFundsType);
            for (Position position : subAccount.getPositions())
                subAccount.addValues(position);
            if (matches != null)
                for (Strategy strategy : matches)
                    for (ComponentStrategy cs : strategy.getStrategies())
                        // legs of order parts are not held yet
                        if (cs.getItem() instanceof Position && cs.getItem().getSubAccountType() == subAccount.getSubAccountType())
                            subAccount.addValues(cs);
            balance.addValues(subAccount);
        }
    }
}
