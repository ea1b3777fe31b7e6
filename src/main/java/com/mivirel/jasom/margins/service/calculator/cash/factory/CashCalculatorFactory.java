/*
 * Binds each funds-type hook to the matching calculator in the cash-transaction package.
 */
package com.mivirel.jasom.margins.service.calculator.cash.factory;

import com.mivirel.jasom.margins.service.calculator.cash.BaseCashCalculator;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.CashTransaction;

public class CashCalculatorFactory extends AbstractCashCalculatorFactory<CashTransaction> {

	@Override
	protected BaseCashCalculator getCRTCashCalculator(Account account, CashTransaction cashTransaction) {
		// The fully qualified name is needed because the cash, order and stock packages each
		// declare classes named CRTCashCalculator and DefaultCashCalculator.
		return new com.mivirel.jasom.margins.service.calculator.cash.trasaction.cash.CRTCashCalculator(account, cashTransaction);
	}

	@Override
	protected BaseCashCalculator getDefaultCashCalculator(Account account, CashTransaction cashTransaction) {
		return new com.mivirel.jasom.margins.service.calculator.cash.trasaction.cash.DefaultCashCalculator(account,cashTransaction);		
	}

	@Override
	protected BaseCashCalculator getTwoXEquityCashCalculator(Account account, CashTransaction cashTransaction) {
		return new com.mivirel.jasom.margins.service.calculator.cash.trasaction.cash.TwoXEquityCashCalculator(account,cashTransaction);
	}
}
