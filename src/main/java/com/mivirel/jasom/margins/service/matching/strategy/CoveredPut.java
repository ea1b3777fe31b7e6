/*
 * Names the covered-put pairing as its own type; AbstractCovered adds only a constructor, so the
 * requirement logic is whatever Strategy supplies.
 */
package com.mivirel.jasom.margins.service.matching.strategy;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.flattening.HashBag;

/**
 * A short put covered by short stock.
 */
public class CoveredPut extends AbstractCovered {

    /**
     * Passes the four arguments to AbstractCovered unchanged.
     */
    public CoveredPut(int totalUnderlyingUnit, HashBag<Component> components, Security underlying, boolean allowNaked) {
        super(totalUnderlyingUnit, components, underlying, allowNaked);
    }
}
