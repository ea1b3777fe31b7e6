/*
 * Routes each margin request to the code for its type and returns that code's result. Rate
 * requests ask the account's rules engine. Advisor requests run one balance request per account
 * through this same method and add each balance into one advisor account. Transaction update
 * requests rebuild the projection from the current account and run one of four workflows.
 * Transaction requests hand themselves to their transaction, and every other request runs as a
 * balance request.
 */
package com.mivirel.jasom.margins.service;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.AdvisorAccount;
import com.mivirel.jasom.margins.service.domain.MarginAdvisorCalculationRequest;
import com.mivirel.jasom.margins.service.domain.MarginAdvisorResult;
import com.mivirel.jasom.margins.service.domain.MarginBalanceRequest;
import com.mivirel.jasom.margins.service.domain.MarginProcessRequest;
import com.mivirel.jasom.margins.service.domain.MarginProcessResult;
import com.mivirel.jasom.margins.service.domain.MarginRateRequest;
import com.mivirel.jasom.margins.service.domain.MarginRequest;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.MarginTransactionRequest;
import com.mivirel.jasom.margins.service.domain.MarginTransactionUpdateRequest;
import com.mivirel.jasom.margins.service.domain.StockTransaction;
import com.mivirel.jasom.margins.service.matching.StrategyGroupSet;
import com.mivirel.jasom.margins.service.sequencer.stations.RateStation;
import com.mivirel.jasom.margins.service.sequencer.workflow.BalanceRequest;
import com.mivirel.jasom.margins.service.sequencer.workflow.Workflow;
import com.mivirel.jasom.margins.service.sequencer.workflow.transactionrequest.cash.UpdateCashTransactionCashAccountRequest;
import com.mivirel.jasom.margins.service.sequencer.workflow.transactionrequest.cash.UpdateStockTransactionCashAccountRequest;
import com.mivirel.jasom.margins.service.sequencer.workflow.transactionrequest.margin.UpdateCashTransactionMarginAccountRequest;
import com.mivirel.jasom.margins.service.sequencer.workflow.transactionrequest.margin.UpdateStockTransactionMarginAccountRequest;

/**
 * Processes a margin request of any kind and returns its result.
 */
public class MarginService {

    /**
     * Only static methods are used, so no instance is made.
     */
    private MarginService() {
    }

    /**
     * The type checks run in order and the first match wins. A request matching none of the first
     * three types is cast to MarginRequest, so any other type throws ClassCastException.
     */
    public static MarginProcessResult processRequest(MarginProcessRequest request) {
        if (request instanceof MarginRateRequest) {
            MarginRateRequest rateRequest = (MarginRateRequest) request;
            // The account selects the rules engine, and that engine's margin rate for the security
            // is returned as the whole result.
            return RateStation.getRulesEngine(rateRequest.getAccount()).getMarginRate(rateRequest.getSecurity());
        }
        if (request instanceof MarginAdvisorCalculationRequest)
            return processAdvisorRequest((MarginAdvisorCalculationRequest) request);
        if (request instanceof MarginTransactionUpdateRequest) {
            MarginTransactionUpdateRequest updateRequest = (MarginTransactionUpdateRequest) request;
            // The update fills the result carried by the request, and that same object is
            // returned.
            MarginResult result = updateRequest.getResult();
            // the transaction is applied again to a fresh projection of the current account and its strategies
            result.setProjectedAccount((Account) result.getCurrentAccount().clone());
            // Unlike the account, the matches are only cast: projected and current refer to the
            // same StrategyGroupSet object.
            result.setProjectedMatches((StrategyGroupSet) result.getCurrentMatches());
            boolean isMargin = result.getCurrentAccount().isMarginAccount();
            // The transaction kind and the account type pick the workflow, e.g. a stock
            // transaction in a cash account runs UpdateStockTransactionCashAccountRequest. Any
            // transaction that is not a StockTransaction takes one of the cash-transaction
            // workflows.
            Workflow workflow = result.getTransaction() instanceof StockTransaction
                    ? (isMargin ? new UpdateStockTransactionMarginAccountRequest(updateRequest)
                            : new UpdateStockTransactionCashAccountRequest(updateRequest))
                    : (isMargin ? new UpdateCashTransactionMarginAccountRequest(updateRequest)
                            : new UpdateCashTransactionCashAccountRequest(updateRequest));
            // The workflow writes into the result's projected account and matches.
            workflow.run();
            return result;
        }
        // Transaction and balance requests start from an empty result that the called code fills.
        MarginResult result = new MarginResult();
        if (request instanceof MarginTransactionRequest)
            ((MarginTransactionRequest) request).getTransaction().processTransactionRequest((MarginRequest) request, result);
        else
            new BalanceRequest((MarginRequest) request, result).run();
        return result;
    }

    /**
     * Each account is processed as a balance request and its balance, projected when asked for,
     * is added into the advisor account under its trading funds type.
     */
    private static MarginAdvisorResult processAdvisorRequest(MarginAdvisorCalculationRequest request) {
        // The advisor account starts empty and gains one balance per account.
        MarginAdvisorResult advisorResult = new MarginAdvisorResult(new AdvisorAccount());
        for (Account account : request.getAccounts()) {
            // Every account inherits the projection flag, pricing and request date of the advisor
            // request.
            MarginBalanceRequest balanceRequest = new MarginBalanceRequest(account, request.isIncludeProjected(), request.getPricing());
            balanceRequest.setRequestDate(request.getRequestDate());
            // Goes back through processRequest, and the result is cast to MarginResult.
            MarginResult result = (MarginResult) processRequest(balanceRequest);
            // The projected balance is rolled up when the request includes projections, otherwise
            // the current one.
            Account rolledUp = request.isIncludeProjected() ? result.getProjectedAccount() : result.getCurrentAccount();
            // The trading funds type's methods pick the advisor balance to add into: margin, cash
            // or 2x equity.
            rolledUp.getTradingFundsType().getMethods().addToAdvisorAccount(advisorResult.getAdvisorAccount(),
                    rolledUp.getAccountBalance());
            // IDs are recorded in the order the accounts are processed.
            advisorResult.addAccountID(account.getAccountID());
        }
        return advisorResult;
    }
}
