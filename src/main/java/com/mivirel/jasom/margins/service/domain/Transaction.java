package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.pricing.SetPricing;
import com.mivirel.jasom.margins.service.validation.ConstraintsValidator;
import com.mivirel.jasom.margins.service.validation.ValidatableEntity;

import java.util.List;

/**
 * A movement on the account whose effect on the account's values is computed: cash, stock or an
 * order.
 */
public abstract class Transaction implements ValidatableEntity, SetPricing {

    public enum TransactionType {
        CashReceipt, CashDisbursement, WireIn, WireOut, ACHReceipt, ACHDisbursements, ElectronicFunds,
        Journal, DividendorInterest, Trade, ReceiveandDeliver
    }

    private TransactionType transactionType;
    /** NaN marks the net amount as not given. */
    private double netAmount = Double.NaN;
    private double commissionFees = 0d;
    private Effect effect;

    @Override
    public void acceptValidator(ConstraintsValidator validator) {
        validator.validateNotNull("transactionType", transactionType);
    }

    public abstract void cashEffect(Account account);

    public abstract void sMAEffect(MarginResult marginResult);

    public abstract void dayTradeBuyingPowerEffect(MarginResult marginResult);

    /**
     * Runs the workflow of this kind of transaction for the request's account.
     */
    public abstract void processTransactionRequest(MarginRequest request, MarginResult result);

    /**
     * The underlying cusips whose holdings the transaction changes.
     */
    public abstract List<String> getAffectedCusips();

    public abstract SubAccount.SubAccountType getSubAccountType();

    public Effect getEffect() {
        if (effect == null)
            effect = new Effect(this);
        return effect;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public double getNetAmount() {
        return netAmount;
    }

    public void setNetAmount(double netAmount) {
        this.netAmount = netAmount;
    }

    public double getCommissionFees() {
        return commissionFees;
    }

    public void setCommissionFees(double commissionFees) {
        this.commissionFees = commissionFees;
    }
}
