/*
 * Gives legacy margin level 4 nine strategy types: init sets the inherited matchingTypes to
 * ShortAgainstBox, the covered types, the debit and credit spreads, ShortStraddle and Naked.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.legacy;

import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredCall;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.CreditSpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.CreditSpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.DebitSpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.DebitSpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.Naked;
import com.mivirel.jasom.margins.service.matching.strategy.ShortAgainstBox;
import com.mivirel.jasom.margins.service.matching.strategy.ShortStraddle;

import static com.google.common.collect.ImmutableSet.of;

public class MarginLevel4Hierarchy extends Hierarchy {

    @Override
    protected void init() {
        // Unlike levels 0 to 3, this set has no CashCoveredPut. Measured against level 3, it drops
        // that one class and adds ShortStraddle and Naked at the end.
        matchingTypes = of(ShortAgainstBox.class,
                CoveredCall.class,
                CoveredPut.class,
                DebitSpreadWithCalls.class,
                DebitSpreadWithPuts.class,
                CreditSpreadWithCalls.class,
                CreditSpreadWithPuts.class,
                ShortStraddle.class,
                Naked.class);
    }
}
