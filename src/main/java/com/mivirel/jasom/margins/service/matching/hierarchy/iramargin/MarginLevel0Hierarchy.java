/*
 * Limits this level to a single strategy type: init fills the inherited matchingTypes with an
 * immutable set holding only CashCoveredPut.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.iramargin;

import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.CashCoveredPut;

import static com.google.common.collect.ImmutableSet.of;

public class MarginLevel0Hierarchy extends Hierarchy {

    @Override
    protected void init() {
        matchingTypes = of(CashCoveredPut.class);
    }
}
