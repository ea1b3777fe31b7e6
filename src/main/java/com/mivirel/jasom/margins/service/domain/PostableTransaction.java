/*
 * Works out the cash effect of a transaction posted to the books. A cash calculator built for the
 * account and this transaction runs, and its three results are copied into the transaction's
 * effect. The flags are nullable Booleans.
 */
package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.cash.BaseCashCalculator;
import com.mivirel.jasom.margins.service.calculator.cash.factory.CashCalculatorFactoryBuilder;

/**
 * A transaction posted to the account's books (cash or stock), as opposed to a what-if order.
 */
public abstract class PostableTransaction extends Transaction {

    /**
     * Null means unset; the getters read null as false.
     */
    private Boolean isRegulatoryDayTradeEffect;
    private Boolean isSMAExempt;
    private Boolean isCancelling;

    public boolean isRegulatoryDayTradeEffect() {
        return Boolean.TRUE.equals(isRegulatoryDayTradeEffect);
    }

    public void setIsRegulatoryDayTradeEffect(Boolean isRegulatoryDayTradeEffect) {
        this.isRegulatoryDayTradeEffect = isRegulatoryDayTradeEffect;
    }

    public boolean isSMAExempt() {
        return Boolean.TRUE.equals(isSMAExempt);
    }

    public void setIsSMAExempt(Boolean isSMAExempt) {
        this.isSMAExempt = isSMAExempt;
    }

    public void setIsCancelling(Boolean isCancelling) {
        this.isCancelling = isCancelling;
    }

    @Override
    public void cashEffect(Account account) {
        Effect effect = getEffect();
        BaseCashCalculator cashCalc = CashCalculatorFactoryBuilder.getInstance(account, this);
        // The calculator must run before its cash, trading and withdrawal effects are read.
        cashCalc.execute();

        effect.setDeltaTotalCash(cashCalc.getCashEffect());
        effect.setDeltaCashAvailableForTradingWithMMF(cashCalc.getCATEffect());
        effect.setDeltaCashAvailableForWithdrawalWithMMF(cashCalc.getCAWEffect());
    }
}
