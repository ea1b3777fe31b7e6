package com.mivirel.jasom.margins.service.matching.strategy;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.flattening.HashBag;

/**
 * A short put secured by cash: no margin requirement, a cash requirement of strike × multiplier
 * per contract (the max loss rule).
 */
public class CashCoveredPut extends Strategy {

    public CashCoveredPut(int totalUnderlyingUnit, HashBag<Component> components, Security underlying, boolean allowNaked) {
        super(totalUnderlyingUnit, components, underlying, allowNaked);
    }

    @Override
    protected void setRequirements() {
        ComponentStrategy cs = getComponentStrategy();
        cs.setRequirements(0d, 0d, 0d);
        cs.createCashRequirement(cs.getMaxLossRule());
    }
}
