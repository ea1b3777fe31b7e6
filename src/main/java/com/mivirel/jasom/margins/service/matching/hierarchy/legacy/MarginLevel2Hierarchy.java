/*
 * Gives legacy margin level 2 four strategy types: init sets the inherited matchingTypes to
 * ShortAgainstBox, CashCoveredPut, CoveredCall and CoveredPut, in that order.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.legacy;

import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.CashCoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredCall;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.ShortAgainstBox;

import static com.google.common.collect.ImmutableSet.of;

public class MarginLevel2Hierarchy extends Hierarchy {

    @Override
    protected void init() {
        // This set is the same as level 1's, so changing the strategies of one level means editing
        // both files.
        matchingTypes = of(ShortAgainstBox.class,
                CashCoveredPut.class,
                CoveredCall.class,
                CoveredPut.class);
    }
}
