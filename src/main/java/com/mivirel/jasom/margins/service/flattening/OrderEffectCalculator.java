package com.mivirel.jasom.margins.service.flattening;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.Effect;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.Requirement;
import com.mivirel.jasom.margins.service.domain.Strategy;

import java.util.Collection;

/**
 * Accumulates the deltas of an order's Effect. Effect values start as NaN, which counts as 0.
 */
public class OrderEffectCalculator {

    private OrderEffectCalculator() {
    }

    private static double add(double value, double delta) {
        return DoubleMath.add(Double.isNaN(value) ? 0d : value, delta);
    }

    private static double value(double amount) {
        return Double.isNaN(amount) ? 0d : amount;
    }

    /**
     * Runs once every requirement and market value delta is in place: cash effect, equity, SMA,
     * day trading buying power, then available funds and buying power.
     * With applyValues the effect of each applicable order is also added to the projected
     * account's balance.
     */
    public static void processOrders(MarginResult marginResult, Collection<Order> orders, boolean applyValues) {
        Account account = marginResult.getProjectedAccount();
        for (Order order : orders) {
            Effect effect = order.getEffect();
            order.cashEffect(account);
            // also for a credit/debit limit order: its options have no loan value to offset its net amount
            double equity = DoubleMath.add(value(effect.getDeltaTotalCash()),
                    DoubleMath.sub(value(effect.getDeltaLongMarginValue()), value(effect.getDeltaShortMarginValue())));
            effect.setDeltaEquity(equity);
            order.sMAEffect(marginResult);
            order.dayTradeBuyingPowerEffect(marginResult);
            // the funds the order uses or frees: what it changes in the balance, by the account's rules
            Account after = (Account) account.clone();
            account.getTradingFundsType().getMethods().applyValues(after, order);
            AccountBalance before = account.getAccountBalance(), balance = after.getAccountBalance();
            effect.setDeltaAvailableFunds(DoubleMath.sub(balance.getAvailableFundsAmount(), before.getAvailableFundsAmount()));
            effect.setDeltaBuyingPowerWithMMF(DoubleMath.sub(balance.getBuyingPowerWithMMFAmount(), before.getBuyingPowerWithMMFAmount()));
            if (applyValues && order.isEffectApplicable() != 0)
                account.getTradingFundsType().getMethods().applyValues(account, order);
        }
    }

    /**
     * Adds (or takes off) the requirements of quantity units of the leg: Reg T, maintenance, SRO,
     * the cash requirement as segregated cash, and the non-capped Reg T requirement.
     */
    public static void adjustRequirementValues(Account account, Order order, ComponentStrategy cs, double quantity, boolean add) {
        Effect effect = order.getEffect();
        double sign = add ? 1d : -1d;
        double requirementQuantity = cs.getRequirementQuantity(quantity);
        double[] amounts = new double[4];
        Requirement.RequirementType[] types = { Requirement.RequirementType.RegT, Requirement.RequirementType.Maint,
                Requirement.RequirementType.SRO, Requirement.RequirementType.Cash };
        for (int i = 0; i < types.length; i++) {
            Requirement requirement = cs.getUnderlyingSecurity() == null ? null : types[i].getRequirement(cs);
            amounts[i] = requirement == null ? 0d : DoubleMath.mul(sign, requirement.calcTotal(requirementQuantity));
        }
        effect.setDeltaRegT(add(effect.getDeltaRegT(), amounts[0]));
        effect.setDeltaMaintenance(add(effect.getDeltaMaintenance(), amounts[1]));
        effect.setDeltaSRO(add(effect.getDeltaSRO(), amounts[2]));
        effect.setDeltaSegregatedCash(add(effect.getDeltaSegregatedCash(), amounts[3]));
        double nonCapped = cs.getQuantity() == 0d ? 0d
                : DoubleMath.mul(sign, DoubleMath.div(DoubleMath.mul(value(cs.getNonCappedRegTRequirement()), quantity), cs.getQuantity()));
        effect.setDeltaNonCappedRegTRequirement(add(effect.getDeltaNonCappedRegTRequirement(), nonCapped));
    }

    /**
     * For a strategy the quantity counts whole strategies, so 1 charges every leg in full.
     */
    public static void adjustRequirementValues(Account account, Order order, Strategy strategy, double quantity, boolean add) {
        for (ComponentStrategy cs : strategy.getStrategies())
            adjustRequirementValues(account, order, cs, DoubleMath.mul(quantity, cs.getQuantity()), add);
    }

    /**
     * Adds (or takes off) the market and margin values of quantity units of the component on its
     * own side. Items without margin value add none.
     */
    public static void adjustMarketValues(Order order, Component component, double quantity, boolean add) {
        Effect effect = order.getEffect();
        double sign = add ? 1d : -1d;
        double marketValue = DoubleMath.mul(sign, component.getMarketValue(false, quantity));
        double realTimeValue = DoubleMath.mul(sign, component.getMarketValue(true, quantity));
        double marginValue = component.hasMarginValue() ? marketValue : 0d;
        double realTimeMarginValue = component.hasMarginValue() ? realTimeValue : 0d;
        boolean isOption = component.getSecurity().isOption();
        if (component.isBuy()) {
            effect.setDeltaLongMarketValue(add(effect.getDeltaLongMarketValue(), marketValue));
            effect.setDeltaRealTimeLongMarketValue(add(effect.getDeltaRealTimeLongMarketValue(), realTimeValue));
            effect.setDeltaLongMarginValue(add(effect.getDeltaLongMarginValue(), marginValue));
            effect.setDeltaRealTimeLongMarginValue(add(effect.getDeltaRealTimeLongMarginValue(), realTimeMarginValue));
            if (isOption)
                effect.setDeltaLongOptionMarketValue(add(effect.getDeltaLongOptionMarketValue(), marketValue));
            effect.setDeltaNonCappedMarginValue(add(effect.getDeltaNonCappedMarginValue(), marginValue));
        } else {
            effect.setDeltaShortMarketValue(add(effect.getDeltaShortMarketValue(), marketValue));
            effect.setDeltaRealTimeShortMarketValue(add(effect.getDeltaRealTimeShortMarketValue(), realTimeValue));
            effect.setDeltaShortMarginValue(add(effect.getDeltaShortMarginValue(), marginValue));
            effect.setDeltaRealTimeShortMarginValue(add(effect.getDeltaRealTimeShortMarginValue(), realTimeMarginValue));
            if (isOption)
                effect.setDeltaShortOptionMarketValue(add(effect.getDeltaShortOptionMarketValue(), marketValue));
            effect.setDeltaNonCappedMarginValue(add(effect.getDeltaNonCappedMarginValue(), -marginValue));
        }
    }

    /**
     * Zeroes the market value deltas and the requirement deltas; the cash, CAT and CAW deltas stay.
     */
    public static void setZeroValues(Order order, boolean marketValues, boolean requirements) {
        Effect effect = order.getEffect();
        if (marketValues) {
            effect.setDeltaLongMarketValue(0);
            effect.setDeltaShortMarketValue(0);
            effect.setDeltaRealTimeLongMarketValue(0);
            effect.setDeltaRealTimeShortMarketValue(0);
            effect.setDeltaLongMarginValue(0);
            effect.setDeltaShortMarginValue(0);
            effect.setDeltaRealTimeLongMarginValue(0);
            effect.setDeltaRealTimeShortMarginValue(0);
            effect.setDeltaLongOptionMarketValue(0);
            effect.setDeltaShortOptionMarketValue(0);
            effect.setDeltaNonCappedMarginValue(0);
            effect.setDeltaEquity(0);
        }
        if (requirements) {
            effect.setDeltaRegT(0);
            effect.setDeltaMaintenance(0);
            effect.setDeltaSRO(0);
            effect.setDeltaNonCappedRegTRequirement(0);
            effect.setDeltaPMRequirement(0);
            effect.setDeltaSPANRequirement(0);
        }
    }
}
