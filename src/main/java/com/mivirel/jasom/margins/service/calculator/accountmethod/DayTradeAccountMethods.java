/*
 * Specialises the margin-account calculations for day-trade accounts. Day-trading equity starts
 * from the liquidation value and is reduced by option and non-marginable holdings held in the
 * Margin sub-account. The equity call and the buying-power call are both clamped at zero, so they
 * only ever report a shortfall. Per-account day-trade figures are rolled into the advisor's
 * day-trade balance, and order effects can only lower day-trade buying power.
 */
package com.mivirel.jasom.margins.service.calculator.accountmethod;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.AdvisorAccount;
import com.mivirel.jasom.margins.service.domain.AdvisorAccountBalance;
import com.mivirel.jasom.margins.service.domain.Effect;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.SubAccount;

public class DayTradeAccountMethods extends MarginAccountMethods {
	/**
	 * Returns the negative part of day-trading buying power as a positive amount: -1500 gives
	 * 1500, while 200 gives 0.
	 */
	@Override
	public double getDTBPCallAmount(AccountBalance accountBalance) {
		return Math.max(0.0, DoubleMath.sub(0.0,
				accountBalance.getDayTradingBuyingPowerAmount()));
	}

	@Override
	public double getDayTradingEquityCallAmount(AccountBalance accountBalance) {
		// With no rule engine there is no minimum to compare against, so no call; otherwise the
		// call is minimum minus stored equity, floored at 0 (minimum 25000, equity 20000 gives
		// 5000).
		return accountBalance.getAccount().getRuleEngine() == null ? 0.0 : Math
				.max(0,
						DoubleMath
								.sub(accountBalance.getAccount().getRuleEngine()
										.getDayTradeAccountMinimumEquityAmount(),
										accountBalance.getDayTradingEquityAmount()));
	}

	@Override
	public double getDayTradingEquityAmount(AccountBalance accountBalance) {
		double dayTradingEquityAmount = accountBalance.getLiquidationValue();
		Account account = accountBalance.getAccount();
		SubAccount subAccount = account.getSubAccountByType(SubAccount.SubAccountType.Margin);
		// Without a Margin sub-account the equity is just the liquidation value. Each include flag
		// set to true drops its term to 0. Example: liquidation 100000, long options 3000, short
		// options 500, non-marginable long 5000 and short 1000 give 100000 - (3000 + (4000 -
		// 2500)) = 95500.
		if (subAccount != null) {
			dayTradingEquityAmount = DoubleMath
					.sub(dayTradingEquityAmount, 
							DoubleMath.add(
									account.getIncludeLongOption() ? 0.0: subAccount.getLongOptionMarketValue(),
									account.getIncludeNonMarginable() ? 0.0: 
										DoubleMath.sub(
												DoubleMath.sub(subAccount.getNonMarginableLongMarketValue(), subAccount.getNonMarginableShortMarketValue()), 
												DoubleMath.sub(subAccount.getLongOptionMarketValue(), subAccount.getShortOptionMarketValue()))));
		}
		return dayTradingEquityAmount;
	}

	/**
	 * Hook for the parent class, pointing it at the advisor's day-trade balance rather than
	 * another balance.
	 */
	@Override
	protected AdvisorAccountBalance getAdvisorAccountBalance(AdvisorAccount advisorAccount) {
		return advisorAccount.getDayTradeAccountBalance();
	}

	@Override
	protected void addAdvisorAccountBalance(AdvisorAccountBalance advisorAccountBalance, AccountBalance accountBalance) {
		// The parent's aggregation runs first, then the two day-trade-only totals are added on
		// top.
		super.addAdvisorAccountBalance(advisorAccountBalance, accountBalance);
		advisorAccountBalance.addDayTradingEquityAmount(accountBalance.getDayTradingEquityAmount());
		advisorAccountBalance.addDayTradingBuyingPowerAmount(accountBalance.getDayTradingBuyingPowerAmount()); 
	}

	@Override
	public void applyValues(Account account, Order order) {
		super.applyValues(account, order);
		// Runs after the parent has applied the order, using the same order's effect.
		applyDTBPValues(account, order.getEffect());	
	}

	@Override
	public void applyDTBPValues(Account account, Effect effect) {
		// Only negative deltas are applied, so a zero or positive delta leaves buying power
		// unchanged.
		if (effect.getDeltaDayTradeBuyingPower() < 0) {
			account.getAccountBalance().addDayTradeBuyingPower(effect.getDeltaDayTradeBuyingPower());
		} 
	}	
}
