package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.calculator.RequirementHolder;
import com.mivirel.jasom.margins.service.flattening.HashBag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A matched group of legs (ComponentStrategy), one per component, in the order of the components
 * given: highest strike first, stock last. Quantities are kept on the legs; units are underlying
 * units at ratio 1. Each leg carries its own requirements, set by setRequirements, which the
 * strategy types override; the strategy's requirements are their sums.
 */
public abstract class Strategy implements RequirementHolder, Cloneable {

    /**
     * One constant per strategy class, named as the class, plus the types of a naked position.
     */
    public enum StrategyType {
        Unallocated, NakedCall, NakedPut, LongUnderlying, ShortUnderlying, CashCoveredPut, Collar, Conversion,
        CoveredCall, CoveredPut, CreditSpreadWithCalls, CreditSpreadWithPuts, DebitSpreadWithCalls,
        DebitSpreadWithPuts, LongButterflySpreadWithCalls, LongButterflySpreadWithPuts, LongCondorSpreadWithCalls,
        LongCondorSpreadWithPuts, MarriedCall, MarriedPut, ReverseConversion, ShortAgainstBox, ShortBoxSpread,
        ShortIronSpread, ShortStraddle
    }

    /**
     * Whether the legs are positions, positions with order parts, or order parts only.
     */
    public enum MatchForm {
        Position, PositionToOrder, Order
    }

    protected final boolean allowNaked;
    private List<ComponentStrategy> strategies = new ArrayList<ComponentStrategy>(2);
    private HashBag<Strategy> originalStrategies = new HashBag<Strategy>(2);
    private Set<Order> excludeOrders = new HashSet<Order>(1);
    private Order flattenOrder;
    private StrategyType type;
    private boolean cloned;
    private double maintDeficiencyPer100Unit = Double.NaN;

    protected Strategy(int totalUnderlyingUnit, HashBag<Component> components, Security underlying, boolean allowNaked) {
        this.allowNaked = allowNaked;
        for (Map.Entry<Component, Double> entry : components.entrySet()) {
            ComponentStrategy cs = new ComponentStrategy(entry.getKey(), this);
            cs.setRatio(entry.getValue());
            cs.setUnderlyingSecurity(underlying);
            cs.setQuantityFromTotalUnderlyingUnit(totalUnderlyingUnit);
            strategies.add(cs);
        }
        type = findType();
        setRequirements();
    }

    protected StrategyType findType() {
        return StrategyType.valueOf(getClass().getSimpleName());
    }

    /**
     * Default legs: a short option owes nothing (it is covered), a long option owes nothing (it has
     * no margin value), and stock is capped at the strike of the option that is at or in the money
     * at the stock's price, or else copied from the item.
     */
    protected void setRequirements() {
        for (ComponentStrategy cs : strategies) {
            Component item = cs.getItem();
            if (item.getSecurity().isOption()) {
                cs.setRequirements(0d, 0d, 0d);
                continue;
            }
            ComponentStrategy option = null;
            for (ComponentStrategy other : strategies) {
                if (other.getItem().getSecurity().isOption()
                        && (option == null || other.getOutOfTheMoneyAmount(item.getCalculatedPrice()) <= 0d)) {
                    option = other;
                }
            }
            if (option != null && item.getRegTRequirement() != null && item.getMaintRequirement() != null
                    && item.getSRORequirement() != null) {
                cs.capEquityRequirementByStrike(option);
                fillPerUnit(cs);
            } else {
                copyRequirements(cs);
            }
        }
    }

    /**
     * The naked requirements: the item's copied and resized.
     */
    protected static void copyRequirements(ComponentStrategy cs) {
        Component item = cs.getItem();
        if (item.getRegTRequirement() != null) {
            cs.copyRegTRequirement();
        }
        if (item.getMaintRequirement() != null) {
            cs.copyMaintRequirement();
        }
        if (item.getSRORequirement() != null) {
            cs.copySroRequirement();
        }
        fillPerUnit(cs);
    }

    /**
     * Works out the per-unit value at the item's price where the rule left it unset.
     */
    private static void fillPerUnit(ComponentStrategy cs) {
        Component item = cs.getItem();
        for (Requirement r : new Requirement[] { cs.getRegTRequirement(), cs.getMaintRequirement(), cs.getSRORequirement() }) {
            if (r != null && Double.isNaN(r.getPerUnit())) {
                item.getSecurity().setPerUnitRequirement(r, item.getCalculatedPrice(), item);
            }
        }
    }

    /**
     * Sets the per-unit value of the leg's requirements; with orLess the naked one is kept where it
     * is lower.
     */
    protected static void setPerUnit(ComponentStrategy cs, double perUnit, boolean orLess) {
        copyRequirements(cs);
        Requirement[] reqs = { cs.getRegTRequirement(), cs.getMaintRequirement(), cs.getSRORequirement() };
        cs.setRequirements(reqs[0] == null ? perUnit : Double.NaN, reqs[1] == null ? perUnit : Double.NaN,
                reqs[2] == null ? perUnit : Double.NaN);
        for (Requirement r : reqs) {
            if (r != null && !(orLess && r.getPerUnit() <= perUnit)) {
                r.setPerUnit(perUnit);
            }
        }
    }

    public void adjustRequirements() {
        setRequirements();
        clearMaintDeficiencyPer100Unit();
    }

    public ComponentStrategy getComponentStrategy() {
        return strategies.get(0);
    }

    public ComponentStrategy getComponentStrategy(int index) {
        return strategies.get(index);
    }

    public ComponentStrategy getLastComponentStrategy() {
        return strategies.get(strategies.size() - 1);
    }

    public List<ComponentStrategy> getStrategies() {
        return strategies;
    }

    public double getTotalUnderlyingUnit() {
        return getComponentStrategy().getTotalUnderlyingUnit();
    }

    /**
     * Whole units, so a fractional leftover is not matchable.
     */
    public int getMatchableUnit() {
        return (int) Math.floor(DoubleMath.round(getTotalUnderlyingUnit(), 3));
    }

    /**
     * The put/call of the first option leg; null without an option.
     */
    public Boolean isPut() {
        for (ComponentStrategy cs : strategies) {
            Security security = cs.getItem().getSecurity();
            if (security.isOption()) {
                return ((AbstractOption<?>) security).isPut();
            }
        }
        return null;
    }

    public boolean isSingleItemStrategy() {
        return strategies.size() == 1;
    }

    public boolean isComplexStrategy() {
        return strategies.size() > 2;
    }

    public boolean isNakedStrategy() {
        return false;
    }

    /**
     * A naked part split off a multi-leg strategy.
     */
    public boolean isBrokenPart() {
        if (isNakedStrategy()) {
            for (Strategy original : originalStrategies.keySet()) {
                if (!original.isSingleItemStrategy()) {
                    return true;
                }
            }
        }
        return false;
    }

    public StrategyType getType() {
        return type;
    }

    public MatchForm getMatchForm() {
        boolean position = false, order = false;
        for (ComponentStrategy cs : strategies) {
            if (cs.getItem() instanceof OrderPart) {
                order = true;
            } else {
                position = true;
            }
        }
        return !order ? MatchForm.Position : position ? MatchForm.PositionToOrder : MatchForm.Order;
    }

    /**
     * Sets the type again and returns true for a naked short option with a quantity.
     */
    public boolean setNakedType(Account account, OrderTransaction transaction, boolean populateEffect) {
        type = findType();
        return (type == StrategyType.NakedCall || type == StrategyType.NakedPut)
                && getComponentStrategy().getQuantity() > 0;
    }

    public Order getFlattenOrder() {
        return flattenOrder;
    }

    public void setFlattenOrder(Order flattenOrder) {
        this.flattenOrder = flattenOrder;
    }

    public Collection<Order> getExcludeOrders() {
        return excludeOrders;
    }

    public void addExcludeOrder(Order order) {
        excludeOrders.add(order);
    }

    public HashBag<Strategy> getOriginalStrategies() {
        return originalStrategies;
    }

    public void setOriginalStrategies(HashBag<Strategy> originalStrategies) {
        this.originalStrategies = originalStrategies;
    }

    public void setQuantity(int totalUnderlyingUnit) {
        for (ComponentStrategy cs : strategies) {
            cs.setQuantityFromTotalUnderlyingUnit(totalUnderlyingUnit);
        }
    }

    public void increaseStrategyQuantity(int units) {
        for (ComponentStrategy cs : strategies) {
            cs.setQuantity(DoubleMath.add(cs.getQuantity(), cs.convertTotalUnderlyingUnitToQuantity(units)));
        }
    }

    public void reduceQuantity(double units) {
        for (ComponentStrategy cs : strategies) {
            cs.setQuantity(DoubleMath.round(DoubleMath.sub(cs.getQuantity(), cs.convertTotalUnderlyingUnitToQuantity(units)), 3));
        }
    }

    /**
     * Keeps the share not flattened: 0.4 of 10 leaves 6.
     */
    public void reduceQuantityByPercentage(double share) {
        for (ComponentStrategy cs : strategies) {
            cs.setQuantity(DoubleMath.round(DoubleMath.mul(cs.getQuantity(), DoubleMath.sub(1d, share)), 3));
        }
    }

    /**
     * Another strategy of the same class with the same legs, ratios, underlyings and orders.
     */
    public Strategy findSameStrategy(Collection<Strategy> others) {
        if (others != null) {
            for (Strategy other : others) {
                if (other != this && other.getClass() == getClass() && other.flattenOrder == flattenOrder
                        && other.excludeOrders.equals(excludeOrders) && other.strategies.size() == strategies.size()
                        && isSameLegs(other)) {
                    return other;
                }
            }
        }
        return null;
    }

    private boolean isSameLegs(Strategy other) {
        for (int i = 0; i < strategies.size(); i++) {
            ComponentStrategy a = strategies.get(i), b = other.strategies.get(i);
            if (a.getItem() != b.getItem() || a.getRatio() != b.getRatio()
                    || !Objects.equals(a.getUnderlyingSecurity(), b.getUnderlyingSecurity())) {
                return false;
            }
        }
        return true;
    }

    public void linkComponent() {
        for (ComponentStrategy cs : strategies) {
            cs.getItem().addStrategy(cs);
        }
    }

    /**
     * Maintenance requirement in $ for the given underlying units.
     */
    public double getMaintRequirementAmount(double units) {
        double amount = 0d;
        for (ComponentStrategy cs : strategies) {
            Requirement r = cs.getMaintRequirement();
            if (r != null) {
                amount = DoubleMath.add(amount, r.calcTotal(cs.getRequirementQuantity(cs.convertTotalUnderlyingUnitToQuantity(units))));
            }
        }
        return amount;
    }

    /**
     * Maintenance requirement less equity (margin values) for 100 units.
     */
    public double getMaintDeficiencyPer100Unit() {
        if (Double.isNaN(maintDeficiencyPer100Unit)) {
            double equity = 0d;
            for (ComponentStrategy cs : strategies) {
                equity = DoubleMath.add(equity, cs.getEquity(cs.convertTotalUnderlyingUnitToQuantity(100)));
            }
            maintDeficiencyPer100Unit = DoubleMath.sub(getMaintRequirementAmount(100), equity);
        }
        return maintDeficiencyPer100Unit;
    }

    public void clearMaintDeficiencyPer100Unit() {
        maintDeficiencyPer100Unit = Double.NaN;
    }

    /**
     * The sum of the legs' requirements of the type as one unit; null when no leg has one.
     */
    private Requirement sumRequirement(Requirement.RequirementType requirementType) {
        Requirement result = null;
        for (ComponentStrategy cs : strategies) {
            Requirement r = requirementType.getRequirement(cs);
            if (r != null) {
                result = new Requirement(requirementType, 1d, DoubleMath.add(result == null ? 0d : result.getPerUnit(), r.getTotal()));
            }
        }
        return result;
    }

    @Override
    public Requirement getRegTRequirement() {
        return sumRequirement(Requirement.RequirementType.RegT);
    }

    @Override
    public Requirement getMaintRequirement() {
        return sumRequirement(Requirement.RequirementType.Maint);
    }

    @Override
    public Requirement getSRORequirement() {
        return sumRequirement(Requirement.RequirementType.SRO);
    }

    @Override
    public Requirement getCashRequirement() {
        return sumRequirement(Requirement.RequirementType.Cash);
    }

    public boolean isCloned() {
        return cloned;
    }

    @Override
    public Object clone() {
        return cloneStrategyWithClonedComponents(null);
    }

    /**
     * A copy with copied legs, each on the mapped component where the map has one.
     */
    public Strategy cloneStrategyWithClonedComponents(Map<Component, Component> componentMap) {
        try {
            Strategy copy = (Strategy) super.clone();
            copy.strategies = new ArrayList<ComponentStrategy>(strategies.size());
            for (ComponentStrategy cs : strategies) {
                ComponentStrategy copyCs = cs.cloneConponentStrategyWithClonedComponent(componentMap);
                copyCs.setStrategy(copy);
                copy.strategies.add(copyCs);
            }
            copy.originalStrategies = new HashBag<Strategy>(2);
            copy.originalStrategies.addAll(originalStrategies);
            copy.excludeOrders = new HashSet<Order>(excludeOrders);
            copy.cloned = true;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
