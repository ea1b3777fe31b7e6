/*
 * Sums the SPAN risk arrays of a commodity's components into one combined array, and keeps a net
 * delta per contract month, split into unallocated, allocated and credit-used amounts. Components
 * enter through addComponentRiskArray or are swapped by updateComponent. After each change,
 * allocations are reset and SPANMarginCalculator.calcCharge recomputes the charge on this object.
 * getOrderEffect clones the commodity, folds an order's array and deltas into the clone, adjusts
 * this original and recharges both. Option flags and an optional intraday rate are maintained
 * alongside.
 */
package com.mivirel.jasom.margins.service.spanmargin;

import com.mivirel.jasom.margins.service.calculator.SPANMarginCalculator;
import com.mivirel.jasom.margins.service.calculator.math.OptionPricingModel;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.rate.caching.FuturesRule;
import com.mivirel.jasom.margins.service.riskbasedmargin.ClassGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CombinedCommodity implements Cloneable {

    private final String name;
    private final int scenarioCount;
    private final double initialMaintenanceRatio;
    private final double intradayRate;

    private SPANRiskArray riskArray; //compressed vertical array

    private boolean hasOption = false;
    /**
     * Starts true, so a commodity with no components counts as holding only long options. Any
     * component that is not a bought option clears it.
     */
    private boolean hasOnlyLongOption = true;
    /**
     * Keyed by contract month in millis, with Long.MAX_VALUE used for a missing month so such
     * entries sort last. Being sorted allows the range lookups below.
     */
    private SortedMap<Long, DeltaValue> deltaMap = new TreeMap<Long, DeltaValue>();
    private Map<Component, SPANRiskArray> components = new HashMap<Component, SPANRiskArray>(2); // risk array per component

    public CombinedCommodity(final String name, final int count, final double ratio, final double intradayRate, final FuturesRule.SOMCalcMethod somCalcMethod) {
        this.name = name;
        scenarioCount = count;
        this.initialMaintenanceRatio = ratio;
        this.intradayRate = intradayRate;
        riskArray = new SPANRiskArray(count, somCalcMethod);
    }

    @Override
    public Object clone() {
        CombinedCommodity result = null;
        try {
            result = (CombinedCommodity) super.clone();
            if (riskArray != null) {
                result.riskArray = (SPANRiskArray) riskArray.clone();
            }
            if (deltaMap != null) {
                result.deltaMap = new TreeMap<Long, DeltaValue>();
                for (Map.Entry<Long, DeltaValue> entry : deltaMap.entrySet()) {
                    result.deltaMap.put(entry.getKey(), (DeltaValue) entry.getValue().clone());
                }
            }
            if (components != null) {
                result.components = new HashMap<Component, SPANRiskArray>(components.size());
                for (Map.Entry<Component, SPANRiskArray> entry : components.entrySet()) {
                    result.components.put(entry.getKey(), (SPANRiskArray) entry.getValue().clone());
                }
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return result;
    }

    public SPANRiskArray getComponentRiskArray(final Component component) {
        return components.get(component);
    }

    public Set<Component> getComponents() {
        return new LinkedHashSet<Component>(ClassGroup.COMPONENT_ORDERING.sortedCopy(components.keySet()));
    }

    /**
     * Each component contributes three things: its array summed into the combined one, its delta
     * under the contract month of the main underlying futures, and its effect on the two option
     * flags.
     */
    public void addComponentRiskArray(final Component component, final SPANRiskArray componentRA) {
        components.put(component, componentRA);
        riskArray.addFrom(componentRA);

        Security futures = component.getSecurity().getMainUnderlyingSecurity();
        addDelta(FuturesSymbolUtil.getContractMonth(futures.getSymbol(), futures.getExpirationDateMillis().longValue()), componentRA.getDelta());

        if (component.getSecurity().isOption()) {
            hasOption = true;
        }
        if (!(component.getSecurity().isOption() && component.isBuy())) {
            hasOnlyLongOption = false;
        }
    }

    public String getName() {
        return name;
    }

    public int getScenarioCount() {
        return scenarioCount;
    }

    public double getInitialMaintenanceRatio() {
        return initialMaintenanceRatio;
    }

    public SPANRiskArray getRiskArray() {
        return riskArray;
    }

    /**
     * Returns whichever key the HashMap iterates first, which is not the sorted order of
     * getComponents. Returns null when there are none.
     */
    public Component getFirstComponent() {
        for (Iterator<Component> iter = components.keySet().iterator(); iter.hasNext();) {
            Component component = iter.next();
            return component;
        }
        return null;
    }

    public double getCharge() {
        return riskArray.getCharge();
    }

    public void addCharge(final double value) {
        riskArray.addCharge(value);
    }

    public double getCredit() {
        return riskArray.getCredit();
    }

    public void addCredit(final double value) {
        riskArray.addCredit(value);
    }

    /**
     * A null month maps to Long.MAX_VALUE, placing undated deltas after every dated month.
     */
    private void addDelta(final Long expirationDateMillis, final double delta) {
        this.addDelta((expirationDateMillis == null ? Long.MAX_VALUE : expirationDateMillis.longValue()), delta);
    }

    /**
     * Creates a zeroed entry on first use and accumulates into unallocated. For example, adding 3
     * and then -1 for one month leaves 2.
     */
    private void addDelta(final long date, final double delta) {
        DeltaValue deltaValue = deltaMap.get(date);
        if (deltaValue == null) {
            deltaValue = new DeltaValue();
            deltaMap.put(date, deltaValue);
        }
        deltaValue.unallocated += delta;
    }

    public DeltaValue getDeltaValue(final long time) {
        return deltaMap.get(time);
    }

    /**
     * Zero on either side means unbounded, and endTime is inclusive through the +1. For example,
     * (0, 100) becomes headMap(101), which includes key 100. Results are TreeMap views, so writes
     * through them reach deltaMap.
     */
    public SortedMap<Long, DeltaValue> getDeltaValue(final long startTime, final long endTime) {
        if (startTime == 0) {
            return (endTime == 0 ? deltaMap : deltaMap.headMap(endTime + 1));
        } else {
            return (endTime == 0 ? deltaMap.tailMap(startTime) : deltaMap.subMap(startTime, endTime + 1));
        }
    }

    public double getFinalRisk() {
        return getFinalRisk(riskArray);
    }

    /**
     * Scales final risk by the ratio. For only-long-option commodities without charge or credit,
     * the result is capped at the option value: final 100, ratio 1.1 and option value 80 give 80
     * instead of 110.
     */
    public double getInitialFinalRisk() {
        double risk = (getFinalRisk() * initialMaintenanceRatio);
        if (hasOnlyLongOption && !riskArray.hasChargeOrCredit()) {
            risk = Math.min(risk, riskArray.getOptionValue());
        }
        return risk;
    }

    private double getFinalRisk(final SPANRiskArray ra) {
        return ra.getFinalRisk();
    }

    /**
     * newFlag is cleared when intraday is not allowed. The rate is written only when the effective
     * flag changes: intradayRate when it turns on, NaN when it turns off.
     */
    protected void calcIntraDayMargin(final boolean oldFlag, boolean newFlag) {
        newFlag &= needIntraday();
        if (oldFlag != newFlag) {
            riskArray.setIntradayRate(newFlag ? intradayRate : Double.NaN);
        }
    }

    private boolean needIntraday() {
        // if charge exists, we can't have intraday margin
        return (!riskArray.hasChargeOrCredit() && !hasOption && !Double.isNaN(intradayRate));
    }

    protected boolean hasOption() {
        return hasOption;
    }

    // **** Update ****
    /**
     * @param oldComponent old position to be removed
     * @param newComponent new position to be added
     */
    protected void updateComponent(final long requestDateMillis, final OptionPricingModel pricingModel,
            final Position oldComponent, final Position newComponent, final boolean oldIntraday) {
        boolean theOldIntraday = oldIntraday && needIntraday(); // track old intraday flag, because intraday can only be reset when needIntraday() unchanged

        // Undoes what addComponentRiskArray did for the old position: the array leaves the map and
        // the sum, and its delta is subtracted from its month.
        SPANRiskArray oldRA = components.remove(oldComponent);
        riskArray.removeFrom(oldRA);
        if (oldRA != null) {
            Security futures = oldComponent.getSecurity().getMainUnderlyingSecurity();
            addDelta(FuturesSymbolUtil.getContractMonth(futures.getSymbol(), futures.getExpirationDateMillis().longValue()),
                    -oldRA.getDelta());
        }

        // qty can be 0.0
        if (newComponent.getSecurityQuantity() != 0.0) {
            addComponentRiskArray(newComponent,
                    SPANMarginCalculator.calcRiskArray(this, newComponent, requestDateMillis, pricingModel));
        }

        // Allocations fold back and the charge clears before calcCharge, so the charge is built
        // from the post-update deltas.
        resetDeltaMap();
        SPANMarginCalculator.calcCharge(this);

        // Only the removed and added positions are examined. A missing old position or a
        // zero-quantity new one is treated as neutral.
        resetHasOption(oldComponent == null ? false : oldComponent.getSecurity().isOption(),
                newComponent.getSecurityQuantity() == 0.0 ? false : newComponent.getSecurity().isOption());

        resetHasOnlyLongOption(
                (oldComponent == null ? true : oldComponent.getSecurity().isOption() && oldComponent.isBuy()),
                (newComponent.getSecurityQuantity() == 0.0 ? true : newComponent.getSecurity().isOption()
                        && newComponent.isBuy()));

        // Old allowance is compared against the requested flag rechecked on the new state. The
        // rate therefore changes only when allowance flips; for example, adding an option under an
        // intraday rate sets it to NaN.
        calcIntraDayMargin(theOldIntraday, oldIntraday);
    }

    /**
     * Gaining an option sets the flag directly. Losing one rescans the remaining components,
     * because another may still be an option.
     */
    private void resetHasOption(final boolean oldFlag, final boolean newFlag) {
        if (oldFlag != newFlag) {
            if (newFlag == false) {
                hasOption = false;
                for (Component component : components.keySet()) {
                    if (component.getSecurity().isOption()) {
                        hasOption = true;
                        return;
                    }
                }
            } else {
                hasOption = true;
            }
        }
    }

    /**
     * If the new position breaks the rule, the flag becomes false. If only the old one broke it,
     * the remaining components are rescanned.
     */
    private void resetHasOnlyLongOption(final boolean oldFlag, final boolean newFlag) {
        if (oldFlag != newFlag) {
            if (newFlag == true) {
                hasOnlyLongOption = true;
                for (Component component : components.keySet()) {
                    if (!(component.getSecurity().isOption() && component.isBuy())) {
                        hasOnlyLongOption = false;
                        return;
                    }
                }
            } else {
                hasOnlyLongOption = false;
            }
        }
    }

    private void resetDeltaMap() {
        riskArray.clearCharge();
        for (DeltaValue entry : deltaMap.values()) {
            entry.resetAllocation();
        }
    }

    protected void resetDeltaForCredit() {
        for (DeltaValue entry : deltaMap.values()) {
            entry.usedForCredit = 0;
        }
    }

    // **** Order handling ****
    protected SPANRiskArray addOrderRiskArray(final long requestDateMillis, final OptionPricingModel pricingModel, final OrderPart orderPart) {
        SPANRiskArray orderNew = SPANMarginCalculator.calcRiskArray(this, orderPart, requestDateMillis, pricingModel);
        components.put(orderPart, orderNew);

        return orderNew;
    }

    public CombinedCommodity getOrderEffect(final CombinedCommodity orderCommodity, final boolean isLimit,
            boolean oldIntraday) {
        boolean theOldIntraday = oldIntraday && needIntraday(); // track old intraday flag
        CombinedCommodity newCC = (CombinedCommodity) clone();

        // add risk arrays of order combinedCommodity to a clone commodity
        newCC.riskArray.addFrom(orderCommodity.getRiskArray());

        // adjust risk array of the original combinedCommodity
        riskArray.adjustWithOrderRiskArray(newCC.getRiskArray(), isLimit);

        // recalculate charge for clone/new commodity and get the delta map,
        // calculate charge for old commodity
        newCC.copyDeltaValues(orderCommodity.deltaMap);
        newCC.resetDeltaMap();
        SPANMarginCalculator.calcCharge(newCC);

        // If the order raises the charge, this object takes the order's full deltas. Otherwise its
        // months are pulled toward the clone's by order type.
        if (newCC.getCharge() > getCharge()) {
            // old one has smaller charge, copy delta map from order commodity
            copyDeltaValues(orderCommodity.deltaMap);
        } else {
            // adjust old delta map with the new one, should change allocated value
            // based on the given order type
            adjustDeltaMap(newCC.deltaMap, isLimit);
        }

        // reset delta map and get charge
        resetDeltaMap();
        SPANMarginCalculator.calcCharge(this);

        // Order flags merge only the way they can move: an order option sets hasOption, and a
        // non-long-option order clears hasOnlyLongOption. The clone then copies both.
        resetHasOption(false, orderCommodity.hasOption());
        resetHasOnlyLongOption(true, orderCommodity.hasOnlyLongOption);
        newCC.hasOption = hasOption;
        newCC.hasOnlyLongOption = hasOnlyLongOption;

        // Allowance is re-read from this object after the merge, but a change is written only into
        // the clone's rate.
        oldIntraday &= needIntraday();
        // adjust intraday
        if (oldIntraday != theOldIntraday) {
            newCC.riskArray.setIntradayRate(oldIntraday ? intradayRate : Double.NaN);
        }

        return newCC;
    }

    /**
     * Each month's total delta, allocated plus unallocated, is added to this map's unallocated
     * amount.
     */
    private void copyDeltaValues(final SortedMap<Long, DeltaValue> sourceDeltaMap) {
        for (Map.Entry<Long, DeltaValue> deltaEntry : sourceDeltaMap.entrySet()) {
            addDelta(deltaEntry.getKey(), deltaEntry.getValue().allocated + deltaEntry.getValue().unallocated);
        }
    }

    /**
     * For a limit order, a month adopts the new values only if the new unallocated magnitude is no
     * larger: original 5 with new 3 takes 3, with new 7 keeps 5. Otherwise unallocated becomes 0
     * when the signs oppose and takes the new value when they agree, while allocated always
     * follows. For example, original 4 with new -2 gives 0.
     */
    private void adjustDeltaMap(final SortedMap<Long, DeltaValue> newDeltaMap, final boolean isLimit) {
        for (Map.Entry<Long, DeltaValue> entry : newDeltaMap.entrySet()) {
            DeltaValue resultDeltaValue = entry.getValue();
            DeltaValue originalDeltaValue = deltaMap.get(entry.getKey());
            if (originalDeltaValue == null) {
                originalDeltaValue = new DeltaValue();
                deltaMap.put(entry.getKey(), originalDeltaValue);
            }
            if (isLimit) {
                if (Math.abs(resultDeltaValue.unallocated) <= Math.abs(originalDeltaValue.unallocated)) {
                    originalDeltaValue.allocated = resultDeltaValue.allocated;
                    originalDeltaValue.unallocated = resultDeltaValue.unallocated;
                }
            } else {
                originalDeltaValue.unallocated = (resultDeltaValue.unallocated * originalDeltaValue.unallocated < 0.0 ? 0.0
                                : resultDeltaValue.unallocated);
                originalDeltaValue.allocated = resultDeltaValue.allocated;
            }
        }
    }

    /**
     * True when credit use points against unallocated, or reaches past it in its own direction,
     * for example unallocated 2 with usedForCredit 3.
     */
    protected boolean needReCalcCredit() {
        for (DeltaValue entry : deltaMap.values()) {
            double unallocated = entry.unallocated; // signed amount
            double usedForCredit = entry.usedForCredit; // signed amount
            if (unallocated * usedForCredit < 0.0
                || (usedForCredit != 0.0 && (usedForCredit > unallocated) == (usedForCredit > 0.0))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the order commodity's own array instance, so both commodities share that object.
     */
    protected SPANRiskArray copyOrderRiskArray(final CombinedCommodity orderCommodity, final OrderPart orderPart) {
        SPANRiskArray orderNew = orderCommodity.getComponentRiskArray(orderPart);
        components.put(orderPart, orderNew);

        return orderNew;
    }

    // **** delta mechanism ****

    public static class DeltaValue implements Cloneable {

        /**
         * Delta not yet allocated. reallocateDelta moves part of it into allocated, while
         * usedForCredit counts credit use without moving anything.
         */
        private double unallocated = 0.0;
        private double allocated = 0.0;
        private double usedForCredit = 0.0;

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public double getUnallocated() {
            return unallocated;
        }

        public double getAllocated() {
            return allocated;
        }

        public double getAvailableForCredit() {
            return unallocated - usedForCredit;
        }

        // return remaining delta
        public double reallocateDelta(double delta) {
            // Only same-sign delta is taken, and the smaller magnitude moves to allocated.
            // Unallocated 5 and delta 3 leaves 2 and returns 0. Unallocated 2 and delta 3 empties
            // it and returns 1.
            if (delta * unallocated > 0.0) { // same direction
                if (unallocated > delta == delta > 0.0) {
                    allocated += delta;
                    unallocated -= delta;
                    delta = 0.0;
                } else {
                    allocated += unallocated;
                    delta -= unallocated;
                    unallocated = 0.0;
                }
            }
            return delta;
        }

        public double reallocateForCredit(double delta) {
            // Follows the reallocateDelta rule, but only usedForCredit grows, and the test is
            // against the whole unallocated amount rather than what remains available.
            if (delta * unallocated > 0.0) { // same direction
                if (unallocated > delta == delta > 0.0) {
                    usedForCredit += delta;
                    delta = 0.0;
                } else {
                    usedForCredit += unallocated;
                    delta -= unallocated;
                }
            }
            return delta;
        }

        /**
         * Keeps the month's total delta while restarting allocation from zero.
         */
        protected void resetAllocation() {
            unallocated += allocated;
            allocated = 0.0;
        }
    }
}
