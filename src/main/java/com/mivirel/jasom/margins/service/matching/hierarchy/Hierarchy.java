/*
 * Holds the set of strategy classes that one permission level may match, and answers whether a
 * class, or any class in a list, is allowed. Each subclass fills matchingTypes in init, which the
 * constructor calls, so the set is ready as soon as construction ends. froTypes is assigned by its
 * initializer before that call, and it narrows every check made with isFRO set.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy;

import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.matching.strategy.DebitSpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.DebitSpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.Naked;
import com.mivirel.jasom.margins.service.matching.strategy.ShortStraddle;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

public abstract class Hierarchy {

    protected Set<Class<? extends Strategy>> matchingTypes;

    private Set<Class<? extends Strategy>> froTypes = ImmutableSet.of(DebitSpreadWithCalls.class, DebitSpreadWithPuts.class, ShortStraddle.class, Naked.class);

    public Hierarchy() {
        init();
    }

    protected abstract void init();


    /**
     * Returns true at the first allowed class, so an empty list gives false.
     */
    public boolean isAllowedType(List<Class<? extends Strategy>> strategyClasses, boolean isFRO) {
        for (Class<? extends Strategy> strategyClass: strategyClasses) {
            if (isAllowedType(strategyClass, isFRO)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With isFRO set, both sets must hold the class: CreditSpreadWithCalls then fails even where
     * matchingTypes lists it, while DebitSpreadWithCalls passes.
     */
    public boolean isAllowedType(Class<? extends Strategy> strategyClass, boolean isFRO) {

        return (matchingTypes.contains(strategyClass) && (!isFRO || froTypes.contains(strategyClass)));

    }

    public boolean isAllowNaked() {
        return matchingTypes.contains(Naked.class);
    }

}
