package com.mivirel.jasom.margins.service.calculator.cash.trasaction.cash;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.CashTransaction;

/**
 * Behaves exactly as the CRT cash calculator; this subclass adds no rules of its own.
 */
public class TwoXEquityCashCalculator extends CRTCashCalculator {

    /**
     * Creates a new instance of TwoXEquityCashCalculator.
     *
     * @param transaction Transaction to calculate the Cash Available to Withdraw/Trade amounts with.
     */
    public TwoXEquityCashCalculator(Account account, CashTransaction transaction) {
        super(account, transaction);
    }

}
