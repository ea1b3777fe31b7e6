/*
 * Holds the widest strategy list in this package: init fills the inherited matchingTypes with
 * twelve strategy classes. These are the two used by levels 0 to 2 plus the butterfly, condor,
 * box, iron, debit-spread and credit-spread types, each call and put form listed separately.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.iramargin;

import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.CashCoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredCall;
import com.mivirel.jasom.margins.service.matching.strategy.CreditSpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.CreditSpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.DebitSpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.DebitSpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.LongButterflySpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.LongButterflySpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.LongCondorSpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.LongCondorSpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.ShortBoxSpread;
import com.mivirel.jasom.margins.service.matching.strategy.ShortIronSpread;

import static com.google.common.collect.ImmutableSet.of;

public class MarginLevel3Hierarchy extends Hierarchy {

    @Override
    protected void init() {
        // Guava's ImmutableSet iterates in the order written here and ignores repeated entries, so
        // listing a class twice has no effect. A null element would throw NullPointerException
        // when init runs. Unlike legacy MarginLevel3Hierarchy, this set has neither
        // ShortAgainstBox nor CoveredPut.
        matchingTypes = of(CashCoveredPut.class,
                CoveredCall.class,
                LongButterflySpreadWithCalls.class,
                LongButterflySpreadWithPuts.class,
                LongCondorSpreadWithCalls.class,
                LongCondorSpreadWithPuts.class,
                ShortBoxSpread.class,
                ShortIronSpread.class,
                DebitSpreadWithCalls.class,
                DebitSpreadWithPuts.class,
                CreditSpreadWithCalls.class,
                CreditSpreadWithPuts.class);
    }
}
