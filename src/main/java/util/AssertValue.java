/*
 * Maps each numeric figure of an AccountBalance to an enum constant, so a figure can be picked by
 * constant (or by name through Enum.valueOf) and then read from any balance with get. Each
 * constant overrides the abstract get with a body that calls one getter on the balance passed in.
 * TrueRisk is the exception: it reads through a nested object. The constants hold no state, so the
 * same constant can read any number of balances in any order.
 */
package util;

import com.mivirel.jasom.margins.service.domain.AccountBalance;

/**
 * Declaration order fixes ordinal() and the order of values(), so inserting or reordering
 * constants changes both for any code that iterates or stores ordinals.
 */
public enum AssertValue {

    LongMarketValue {
        @Override
        public Double get(AccountBalance b) {
            return b.getLongMarketValue();
        }
    },

    ShortMarketValue {
        @Override
        public Double get(AccountBalance b) {
            return b.getShortMarketValue();
        }
    },

    LiquidationValue {
        @Override
        public Double get(AccountBalance b) {
            return b.getLiquidationValue();
        }
    },

    /**
     * The RealTime constants call getters separate from the plain ones above, so LongMarketValue
     * and RealTimeLongMarketValue can return different numbers for the same balance.
     */
    RealTimeLongMarketValue {
        @Override
        public Double get(AccountBalance b) {
            return b.getRealTimeLongMarketValue();
        }
    },

    RealTimeShortMarketValue {
        @Override
        public Double get(AccountBalance b) {
            return b.getRealTimeShortMarketValue();
        }
    },

    RealTimeLiquidationValue {
        @Override
        public Double get(AccountBalance b) {
            return b.getRealTimeLiquidationValue();
        }
    },

    CashReceipts {
        @Override
        public Double get(AccountBalance b) {
            return b.getCashReceipts();
        }
    },

    /**
     * The constant name drops the Amount suffix that its getter carries, as do many constants
     * below, so a getter name cannot be built from a constant name by adding get.
     */
    SettledCash {
        @Override
        public Double get(AccountBalance b) {
            return b.getSettledCashAmount();
        }
    },

    UnsettledCash {
        @Override
        public Double get(AccountBalance b) {
            return b.getUnsettledCashAmount();
        }
    },

    TotalCash {
        @Override
        public Double get(AccountBalance b) {
            return b.getTotalCashAmount();
        }
    },

    MoneyMarketFund {
        @Override
        public Double get(AccountBalance b) {
            return b.getMoneyMarketFundAmount();
        }
    },

    AccruedInterest {
        @Override
        public Double get(AccountBalance b) {
            return b.getAccruedInterestAmount();
        }
    },

    Savings {
        @Override
        public Double get(AccountBalance b) {
            return b.getSavingsAmount();
        }
    },

    SegregatedCash {
        @Override
        public Double get(AccountBalance b) {
            return b.getSegregatedCashAmount();
        }
    },

    /**
     * TrueRisk reads two levels deep, calling getTrueRisk() and then getRisk() on its result. If
     * getTrueRisk() returns null, get throws NullPointerException instead of returning a value.
     * The one-step constants simply pass on whatever their getter returns.
     */
    TrueRisk {
        @Override
        public Double get(AccountBalance b) {
            return b.getTrueRisk().getRisk();
        }
    },

    CashAvailableTradingWithMMF {
        @Override
        public Double get(AccountBalance b) {
            return b.getCashAvailableTradingWithMMF();
        }
    },

    CashAvailableWithdrawalWithMMF {
        @Override
        public Double get(AccountBalance b) {
            return b.getCashAvailableWithdrawalWithMMF();
        }
    },

    CashAvailableNonMarginableTrade {
        @Override
        public Double get(AccountBalance b) {
            return b.getCashAvailableNonMarginableTradeAmount();
        }
    },

    CashAvailableWithoutDebit {
        @Override
        public Double get(AccountBalance b) {
            return b.getCashAvailableWithoutDebit();
        }
    },

    CashCall {
        @Override
        public Double get(AccountBalance b) {
            return b.getCashCallAmount();
        }
    },

    LongMarginValue {
        @Override
        public Double get(AccountBalance b) {
            return b.getLongMarginValue();
        }
    },

    ShortMarginValue {
        @Override
        public Double get(AccountBalance b) {
            return b.getShortMarginValue();
        }
    },

    RealTimeLongMarginValue {
        @Override
        public Double get(AccountBalance b) {
            return b.getRealTimeLongMarginValue();
        }
    },

    RealTimeShortMarginValue {
        @Override
        public Double get(AccountBalance b) {
            return b.getRealTimeShortMarginValue();
        }
    },

    Equity {
        @Override
        public Double get(AccountBalance b) {
            return b.getEquityAmount();
        }
    },

    /**
     * The percentage is passed through exactly as the getter gives it. No scaling or rounding
     * happens here, so a caller comparing it must use the balance's own units.
     */
    EquityPercentage {
        @Override
        public Double get(AccountBalance b) {
            return b.getEquityPercentage();
        }
    },

    MinimumEquityCall {
        @Override
        public Double get(AccountBalance b) {
            return b.getMinimumEquityCallAmount();
        }
    },

    ShortOptionEquityCall {
        @Override
        public Double get(AccountBalance b) {
            return b.getShortOptionEquityCallAmount();
        }
    },

    RegTRequirement {
        @Override
        public Double get(AccountBalance b) {
            return b.getRegTRequirementAmount();
        }
    },

    RegTExcessDeficiency {
        @Override
        public Double get(AccountBalance b) {
            return b.getRegTExcessDeficiencyAmount();
        }
    },

    RegTCall {
        @Override
        public Double get(AccountBalance b) {
            return b.getRegTCallAmount();
        }
    },

    MaintenanceRequirement {
        @Override
        public Double get(AccountBalance b) {
            return b.getMaintenanceRequirementAmount();
        }
    },

    /**
     * The constant shortens Maintenance to Maint while its getter spells the word out. For
     * example, valueOf("MaintenanceExcessDeficiency") throws IllegalArgumentException, and only
     * "MaintExcessDeficiency" resolves.
     */
    MaintExcessDeficiency {
        @Override
        public Double get(AccountBalance b) {
            return b.getMaintenanceExcessDeficiencyAmount();
        }
    },

    MaintenanceCall {
        @Override
        public Double get(AccountBalance b) {
            return b.getMaintenanceCallAmount();
        }
    },

    SRORequirement {
        @Override
        public Double get(AccountBalance b) {
            return b.getSRORequirementAmount();
        }
    },

    SROExcessDeficiency {
        @Override
        public Double get(AccountBalance b) {
            return b.getSROExcessDeficiencyAmount();
        }
    },

    Sma {
        @Override
        public Double get(AccountBalance b) {
            return b.getSmaAmount();
        }
    },

    AvailableFunds {
        @Override
        public Double get(AccountBalance b) {
            return b.getAvailableFundsAmount();
        }
    },

    AvailableFundsNonMarginableTrade {
        @Override
        public Double get(AccountBalance b) {
            // The getter name has a lowercase "non" as the balance class declares it, while the
            // constant uses a capital N. Renaming the getter means editing this call, not the
            // constant.
            return b.getAvailableFundsnonMarginableTradeAmount();
        }
    },

    BuyingPowerWithMMF {
        @Override
        public Double get(AccountBalance b) {
            return b.getBuyingPowerWithMMFAmount();
        }
    },

    BuyingPowerNonMarginableTrade {
        @Override
        public Double get(AccountBalance b) {
            return b.getBuyingPowerNonMarginableTradeAmount();
        }
    },

    DayTradingBuyingPower {
        @Override
        public Double get(AccountBalance b) {
            return b.getDayTradingBuyingPowerAmount();
        }
    },

    DTBPCall {
        @Override
        public Double get(AccountBalance b) {
            return b.getDTBPCallAmount();
        }
    },

    DayTradingEquity {
        @Override
        public Double get(AccountBalance b) {
            return b.getDayTradingEquityAmount();
        }
    },

    DayTradingEquityCall {
        @Override
        public Double get(AccountBalance b) {
            return b.getDayTradingEquityCallAmount();
        }
    },

    LongOptionMarketValue {
        @Override
        public Double get(AccountBalance b) {
            return b.getLongOptionMarketValue();
        }
    },

    ShortOptionMarketValue {
        @Override
        public Double get(AccountBalance b) {
            return b.getShortOptionMarketValue();
        }
    },

    UnAllocatedLongOptionValue {
        @Override
        public Double get(AccountBalance b) {
            return b.getUnAllocatedLongOptionValue();
        }
    },

    NonMarginableLongMarketValue {
        @Override
        public Double get(AccountBalance b) {
            return b.getNonMarginableLongMarketValue();
        }
    },

    NonMarginableShortMarketValue {
        @Override
        public Double get(AccountBalance b) {
            return b.getNonMarginableShortMarketValue();
        }
    },

    NonCappedEquity {
        @Override
        public Double get(AccountBalance b) {
            return b.getNonCappedEquityAmount();
        }
    },
    /**
     * This lone semicolon ends the constant list and is required because a method declaration
     * follows. The trailing comma after NonCappedEquity is legal Java and lets a new constant be
     * appended without touching the previous line.
     */
    ;

    /**
     * Being abstract, this method forces every constant to supply its own body, so a new constant
     * added without one fails to compile. Every body dereferences b, so passing a null balance
     * throws NullPointerException.
     */
    public abstract Double get(AccountBalance b);
}
