package com.mivirel.jasom.margins.service.calculator.cash.trasaction.cash;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.CashTransaction;

/**
 * Adds no behaviour of its own; cash, CAT and CAW effects all come unchanged from
 * DefaultCashCalculator.
 */
public class CRTCashCalculator extends DefaultCashCalculator {

    /**
     * Creates a new instance of CRTCashCalculator.
     *
     * @param transaction Transaction to calculate the Cash Available to Withdraw/Trade amounts with.
     */
    public CRTCashCalculator(Account account, CashTransaction transaction) {
        super(account, transaction);
    }

}
