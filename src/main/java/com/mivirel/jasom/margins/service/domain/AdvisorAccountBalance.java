/*
 * Sums balance figures over many accounts, row by row: add reads each row's getter from an
 * AccountBalance and merges the result into an enum map, while the two day-trading rows get values
 * only through their own adders. Getters return 0 for rows never added. The equity percentage is
 * the only figure recomputed from the sums instead of being summed itself.
 */
package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;

import java.util.EnumMap;
import java.util.function.ToDoubleFunction;

/**
 * The sums of the balances of an advisor's accounts of one trading funds type. Every amount starts
 * at 0 and NaN values are not added.
 */
public class AdvisorAccountBalance {

    /**
     * Each constant pairs a summed figure with the AccountBalance getter that supplies it; add
     * walks the constants in declaration order.
     */
    private enum Row {
        SettledCash(AccountBalance::getSettledCashAmount),
        UnsettledCash(AccountBalance::getUnsettledCashAmount),
        /**
         * Totals, equity, liquidation value and excesses are summed from each account's own
         * derived figure, not recomputed from the summed inputs; an account whose equity is NaN
         * adds nothing to Equity even when its cash is counted.
         */
        TotalCash(AccountBalance::getTotalCashAmount),
        AvailableFunds(AccountBalance::getAvailableFundsAmount),
        AvailableFundsNonMarginableTrade(AccountBalance::getAvailableFundsnonMarginableTradeAmount),
        CashAvailableTradingWithMMF(AccountBalance::getCashAvailableTradingWithMMF),
        CashAvailableWithdrawalWithMMF(AccountBalance::getCashAvailableWithdrawalWithMMF),
        CashAvailableNonMarginableTrade(AccountBalance::getCashAvailableNonMarginableTradeAmount),
        CashAvailableWithoutDebit(AccountBalance::getCashAvailableWithoutDebit),
        CashReceipts(AccountBalance::getCashReceipts),
        MoneyMarketFunds(AccountBalance::getMoneyMarketFundAmount),
        SMA(AccountBalance::getSmaAmount),
        BuyingPowerWithMMF(AccountBalance::getBuyingPowerWithMMFAmount),
        BuyingPowerNonMarginableTrade(AccountBalance::getBuyingPowerNonMarginableTradeAmount),
        LongMarketValue(AccountBalance::getLongMarketValue),
        ShortMarketValue(AccountBalance::getShortMarketValue),
        LongMarginValue(AccountBalance::getLongMarginValue),
        ShortMarginValue(AccountBalance::getShortMarginValue),
        Equity(AccountBalance::getEquityAmount),
        LiquidationValue(AccountBalance::getLiquidationValue),
        SegregatedCash(AccountBalance::getSegregatedCashAmount),
        RegTRequirement(AccountBalance::getRegTRequirementAmount),
        RegTExcessDeficiency(AccountBalance::getRegTExcessDeficiencyAmount),
        /**
         * Takes the maintenance requirement with the PM and SPAN parts included, as AccountBalance
         * reports it.
         */
        MaintRequirement(AccountBalance::getMaintenanceRequirementAmount),
        MaintExcessDeficiency(AccountBalance::getMaintenanceExcessDeficiencyAmount),
        SRORequirement(AccountBalance::getSRORequirementAmount),
        SROExcessDeficiency(AccountBalance::getSROExcessDeficiencyAmount),
        // Added by the day-trade account methods only.
        DayTradingEquity(null),
        DayTradingBuyingPower(null);

        /**
         * Null for the day-trading rows, which the balance-wide add skips.
         */
        private final ToDoubleFunction<AccountBalance> getter;

        Row(ToDoubleFunction<AccountBalance> getter) {
            this.getter = getter;
        }
    }

    /**
     * A missing key means no value was added yet; get reads it as 0.
     */
    private final EnumMap<Row, Double> values = new EnumMap<Row, Double>(Row.class);

    /**
     * Adds every amount of the balance except the day-trading ones.
     */
    public void add(AccountBalance balance) {
        for (Row row : Row.values()) {
            // Calls each getter of the balance once per add, the type-dependent ones included, so
            // the account needs a trading funds type.
            if (row.getter != null)
                add(row, row.getter.applyAsDouble(balance));
        }
    }

    private void add(Row row, double value) {
        // NaN values are dropped before merging. Example: accounts with 100, NaN and 50 give 150;
        // the first value is stored as is and later ones are combined with DoubleMath.add.
        if (!Double.isNaN(value))
            values.merge(row, value, DoubleMath::add);
    }

    private double get(Row row) {
        // Defaults to 0, so an empty bucket reports zeros rather than the NaN that an
        // AccountBalance uses for an unset value.
        return values.getOrDefault(row, 0d);
    }

    public void addDayTradingEquityAmount(double amount) {
        // NaN amounts are dropped here as in add.
        add(Row.DayTradingEquity, amount);
    }

    public void addDayTradingBuyingPowerAmount(double amount) {
        add(Row.DayTradingBuyingPower, amount);
    }

    public double getSettledCashAmount() {
        return get(Row.SettledCash);
    }

    public double getUnsettledCashAmount() {
        return get(Row.UnsettledCash);
    }

    public double getTotalCashAmount() {
        return get(Row.TotalCash);
    }

    public double getAvailableFundsAmount() {
        return get(Row.AvailableFunds);
    }

    public double getAvailableFundsNonMarginableTradeAmount() {
        return get(Row.AvailableFundsNonMarginableTrade);
    }

    public double getCashAvailableTradingWithMMFAmount() {
        return get(Row.CashAvailableTradingWithMMF);
    }

    public double getCashAvailableWithdrawalWithMMFAmount() {
        return get(Row.CashAvailableWithdrawalWithMMF);
    }

    public double getCashAvailableNonMarginableTradeAmount() {
        return get(Row.CashAvailableNonMarginableTrade);
    }

    public double getCashAvailableWithoutDebitAmount() {
        return get(Row.CashAvailableWithoutDebit);
    }

    public double getCashReceiptsAmount() {
        return get(Row.CashReceipts);
    }

    public double getMoneyMarketFundsAmount() {
        return get(Row.MoneyMarketFunds);
    }

    public double getSMA() {
        return get(Row.SMA);
    }

    public double getBuyingPowerWithMMFAmount() {
        return get(Row.BuyingPowerWithMMF);
    }

    public double getBuyingPowerNonMarginableTradeAmount() {
        return get(Row.BuyingPowerNonMarginableTrade);
    }

    public double getLongMarketValue() {
        return get(Row.LongMarketValue);
    }

    public double getShortMarketValue() {
        return get(Row.ShortMarketValue);
    }

    public double getLongMarginValue() {
        return get(Row.LongMarginValue);
    }

    public double getShortMarginValue() {
        return get(Row.ShortMarginValue);
    }

    public double getEquityAmount() {
        return get(Row.Equity);
    }

    /**
     * The summed equity as a percentage of the summed long and short market value; NaN without any.
     */
    public double getEquityPercentage() {
        double marketValue = DoubleMath.add(getLongMarketValue(), getShortMarketValue());
        // Example: summed equity of 10000 over long 20000 and short 0 gives 50.0; a bucket with no
        // market value added reads 0 and gives NaN.
        return marketValue == 0d ? Double.NaN : DoubleMath.round(DoubleMath.div(getEquityAmount(), marketValue) * 100d, 2);
    }

    public double getLiquidationValue() {
        return get(Row.LiquidationValue);
    }

    public double getSegregatedCashAmount() {
        return get(Row.SegregatedCash);
    }

    public double getRegTRequirementAmount() {
        return get(Row.RegTRequirement);
    }

    public double getRegTExcessDeficiencyAmount() {
        return get(Row.RegTExcessDeficiency);
    }

    public double getMaintRequirementAmount() {
        return get(Row.MaintRequirement);
    }

    public double getMaintExcessDeficiencyAmount() {
        return get(Row.MaintExcessDeficiency);
    }

    public double getSRORequirementAmount() {
        return get(Row.SRORequirement);
    }

    public double getSROExcessDeficiencyAmount() {
        return get(Row.SROExcessDeficiency);
    }

    public double getDayTradingEquityAmount() {
        return get(Row.DayTradingEquity);
    }

    public double getDayTradingBuyingPowerAmount() {
        return get(Row.DayTradingBuyingPower);
    }
}
