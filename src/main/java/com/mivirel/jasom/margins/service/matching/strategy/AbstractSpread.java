package com.mivirel.jasom.margins.service.matching.strategy;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.flattening.HashBag;

import java.util.Objects;

/**
 * Two options of one kind, one long and one short. A debit spread owes nothing (the long leg pays
 * for the short one); a credit spread's short leg owes the strike width × units, or its naked
 * requirement where that is less and naked positions are allowed.
 */
public abstract class AbstractSpread extends Strategy {

    protected AbstractSpread(int totalUnderlyingUnit, HashBag<Component> components, Security underlying, boolean allowNaked) {
        super(totalUnderlyingUnit, components, underlying, allowNaked);
    }

    public abstract boolean isCredit();

    /**
     * The strike width, never negative; 0 for a calendar spread at one strike.
     */
    public double getSpread() {
        return Math.abs(DoubleMath.sub(getComponentStrategy(0).getComponentStrike(), getComponentStrategy(1).getComponentStrike()));
    }

    public boolean isCalendar() {
        return !Objects.equals(getComponentStrategy(0).getItem().getComponentExpireMillis(),
                getComponentStrategy(1).getItem().getComponentExpireMillis());
    }

    @Override
    protected void setRequirements() {
        super.setRequirements();
        if (isCredit()) {
            for (ComponentStrategy cs : getStrategies()) {
                if (!cs.getItem().isBuy()) {
                    setPerUnit(cs, DoubleMath.mul(getSpread(), cs.getMultiplierDivideByPercentageDivideByRatio()), allowNaked);
                }
            }
        }
    }
}
