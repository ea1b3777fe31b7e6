package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.domain.MarginResult;

/**
 * The transaction's day trading buying power effect.
 */
public class DayTradeBuyingPowerEffect extends PortfolioEffect {

    public DayTradeBuyingPowerEffect(MarginResult marginResult) {
        super(marginResult);
    }

    @Override
    protected void apply() {
        getMarginResult().getTransaction().dayTradeBuyingPowerEffect(getMarginResult());
    }
}
