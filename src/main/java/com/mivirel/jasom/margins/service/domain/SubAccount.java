/*
 * Holds one sub-account of an account: its kind, its positions, its own settled and unsettled
 * cash, and a table of rolled-up amounts. The table is rebuilt by calling clearValuesMap and then
 * addValues once for each Rollupable that belongs here, and the Rollupable getters read it back.
 * Cash amounts are the exception: the roll-up never touches them, and they are read from this
 * object's own fields. clone gives a copy whose list and table can change without affecting the
 * original.
 */
package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.calculator.Rollupable;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.function.ToDoubleFunction;

public class SubAccount implements Rollupable, Cloneable {

    /**
     * The kind of sub-account; positions and transactions report one of these, and
     * StockTransaction uses it to find the sub-account to book cash into.
     */
    public enum SubAccountType {
        Cash, Margin, Short;

        /**
         * Only Cash counts as a cash account, so Margin and Short sub-accounts both get the margin
         * treatment, for example a possible SMA change in StockTransaction.
         */
        public boolean isCashAccount() {
            return this == Cash;
        }
    }

    /**
     * The rolled-up amounts, each read from a Rollupable by its getter of the same name. The cash
     * ones are summed only into the account balance; a sub-account keeps its own cash.
     */
    enum Amount {
        /**
         * The declaration order is the order in which clear and add visit the amounts. A new
         * constant needs a matching Rollupable getter.
         */
        RegTRequirement(Rollupable::getRegTRequirementAmount),
        MaintenanceRequirement(Rollupable::getMaintenanceRequirementAmount),
        SRORequirement(Rollupable::getSRORequirementAmount),
        SegregatedCash(Rollupable::getSegregatedCashAmount),
        LongMarginValue(Rollupable::getLongMarginValue),
        ShortMarginValue(Rollupable::getShortMarginValue),
        RealTimeLongMarginValue(Rollupable::getRealTimeLongMarginValue),
        RealTimeShortMarginValue(Rollupable::getRealTimeShortMarginValue),
        UnAllocatedLongOptionValue(Rollupable::getUnAllocatedLongOptionValue),
        LongMarketValue(Rollupable::getLongMarketValue),
        ShortMarketValue(Rollupable::getShortMarketValue),
        NonMarginableLongMarketValue(Rollupable::getNonMarginableLongMarketValue),
        NonMarginableShortMarketValue(Rollupable::getNonMarginableShortMarketValue),
        LongOptionMarketValue(Rollupable::getLongOptionMarketValue),
        ShortOptionMarketValue(Rollupable::getShortOptionMarketValue),
        RealTimeLongMarketValue(Rollupable::getRealTimeLongMarketValue),
        RealTimeShortMarketValue(Rollupable::getRealTimeShortMarketValue),
        MoneyMarketFund(Rollupable::getMoneyMarketFundAmount),
        Savings(Rollupable::getSavingsAmount),
        AccruedInterest(Rollupable::getAccruedInterestAmount),
        NonCappedRegTRequirement(Rollupable::getNonCappedRegTRequirement),
        NonCappedMarginValue(Rollupable::getNonCappedMarginValue),
        SettledCash(Rollupable::getSettledCashAmount),
        UnsettledCash(Rollupable::getUnsettledCashAmount);

        /**
         * Reads this amount from any Rollupable, whether a position or a nested sub-account.
         */
        private final ToDoubleFunction<Rollupable> getter;

        Amount(ToDoubleFunction<Rollupable> getter) {
            this.getter = getter;
        }

        /**
         * Only these two constants are left out when withCash is false.
         */
        boolean isCash() {
            return this == SettledCash || this == UnsettledCash;
        }

        /**
         * Sets every amount to 0, the cash ones only when withCash is set.
         */
        static void clear(EnumMap<Amount, Double> values, boolean withCash) {
            // Zeroing first lets later merges sum from 0, so a getter reads 0 rather than NaN when
            // nothing was added.
            for (Amount amount : values())
                if (withCash || !amount.isCash())
                    values.put(amount, 0d);
        }

        /**
         * Adds each amount of the Rollupable; NaN amounts are skipped, and so are the cash ones
         * unless withCash is set.
         */
        static void add(EnumMap<Amount, Double> values, Rollupable rollupable, boolean withCash) {
            for (Amount amount : values()) {
                // A NaN from one Rollupable is dropped rather than poisoning the total: values
                // 100, NaN and 50 sum to 150.
                double value = amount.getter.applyAsDouble(rollupable);
                if (!Double.isNaN(value) && (withCash || !amount.isCash()))
                    values.merge(amount, value, DoubleMath::add);
            }
        }

        /**
         * NaN when the amount was never cleared or added, as for the cash constants in a
         * sub-account, whose roll-up skips them.
         */
        static double get(EnumMap<Amount, Double> values, Amount amount) {
            Double value = values.get(amount);
            // Unboxes the stored total; the null check keeps a missing key from throwing.
            return value == null ? Double.NaN : value;
        }
    }

    private SubAccountType subAccountType;
    /**
     * The cash fields start as NaN, meaning unset, until a setter or StockTransaction.adjustCash
     * fills them.
     */
    private double totalCashAmount = Double.NaN;
    private double settledCashAmount = Double.NaN;
    private double unsettledCashBuyAmount = Double.NaN;
    private double unsettledCashSellAmount = Double.NaN;
    private List<Position> positions = new ArrayList<Position>();
    /**
     * Filled only through clearValuesMap and addValues; every requirement and value getter below
     * reads from it.
     */
    private EnumMap<Amount, Double> values = new EnumMap<Amount, Double>(Amount.class);

    public SubAccount(SubAccountType subAccountType) {
        this.subAccountType = subAccountType;
    }

    /**
     * A copy with its own position list (the positions are shared) and its own amounts.
     */
    @Override
    public Object clone() {
        try {
            SubAccount copy = (SubAccount) super.clone();
            // A new list, so adding a position to the copy leaves the original's list unchanged,
            // though the Position objects are the same ones.
            copy.positions = new ArrayList<Position>(positions);
            // Copied so that re-rolling the copy's amounts does not change the original's totals.
            copy.values = new EnumMap<Amount, Double>(values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Resets the rolled-up amounts to 0 before a roll-up; the cash amounts are left alone.
     */
    public void clearValuesMap(Account.TradingFundsType tradingFundsType) {
        // The trading-funds type is not read; every call clears the same set of amounts.
        Amount.clear(values, false);
    }

    public void addValues(Rollupable rollupable) {
        // withCash false keeps the children's cash out; this sub-account's cash comes only from
        // its own fields.
        Amount.add(values, rollupable, false);
    }

    public SubAccountType getSubAccountType() {
        return subAccountType;
    }

    public List<Position> getPositions() {
        return positions;
    }

    public void addPosition(Position position) {
        positions.add(position);
    }

    /**
     * Matches by Security.equals, that is by the same class and CUSIP, so a different instance of
     * the same security still matches. The first match wins, null means no position, and security
     * must not be null.
     */
    public Position getPositionBySecurity(Security security) {
        for (Position position : positions) {
            if (security.equals(position.getSecurity()))
                return position;
        }
        return null;
    }

    public double getTotalCashAmount() {
        return totalCashAmount;
    }

    public void setTotalCashAmount(double totalCashAmount) {
        this.totalCashAmount = totalCashAmount;
    }

    /**
     * Taken from the field and not from the roll-up table, so it is NaN until set.
     */
    @Override
    public double getSettledCashAmount() {
        return settledCashAmount;
    }

    public void setSettledCashAmount(double settledCashAmount) {
        this.settledCashAmount = settledCashAmount;
    }

    public double getUnsettledCashBuyAmount() {
        return unsettledCashBuyAmount;
    }

    public void setUnsettledCashBuyAmount(double unsettledCashBuyAmount) {
        this.unsettledCashBuyAmount = unsettledCashBuyAmount;
    }

    public double getUnsettledCashSellAmount() {
        return unsettledCashSellAmount;
    }

    public void setUnsettledCashSellAmount(double unsettledCashSellAmount) {
        this.unsettledCashSellAmount = unsettledCashSellAmount;
    }

    /**
     * The signed sum of the buy (outgoing) and sell (incoming) cash not yet settled.
     */
    @Override
    public double getUnsettledCashAmount() {
        // Buys are booked as negative cash and sales as positive: a buy of -5000 and a sale of
        // 3000 give -2000.
        return DoubleMath.add(unsettledCashBuyAmount, unsettledCashSellAmount);
    }

    @Override
    public double getRegTRequirementAmount() {
        // Like each table getter below, this is NaN until the first clearValuesMap or addValues
        // call and is a running sum after it.
        return Amount.get(values, Amount.RegTRequirement);
    }

    @Override
    public double getMaintenanceRequirementAmount() {
        return Amount.get(values, Amount.MaintenanceRequirement);
    }

    @Override
    public double getSRORequirementAmount() {
        return Amount.get(values, Amount.SRORequirement);
    }

    @Override
    public double getSegregatedCashAmount() {
        return Amount.get(values, Amount.SegregatedCash);
    }

    @Override
    public double getLongMarginValue() {
        return Amount.get(values, Amount.LongMarginValue);
    }

    @Override
    public double getShortMarginValue() {
        return Amount.get(values, Amount.ShortMarginValue);
    }

    @Override
    public double getRealTimeLongMarginValue() {
        return Amount.get(values, Amount.RealTimeLongMarginValue);
    }

    @Override
    public double getRealTimeShortMarginValue() {
        return Amount.get(values, Amount.RealTimeShortMarginValue);
    }

    @Override
    public double getUnAllocatedLongOptionValue() {
        // The long option value that the roll-up reports as not taken into any strategy, summed
        // across the positions added.
        return Amount.get(values, Amount.UnAllocatedLongOptionValue);
    }

    @Override
    public double getLongMarketValue() {
        return Amount.get(values, Amount.LongMarketValue);
    }

    @Override
    public double getShortMarketValue() {
        return Amount.get(values, Amount.ShortMarketValue);
    }

    @Override
    public double getNonMarginableLongMarketValue() {
        return Amount.get(values, Amount.NonMarginableLongMarketValue);
    }

    @Override
    public double getNonMarginableShortMarketValue() {
        return Amount.get(values, Amount.NonMarginableShortMarketValue);
    }

    @Override
    public double getLongOptionMarketValue() {
        return Amount.get(values, Amount.LongOptionMarketValue);
    }

    @Override
    public double getShortOptionMarketValue() {
        return Amount.get(values, Amount.ShortOptionMarketValue);
    }

    @Override
    public double getRealTimeLongMarketValue() {
        return Amount.get(values, Amount.RealTimeLongMarketValue);
    }

    @Override
    public double getRealTimeShortMarketValue() {
        return Amount.get(values, Amount.RealTimeShortMarketValue);
    }

    @Override
    public double getMoneyMarketFundAmount() {
        return Amount.get(values, Amount.MoneyMarketFund);
    }

    @Override
    public double getSavingsAmount() {
        return Amount.get(values, Amount.Savings);
    }

    @Override
    public double getAccruedInterestAmount() {
        // Summed like the market values; it is not one of the cash constants, so it is rolled up
        // here.
        return Amount.get(values, Amount.AccruedInterest);
    }

    @Override
    public double getNonCappedRegTRequirement() {
        // The Reg T requirement before any cap, summed from the children; StockTransaction takes
        // the negated change of this figure as its requirement reallocation.
        return Amount.get(values, Amount.NonCappedRegTRequirement);
    }

    @Override
    public double getNonCappedMarginValue() {
        // The margin value before any cap, the counterpart of getNonCappedRegTRequirement, read
        // from the same table.
        return Amount.get(values, Amount.NonCappedMarginValue);
    }
}
