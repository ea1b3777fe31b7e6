package com.mivirel.jasom.margins.service.riskbasedmargin;

import com.mivirel.jasom.margins.service.calculator.RiskBasedMarginCalculator;
import com.mivirel.jasom.margins.service.calculator.math.OptionPricingModel;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.MarginRequest.Pricing;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.PMRequirement;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Security;

import java.util.Set;

/**
 * Sticky strike (flat volatility) and sticky delta groups of an account. Per class group the one
 * with the larger requirement is effective. Without a sticky delta group this is a clearing (TIMS)
 * result.
 */
public class RiskBasedMarginingResult implements Cloneable {
    private RBHGroup stickyStrikeGroup;
    private RBHGroup stickyDeltaGroup;
    /**
     * The requirement never falls below the one of the result this was compared with.
     */
    private RiskBasedMarginingResult comparedResult;

    public RiskBasedMarginingResult(RBHGroup stickyStrikeGroup, RBHGroup stickyDeltaGroup) {
        this.stickyStrikeGroup = stickyStrikeGroup;
        this.stickyDeltaGroup = stickyDeltaGroup;
    }

    @Override
    public Object clone() {
        RiskBasedMarginingResult result = new RiskBasedMarginingResult(stickyStrikeGroup.copy(),
                stickyDeltaGroup == null ? null : stickyDeltaGroup.copy());
        result.comparedResult = comparedResult;
        return result;
    }

    public void compareWith(RiskBasedMarginingResult result) {
        comparedResult = result;
    }

    public RBHGroup getStickyStrikeGroup() {
        return stickyStrikeGroup;
    }

    public RBHGroup getStickyDeltaGroup() {
        return stickyDeltaGroup;
    }

    public RBHGroup getEffectiveGroup() {
        RBHGroup result = new RBHGroup();
        for (String name : getProductGroups()) {
            result.addProductGroup(getProductGroup(name));
        }
        return result;
    }

    public Set<String> getProductGroups() {
        return stickyStrikeGroup.getProductGroups();
    }

    /**
     * The effective product group: each class group is taken from the sticky strike or the sticky
     * delta group, whichever needs more, and its array is flagged effective.
     */
    public ProductGroup getProductGroup(String name) {
        ProductGroup strike = stickyStrikeGroup.getProductGroup(name);
        ProductGroup delta = stickyDeltaGroup == null ? null : stickyDeltaGroup.getProductGroup(name);
        if (strike == null || delta == null) {
            return strike;
        }
        ProductGroup result = new ProductGroup(name, strike.getRiskArray().getArraySize(), strike.getOffset());
        for (String className : strike.getClassGroups()) {
            ClassGroup strikeClass = strike.getClassGroup(className);
            ClassGroup deltaClass = delta.getClassGroup(className);
            boolean useDelta = deltaClass != null && strikeClass.getRiskArray().compareRiskArray(deltaClass.getRiskArray());
            strikeClass.getRiskArray().setEffective(!useDelta);
            if (deltaClass != null) {
                deltaClass.getRiskArray().setEffective(useDelta);
            }
            result.addClassGroup(useDelta ? deltaClass : strikeClass);
        }
        return result;
    }

    public double getRequirement() {
        double requirement = getEffectiveGroup().getRequirement();
        return comparedResult == null ? requirement : Math.max(requirement, comparedResult.getRequirement());
    }

    /**
     * Replaces the old position's arrays by the new position's. A clearing result prices from
     * closing prices with flat volatility; otherwise group 0 uses flat and group 1 sticky delta
     * volatility.
     */
    public void updateProductGroup(long requestDateMillis, OptionPricingModel model, Pricing pricing, double intRate,
            Position oldPosition, Position newPosition) {
        RBHGroup[] groups = { stickyStrikeGroup, stickyDeltaGroup };
        boolean isForClearing = stickyDeltaGroup == null;
        PMRequirement pmRequirement = newPosition.getPmRequirement();
        for (int k = 0; k < groups.length; k++) {
            if (groups[k] != null) {
                ClassGroup classGroup = findClassGroup(groups[k], pmRequirement, isForClearing, k == 0);
                ProductGroup productGroup = groups[k].getProductGroup(pmRequirement.getProductGroup());
                productGroup.removeEffect(classGroup);
                classGroup.removeComponent(oldPosition);
                if (newPosition.getSecurityQuantity() != 0) {
                    classGroup.addComponent(newPosition, calcRiskArray(classGroup, newPosition, requestDateMillis, model,
                            isForClearing, k == 0, intRate, pricing));
                }
                RiskBasedMarginCalculator.determineRealHairCut(classGroup);
                productGroup.addEffect(classGroup);
            }
        }
    }

    /**
     * Calculates the sticky strike and sticky delta arrays of an order part and registers them in
     * their class groups without adding them to the sums.
     */
    public RiskArray[] addOrderRiskArray(long requestDateMillis, OptionPricingModel model, Pricing pricing,
            double intRate, OrderPart part) {
        RBHGroup[] groups = { stickyStrikeGroup, stickyDeltaGroup };
        RiskArray[] result = new RiskArray[2];
        for (int k = 0; k < groups.length; k++) {
            if (groups[k] != null) {
                ClassGroup classGroup = findClassGroup(groups[k], part.getPmRequirement(), false, k == 0);
                result[k] = calcRiskArray(classGroup, part, requestDateMillis, model, false, k == 0, intRate, pricing);
                classGroup.registerComponent(part, result[k]);
            }
        }
        return result;
    }

    /**
     * Registers the order part's arrays held by the existing result here as well.
     */
    public RiskArray[] copyOrderRiskArray(RiskBasedMarginingResult existing, OrderPart part) {
        RBHGroup[] groups = { stickyStrikeGroup, stickyDeltaGroup };
        RBHGroup[] existingGroups = { existing.stickyStrikeGroup, existing.stickyDeltaGroup };
        RiskArray[] result = new RiskArray[2];
        for (int k = 0; k < groups.length; k++) {
            if (groups[k] != null) {
                result[k] = findClassGroup(existingGroups[k], part.getPmRequirement(), false, k == 0)
                        .getComponentRiskArray(part);
                findClassGroup(groups[k], part.getPmRequirement(), false, k == 0).registerComponent(part, result[k]);
            }
        }
        return result;
    }

    /**
     * Requirement with riskArrays[k] added to the class group of group k. The class arrays then keep
     * the order as a limit or market order would (see RiskArray.adjustWithOrderRiskArray), so the
     * next order is measured from there.
     */
    public double getOrderEffect(String productGroupName, String classGroupName, RiskArray[] riskArrays,
            boolean isLimitOrder) {
        RBHGroup[] groups = { stickyStrikeGroup, stickyDeltaGroup };
        RiskArray[] oldArrays = new RiskArray[groups.length];
        for (int k = 0; k < groups.length; k++) {
            if (groups[k] != null) {
                ProductGroup productGroup = groups[k].getProductGroup(productGroupName);
                ClassGroup classGroup = productGroup.getClassGroup(classGroupName);
                oldArrays[k] = classGroup.getRiskArray();
                RiskArray newArray = (RiskArray) oldArrays[k].clone();
                newArray.addFrom(riskArrays[k]);
                setClassRiskArray(productGroup, classGroup, newArray);
            }
        }
        double requirement = getRequirement();
        for (int k = 0; k < groups.length; k++) {
            if (groups[k] != null) {
                ProductGroup productGroup = groups[k].getProductGroup(productGroupName);
                ClassGroup classGroup = productGroup.getClassGroup(classGroupName);
                oldArrays[k].adjustWithOrderRiskArray(classGroup.getRiskArray(), isLimitOrder);
                setClassRiskArray(productGroup, classGroup, oldArrays[k]);
            }
        }
        return requirement;
    }

    private static void setClassRiskArray(ProductGroup productGroup, ClassGroup classGroup, RiskArray riskArray) {
        productGroup.removeEffect(classGroup);
        classGroup.riskArray = riskArray;
        productGroup.addEffect(classGroup);
    }

    private static ClassGroup findClassGroup(RBHGroup group, PMRequirement pmRequirement, boolean isForClearing,
            boolean useTims) {
        double[] scenarios = pmRequirement.getScenarios(isForClearing);
        int scenarioCount = scenarios == null ? 10 : scenarios.length;
        ProductGroup productGroup = group.getProductGroup(pmRequirement.getProductGroup());
        if (productGroup == null) {
            productGroup = new ProductGroup(pmRequirement.getProductGroup(), scenarioCount,
                    pmRequirement.getOffset(isForClearing));
            group.addProductGroup(productGroup);
        }
        ClassGroup classGroup = productGroup.getClassGroup(pmRequirement.getClassGroup());
        if (classGroup == null) {
            classGroup = new ClassGroup(pmRequirement.getClassGroup(), scenarioCount);
            classGroup.getRiskArray().setFlatVolatility(useTims);
            productGroup.addClassGroup(classGroup);
        }
        return classGroup;
    }

    /**
     * As in RiskBasedMarginCalculator.execute: non-options skip the volatility choice, and NSO
     * options on previous-day pricing are valued as for clearing.
     */
    private static RiskArray calcRiskArray(ClassGroup classGroup, Component component, long requestDateMillis,
            OptionPricingModel model, boolean isForClearing, boolean useTims, double intRate, Pricing pricing) {
        Security security = component.getSecurity();
        boolean forClearing = isForClearing
                || security instanceof Option && ((Option) security).isNSO() && pricing == Pricing.PreviousDay;
        return RiskBasedMarginCalculator.calcRiskArray(classGroup, component, requestDateMillis, model, forClearing,
                security.isOption() ? useTims : null, intRate, pricing);
    }
}
