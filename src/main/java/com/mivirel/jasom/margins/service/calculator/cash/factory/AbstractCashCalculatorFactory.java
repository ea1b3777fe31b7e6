/*
 * Chooses a cash calculator from the account's trading-funds type: Cash maps to the CRT hook,
 * TwoXEquity to the two-x-equity hook, and every other value to the default hook. Subclasses bind
 * each hook to a concrete calculator for one transaction kind.
 */
package com.mivirel.jasom.margins.service.calculator.cash.factory;

import com.mivirel.jasom.margins.service.calculator.cash.BaseCashCalculator;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Transaction;

public abstract class AbstractCashCalculatorFactory<T extends Transaction> {
	protected BaseCashCalculator create(Account account, T t) {
		BaseCashCalculator instance = null;

		// A Java switch on a null enum throws NullPointerException, so the funds type must be set.
		switch (account.getTradingFundsType()) {
		case Cash:
			instance = getCRTCashCalculator(account, t);
			break;
		case TwoXEquity:
			instance = getTwoXEquityCashCalculator(account, t);
			break;
		default:
			instance = getDefaultCashCalculator(account, t);
		}

		return instance;
	}

	protected abstract BaseCashCalculator getCRTCashCalculator(Account account, T t);

	protected abstract BaseCashCalculator getTwoXEquityCashCalculator(Account account, T t);

	protected abstract BaseCashCalculator getDefaultCashCalculator(Account account, T t);
}
