/*
 * Permission level listing nine strategy classes. MarginLevel2Hierarchy lists the same nine, so
 * margin levels 1 and 2 match alike. None of the nine is in froTypes, so isAllowedType returns
 * false for any class when isFRO is true.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.advanced;

import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.CashCoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.Collar;
import com.mivirel.jasom.margins.service.matching.strategy.Conversion;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredCall;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.MarriedCall;
import com.mivirel.jasom.margins.service.matching.strategy.MarriedPut;
import com.mivirel.jasom.margins.service.matching.strategy.ReverseConversion;
import com.mivirel.jasom.margins.service.matching.strategy.ShortAgainstBox;
import com.google.common.collect.ImmutableSet;

public class MarginLevel1Hierarchy extends Hierarchy {
    @Override protected void init() {
        // Adds Conversion, Collar, ReverseConversion, CoveredCall, CoveredPut, MarriedCall and
        // MarriedPut to the two classes of MarginLevel0Hierarchy. Naked is absent, so isAllowNaked
        // returns false.
        matchingTypes =  ImmutableSet.<Class<? extends Strategy>>of(
                ShortAgainstBox.class,
                CashCoveredPut.class,
                Conversion.class,
                Collar.class,
                ReverseConversion.class,
                CoveredCall.class,
                CoveredPut.class,
                MarriedCall.class,
                MarriedPut.class
        );
    }
}
