/*
 * Permission level allowing only CashCoveredPut. That class is not in froTypes, so isAllowedType
 * returns false for every class when isFRO is true. isAllowNaked also returns false.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.advanced;

import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.CashCoveredPut;
import com.google.common.collect.ImmutableSet;

public class CashLevel0Hierarchy extends Hierarchy {
    @Override protected void init() {
        matchingTypes = ImmutableSet.<Class<? extends Strategy>>of(
                CashCoveredPut.class
        );
    }
}
