/*
 * Gives this level two strategy types: init replaces the inherited matchingTypes with an immutable
 * set of CashCoveredPut and CoveredCall.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.iramargin;

import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.CashCoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredCall;

import static com.google.common.collect.ImmutableSet.of;

public class MarginLevel1Hierarchy extends Hierarchy {

    @Override
    protected void init() {
        // This set matches MarginLevel2Hierarchy in this package, but the two are separate, so
        // editing one leaves the other unchanged.
        matchingTypes = of(CashCoveredPut.class, CoveredCall.class);
    }
}
