package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.calculator.PNRCalculator;
import com.mivirel.jasom.margins.service.calculator.RiskBasedMarginCalculator;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.riskbasedmargin.RiskBasedMarginingResult;

/**
 * The price move that wipes out the current (or projected) account, when the request asks for
 * a PNR type; with an EPR loss threshold, also the EPR stress it reads the EPR slope from.
 */
public class PNRStation extends PortfolioEffect {

    private final boolean current;

    public PNRStation(MarginResult marginResult, boolean current) {
        super(marginResult);
        this.current = current;
    }

    @Override
    protected void apply() {
        MarginResult result = getMarginResult();
        if (result.getPNRType() == null)
            return;
        Account account = current ? result.getCurrentAccount() : result.getProjectedAccount();
        // The EPR stress of every position (sticky strike) gives the EPR slope of a loss threshold.
        if (!Double.isNaN(result.getEPRLossThreshold()))
            account.getAccountBalance().setEPRResult(new RiskBasedMarginingResult(RiskBasedMarginCalculator.execute(account,
                    account.getPositions(), result.getRequestDateMillis(), result.getOptionPricingModel(), false, true,
                    result.getPricing(), true), null));
        PNRCalculator.execute(account, result.getRequestDateMillis(), result.getPNRType(), result.getEPRLossThreshold());
    }
}
