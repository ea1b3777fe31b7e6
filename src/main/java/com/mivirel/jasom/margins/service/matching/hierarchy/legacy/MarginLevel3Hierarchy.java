/*
 * Gives legacy margin level 3 eight strategy types: init sets the inherited matchingTypes to level
 * 2's four types followed by the call and put forms of the debit and credit spreads.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.legacy;

import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.CashCoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredCall;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.CreditSpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.CreditSpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.DebitSpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.DebitSpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.ShortAgainstBox;

import static com.google.common.collect.ImmutableSet.of;

public class MarginLevel3Hierarchy extends Hierarchy {

    @Override
    protected void init() {
        // The set iterates in the order written here, and repeated entries are ignored. This is a
        // superset of legacy level 2, but it has none of the butterfly, condor, box or iron types
        // from the other package's level 3.
        matchingTypes = of(ShortAgainstBox.class,
                CashCoveredPut.class,
                CoveredCall.class,
                CoveredPut.class,
                DebitSpreadWithCalls.class,
                DebitSpreadWithPuts.class,
                CreditSpreadWithCalls.class,
                CreditSpreadWithPuts.class);
    }
}
