/*
 * Permission level allowing CoveredCall and CashCoveredPut, the same two classes as
 * CashLevel1Hierarchy. Neither is in froTypes, so isAllowedType returns false whenever isFRO is
 * true, and isAllowNaked is false.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.advanced;

import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.CashCoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredCall;
import com.google.common.collect.ImmutableSet;

public class CashLevel2Hierarchy extends Hierarchy {
    @Override protected void init() {
        matchingTypes = ImmutableSet.<Class<? extends Strategy>>of(
                CoveredCall.class,
                CashCoveredPut.class
        );
    }
}
