package com.mivirel.jasom.margins.service.calculator.accountmethod;

import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.AdvisorAccount;
import com.mivirel.jasom.margins.service.domain.AdvisorAccountBalance;
import com.mivirel.jasom.margins.service.domain.Effect;

/**
 * Cash accounts trade with the cash available for trading only: no loan value, no SMA and no
 * margin calls.
 */
public class CashAccountMethods extends MarginAccountMethods {

    @Override
    public double getCashAvailableNonMarginableTradeAmount(AccountBalance balance) {
        return getCashAvailableTradingWithMMF(balance);
    }

    @Override
    public double getCashAvailableWithoutDebit(AccountBalance balance) {
        return Math.max(0d, getCashAvailableTradingWithMMF(balance));
    }

    /** Trades beyond the cash available for trading must be paid in. */
    @Override
    public double getCashCallAmount(AccountBalance balance) {
        return Math.max(0d, -getCashAvailableTradingWithMMF(balance));
    }

    @Override
    public double getAvailableFundsAmount(AccountBalance balance) {
        return getCashAvailableTradingWithMMF(balance);
    }

    @Override
    public double getBuyingPowerWithMMFAmount(AccountBalance balance) {
        return getAvailableFundsAmount(balance);
    }

    @Override
    public double getMinimumEquityCallAmount(AccountBalance balance) {
        return 0d;
    }

    @Override
    public double getRegTCallAmount(AccountBalance balance) {
        return 0d;
    }

    @Override
    public double getMaintenanceCallAmount(AccountBalance balance) {
        return 0d;
    }

    /** The effect fits when the cash available for trading stays positive or zero. */
    @Override
    public boolean compareEffectValue(Effect effect, AccountBalance balance) {
        double available = balance == null ? 0d : getCashAvailableTradingWithMMF(balance);
        return available + value(effect.getDeltaCashAvailableForTradingWithMMF()) >= 0;
    }

    @Override
    protected AdvisorAccountBalance getAdvisorAccountBalance(AdvisorAccount advisorAccount) {
        return advisorAccount.getCashAccountBalance();
    }
}
