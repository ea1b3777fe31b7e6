package com.mivirel.jasom.margins.service.matching.strategy;

import com.mivirel.jasom.margins.service.domain.AbstractOption;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.domain.Underlying;
import com.mivirel.jasom.margins.service.flattening.HashBag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One component left unmatched. A long item without margin value (an option, a non-marginable
 * security) is paid in full and owes nothing; anything else owes the item's own requirements.
 */
public class Naked extends Strategy {

    public Naked(int totalUnderlyingUnit, HashBag<Component> components, Security underlying, boolean allowNaked) {
        super(totalUnderlyingUnit, components, underlying, allowNaked);
    }

    @Override
    public boolean isNakedStrategy() {
        return true;
    }

    @Override
    protected StrategyType findType() {
        Component item = getComponentStrategy().getItem();
        if (!item.getSecurity().isOption()) {
            return item.isBuy() ? StrategyType.LongUnderlying : StrategyType.ShortUnderlying;
        }
        return item.isBuy() ? StrategyType.Unallocated
                : ((AbstractOption<?>) item.getSecurity()).isPut() ? StrategyType.NakedPut : StrategyType.NakedCall;
    }

    @Override
    protected void setRequirements() {
        ComponentStrategy cs = getComponentStrategy();
        if (cs.getItem().isBuy() && !cs.getItem().hasMarginValue()) {
            cs.setRequirements(0d, 0d, 0d);
        } else {
            copyRequirements(cs);
        }
    }

    /**
     * One part per deliverable of an option without a single underlying, each on the whole
     * quantity; the requirements stay on the first part so they count once. The parts take over
     * the quantity, which this strategy gives up.
     */
    @SuppressWarnings("rawtypes")
    public Collection<Strategy> splitStrategy() {
        List<Strategy> parts = new ArrayList<Strategy>(2);
        ComponentStrategy cs = getComponentStrategy();
        Security security = cs.getItem().getSecurity();
        if (security.isOption()) {
            for (Underlying underlying : ((AbstractOption<?>) security).getNonCashUnderlyings()) {
                Strategy part = (Strategy) clone();
                part.getComponentStrategy().setUnderlyingSecurity(underlying.getSecurity());
                if (!parts.isEmpty()) {
                    part.getComponentStrategy().setRequirements(0d, 0d, 0d);
                }
                parts.add(part);
            }
            cs.setQuantity(0d);
        }
        return parts;
    }
}
