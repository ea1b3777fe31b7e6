package com.mivirel.jasom.margins.service.domain;

/**
 * The effect of one transaction on an account.
 */
public class MarginTransactionRequest extends MarginRequest {

    /**
     * How much of the workflow runs. SkipMatching runs it all, with every position left as its
     * own strategy; CashEffectOnly runs only the cash (and quantity) effects.
     */
    public enum MarginProcessingLevel {
        Full(true), SkipMatching(true), CashEffectOnly(false);

        private final boolean fullProcessing;

        MarginProcessingLevel(boolean fullProcessing) {
            this.fullProcessing = fullProcessing;
        }

        public boolean isFullProcessing() {
            return fullProcessing;
        }
    }

    private final Transaction transaction;
    private MarginProcessingLevel marginProcessingLevel;

    public MarginTransactionRequest(Account account, Transaction transaction, Pricing pricing) {
        super(account, pricing);
        this.transaction = transaction;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Full when none is set.
     */
    public MarginProcessingLevel getMarginProcessingLevel() {
        return marginProcessingLevel == null ? MarginProcessingLevel.Full : marginProcessingLevel;
    }

    public void setMarginProcessingLevel(MarginProcessingLevel marginProcessingLevel) {
        this.marginProcessingLevel = marginProcessingLevel;
    }
}
