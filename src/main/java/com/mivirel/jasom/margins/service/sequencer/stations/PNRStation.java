package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.calculator.PNRCalculator;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.MarginResult;

/**
 * The price move that wipes out the current (or projected) account, when the request asks for
 * a PNR type.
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
        PNRCalculator.execute(account, result.getRequestDateMillis(), result.getPNRType(), result.getEPRLossThreshold());
    }
}
