package com.mivirel.jasom.margins.service.matching.strategy;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.AbstractOption;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.Requirement;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.flattening.HashBag;

/**
 * A call side (calls, short stock) with a put side (puts, long stock). Only one side can lose, so
 * the legs keep their naked requirements (long options none) except the short options of the side
 * with the lower maintenance requirement, which owe only their premium. Never complex, even with
 * three legs.
 */
public class ShortStraddle extends Strategy {

    public ShortStraddle(int totalUnderlyingUnit, HashBag<Component> components, Security underlying, boolean allowNaked) {
        super(totalUnderlyingUnit, components, underlying, allowNaked);
    }

    @Override
    public boolean isComplexStrategy() {
        return false;
    }

    private static boolean isCallSide(ComponentStrategy cs) {
        Component item = cs.getItem();
        return item.getSecurity().isOption() ? !((AbstractOption<?>) item.getSecurity()).isPut() : !item.isBuy();
    }

    @Override
    protected void setRequirements() {
        double callSide = 0d, putSide = 0d;
        for (ComponentStrategy cs : getStrategies()) {
            if (cs.getItem().isBuy() && cs.getItem().getSecurity().isOption()) {
                cs.setRequirements(0d, 0d, 0d);
                continue;
            }
            copyRequirements(cs);
            Requirement maint = cs.getMaintRequirement();
            if (maint != null) {
                if (isCallSide(cs)) {
                    callSide = DoubleMath.add(callSide, maint.getTotal());
                } else {
                    putSide = DoubleMath.add(putSide, maint.getTotal());
                }
            }
        }
        for (ComponentStrategy cs : getStrategies()) {
            Component item = cs.getItem();
            if (item.getSecurity().isOption() && !item.isBuy() && isCallSide(cs) == callSide < putSide) {
                setPerUnit(cs, DoubleMath.mul(item.getCalculatedPrice(), cs.getComponentMultiplier()), false);
            }
        }
    }
}
