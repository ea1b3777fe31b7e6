package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.calculator.RequirementHolder;
import com.mivirel.jasom.margins.service.calculator.Rollupable;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractConversionCollar;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractCovered;
import com.mivirel.jasom.margins.service.rate.RulesEngine;

import java.util.Map;

/**
 * A ComponentStrategy is a Component plus a quantity , a ratio , an underlying Security and a Margin Value used as collateral for other Positions.
 * <p/>
 * A ComponentStrategy provides margin value to a Strategy object. A ComponentStrategy instance has references to the underlying Component and Strategy objects.
 */
public class ComponentStrategy implements RequirementHolder, Rollupable, Cloneable {

    /**
     * NaN means "not set" for quantity and margin value per unit, and "not yet computed" for the
     * two caches below.
     */
    private double quantity = Double.NaN;
    private double ratio = 1d;
    private Security underlyingSecurity;
    private double marginValuePerUnit = Double.NaN;
    private Component item = null;
    private Strategy strategy = null;

    private Requirement regTRequirement;
    private Requirement maintRequirement;
    private Requirement sroRequirement;
    private Requirement cashRequirement;

    /**
     * Lazy caches, filled on first read. totalUnderlyingUnit is cleared by setQuantity and setRatio;
     * componentStrike is cleared by setItem and setUnderlyingSecurity.
     */
    private double totalUnderlyingUnit = Double.NaN;
    private double componentStrike = Double.NaN;


    public ComponentStrategy(Component item, Strategy strategy) {
        this.item = item;
        this.strategy = strategy;
    }

    public void setItem(Component item) {
        this.item = item;
        this.componentStrike = Double.NaN;
    }

    public void setStrategy(Strategy strategy) {
        this.strategy = strategy;
    }

    /**
     * Returns the lot count for this ComponentStrategy
     * 
     * @return quantity
     */
    public double getQuantity() {
        return this.quantity;
    }

    /**
     * Set the lot count for this ComponentStrategy and updates the quantity of its requirements.
     * 
     * @param quantity
     *            The lot count
     */
    public void setQuantity(double quantity) {
        this.quantity = quantity;

        //update all the requirements
        this.updateRequirements(quantity);
        this.totalUnderlyingUnit = Double.NaN;
    }


    /**
     * Returns the ratio for this ComponentStrategy
     * 
     * @return quantity factor
     */
    public double getRatio() {
        return this.ratio;
    }

    /**
     * Sets the ratio for this ComponentStrategy
     * 
     * @param qfactor
     *            The ratio of the associated underlying security
     */
    public void setRatio(double qfactor) {
        this.ratio = qfactor;
        this.totalUnderlyingUnit = Double.NaN;
    }

    /**
     * Returns the underlying security assigned to this ComponentStrategy
     * 
     * @return The underlyingSecurity
     */
    public Security getUnderlyingSecurity() {
        return this.underlyingSecurity;
    }

    /**
     * Set the underlying security for this ComponentStrategy. The underlyingSecurity associates each item in a Strategy with an underlying security in that Strategy object.
     * 
     * @param underlying
     *            The underlyingSecurity
     */
    public void setUnderlyingSecurity(Security underlying) {
        // For options, the given security is swapped for the option's own matching Underlying when
        // one exists. Otherwise it is stored as given.
        if (this.item.getSecurity() instanceof AbstractOption) {
            AbstractOption<?> option = (AbstractOption<?>) this.item.getSecurity();
            Underlying underlyingItem = option.getUnderlying(underlying);
            if (underlyingItem != null) {
                underlying = underlyingItem.getSecurity();
            }
        }

        this.underlyingSecurity = underlying;
        // The strike depends on the underlying, so the cached value is dropped.
        this.componentStrike = Double.NaN;
    }

    /**
     * Set the Margin Value per unit. The margin value is computed as MarginValuePerUnit x RequirementQuantity x ComponentMultiplier.
     * 
     * If this number is not set then the calculated (or real time) price of the Item is used instead.
     * 
     * @param perUnit
     *            the margin value per unit
     */
    public void setMarginValuePerUnit(double perUnit) {
        this.marginValuePerUnit = perUnit;
        // The strategy's maintenance deficiency depends on margin value and is cleared here. This
        // needs a non-null strategy.
        this.strategy.clearMaintDeficiencyPer100Unit();
    }

    /**
     * Returns the Component represented by this ComponentStrategy
     * 
     * @return item
     */
    public Component getItem() {
        return this.item;
    }

    /**
     * Returns the Strategy object to which this ComponentStrategy object belongs.
     * 
     * @return strategy
     */
    public Strategy getStrategy() {
        return this.strategy;
    }

    public Requirement copyRegTRequirement() {
        // The item's requirement is cloned rather than shared and is resized to this strategy's
        // requirement quantity.
        Requirement newRequirement = (Requirement) getItem().getRegTRequirement().clone();
        newRequirement.setQuantity(this.getRequirementQuantity());
        setRegTRequirement(newRequirement);
        return newRequirement;
    }

    public Requirement copyMaintRequirement() {
        Requirement newRequirement = (Requirement) getItem().getMaintRequirement().clone();
        newRequirement.setQuantity(this.getRequirementQuantity());
        setMaintRequirement(newRequirement);
        return newRequirement;
    }

    public Requirement copySroRequirement() {
        Requirement newRequirement = (Requirement) getItem().getSRORequirement().clone();
        newRequirement.setQuantity(this.getRequirementQuantity());
        setSRORequirement(newRequirement);
        return newRequirement;
    }

    public double getComponentStrike() {
        // Cached after the first read, while NaN.
        if (Double.isNaN(this.componentStrike)) {
            this.componentStrike = getItem().getComponentStrike(getUnderlyingSecurity());
        }
        return this.componentStrike;
    }

    /**
     * Returns the security multiplier of the item in the ComponentStrategy object
     * 
     * @return security Multiplier
     */
    public double getComponentMultiplier() {
        Security security = getItem().getSecurity();
        if (security instanceof AbstractOption) {
            // Option multipliers depend on which underlying is set.
            return ((AbstractOption<?>) security).getSecurityMultiplier(this.underlyingSecurity);
        } else {
            return security.getSecurityMultiplier();
        }
    }

    public double getMultiplierDivideByPercentage() {
        Security security = getItem().getSecurity();
        // The multiplierDivideByPercentage only applies to options. For other
        // securities, use security multiplier
        if (security instanceof AbstractOption) {
            return ((AbstractOption<?>) security).getMultiplierDivideByPercentage(this.underlyingSecurity);
        } else {
            return security.getSecurityMultiplier();
        }
    }

    public void setQuantityFromTotalUnderlyingUnit(int totalFactorUnit) {
        setQuantity(convertTotalUnderlyingUnitToQuantity(totalFactorUnit));
    }

    /**
     * Inverse of convertQuantityToTotalUnderlyingUnit. With ratio 1 the units are divided
     * directly: 250 units at multiplier 100 give 2.5. Otherwise they are scaled by the ratio,
     * rounded at 10 and then to a whole number, then divided: 250 units at ratio 2 give 500, which
     * at multiplier 100 is 5.0. The result is rounded at 3.
     */
    public double convertTotalUnderlyingUnitToQuantity(double totalFactorUnit) {
        // Only scale by the ratio when it is not one
        double tempTotalFactorUnit = (this.getRatio() == 1d ? totalFactorUnit : Math.round(DoubleMath.round(DoubleMath.mul(totalFactorUnit, this.getRatio()), 10)));
        return DoubleMath.round(DoubleMath.div(tempTotalFactorUnit, getMultiplierDivideByPercentage()), 3);
    }

    public double convertQuantityToTotalUnderlyingUnit(double quantity) {
        // Quantity times multiplier over ratio. At multiplier 100, quantity 2.5 gives 250 with
        // ratio 1 and 125 with ratio 2.
        double value = DoubleMath.mul(quantity, getMultiplierDivideByPercentageDivideByRatio());
        
        // Options are rounded to whole units
        if (this.getItem().getSecurity() instanceof AbstractOption) {
            // Option results are rounded to whole units; other securities keep fractions.
            value = Math.round(value);
        }
        
        return value;
    }

    public double getTotalUnderlyingUnit() {
        if (Double.isNaN(this.totalUnderlyingUnit)) {
            this.totalUnderlyingUnit = convertQuantityToTotalUnderlyingUnit(this.getQuantity());
        }
        return this.totalUnderlyingUnit;
    }

    public double getMultiplierDivideByPercentageDivideByRatio() {
        double multiplier = getMultiplierDivideByPercentage();
        if (this.getRatio() != 1d) {
            multiplier = DoubleMath.div(multiplier, this.getRatio());
        }
        return multiplier;
    }

    /*
     * Method to calculate the margin value
     */

    private double getMarginValue(double newQuantity, boolean useRealTimePrices) {
        // No margin value without an underlying or when the item carries none.
        if (!getItem().hasMarginValue() || this.underlyingSecurity == null) {
            return 0d;
        }
        
        double perunitToUse = Double.NaN;
        // An explicit per-unit value overrides the item's price. Example: per-unit 50, quantity 2,
        // multiplier 100 gives 10000.00, rounded at 2.
        if (!Double.isNaN(marginValuePerUnit)) {
            perunitToUse = marginValuePerUnit;
        } else {
            if (useRealTimePrices) {
                perunitToUse = getItem().getRealTimePrice();
            } else {
                perunitToUse = getItem().getCalculatedPrice();
            }
        }
        
        return DoubleMath.round(DoubleMath.mul(perunitToUse, getRequirementQuantity(newQuantity), this.getComponentMultiplier()), 2);
    }

    private double getRequirementAmount(Requirement.RequirementType reqType) {
        double amount = 0d;
        if (this.underlyingSecurity != null) {
            // Zero when there is no underlying or no requirement of that type.
            Requirement requirement = reqType.getRequirement(this);
            if (requirement != null) {
                amount = requirement.getTotal();
            }
        }

        return amount;
    }

    @Override
    public double getRegTRequirementAmount() {
        return getRequirementAmount(Requirement.RequirementType.RegT);
    }

    @Override
    public double getMaintenanceRequirementAmount() {
        return getRequirementAmount(Requirement.RequirementType.Maint);
    }

    @Override
    public double getSRORequirementAmount() {
        return getRequirementAmount(Requirement.RequirementType.SRO);
    }

    @Override
    public double getSegregatedCashAmount() {
        return getRequirementAmount(Requirement.RequirementType.Cash);
    }

    /**
     * Returns the short margin value of the underlying Item for the given quantity, or zero if the Item is bought.
     */
    public double getShortMarginValue(double newQuantity) {
        return getItem().isBuy() ? 0d : getMarginValue(newQuantity, false);
    }

    /**
     * Returns the long margin value of the underlying Item for the given quantity, or zero if the Item is sold.
     */
    public double getLongMarginValue(double newQuantity) {
        return getItem().isBuy() ? getMarginValue(newQuantity, false) : 0d;
    }

    /**
     * Returns the real time long margin value of the underlying Item for the given quantity, or zero if the Item is sold.
     */
    public double getRealTimeLongMarginValue(double newQuantity) {
        return getItem().isBuy() ? getMarginValue(newQuantity, true) : 0d;
    }

    /**
     * Returns the real time short margin value of the underlying Item for the given quantity, or zero if the Item is bought.
     */
    public double getRealTimeShortMarginValue(double newQuantity) {
        return getItem().isBuy() ? 0d : getMarginValue(newQuantity, true);
    }

    @Override
    public double getShortMarginValue() {
        return getShortMarginValue(this.quantity);
    }

    @Override
    public double getLongMarginValue() {
        return getLongMarginValue(this.quantity);
    }

    @Override
    public double getRealTimeLongMarginValue() {
        return getRealTimeLongMarginValue(this.quantity);
    }

    @Override
    public double getRealTimeShortMarginValue() {
        return getRealTimeShortMarginValue(this.quantity);
    }

    public double getRequirementQuantity(double currtMktValue) {
        double requirementQuantity = currtMktValue;

        // Mutual funds are capped at the aged quantity: 100 held with 60 aged gives 60. Other
        // securities pass through unchanged.
        if (getItem().getSecurity() instanceof MutualFund) {
            requirementQuantity = Math.min(currtMktValue, getItem().getAgedQuantity());
        }
        return requirementQuantity;
    }

    public double getRequirementQuantity() {
        return getRequirementQuantity(getQuantity());
    }

    @Override
    public double getUnAllocatedLongOptionValue() {
        // NaN unless the item is an option in an Unallocated strategy.
        double longMarketValue = Double.NaN;
        if (getItem().getSecurity() instanceof AbstractOption) {
            // Only matter for unallocated strategies
            if (getStrategy().getType() == Strategy.StrategyType.Unallocated) {
                longMarketValue = getItem().getMarketValue(quantity);
            }
        }
        return longMarketValue;
    }

    @Override
    public double getLongMarketValue() {
        // These market and cash amounts are NaN, not zero, for a ComponentStrategy.
        return Double.NaN;
    }

    @Override
    public double getNonMarginableLongMarketValue() {
        return Double.NaN;
    }

    @Override
    public double getLongOptionMarketValue() {
        return Double.NaN;
    }
    
    public double getMoneyMarketFundAmount() {
        return Double.NaN;
    }

    @Override
    public double getRealTimeLongMarketValue() {
        return Double.NaN;
    }

    @Override
    public double getRealTimeShortMarketValue() {
        return Double.NaN;
    }

    @Override
    public double getShortMarketValue() {
        return Double.NaN;
    }
    
    @Override
    public double getNonMarginableShortMarketValue() {
        return Double.NaN;
    }

    @Override
    public double getShortOptionMarketValue() {
        return Double.NaN;
    }

    @Override
    public double getSettledCashAmount() {
        return Double.NaN;
    }

    @Override
    public double getUnsettledCashAmount() {
        return Double.NaN;
    }

    @Override
    public Object clone() {
        // A null map keeps the same item.
        return this.cloneConponentStrategyWithClonedComponent(null);
    }

    /**
     * Clone a ComponentStrategy by replacing the old Component with the new Component from the HashMap. If the Hashmap is null or the old component is not the key of the HashMap, just simply use the old Component
     * 
     * @param componentMap
     *            map from old components to their clones
     * @return new cloned ComponentStrategy
     */
    public ComponentStrategy cloneConponentStrategyWithClonedComponent(Map<Component, Component> componentMap) {

        // super.clone is shallow, so the copy shares strategy, underlyingSecurity and the cached
        // strike and unit values. Only the item and the four requirements are replaced below.
        ComponentStrategy componentStrategy = null;
        try {
            componentStrategy = (ComponentStrategy) super.clone();
            Component newComponent = null;
            if (componentMap != null) {
                newComponent = componentMap.get(this.getItem());

                if (newComponent != null) {
                    componentStrategy.item = newComponent;
                }
            }

            // The copy is registered with its item, whether that item came from the map or is the
            // original, so the item sees both the original and the copy.
            componentStrategy.item.addStrategy(componentStrategy);

            // Requirements are cloned so that a later setQuantity on either copy does not change
            // the other's requirement quantities.
            if (regTRequirement != null) {
                componentStrategy.regTRequirement = (Requirement) regTRequirement.clone();
            }

            if (maintRequirement != null) {
                componentStrategy.maintRequirement = (Requirement) maintRequirement.clone();
            }

            if (sroRequirement != null) {
                componentStrategy.sroRequirement = (Requirement) sroRequirement.clone();
            }

            if (cashRequirement != null) {
                componentStrategy.cashRequirement = (Requirement) cashRequirement.clone();
            }

        } catch (CloneNotSupportedException e) {
            // Should never happen
            e.printStackTrace();
        }

        return componentStrategy;
    }

    @Override
    public Requirement getMaintRequirement() {
        return this.maintRequirement;
    }

    public void setMaintRequirement(Requirement anObject) {
        this.maintRequirement = anObject;
        this.strategy.clearMaintDeficiencyPer100Unit();
    }

    @Override
    public Requirement getRegTRequirement() {
        return this.regTRequirement;
    }

    public void setRegTRequirement(Requirement anObject) {
        this.regTRequirement = anObject;
    }

    @Override
    public Requirement getSRORequirement() {
        return this.sroRequirement;
    }

    public void setSRORequirement(Requirement anObject) {
        this.sroRequirement = anObject;
    }

    @Override
    public Requirement getCashRequirement() {
        return this.cashRequirement;
    }

    public void setCashRequirement(Requirement anObject) {
        this.cashRequirement = anObject;
    }

    public void updateRequirements(double currQuantity) {
        // Requirements that were never set stay null and are skipped.
        currQuantity = getRequirementQuantity(currQuantity);
        if (this.regTRequirement != null) {
            this.regTRequirement.setQuantity(currQuantity);
        }

        if (this.maintRequirement != null) {
            this.maintRequirement.setQuantity(currQuantity);
        }

        if (this.sroRequirement != null) {
            this.sroRequirement.setQuantity(currQuantity);
        }

        if (this.cashRequirement != null) {
            this.cashRequirement.setQuantity(currQuantity);
        }
    }

    public void copyRequirements() {
        copyRegTRequirement();
        copyMaintRequirement();
        copySroRequirement();
    }

    /**
     * Caps the equity requirement on the given price, which should be the value at which the given security is capped on.
     */
    private void copyRequirements(double price) {
        Security security = getItem().getSecurity();

        // RegT is always capped here. Maint and SRO are capped below only when the rules engine
        // does not reset them.
        Requirement requirement = copyRegTRequirement();
        security.setPerUnitRequirement(requirement, price, getItem());

        // Marginable items with a rules engine reset their requirements there,
        // otherwise Maint and SRO are capped here as well
        RulesEngine rulesEngine = getItem().getRulesEngine();
        if (getItem().isMarginable() && rulesEngine != null) {
            rulesEngine.resetEquityRequirement(this, price);
        } else {
            requirement = copyMaintRequirement();
            security.setPerUnitRequirement(requirement, price, getItem());

            requirement = copySroRequirement();
            security.setPerUnitRequirement(requirement, price, getItem());
        }
    }

    public Requirement createRegTRequirement(double perUnit) {
        // Built from the requirement quantity, as the copy methods are.
        Requirement r = new Requirement(Requirement.RequirementType.RegT, getRequirementQuantity(), perUnit);
        this.setRegTRequirement(r);

        return r;
    }

    public Requirement createMaintRequirement(double perUnit) {
        Requirement r = new Requirement(Requirement.RequirementType.Maint, getRequirementQuantity(), perUnit);
        this.setMaintRequirement(r);

        return r;
    }

    public Requirement createSroRequirement(double perUnit) {
        Requirement r = new Requirement(Requirement.RequirementType.SRO, getRequirementQuantity(), perUnit);
        this.setSRORequirement(r);

        return r;

    }

    public Requirement createCashRequirement(double perUnit) {
        Requirement r = new Requirement(Requirement.RequirementType.Cash, getRequirementQuantity(), perUnit);
        this.setCashRequirement(r);

        return r;
    }

    /**
     * For each of the given requirements for reg t, maintenance, or SRO that is not NaN, creates a new Requirement object of the applicable RequirementType.
     * 
     * @param regTPerUnit
     *            the regulatory requirement per unit of this ComponentStrategy
     * @param maintPerUnit
     *            the maintenance requirement per unit of this ComponentStrategy
     * @param sroPerUnit
     *            the SRO requirement per unit of this ComponentStrategy
     */
    public void setRequirements(double regTPerUnit, double maintPerUnit, double sroPerUnit) {
        // NaN per-unit values create nothing. A cash requirement is never created here.
        if (!Double.isNaN(regTPerUnit)) {
            this.createRegTRequirement(regTPerUnit);
        }
        if (!Double.isNaN(maintPerUnit)) {
            this.createMaintRequirement(maintPerUnit);
        }
        if (!Double.isNaN(sroPerUnit)) {
            this.createSroRequirement(sroPerUnit);
        }
    }

    /**
     * Returns the total Out-Of-The-Money amount for the underlying item at the current underlying price, or zero if the item is not an Option.
     * 
     * @return the out of the money amount
     */
    public double getOutOfTheMoneyAmount() {
        return getOutOfTheMoneyAmount(getUnderlyingPrice());
    }

    /**
     * Returns the total Out-Of-The-Money amount for the underlying item at the given underlying price, or zero if the item is not an Option.
     * 
     * @param currentUtilingPrice
     *            the given underlying price
     * @return the out of the money amount
     */
    public double getOutOfTheMoneyAmount(double currentUtilingPrice) {
        double otmAmount = 0d;

        Security security = getItem().getSecurity();
        if (security instanceof AbstractOption) {
            otmAmount = ((AbstractOption<?>) security).getOTM(this.underlyingSecurity, currentUtilingPrice);
        }

        return otmAmount;
    }

    /**
     * Returns the total In-The-Money amount for the underlying item
     * at the current underlying price, or zero if the item is not an Option.
     * 
     * @return the in of the money amount
     */
    public double getInTheMoneyAmount() {
        return getInTheMoneyAmount(getUnderlyingPrice());
    }

    /**
     * Returns the total In-The-Money amount for the underlying item
     * at the given underlying price, or zero if the item is not an Option.
     * 
     * @param currentUtilingPrice
     *            the given underlying price
     * @return the in of the money amount
     */
    public double getInTheMoneyAmount(double currentUtilingPrice) {
        double itmAmount = 0d;

        Security security = getItem().getSecurity();
        if (security instanceof AbstractOption) {
            itmAmount = ((AbstractOption<?>) security).getITM(this.underlyingSecurity, currentUtilingPrice);
        }

        return itmAmount;
    }

    /**
     * Caps the equity requirements by the given option. When the option's out of the money amount is less than or equal to zero, the requirements are capped by applying the option's strike price as the margin value per unit to the equity position; otherwise the requirements are copied from the item.
     * 
     * @param component
     *            the Option ComponentStrategy
     */
    public void capEquityRequirementByStrike(ComponentStrategy component) {
        // OTM is measured at this equity's calculated price. A positive amount means no cap, so
        // the item's requirements are copied unchanged.
        if (component.getOutOfTheMoneyAmount(getItem().getCalculatedPrice()) > 0d) {
            copyRequirements();
        } else {
            // At or in the money, the strike becomes the per-unit margin value. This is set before
            // the requirements are capped at the same price.
            double cappedPrice = component.getComponentStrike();
            setMarginValuePerUnit(cappedPrice);
            copyRequirements(cappedPrice);
        }
    }

    /**
     * returns the underlying price. If no Underlying Security is specified, the underlying price is taken from the Option for the item. Otherwise,the calculated price of the underlying Security is used.
     * 
     * @return The underlying price.
     */
    public double getUnderlyingPrice() {
        // With no underlying set, the item must be an Option, or the cast fails.
        if (underlyingSecurity == null) {
            return ((AbstractOption<?>) getItem().getSecurity()).getUnderlyingPrice(getItem());
        }

        return getItem().getUnderlyingCalculatedPrice(underlyingSecurity);
    }

    /**
     * Max Loss Rule: component multiplier x component strike
     */
    public double getMaxLossRule() {
        // Example: multiplier 100 and strike 50 give 5000.
        return DoubleMath.mul(this.getComponentMultiplier(), this.getComponentStrike());
    }

    /**
     * Returns the savings amount.
     * 
     * @return savings value for savings valued securities
     */
    @Override
    public double getSavingsAmount() {
        // Zero, unlike the NaN returned by the other amount getters.
        return 0d;
    }

    /**
     * Returns the Accrued Interest amount.
     * 
     */
    @Override
    public double getAccruedInterestAmount() {
        return Double.NaN;
    }

 
    public double getEquity() {
        return this.getEquity(this.quantity);
    }

    public double getEquity(double newQuantity) {
        // Only one side is non-zero, since the item is either bought or sold.
        return DoubleMath.sub(getLongMarginValue(newQuantity), getShortMarginValue(newQuantity));
    }

    @Override
    public double getNonCappedRegTRequirement() {
        // Covered equity counts in full Reg T x its quantity
        return this.isCoveredEquity() ? this.getItem().getRegTRequirement().calcTotal(quantity) : this.getRegTRequirementAmount();
    }

    @Override
    public double getNonCappedMarginValue() {
        return this.getNonCappedMarginValue(this.quantity);
    }

    public double getNonCappedMarginValue(double quantity) {
        if (!getItem().hasMarginValue()) {
            return 0d;
        }

        // Signed by side and not rounded: a sold item worth 5000 gives -5000.
        return DoubleMath.mul(getItem().isBuy() ? 1d : -1d, getItem().getMarketValue(getRequirementQuantity(quantity)));
    }

    protected boolean isCoveredEquity() {
        // Marginable equity in covered and conversion collar strategies
        return getItem().isMarginable() && (strategy instanceof AbstractCovered || strategy instanceof AbstractConversionCollar);
    }

    /*
     * Provides a pretty print method for this ComponentStrategy, useful for debugging
     */
    @Override
    public String toString() {
        return ("" + this.getQuantity() + " " + this.getItem());
    }
}
