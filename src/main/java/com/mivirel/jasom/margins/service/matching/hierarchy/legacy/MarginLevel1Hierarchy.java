/*
 * Gives legacy margin level 1 four strategy types: init sets the inherited matchingTypes to an
 * immutable set with ShortAgainstBox first, then CashCoveredPut, CoveredCall and CoveredPut.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.legacy;

import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.CashCoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredCall;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.ShortAgainstBox;

import static com.google.common.collect.ImmutableSet.of;

public class MarginLevel1Hierarchy extends Hierarchy {

    @Override
    protected void init() {
        // This set matches MarginLevel2Hierarchy in content and order. It extends level 0's set by
        // appending CoveredCall and CoveredPut.
        matchingTypes = of(ShortAgainstBox.class,
                CashCoveredPut.class,
                CoveredCall.class,
                CoveredPut.class);
    }
}
