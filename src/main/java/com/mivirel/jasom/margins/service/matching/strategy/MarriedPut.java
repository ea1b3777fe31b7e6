/*
 * Names the married-put pairing as its own type; AbstractMarried adds only a constructor, so the
 * requirement logic is whatever Strategy supplies.
 */
package com.mivirel.jasom.margins.service.matching.strategy;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.flattening.HashBag;

/**
 * A long put protecting long stock.
 */
public class MarriedPut extends AbstractMarried {

    /**
     * Passes the four arguments to AbstractMarried unchanged.
     */
    public MarriedPut(int totalUnderlyingUnit, HashBag<Component> components, Security underlying, boolean allowNaked) {
        super(totalUnderlyingUnit, components, underlying, allowNaked);
    }
}
