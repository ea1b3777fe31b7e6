/*
 * Binds each funds-type hook to the matching calculator in the stock-transaction package, so each
 * funds type gets its own stock calculator.
 */
package com.mivirel.jasom.margins.service.calculator.cash.factory;

import com.mivirel.jasom.margins.service.calculator.cash.BaseCashCalculator;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.StockTransaction;

public class StockCashCalculatorFactory extends AbstractCashCalculatorFactory<StockTransaction> {
	/**
	 * The covariant return narrows this hook to BaseCashCalculator<StockTransaction>, while the
	 * other two hooks keep the raw type.
	 */
	@Override
	protected BaseCashCalculator<StockTransaction> getCRTCashCalculator(Account account, StockTransaction stockTransaction) {
		return new com.mivirel.jasom.margins.service.calculator.cash.trasaction.stock.CRTCashCalculator(account, stockTransaction);
	}

	@Override
	protected BaseCashCalculator getDefaultCashCalculator(Account account, StockTransaction stockTransaction) {
		return new com.mivirel.jasom.margins.service.calculator.cash.trasaction.stock.DefaultCashCalculator(account, stockTransaction);
	}

	@Override
	protected BaseCashCalculator getTwoXEquityCashCalculator(Account account, StockTransaction stockTransaction) {
		// Stock transactions get a dedicated two-x-equity calculator, unlike orders.
		return new com.mivirel.jasom.margins.service.calculator.cash.trasaction.stock.TwoXEquityCashCalculator(account, stockTransaction);
	}
}
