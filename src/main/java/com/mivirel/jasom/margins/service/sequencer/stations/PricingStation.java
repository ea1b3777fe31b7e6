/*
 * Prices each component of the current account, not the projected one: every component is
 * initialized with account values and then priced, and a pricing failure becomes a warning so the
 * loop continues with the next component.
 */
package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.exceptions.MarginsError;

import java.util.List;

public class PricingStation extends PortfolioEffect {

    public PricingStation(MarginResult marginResult) {
        super(marginResult);
    }

    @Override
    protected void apply() {
		MarginResult marginResult = getMarginResult();
		List<MarginsError> warnings = marginResult.getWarnings();
        Account account = marginResult.getCurrentAccount();

        for (Component component : account.getComponents())
        {
			// This call is outside the try, so an exception here ends the loop and is recorded by
			// execute instead.
			component.initWithAccountValue(account);
			// Setting Pricing
			try
			{
				component.setPricing(marginResult, false);
			}
			catch (Exception e)
			{
				MarginsError.addWarning(warnings, e, component == null ? "" : component.toString());
			}
        }
    }
}
