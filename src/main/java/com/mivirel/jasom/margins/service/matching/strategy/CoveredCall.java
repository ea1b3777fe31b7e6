/*
 * Names the covered-call pairing as its own type; AbstractCovered adds only a constructor, so the
 * requirement logic is whatever Strategy supplies.
 */
package com.mivirel.jasom.margins.service.matching.strategy;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.flattening.HashBag;

/**
 * A short call covered by long stock.
 */
public class CoveredCall extends AbstractCovered {

    /**
     * Passes the four arguments to AbstractCovered unchanged.
     */
    public CoveredCall(int totalUnderlyingUnit, HashBag<Component> components, Security underlying, boolean allowNaked) {
        super(totalUnderlyingUnit, components, underlying, allowNaked);
    }
}
