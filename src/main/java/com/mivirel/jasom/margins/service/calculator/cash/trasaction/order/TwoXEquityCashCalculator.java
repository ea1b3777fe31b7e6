/*
 * Order calculator that inherits every rule from the order CRT calculator, offering both its
 * transaction-based and order-based constructors unchanged.
 */
package com.mivirel.jasom.margins.service.calculator.cash.trasaction.order;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderTransaction;

public class TwoXEquityCashCalculator extends CRTCashCalculator {

    public TwoXEquityCashCalculator(Account account, OrderTransaction transaction) {
        super(account, transaction);
    }
    public TwoXEquityCashCalculator(Account account, Order order) {
        super(account, order);
    }
}
