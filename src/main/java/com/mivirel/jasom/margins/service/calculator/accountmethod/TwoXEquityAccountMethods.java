package com.mivirel.jasom.margins.service.calculator.accountmethod;

import com.mivirel.jasom.margins.service.domain.AdvisorAccount;
import com.mivirel.jasom.margins.service.domain.AdvisorAccountBalance;

/**
 * 2x equity accounts compute their funds as cash accounts do and roll up into their own advisor
 * balance.
 */
public class TwoXEquityAccountMethods extends CashAccountMethods {

    @Override
    protected AdvisorAccountBalance getAdvisorAccountBalance(AdvisorAccount advisorAccount) {
        return advisorAccount.getTwoXEquityAccountBalance();
    }
}
