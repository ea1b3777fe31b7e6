/*
 * Permission level allowing ShortAgainstBox and CashCoveredPut. Neither appears in froTypes, so
 * isAllowedType returns false whenever isFRO is true. Naked is absent, so isAllowNaked is false.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.advanced;

import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.CashCoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.ShortAgainstBox;
import com.google.common.collect.ImmutableSet;

public class MarginLevel0Hierarchy extends Hierarchy {
    @Override protected void init() {
        matchingTypes = ImmutableSet.<Class<? extends Strategy>>of(
                ShortAgainstBox.class,
                CashCoveredPut.class
        );
    }
}
