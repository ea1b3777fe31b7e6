package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Concentration;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.rate.caching.CachingRulesEngine;

/**
 * Sets the Reg T, maintenance and SRO rates of each component of the current (or projected)
 * account from the account's rules, at the concentration level of its underlying.
 */
public class RateStation extends PortfolioEffect {

    private final boolean current;

    public RateStation(MarginResult marginResult, boolean current) {
        super(marginResult);
        this.current = current;
    }

    /**
     * The account's rules engine, created on first use.
     */
    public static CachingRulesEngine getRulesEngine(Account account) {
        if (account.getRuleEngine() == null)
            account.setRuleEngine(new CachingRulesEngine(account));
        return (CachingRulesEngine) account.getRuleEngine();
    }

    @Override
    protected void apply() {
        Account account = current ? getMarginResult().getCurrentAccount() : getMarginResult().getProjectedAccount();
        CachingRulesEngine rulesEngine = getRulesEngine(account);
        for (Component component : account.getComponents()) {
            Concentration concentration = component.getConcentration();
            rulesEngine.setRates(component, concentration == null || !concentration.isApplicable() ? null
                    : rulesEngine.getConcentrationLevel(concentration.getPercentage() / 100d));
        }
    }
}
