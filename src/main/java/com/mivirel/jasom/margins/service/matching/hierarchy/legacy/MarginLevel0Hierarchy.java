/*
 * Gives legacy margin level 0 two strategy types: init sets the inherited matchingTypes to
 * ShortAgainstBox followed by CashCoveredPut.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.legacy;

import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.CashCoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.ShortAgainstBox;

import static com.google.common.collect.ImmutableSet.of;

public class MarginLevel0Hierarchy extends Hierarchy {

    @Override
    protected void init() {
        matchingTypes = of(ShortAgainstBox.class, CashCoveredPut.class);
    }
}
