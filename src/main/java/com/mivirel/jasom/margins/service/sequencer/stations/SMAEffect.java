package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.Effect;
import com.mivirel.jasom.margins.service.domain.MarginResult;

/**
 * The transaction's SMA effect and requirement reallocation, which together move the projected
 * SMA. It must run before DayTradeBuyingPowerEffect, which reads the reallocation.
 */
public class SMAEffect extends PortfolioEffect {

    public SMAEffect(MarginResult marginResult) {
        super(marginResult);
    }

    @Override
    protected void apply() {
        getMarginResult().getTransaction().sMAEffect(getMarginResult());
        Effect effect = getMarginResult().getTransaction().getEffect();
        getMarginResult().getProjectedAccount().getAccountBalance().addSmaAmount(
                DoubleMath.add(effect.getDeltaSMA(), effect.getRequirementReallocation()));
    }
}
