/*
 * Gives this level two strategy types: init replaces the inherited matchingTypes with an immutable
 * set of CashCoveredPut and CoveredCall.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.iramargin;

import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.CashCoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredCall;

import static com.google.common.collect.ImmutableSet.of;

public class MarginLevel2Hierarchy extends Hierarchy {

    @Override
    protected void init() {
        // This set matches MarginLevel1Hierarchy in this package, so levels 1 and 2 differ only by
        // which enum constant points at them.
        matchingTypes = of(CashCoveredPut.class, CoveredCall.class);
    }
}
