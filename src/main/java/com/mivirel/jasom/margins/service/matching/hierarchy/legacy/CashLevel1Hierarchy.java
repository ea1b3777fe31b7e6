/*
 * Gives this legacy cash level two strategy types: init sets the inherited matchingTypes to an
 * immutable set of CoveredCall and CashCoveredPut.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.legacy;

import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.CashCoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredCall;

import static com.google.common.collect.ImmutableSet.of;

public class CashLevel1Hierarchy extends Hierarchy {

    @Override
    protected void init() {
        // CoveredCall comes first, so the set iterates in that order, the reverse of the
        // margin-level lists. The contents match CashLevel2Hierarchy.
        matchingTypes = of(CoveredCall.class,
                CashCoveredPut.class);
    }
}
