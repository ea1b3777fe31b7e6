/*
 * Limits this legacy cash level to one strategy type: init sets the inherited matchingTypes to an
 * immutable set of CashCoveredPut.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.legacy;

import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.CashCoveredPut;

import static com.google.common.collect.ImmutableSet.of;

public class CashLevel0Hierarchy extends Hierarchy {

    @Override
    protected void init() {
        matchingTypes = of(CashCoveredPut.class);
    }
}
