/*
 * Wraps one order as a transaction. Pricing, the effect and the cash, SMA and day-trade
 * buying-power effects are all forwarded to that order, so the what-if reuses the order's own
 * logic. Processing hands the request and result to a newly built BalanceRequest workflow.
 */
package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.sequencer.workflow.BalanceRequest;
import com.mivirel.jasom.margins.service.validation.ConstraintsValidator;

import java.util.List;

/**
 * The what-if of a new order: its effects are the order's own.
 */
public class OrderTransaction extends Transaction {

    private Order order;

    @Override
    public void acceptValidator(ConstraintsValidator validator) {
        // The order is validated as a nested entity before the base transaction checks run.
        validator.validateNested("order", order, true);

        super.acceptValidator(validator);
    }

    @Override
    public void setPricing(MarginResult marginResult, boolean transactionRelated) {
        order.setPricing(marginResult, transactionRelated);
    }

    @Override
    public Effect getEffect() {
        return order.getEffect();
    }

    @Override
    public void cashEffect(Account account) {
        order.cashEffect(account);
    }

    @Override
    public void sMAEffect(MarginResult marginResult) {
        order.sMAEffect(marginResult);
    }

    @Override
    public void dayTradeBuyingPowerEffect(MarginResult marginResult) {
        order.dayTradeBuyingPowerEffect(marginResult);
    }

    @Override
    public void processTransactionRequest(MarginRequest request, MarginResult result) {
        // A new BalanceRequest is built and run on each call; nothing from earlier calls is kept
        // here.
        new BalanceRequest(request, result).run();
    }

    /**
     * True for the transaction's order and the orders related to it.
     */
    public boolean isTransactionOrder(Order other) {
        // Membership relies on the contains of the collection returned by getAllRelatedOrders, so
        // it follows that collection's idea of equality.
        return order.getAllRelatedOrders().contains(other);
    }

    @Override
    public List<String> getAffectedCusips() {
        return order.getAffectedCusip();
    }

    @Override
    public SubAccount.SubAccountType getSubAccountType() {
        // This forwarder returns null when no order is set. The other forwarders dereference the
        // order directly and need it set.
        return order == null ? null : order.getSubAccountType();
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }
}
