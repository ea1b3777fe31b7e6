package com.mivirel.jasom.margins.service.calculator.cash.trasaction.stock;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.StockTransaction;

/**
 * Uses the CRT stock rules unchanged; this separate type adds no behaviour of its own.
 */
public class TwoXEquityCashCalculator extends CRTCashCalculator {

    /**
     * Creates a new instance of TwoXEquityCashCalculator.
     *
     * @param transaction Transaction to calculate the Cash Available to Withdraw/Trade amounts with.
     */
    public TwoXEquityCashCalculator(Account account, StockTransaction transaction) {
        super(account, transaction);
    }
}
