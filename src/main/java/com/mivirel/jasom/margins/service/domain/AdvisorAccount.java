/*
 * Keeps one summing balance per trading-funds bucket; each is created with the object and is
 * final, so callers add account balances into the instance that a getter returns and read the
 * totals from that same instance.
 */
package com.mivirel.jasom.margins.service.domain;

/**
 * An advisor's accounts rolled up by trading funds type: cash, 2x equity, margin and day trade.
 */
public class AdvisorAccount {

    /**
     * Each bucket starts empty, so every total reads 0 until something is added.
     */
    private final AdvisorAccountBalance cashAccountBalance = new AdvisorAccountBalance();
    private final AdvisorAccountBalance twoXEquityAccountBalance = new AdvisorAccountBalance();
    private final AdvisorAccountBalance marginAccountBalance = new AdvisorAccountBalance();
    private final AdvisorAccountBalance dayTradeAccountBalance = new AdvisorAccountBalance();

    public AdvisorAccountBalance getCashAccountBalance() {
        return cashAccountBalance;
    }

    public AdvisorAccountBalance getTwoXEquityAccountBalance() {
        return twoXEquityAccountBalance;
    }

    public AdvisorAccountBalance getMarginAccountBalance() {
        return marginAccountBalance;
    }

    public AdvisorAccountBalance getDayTradeAccountBalance() {
        return dayTradeAccountBalance;
    }
}
