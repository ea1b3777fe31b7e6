/*
 * Builds the result from the request. It sets the request with a default hierarchy and puts an
 * order transaction's order among the account's open orders. It then validates the account and
 * transaction, loads the account's rules engine, prices the transaction and, last, may clone the
 * account as the projected one. Validation warnings go into the result's warning list. Positions
 * or orders that fail validation, or that carry a security the SecurityValidator rejects, are
 * dropped. Because cloning comes last, the projected copy starts from the cleaned and priced
 * state.
 */
package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.MarginBalanceRequest;
import com.mivirel.jasom.margins.service.domain.MarginRequest;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.MarginTransactionRequest;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.OrderTransaction;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.SubAccount;
import com.mivirel.jasom.margins.service.domain.Transaction;
import com.mivirel.jasom.margins.service.exceptions.MarginsError;
import com.mivirel.jasom.margins.service.matching.hierarchy.MarginHierarchy;
import com.mivirel.jasom.margins.service.validation.SingleObjectValidator;
import com.mivirel.jasom.margins.service.validation.ValidatableEntity;
import com.mivirel.jasom.margins.service.validation.security.SecurityValidator;

import java.util.Iterator;
import java.util.List;

/**
 * Fills the result from the request: the current account, validated, with its rules engine, a
 * projected copy of it (unless a balance request asks for none), the transaction, pricing,
 * hierarchy (the legacy one when none is given), dates and model. Positions and
 * orders that fail validation, or whose security does, are removed with a warning. The
 * transaction is priced at its own price; an order transaction's order joins the account's open
 * orders.
 */
public class InitializationStation extends PortfolioEffect {

    private final MarginRequest request;

    public InitializationStation(MarginResult marginResult, MarginRequest request) {
        super(marginResult);
        this.request = request;
    }

    @Override
    protected void apply() {
        MarginResult result = getMarginResult();
        // A missing hierarchy is written back onto the request itself, so anything that later
        // reads the request sees LegacyHierarchy.
        if (request.getMarginHierarchy() == null)
            request.setMarginHierarchy(MarginHierarchy.LegacyHierarchy);
        result.setRequest(request);
        Account account = request.getAccount();
        Transaction transaction = request instanceof MarginTransactionRequest
                ? ((MarginTransactionRequest) request).getTransaction() : null;
        // The order is added only when it is not already open, so it is not counted twice. It is
        // added before validation, so it is checked, and possibly removed, along with the other
        // orders.
        if (transaction instanceof OrderTransaction && !account.getOpenOrders().contains(((OrderTransaction) transaction).getOrder()))
            account.addOrder(((OrderTransaction) transaction).getOrder());

        validate(account, transaction, result.getWarnings());
        RateStation.getRulesEngine(account);
        if (transaction != null)
            transaction.setPricing(result, true);
        // A balance request that excludes the projection leaves the projected account null, which
        // DefaultValueStation checks for. Every other request gets the clone.
        if (!(request instanceof MarginBalanceRequest) || ((MarginBalanceRequest) request).isIncludesProjected())
            result.setProjectedAccount((Account) account.clone());
    }

    private static void validate(Account account, Transaction transaction, List<MarginsError> warnings) {
        // One validator collects all warnings into the result's list, and its applyValidations
        // result is negated to mark an object as failing.
        SingleObjectValidator<ValidatableEntity> validator = new SingleObjectValidator<ValidatableEntity>(warnings);
        validator.applyValidations(account);
        if (transaction != null)
            validator.applyValidations(transaction);

        SecurityValidator securityValidator = new SecurityValidator(warnings);
        // Securities are validated once for all components, and the rejected cusips are then
        // matched against each position and order part.
        securityValidator.applyValidations(account.getComponents());
        List<String> invalidCusips = securityValidator.getInvalidSecuritiesCusips();

        for (SubAccount subAccount : account.getSubAccounts()) {
            // An explicit iterator lets failing positions be removed during the walk without a
            // ConcurrentModificationException.
            for (Iterator<Position> i = subAccount.getPositions().iterator(); i.hasNext();) {
                Position position = i.next();
                if (!validator.applyValidations(position) || isInvalid(position, invalidCusips))
                    i.remove();
            }
        }
        for (Order order : account.getOpenOrders()) {
            boolean invalid = !validator.applyValidations(order);
            // The |= operator does not short-circuit, so every part is checked even after the
            // order itself or an earlier part has failed.
            for (OrderPart part : order.getOrderParts())
                invalid |= isInvalid(part, invalidCusips);
            if (invalid)
                account.removeOrder(order);
        }
    }

    /**
     * This compares the component's own security cusip, not its underlying's.
     */
    private static boolean isInvalid(Component component, List<String> invalidCusips) {
        return invalidCusips.contains(component.getSecurity().getCusip());
    }
}
