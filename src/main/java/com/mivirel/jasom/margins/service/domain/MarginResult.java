/*
 * Collects what one processing run of a MarginRequest needs and produces. setRequest copies the
 * request's account into currentAccount and copies the request's settings. It adds either the
 * transaction fields or the PNR fields, depending on the request's kind. Until setRequest runs,
 * every copied setting is null, false or NaN. Processing then fills in the projected account and
 * the current and projected matches through their setters. The copied settings have no setters, so
 * they keep whatever setRequest gave them.
 */
package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.math.OptionPricingModel;
import com.mivirel.jasom.margins.service.matching.StrategyGroupSet;
import com.mivirel.jasom.margins.service.matching.hierarchy.MarginHierarchy;

import java.util.Calendar;
import java.util.Set;

/**
 * The result of a balance or transaction request: what the request gave, and the current and
 * projected accounts and matches that processing produces.
 */
public class MarginResult extends MarginProcessResult {

    private Account currentAccount;
    private Account projectedAccount;
    /**
     * The matches are stored as StrategyGroupSet but returned as Set<Strategy>, so these getters
     * compile only because StrategyGroupSet is a Set<Strategy>.
     */
    private StrategyGroupSet currentMatches;
    private StrategyGroupSet projectedMatches;

    private Transaction transaction;
    private MarginRequest.Pricing pricing;
    private MarginHierarchy marginHierarchy;
    private MarginBalanceRequest.PNRType pnrType;
    /**
     * NaN unless setRequest copies it from a MarginBalanceRequest, whose own threshold also starts
     * as NaN.
     */
    private double eprLossThreshold = Double.NaN;
    private Calendar requestDate;
    private MarginTransactionRequest.MarginProcessingLevel marginProcessingLevel;
    private OptionPricingModel optionPricingModel;
    private boolean includeTIMSCalculation;

    /**
     * Takes what the request gives: its account as the current account, and its settings.
     */
    public void setRequest(MarginRequest request) {
        currentAccount = request.getAccount();
        pricing = request.getPricing();
        marginHierarchy = request.getMarginHierarchy();
        requestDate = request.getRequestDate();
        optionPricingModel = request.getOptionPricingModel();
        includeTIMSCalculation = request.isIncludeTIMSCalculation();
        // A transaction request leaves pnrType null and eprLossThreshold NaN. A balance request
        // leaves transaction and marginProcessingLevel null. Any other MarginRequest subtype gets
        // only the common settings copied above.
        if (request instanceof MarginTransactionRequest) {
            transaction = ((MarginTransactionRequest) request).getTransaction();
            // The level is read through the request's getter, so a request with no level set gives
            // Full here rather than null.
            marginProcessingLevel = ((MarginTransactionRequest) request).getMarginProcessingLevel();
        } else if (request instanceof MarginBalanceRequest) {
            pnrType = ((MarginBalanceRequest) request).getPNRType();
            eprLossThreshold = ((MarginBalanceRequest) request).getEPRLossThreshold();
        }
    }

    public Account getCurrentAccount() {
        return currentAccount;
    }

    public void setCurrentAccount(Account currentAccount) {
        this.currentAccount = currentAccount;
    }

    /**
     * Null when nothing is projected.
     */
    public Account getProjectedAccount() {
        return projectedAccount;
    }

    public void setProjectedAccount(Account projectedAccount) {
        this.projectedAccount = projectedAccount;
    }

    public Set<Strategy> getCurrentMatches() {
        return currentMatches;
    }

    public void setCurrentMatches(StrategyGroupSet currentMatches) {
        this.currentMatches = currentMatches;
    }

    public Set<Strategy> getProjectedMatches() {
        return projectedMatches;
    }

    public void setProjectedMatches(StrategyGroupSet projectedMatches) {
        this.projectedMatches = projectedMatches;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public MarginRequest.Pricing getPricing() {
        return pricing;
    }

    public MarginHierarchy getMarginHierarchy() {
        return marginHierarchy;
    }

    public MarginBalanceRequest.PNRType getPNRType() {
        return pnrType;
    }

    public double getEPRLossThreshold() {
        return eprLossThreshold;
    }

    public Calendar getRequestDate() {
        return requestDate;
    }

    /**
     * The request date in milliseconds, or now when the request gave no date.
     */
    public long getRequestDateMillis() {
        // On a result with no request date, each call reads the clock again, so two calls can
        // return different values.
        return requestDate == null ? System.currentTimeMillis() : requestDate.getTimeInMillis();
    }

    public MarginTransactionRequest.MarginProcessingLevel getMarginProcessingLevel() {
        return marginProcessingLevel;
    }

    public OptionPricingModel getOptionPricingModel() {
        return optionPricingModel;
    }

    public boolean includeTIMSCalculation() {
        return includeTIMSCalculation;
    }
}
