package com.mivirel.jasom.margins.service.matching.strategy;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.flattening.HashBag;

/**
 * A short put and a long call at the higher strike with a short call and a long put at the lower
 * one: the iron spread case where both widths are equal, so it owes the width × units.
 */
public class ShortBoxSpread extends ShortIronSpread {

    public ShortBoxSpread(int totalUnderlyingUnit, HashBag<Component> components, Security underlying, boolean allowNaked) {
        super(totalUnderlyingUnit, components, underlying, allowNaked);
    }
}
