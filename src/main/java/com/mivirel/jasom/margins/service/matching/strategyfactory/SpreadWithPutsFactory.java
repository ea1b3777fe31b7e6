/*
 * Chooses which put-based strategy to build from a group of matched components. Short puts drive
 * the matching, and each short is paired with long puts found by the short leg's strike.
 * createStrategy then classifies the group as a debit or credit put spread, a married or covered
 * put, a conversion, a reverse conversion or a collar. init declares the strategy types this
 * factory can produce and the side ratio.
 */
package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.flattening.HashBag;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.strategy.Collar;
import com.mivirel.jasom.margins.service.matching.strategy.Conversion;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredPut;
import com.mivirel.jasom.margins.service.matching.strategy.CreditSpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.DebitSpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.MarriedPut;
import com.mivirel.jasom.margins.service.matching.strategy.ReverseConversion;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

public class SpreadWithPutsFactory extends AbstractSpreadFactory {

    @Override
    protected void init() {
        // Strategy classes this factory can yield; each one corresponds to one branch of
        // createStrategy.
        matchTypes = ImmutableList.of(
            DebitSpreadWithPuts.class,
            CreditSpreadWithPuts.class,
            CoveredPut.class,
            MarriedPut.class,
            ReverseConversion.class,
            Conversion.class,
            Collar.class);

        // Both sides are weighted 1 to 1.
        ratio = new double[]{1, 1};

    }

    /**
     * Relies on the key iteration order of the bag: the first key decides buy or sell and the
     * second key decides whether the pair is an option spread. So at least two keys must exist,
     * and a third one when size is not 2.
     */
    @Override
    protected Strategy createStrategy(final int totalUnderlyingUnit,
            final HashBag<Component> components, final Security underlying, final boolean allowNaked) {

        Iterator<Component> iterator = components.keySet().iterator();
        Component component0 = iterator.next();
        Component component1 = iterator.next();
        // With two components, an option as the second key gives a debit spread if the first key
        // is a buy and a credit spread if not. A non-option second key gives a married put for a
        // buying first key, else a covered put. Otherwise the third key decides: a sell gives a
        // reverse conversion. A buy gives a conversion when the first two keys have equal strikes
        // and a collar when they differ; the strikes are compared with == on the values
        // getComponentStrike returns.
        return
            components.size() == 2 ?
                (component1.getSecurity().isOption()) ?
                    (component0.isBuy() ?
                        new DebitSpreadWithPuts(totalUnderlyingUnit, components, underlying, allowNaked)
                        :
                        new CreditSpreadWithPuts(totalUnderlyingUnit, components, underlying, allowNaked)
                    )
                    :
                    (component0.isBuy() ?
                        new MarriedPut(totalUnderlyingUnit, components, underlying, allowNaked)
                        :
                        new CoveredPut(totalUnderlyingUnit, components, underlying, allowNaked)
                    )
                :
                (iterator.next().isBuy()) ?
                    component0.getComponentStrike(underlying) == component1.getComponentStrike(underlying) ?
                        new Conversion(totalUnderlyingUnit, components, underlying, allowNaked)
                        :
                        new Collar(totalUnderlyingUnit, components, underlying, allowNaked)
                    :
                    new ReverseConversion(totalUnderlyingUnit, components, underlying, allowNaked)
            ;

    }


    /**
     * Matching needs at least one short put and one long put; with either one missing there is
     * nothing to pair.
     */
    @Override
    protected boolean hasEnoughToMatch(final StrategyList strategies) {
        return (strategies.hasShortPut() && strategies.hasLongPut());
    }

    /**
     * Short puts are the side that is walked first.
     */
    @Override
    protected Iterator<Strategy> getMatchingList(final StrategyList strategies) {
        return strategies.getShortPutIterator();
    }

    /**
     * Long put candidates for a given short are looked up by that short strategy's component
     * strike.
     */
    @Override
    protected Iterator<Strategy> getLongSideList(final StrategyList strategies, final Strategy strategy1) {
        return strategies.getLongPutIterator(strategy1.getComponentStrategy().getComponentStrike());
    }
}
