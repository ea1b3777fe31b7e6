package com.mivirel.jasom.margins.service.matching.strategy;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.flattening.HashBag;

/**
 * A long call with a short call of a higher strike (or a later long at the same strike).
 */
public class DebitSpreadWithCalls extends AbstractSpread {

    public DebitSpreadWithCalls(int totalUnderlyingUnit, HashBag<Component> components, Security underlying, boolean allowNaked) {
        super(totalUnderlyingUnit, components, underlying, allowNaked);
    }

    @Override
    public boolean isCredit() {
        return false;
    }
}
