/*
 * Gives this legacy cash level two strategy types: init sets the inherited matchingTypes to an
 * immutable set of CoveredCall and CashCoveredPut.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.legacy;

import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.CashCoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredCall;

import static com.google.common.collect.ImmutableSet.of;

public class CashLevel2Hierarchy extends Hierarchy {

    @Override
    protected void init() {
        // This set matches CashLevel1Hierarchy in content and order, so the two levels differ only
        // by which enum constant points at them.
        matchingTypes = of(CoveredCall.class,
                CashCoveredPut.class);
    }
}
