/*
 * Names the reverse-conversion grouping as its own type; it adds no code, so its behaviour is the
 * AbstractConversionCollar logic it shares with Collar and Conversion.
 */
package com.mivirel.jasom.margins.service.matching.strategy;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.flattening.HashBag;

/**
 * Short stock, a short put and a long call.
 */
public class ReverseConversion extends AbstractConversionCollar {

    /**
     * Passes the four arguments to AbstractConversionCollar unchanged.
     */
    public ReverseConversion(int totalUnderlyingUnit, HashBag<Component> components, Security underlying, boolean allowNaked) {
        super(totalUnderlyingUnit, components, underlying, allowNaked);
    }
}
