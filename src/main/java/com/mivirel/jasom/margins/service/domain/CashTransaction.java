/*
 * Models a cash movement posted to an account. It checks that a principal amount and a sub-account
 * type are set. Its net amount is derived lazily as principal minus commission fees, and that
 * amount is added to settled cash. Its effect methods write into getEffect(): day-trade buying
 * power changes only for disbursement-type transactions with a negative net amount, and the SMA
 * delta is the rounded net amount unless the sub-account is a cash account. Requests go to a
 * margin-account or cash-account workflow, chosen by the request's account, and the transaction
 * reports no affected CUSIPs.
 */
package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.DTBPCalculator;
import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.sequencer.workflow.Workflow;
import com.mivirel.jasom.margins.service.sequencer.workflow.transactionrequest.cash.CashTransactionCashAccountRequest;
import com.mivirel.jasom.margins.service.sequencer.workflow.transactionrequest.margin.CashTransactionMarginAccountRequest;
import com.mivirel.jasom.margins.service.validation.ConstraintsValidator;

import java.util.Collections;
import java.util.List;

public class CashTransaction extends PostableTransaction {
	
	/**
	 * NaN marks the principal as unset, which validateNotNaN reports in acceptValidator.
	 */
	private double 					principalAmount = Double.NaN;
	private SubAccount.SubAccountType 			subAccountType;

	@Override
	public void acceptValidator(ConstraintsValidator validator) {
		validator.validateNotNaN("principalAmount", principalAmount);
		validator.validateNotNull("subAccountType", subAccountType);
		
		super.acceptValidator(validator);
	}

	@Override
	public void setPricing(MarginResult marginResult, boolean filledSettledTransactionsOnly) {
		// do nothing
	}
	
	public double getPrincipalAmount() {
		return principalAmount;
	}
	
	public void setPrincipalAmount(double principalAmount) {
		this.principalAmount = principalAmount;
	}
	
	@Override
	public void dayTradeBuyingPowerEffect(MarginResult marginResult) {
		double dayTradingBuyingPowerEffect = 0.0;
		// Only a negative net amount on a CashDisbursement, WireOut or ACHDisbursements
		// transaction is passed to the calculator. For example, -500 on a WireOut qualifies, while
		// +500, or any amount on a CashReceipt, records 0.0. Either way the stored delta is
		// overwritten.
		if(getNetAmount() < 0 &&
		  (getTransactionType() == Transaction.TransactionType.CashDisbursement || getTransactionType() == Transaction.TransactionType.WireOut || getTransactionType() == Transaction.TransactionType.ACHDisbursements)){
			// The calculator gets the regulatory flag, the negative net amount and the current
			// account's day-trade factor, so marginResult must carry a current account here.
			dayTradingBuyingPowerEffect = DTBPCalculator.calcCashEffect(isRegulatoryDayTradeEffect(), getNetAmount(),
						marginResult.getCurrentAccount().getDayTradeFactor());
		}
		getEffect().setDeltaDayTradeBuyingPower(dayTradingBuyingPowerEffect);
	}
	
	@Override
	public void cashEffect(Account account) {
		
		// The inherited cash effects are applied first, and this transaction's own updates are
		// added on top.
		super.cashEffect(account);
		
		// Only a positive principal on ACHReceipt, CashReceipt or ElectronicFunds counts toward
		// cash receipts. The gross principal is added, not the net after fees.
		if(getPrincipalAmount() > 0 &&
			(getTransactionType() == Transaction.TransactionType.ACHReceipt || getTransactionType() == Transaction.TransactionType.CashReceipt || getTransactionType() == Transaction.TransactionType.ElectronicFunds)){
			
			account.getAccountBalance().setCashReceipts(DoubleMath.add(account.getAccountBalance().getCashReceipts(), getPrincipalAmount()));
		}
		
		SubAccount subAccount = account.getSubAccountByType(getSubAccountType(), true);
		
		// Principal minus fees is recomputed here rather than read through getNetAmount, so a net
		// amount set from outside does not alter the settled cash posted. For example, principal
		// 1000 with fees 5 adds 995 to both the sub-account and the account balance.
		double amount = DoubleMath.sub(getPrincipalAmount(), getCommissionFees());
		
		subAccount.setSettledCashAmount(DoubleMath.add(subAccount.getSettledCashAmount(), amount));
		account.getAccountBalance().addSettledCashAmount(amount);
	}
	
	@Override
	public void sMAEffect(MarginResult marginResult) {
		double sMAEffect = 0.0;
		// Cash sub-accounts leave SMA at 0.0. Other sub-accounts take the net amount rounded to
		// two decimals.
		if(!getSubAccountType().isCashAccount()){
			sMAEffect = DoubleMath.round(getNetAmount(), 2);
		}
		
		getEffect().setDeltaSMA(sMAEffect);
		// Requirement reallocation is always reset to zero by this transaction.
		getEffect().setRequirementReallocation(0.0);
	}

	@Override
	public void processTransactionRequest(MarginRequest request, MarginResult result) {
		// Margin accounts get the margin-account workflow and every other account gets the
		// cash-account workflow. Both are built from the same request and result and are run
		// immediately.
		Workflow workflow =	request.getAccount().isMarginAccount() 
			? new CashTransactionMarginAccountRequest(request, result)
			: new CashTransactionCashAccountRequest(request, result);
		
		workflow.run();
	}

	@Override
	public double getNetAmount() {
		// A NaN from the superclass means unset. In that case principal minus fees is computed
		// once and stored with setNetAmount, so later calls return the stored value even if
		// principal or fees change afterwards.
		double netAmount = super.getNetAmount();
		if(Double.isNaN(netAmount)){
			netAmount = DoubleMath.sub(getPrincipalAmount(), getCommissionFees());
			setNetAmount(netAmount);
		}
		return netAmount;
	}

	@Override
	public List<String> getAffectedCusips() {
		// The list is always empty and, being Collections.emptyList, cannot be modified.
		return Collections.<String>emptyList();
	}
	
	@Override
	public SubAccount.SubAccountType getSubAccountType() {
		return subAccountType;
	}

	public void setSubAccountType(SubAccount.SubAccountType subAccountId) {
		this.subAccountType = subAccountId;
	}

}
