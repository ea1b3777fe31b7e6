package com.mivirel.jasom.margins.service.matching.strategy;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.AbstractOption;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.flattening.HashBag;

/**
 * A short straddle or strangle with a long call above and a long put below it. Only one side can
 * lose, so the short call owes the wider of the two strike widths × units and the other legs
 * nothing.
 */
public class ShortIronSpread extends Strategy {

    public ShortIronSpread(int totalUnderlyingUnit, HashBag<Component> components, Security underlying, boolean allowNaked) {
        super(totalUnderlyingUnit, components, underlying, allowNaked);
    }

    @Override
    protected void setRequirements() {
        super.setRequirements();
        double callWidth = 0d, putWidth = 0d;
        ComponentStrategy shortCall = null;
        for (ComponentStrategy cs : getStrategies()) {
            Component item = cs.getItem();
            double strike = item.isBuy() ? cs.getComponentStrike() : -cs.getComponentStrike();
            if (((AbstractOption<?>) item.getSecurity()).isPut()) {
                putWidth = DoubleMath.sub(putWidth, strike);
            } else {
                callWidth = DoubleMath.add(callWidth, strike);
                if (!item.isBuy()) {
                    shortCall = cs;
                }
            }
        }
        if (shortCall != null) {
            setPerUnit(shortCall, DoubleMath.mul(Math.max(callWidth, putWidth),
                    shortCall.getMultiplierDivideByPercentageDivideByRatio()), false);
        }
    }
}
