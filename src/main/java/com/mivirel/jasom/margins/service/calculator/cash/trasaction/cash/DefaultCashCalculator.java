/*
 * Computes the cash, cash-available-to-trade (CAT) and cash-available-to-withdraw (CAW) effects of
 * a cash transaction. execute takes the transaction's net amount as the cash effect, passes it to
 * the CAT and CAW rules, and stores all three through the base class setters. CAT always equals
 * the cash effect, while CAW follows it only for outflows or a few inbound types.
 */
package com.mivirel.jasom.margins.service.calculator.cash.trasaction.cash;

import com.mivirel.jasom.margins.service.calculator.cash.BaseCashCalculator;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.CashTransaction;
import com.mivirel.jasom.margins.service.domain.Transaction;

public class DefaultCashCalculator extends BaseCashCalculator<CashTransaction> {

    /**
     * Creates a new instance of DefaultCashCalculator.
     *
     * @param transaction Transaction to calculate the Cash Available to Withdraw/Trade amounts with.
     */
    public DefaultCashCalculator(Account account, CashTransaction transaction) {
        super(account, transaction);
        setCommissionFees(transaction.getCommissionFees());
    }

    @Override
    public void execute() {
        double cashEffect = calcCashEffect();
        double CAT = calcCATEffect(cashEffect);
        double CAW = calcCAWEffect(cashEffect);

        setCashEffect(cashEffect);
        setCATEffect(CAT);
        setCAWEffect(CAW);
    }

    @Override
    protected double calcCashEffect() {
        return getTransaction().getNetAmount();
    }

    @Override
    protected double calcCATEffect(double cashEffect) {
        return cashEffect;
    }

    @Override
    protected double calcCAWEffect(double cashEffect) {
        double CAW = 0d;
        // A negative effect, money leaving the account, always reduces CAW. A positive one counts
        // only for WireIn, Journal or DividendorInterest, so +500 of any other type gives CAW 0.
        if (cashEffect < 0d ||
                getTransaction().getTransactionType() == Transaction.TransactionType.WireIn ||
                getTransaction().getTransactionType() == Transaction.TransactionType.Journal ||
                getTransaction().getTransactionType() == Transaction.TransactionType.DividendorInterest)
            CAW = cashEffect;
        return CAW;
    }
}
