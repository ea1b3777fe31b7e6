package com.mivirel.jasom.margins.service.matching.strategy;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.flattening.HashBag;

/**
 * Stock sold short against the same stock held long: the long stock keeps its requirement and
 * covers the short sale, which owes nothing.
 */
public class ShortAgainstBox extends Strategy {

    public ShortAgainstBox(int totalUnderlyingUnit, HashBag<Component> components, Security underlying, boolean allowNaked) {
        super(totalUnderlyingUnit, components, underlying, allowNaked);
    }

    @Override
    protected void setRequirements() {
        for (ComponentStrategy cs : getStrategies()) {
            if (cs.getItem().isBuy()) {
                copyRequirements(cs);
            } else {
                cs.setRequirements(0d, 0d, 0d);
            }
        }
    }
}
