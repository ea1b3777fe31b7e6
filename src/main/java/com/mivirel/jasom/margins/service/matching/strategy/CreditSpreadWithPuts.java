/*
 * Marks a put spread as credit, which makes AbstractSpread.setRequirements price the short leg by
 * strike width instead of leaving the inherited requirements.
 */
package com.mivirel.jasom.margins.service.matching.strategy;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.flattening.HashBag;

/**
 * A short put with a long put of a lower strike.
 */
public class CreditSpreadWithPuts extends AbstractSpread {

    public CreditSpreadWithPuts(int totalUnderlyingUnit, HashBag<Component> components, Security underlying, boolean allowNaked) {
        super(totalUnderlyingUnit, components, underlying, allowNaked);
    }

    /**
     * True sends each short leg through setPerUnit; with strikes 40 and 45, getSpread gives 5,
     * times the leg's multiplier factor.
     */
    @Override
    public boolean isCredit() {
        return true;
    }
}
