/*
 * Builds calculators from the order package, either for an OrderTransaction through the inherited
 * create or for an Order through an overloaded create that repeats the same funds-type switch. On
 * both paths TwoXEquity reuses the CRT calculator, so no order-specific two-x-equity calculator is
 * created here.
 */
package com.mivirel.jasom.margins.service.calculator.cash.factory;

import com.mivirel.jasom.margins.service.calculator.cash.BaseCashCalculator;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderTransaction;

public class OrderCashCalculatorFactory extends AbstractCashCalculatorFactory<OrderTransaction> {
	/**
	 * An overload, not an override, because the inherited create accepts only OrderTransaction. A
	 * change to the funds-type mapping has to be made here and in the base class.
	 */
	protected BaseCashCalculator create(Account account, Order order) {
		BaseCashCalculator instance = null;

		switch (account.getTradingFundsType()) {
		case Cash:
			// Resolves to the Order overload below by the static type of order.
			instance = getCRTCashCalculator(account, order);
			break;
		case TwoXEquity:
			instance = getTwoXEquityCashCalculator(account, order);
			break;
		default:
			instance = getDefaultCashCalculator(account, order);
		}

		return instance;
	}

	@Override
	protected BaseCashCalculator getCRTCashCalculator(Account account, OrderTransaction orderTransaction) {
		return new com.mivirel.jasom.margins.service.calculator.cash.trasaction.order.CRTCashCalculator(account, orderTransaction);
	}

	@Override
	protected BaseCashCalculator getDefaultCashCalculator(Account account, OrderTransaction orderTransaction) {
		return new com.mivirel.jasom.margins.service.calculator.cash.trasaction.order.DefaultCashCalculator(account, orderTransaction);
	}

	@Override
	protected BaseCashCalculator getTwoXEquityCashCalculator(Account account, OrderTransaction orderTransaction) {
		// TwoXEquity orders are handled by the CRT calculator
		return new com.mivirel.jasom.margins.service.calculator.cash.trasaction.order.CRTCashCalculator(account, orderTransaction);
	}

	/**
	 * These Order overloads are plain methods rather than abstract hooks, and among the shown code
	 * only create(Account, Order) calls them.
	 */
	protected BaseCashCalculator getCRTCashCalculator(Account account, Order order) {
		return new com.mivirel.jasom.margins.service.calculator.cash.trasaction.order.CRTCashCalculator(account, order);
	}

	protected BaseCashCalculator getDefaultCashCalculator(Account account, Order order) {
		return new com.mivirel.jasom.margins.service.calculator.cash.trasaction.order.DefaultCashCalculator(account, order);
	}

	protected BaseCashCalculator getTwoXEquityCashCalculator(Account account, Order order) {
		// TwoXEquity orders are handled by the CRT calculator
		return new com.mivirel.jasom.margins.service.calculator.cash.trasaction.order.CRTCashCalculator(account, order);
	}
}
