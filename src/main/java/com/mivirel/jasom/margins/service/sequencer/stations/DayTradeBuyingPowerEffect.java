package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.MarginResult;

/**
 * The transaction's day trading buying power effect, applied to the projected account as an
 * order's is.
 */
public class DayTradeBuyingPowerEffect extends PortfolioEffect {

    public DayTradeBuyingPowerEffect(MarginResult marginResult) {
        super(marginResult);
    }

    @Override
    protected void apply() {
        getMarginResult().getTransaction().dayTradeBuyingPowerEffect(getMarginResult());
        Account account = getMarginResult().getProjectedAccount();
        account.getTradingFundsType().getMethods().applyDTBPValues(account, getMarginResult().getTransaction().getEffect());
    }
}
