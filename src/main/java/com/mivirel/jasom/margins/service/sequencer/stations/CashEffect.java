package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.domain.MarginResult;

/**
 * The transaction's cash effect, applied to the projected account.
 */
public class CashEffect extends PortfolioEffect {

    public CashEffect(MarginResult marginResult) {
        super(marginResult);
    }

    @Override
    protected void apply() {
        getMarginResult().getTransaction().cashEffect(getMarginResult().getProjectedAccount());
    }
}
