package com.mivirel.jasom.margins.service.calculator.accountmethod;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.calculator.Rollupable;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.AdvisorAccount;
import com.mivirel.jasom.margins.service.domain.AdvisorAccountBalance;
import com.mivirel.jasom.margins.service.domain.Effect;
import com.mivirel.jasom.margins.service.domain.Order;

/**
 * The balance values that depend on the account's trading funds type, for margin accounts.
 * Account.TradingFundsType gives one instance per type; subclasses change what differs.
 */
public class MarginAccountMethods {

    /** Reg T initial margin: marginable stock can be bought for twice the available funds. */
    private static final double MARGIN_BUYING_POWER_FACTOR = 2d;
    /** Minimum equity of a margin account holding a debit or short positions. */
    private static final double MINIMUM_EQUITY = 2000d;

    protected static double value(double amount) {
        return Double.isNaN(amount) ? 0d : amount;
    }

    public double getCashAvailableTradingWithMMF(AccountBalance balance) {
        return DoubleMath.add(value(balance.getUnadjustedCAT()), balance.getCATAdjustment());
    }

    public double getCashAvailableWithdrawalWithMMF(AccountBalance balance) {
        return DoubleMath.add(value(balance.getUnadjustedCAW()), balance.getCAWAdjustment());
    }

    /** Non-marginable trades are paid from the available funds. */
    public double getCashAvailableNonMarginableTradeAmount(AccountBalance balance) {
        return getAvailableFundsnonMarginableTradeAmount(balance);
    }

    /** The credit cash, which can be used without going into debit. */
    public double getCashAvailableWithoutDebit(AccountBalance balance) {
        return Math.max(0d, balance.getTotalCashAmount());
    }

    public double getCashCallAmount(AccountBalance balance) {
        return 0d;
    }

    /** The smaller of SMA and the maintenance excess. */
    public double getAvailableFundsAmount(AccountBalance balance) {
        return Math.min(value(balance.getSmaAmount()), balance.getMaintenanceExcessDeficiencyAmount());
    }

    public double getAvailableFundsnonMarginableTradeAmount(AccountBalance balance) {
        return getAvailableFundsAmount(balance);
    }

    public double getBuyingPowerWithMMFAmount(AccountBalance balance) {
        return DoubleMath.mul(getAvailableFundsAmount(balance), MARGIN_BUYING_POWER_FACTOR);
    }

    public double getBuyingPowerNonMarginableTradeAmount(AccountBalance balance) {
        return getAvailableFundsnonMarginableTradeAmount(balance);
    }

    /** The equity missing to the minimum, once the account borrows cash or holds short positions. */
    public double getMinimumEquityCallAmount(AccountBalance balance) {
        return balance.getTotalCashAmount() < 0 || balance.getShortMarketValue() > 0
                ? Math.max(0d, DoubleMath.sub(MINIMUM_EQUITY, balance.getEquityAmount())) : 0d;
    }

    /** The short options' market value not covered by the equity. */
    public double getShortOptionEquityCallAmount(AccountBalance balance) {
        return Math.max(0d, DoubleMath.sub(value(balance.getShortOptionMarketValue()), balance.getEquityAmount()));
    }

    /** A negative SMA is a Reg T call of the same size. */
    public double getRegTCallAmount(AccountBalance balance) {
        return Math.max(0d, -value(balance.getSmaAmount()));
    }

    public double getMaintenanceCallAmount(AccountBalance balance) {
        return Math.max(0d, -balance.getMaintenanceExcessDeficiencyAmount());
    }

    public double getDTBPCallAmount(AccountBalance accountBalance) {
        return 0d;
    }

    public double getDayTradingEquityCallAmount(AccountBalance accountBalance) {
        return 0d;
    }

    /** Only day-trade accounts have a day trading equity. */
    public double getDayTradingEquityAmount(AccountBalance accountBalance) {
        return Double.NaN;
    }

    /**
     * True when the account can take the effect: the buying power left after it is not negative.
     * Without a balance only an effect that uses no buying power fits.
     */
    public boolean compareEffectValue(Effect effect, AccountBalance balance) {
        double available = balance == null ? 0d : getBuyingPowerWithMMFAmount(balance);
        return DoubleMath.add(available, value(effect.getDeltaBuyingPowerWithMMF())) >= 0;
    }

    /** Adds the account's balance into the advisor balance of its trading funds type. */
    public void addToAdvisorAccount(AdvisorAccount advisorAccount, AccountBalance accountBalance) {
        addAdvisorAccountBalance(getAdvisorAccountBalance(advisorAccount), accountBalance);
    }

    protected AdvisorAccountBalance getAdvisorAccountBalance(AdvisorAccount advisorAccount) {
        return advisorAccount.getMarginAccountBalance();
    }

    protected void addAdvisorAccountBalance(AdvisorAccountBalance advisorAccountBalance, AccountBalance accountBalance) {
        advisorAccountBalance.add(accountBalance);
    }

    /**
     * Adds the order's effect into the account's balance: cash, market and margin values and
     * requirements, SMA and the cash available for trading and withdrawal.
     */
    public void applyValues(Account account, Order order) {
        final Effect effect = order.getEffect();
        AccountBalance balance = account.getAccountBalance();
        balance.addValues(new Rollupable() {
            public double getRegTRequirementAmount() { return effect.getDeltaRegT(); }
            public double getMaintenanceRequirementAmount() { return effect.getDeltaMaintenance(); }
            public double getSRORequirementAmount() { return effect.getDeltaSRO(); }
            public double getSegregatedCashAmount() { return effect.getDeltaSegregatedCash(); }
            public double getLongMarginValue() { return effect.getDeltaLongMarginValue(); }
            public double getShortMarginValue() { return effect.getDeltaShortMarginValue(); }
            public double getRealTimeLongMarginValue() { return effect.getDeltaRealTimeLongMarginValue(); }
            public double getRealTimeShortMarginValue() { return effect.getDeltaRealTimeShortMarginValue(); }
            public double getUnAllocatedLongOptionValue() { return Double.NaN; }
            public double getLongMarketValue() { return effect.getDeltaLongMarketValue(); }
            public double getShortMarketValue() { return effect.getDeltaShortMarketValue(); }
            public double getRealTimeLongMarketValue() { return effect.getDeltaRealTimeLongMarketValue(); }
            public double getRealTimeShortMarketValue() { return effect.getDeltaRealTimeShortMarketValue(); }
            public double getLongOptionMarketValue() { return effect.getDeltaLongOptionMarketValue(); }
            public double getShortOptionMarketValue() { return effect.getDeltaShortOptionMarketValue(); }
            public double getNonMarginableLongMarketValue() { return Double.NaN; }
            public double getNonMarginableShortMarketValue() { return Double.NaN; }
            public double getMoneyMarketFundAmount() { return Double.NaN; }
            public double getSavingsAmount() { return Double.NaN; }
            public double getAccruedInterestAmount() { return Double.NaN; }
            public double getSettledCashAmount() { return Double.NaN; }
            // an order's cash settles later
            public double getUnsettledCashAmount() { return effect.getDeltaTotalCash(); }
            public double getNonCappedRegTRequirement() { return effect.getDeltaNonCappedRegTRequirement(); }
            public double getNonCappedMarginValue() { return effect.getDeltaNonCappedMarginValue(); }
        });
        // the requirement reallocation is the SMA change of the marginable parts
        balance.addSmaAmount(DoubleMath.add(value(effect.getDeltaSMA()), value(effect.getRequirementReallocation())));
        balance.addCashAvailableTradingWithMMF(effect.getDeltaCashAvailableForTradingWithMMF());
        balance.addCashAvailableWithdrawalWithMMF(effect.getDeltaCashAvailableForWithdrawalWithMMF());
    }

    /** Only day-trade accounts track day trading buying power. */
    public void applyDTBPValues(Account account, Effect effect) {
        // nothing to apply
    }
}
