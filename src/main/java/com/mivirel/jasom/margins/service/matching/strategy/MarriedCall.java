/*
 * Names the married-call pairing as its own type; AbstractMarried adds only a constructor, so the
 * requirement logic is whatever Strategy supplies.
 */
package com.mivirel.jasom.margins.service.matching.strategy;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.flattening.HashBag;

/**
 * A long call protecting short stock.
 */
public class MarriedCall extends AbstractMarried {

    /**
     * Passes the four arguments to AbstractMarried unchanged.
     */
    public MarriedCall(int totalUnderlyingUnit, HashBag<Component> components, Security underlying, boolean allowNaked) {
        super(totalUnderlyingUnit, components, underlying, allowNaked);
    }
}
