package com.mivirel.jasom.margins.service.flattening;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Relationship;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.exceptions.ErrorCode;
import com.mivirel.jasom.margins.service.exceptions.MarginsError;
import com.mivirel.jasom.margins.service.matching.strategy.ShortAgainstBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What one order flattens and creates. Flatten parts are assigned to the legs of the current
 * strategies holding the flattened position; create parts go to the engine as naked strategies
 * of the order, one-time like the legs a flatten leaves behind. The rematched strategies of the order are charged to its effect.
 */
public class OrderFlattensCreates {

    private final Order order;
    private final FlatteningEngine engine;
    private boolean totalRematch;
    private final HashBag<ComponentStrategy> flattenAssignments = new HashBag<ComponentStrategy>(2);
    private final HashBag<ComponentStrategy> oneTimeComponentStrategies = new HashBag<ComponentStrategy>(2);
    private final HashBag<Strategy> oneTimeStrategies = new HashBag<Strategy>(2);

    /**
     * With a map of cloned components the parts are generated at once; without one the engine
     * generates them later.
     */
    public OrderFlattensCreates(Order order, FlatteningEngine engine, Map<Component, Component> clonedComponents) {
        this.order = order;
        this.engine = engine;
        if (clonedComponents != null)
            generateCreateFlattenPart(clonedComponents);
    }

    /**
     * A null map marks the order for total re-matching: its cusips are matched again in full, so
     * no one-time parts are made for the legs left by a flatten.
     */
    public void generateCreateFlattenPart(Map<Component, Component> clonedComponents) {
        totalRematch = clonedComponents == null;
        Account projectedAccount = engine.getMarginResult().getProjectedAccount();
        Relationship relationship = order.getRelationship();
        boolean isOCO = relationship != null && relationship.getType() == Relationship.Type.Cancel;
        for (OrderPart part : order.getOrderParts()) {
            double quantity = part.getSecurityQuantity();
            if (Boolean.TRUE.equals(part.isFlatten())) {
                Position position = projectedAccount.getFlattenPositionInSubAccount(part.getSubAccountType(),
                        part.getSecurity(), part.isBuy());
                if (position == null)
                    continue;
                record(engine.flattenedPositions, position, relationship, quantity, isOCO);
                assignFlatten(position, quantity, relationship, isOCO);
                OrderEffectCalculator.adjustMarketValues(order, position, quantity, false);
            } else {
                Strategy strategy = part.getNakedStrategy();
                strategy.linkComponent();
                strategy.setFlattenOrder(order);
                engine.addProjectedMatch(strategy);
                // left unmatched, it is a naked position of this order only
                oneTimeStrategies.add(strategy, quantity);
                OrderEffectCalculator.adjustMarketValues(order, part, quantity, true);
            }
        }
        if (!totalRematch) {
            generateOneTimeParts(clonedComponents);
            releaseFlattened();
        }
    }

    /**
     * Releases the requirement of the flattened current legs, recorded negative; an order that
     * only flattens has no rematched strategy to do it.
     */
    private void releaseFlattened() {
        Account projectedAccount = engine.getMarginResult().getProjectedAccount();
        for (Map.Entry<ComponentStrategy, Double> entry : flattenAssignments.entrySet()) {
            OrderEffectCalculator.adjustRequirementValues(projectedAccount, order, entry.getKey(), entry.getValue(), false);
            order.getusedCs().add(entry.getKey(), -entry.getValue());
        }
    }

    private static <K> void record(Map<K, HashBag<Relationship>> map, K key, Relationship relationship, double quantity,
            boolean isOCO) {
        HashBag<Relationship> bag = map.get(key);
        if (bag == null)
            map.put(key, bag = new HashBag<Relationship>(2));
        if (isOCO)
            bag.compareAndReplace(relationship, quantity, true);
        else
            bag.add(relationship, quantity);
    }

    /**
     * Splits the flattened quantity over the current legs holding the position. Legs of a short
     * against the box are used last, and breaking one is warned about.
     */
    private void assignFlatten(Position position, double quantity, Relationship relationship, boolean isOCO) {
        Set<Strategy> currentMatches = engine.getMarginResult().getCurrentMatches();
        for (int pass = 0; pass < 2 && quantity > 0; pass++) {
            for (ComponentStrategy cs : position.getStrategies()) {
                Strategy strategy = cs.getStrategy();
                if (FlatteningEngine.isStrategyNeedToBreak(strategy) != (pass == 0) || !currentMatches.contains(strategy))
                    continue;
                Double assigned = flattenAssignments.get(cs);
                double available = DoubleMath.sub(cs.getQuantity(), assigned == null ? 0d : assigned);
                if (available <= 0)
                    continue;
                double used = Math.min(quantity, available);
                flattenAssignments.add(cs, used);
                record(engine.flattenedAssignments, cs, relationship, used, isOCO);
                engine.addFlattenRatio(strategy, order, DoubleMath.div(used, cs.getQuantity()));
                if (pass == 1 && engine.needConditionalWarning() && engine.isTransactionOrder(order))
                    engine.addConditionalWarning(ErrorCode.WILL_BREAK_BOX, MarginsError.Type.POSITION, position,
                            ErrorCode.WILL_BREAK_BOX.getDescription());
                quantity = DoubleMath.sub(quantity, used);
                if (quantity <= 0)
                    break;
            }
        }
    }

    /**
     * The legs of a flattened multi-leg strategy that this order does not flatten stay behind as
     * naked one-time parts of the order, in proportion to the share flattened.
     */
    private void generateOneTimeParts(Map<Component, Component> clonedComponents) {
        List<Strategy> done = new ArrayList<Strategy>(2);
        for (Map.Entry<ComponentStrategy, Double> entry : flattenAssignments.entrySet()) {
            Strategy strategy = entry.getKey().getStrategy();
            if (strategy.isSingleItemStrategy() || done.contains(strategy))
                continue;
            done.add(strategy);
            double ratio = 0d;
            for (ComponentStrategy cs : strategy.getStrategies()) {
                Double assigned = flattenAssignments.get(cs);
                if (assigned != null)
                    ratio = Math.max(ratio, DoubleMath.div(assigned, cs.getQuantity()));
            }
            for (ComponentStrategy cs : strategy.getStrategies()) {
                Double assigned = flattenAssignments.get(cs);
                double quantity = DoubleMath.sub(DoubleMath.mul(cs.getQuantity(), ratio), assigned == null ? 0d : assigned);
                if (quantity <= 0)
                    continue;
                Strategy oneTime = engine.cloneNakedComponent(cs, quantity, clonedComponents, order);
                engine.addProjectedMatch(oneTime);
                oneTimeStrategies.add(oneTime, quantity);
                oneTimeComponentStrategies.add(cs, quantity);
            }
        }
    }

    /**
     * Charges the legs of a rematched strategy of this order that are its own (its parts and the
     * legs its flatten left behind) to its effect, each recorded in the order's used legs; the
     * other legs are held, and charged, already. A short against the box made with the order's
     * parts adds to their box quantity.
     */
    public void addReMatchingResults(Strategy strategy) {
        Account projectedAccount = engine.getMarginResult().getProjectedAccount();
        HashBag<ComponentStrategy> usedCs = order.getusedCs();
        for (ComponentStrategy cs : strategy.getStrategies()) {
            if (cs.getUnderlyingSecurity() == null || cs.getQuantity() <= 0 || !isOwnLeg(cs))
                continue;
            OrderEffectCalculator.adjustRequirementValues(projectedAccount, order, cs, cs.getQuantity(), true);
            usedCs.add(cs, cs.getQuantity());
            if (strategy instanceof ShortAgainstBox && cs.getItem() instanceof OrderPart
                    && ((OrderPart) cs.getItem()).getOrder() == order) {
                ((OrderPart) cs.getItem()).addAffectBoxQuantity(cs.getQuantity());
                if (engine.needConditionalWarning() && engine.isTransactionOrder(order))
                    engine.addConditionalWarning(ErrorCode.WILL_CREATE_BOX, MarginsError.Type.ORDER, order,
                            ErrorCode.WILL_CREATE_BOX.getDescription());
            }
        }
    }

    private boolean isOwnLeg(ComponentStrategy cs) {
        if (cs.getItem() instanceof OrderPart)
            return ((OrderPart) cs.getItem()).getOrder() == order;
        for (Strategy oneTime : oneTimeStrategies.keySet())
            if (oneTime.getComponentStrategy().getItem() == cs.getItem())
                return true;
        return false;
    }

    public boolean isTotalRemetach() {
        return totalRematch;
    }

    public HashBag<ComponentStrategy> getFlattenAssignments() {
        return flattenAssignments;
    }

    public HashBag<ComponentStrategy> getOneTimeComponentStrategies() {
        return oneTimeComponentStrategies;
    }

    public HashBag<Strategy> getOneTimeStrategies() {
        return oneTimeStrategies;
    }
}
