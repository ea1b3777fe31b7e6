/*
 * Permission level listing twenty strategy classes. It is the only level in this package whose set
 * contains Naked, so isAllowNaked returns true only here. Every class in froTypes appears in this
 * set, so any froTypes class passes a check with isFRO set. Classes outside froTypes, such as
 * Collar, still fail that check.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.advanced;

import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.Collar;
import com.mivirel.jasom.margins.service.matching.strategy.Conversion;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredCall;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.CreditSpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.CreditSpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.DebitSpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.DebitSpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.LongButterflySpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.LongButterflySpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.LongCondorSpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.LongCondorSpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.MarriedCall;
import com.mivirel.jasom.margins.service.matching.strategy.MarriedPut;
import com.mivirel.jasom.margins.service.matching.strategy.Naked;
import com.mivirel.jasom.margins.service.matching.strategy.ReverseConversion;
import com.mivirel.jasom.margins.service.matching.strategy.ShortAgainstBox;
import com.mivirel.jasom.margins.service.matching.strategy.ShortBoxSpread;
import com.mivirel.jasom.margins.service.matching.strategy.ShortIronSpread;
import com.mivirel.jasom.margins.service.matching.strategy.ShortStraddle;
import com.google.common.collect.ImmutableSet;

public class MarginLevel4Hierarchy extends Hierarchy {
    @Override protected void init() {
        // Compared with MarginLevel3Hierarchy, this set adds ShortStraddle and Naked but omits
        // CashCoveredPut. isAllowedType(CashCoveredPut, false) is therefore false here although it
        // is true at levels 0 to 3. isAllowedType(ShortStraddle, true) is true because both sets
        // hold that class.
        matchingTypes =  ImmutableSet.<Class<? extends Strategy>>of(
                ShortAgainstBox.class,
                LongButterflySpreadWithCalls.class,
                LongButterflySpreadWithPuts.class,
                LongCondorSpreadWithCalls.class,
                LongCondorSpreadWithPuts.class,
                ShortBoxSpread.class,
                ShortIronSpread.class,
                Conversion.class,
                Collar.class,
                ReverseConversion.class,
                CoveredCall.class,
                CoveredPut.class,
                MarriedCall.class,
                MarriedPut.class,
                DebitSpreadWithCalls.class,
                DebitSpreadWithPuts.class,
                CreditSpreadWithCalls.class,
                CreditSpreadWithPuts.class,
                ShortStraddle.class,
                Naked.class
        );
    }
}
