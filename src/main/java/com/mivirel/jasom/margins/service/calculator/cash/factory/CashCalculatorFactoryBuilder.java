/*
 * Entry point for obtaining a cash calculator. It picks a factory from the transaction's runtime
 * type, and that factory then picks a calculator from the account's funds type. Orders have their
 * own overload that goes straight to the order factory.
 */
package com.mivirel.jasom.margins.service.calculator.cash.factory;

import com.mivirel.jasom.margins.service.calculator.cash.BaseCashCalculator;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.CashTransaction;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderTransaction;
import com.mivirel.jasom.margins.service.domain.StockTransaction;
import com.mivirel.jasom.margins.service.domain.Transaction;

public class CashCalculatorFactoryBuilder {
	public static BaseCashCalculator getInstance(Account account, Transaction transaction) {
		BaseCashCalculator cashCalculator = null;
	
		// The instanceof checks run in this order and the first match wins. A null transaction, or
		// one of none of these types, leaves the result null.
		if (transaction instanceof StockTransaction) {
			cashCalculator = new StockCashCalculatorFactory().create(account, (StockTransaction)transaction);
		} else if (transaction instanceof OrderTransaction) {
			cashCalculator = new OrderCashCalculatorFactory().create(account, (OrderTransaction)transaction);
		} else if (transaction instanceof CashTransaction) {
			cashCalculator = new CashCalculatorFactory().create(account, (CashTransaction)transaction);
		}
		
		return cashCalculator;
	}

	public static BaseCashCalculator getInstance(Account account, Order order) {
		// Calls the order factory's Order overload of create, not the inherited one that takes an
		// OrderTransaction.
		BaseCashCalculator cashCalculator = new OrderCashCalculatorFactory().create(account, order);
		return cashCalculator;
	}
}
