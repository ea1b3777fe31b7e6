package com.mivirel.jasom.margins.service.calculator.cash;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Transaction;

/**
 * Holds the running cash, CAT and CAW effects and the commission fees for one transaction.
 * Subclasses compute the effects in execute.
 */
public abstract class BaseCashCalculator<T extends Transaction> {
	private Account account;
	private T transaction;
	
	private double cashEffect;
	private double CATEffect;
	private double CAWEffect;
	private double commissionFees;	

	/**
	 * This constructor create the calculator
	 * 
	 * @param account
	 *            The account is needed to proper create the Effect object
	 * 
	 * @param transaction
	 *            The transaction to calculate
	 */
	public BaseCashCalculator(Account account, T transaction) {
		this.account = account;
		this.transaction = transaction;
	}

	/**
	 * This method calculate the cash effects, it is an abstract method, the Cash
	 * Calculator class implement it
	 * 
	 */
	public abstract void execute();
	protected abstract double calcCashEffect();
	/**
	 * The CAW and CAT effects take the cash effect as input, so the cash effect has to be computed
	 * first.
	 */
	protected abstract double calcCAWEffect(double cashEffect);
	protected abstract double calcCATEffect(double cashEffect);
	
	/**
	 * Fees always reduce the cash and CAT effects. On a buy they also reduce CAW. On anything
	 * else, including a null indicator, CAW changes only when the cash effect after fees is
	 * negative. For example, a sale with cash effect 10 and fees 15 leaves cash at -5 and lowers
	 * CAW by 5.
	 */
	protected void applyCommissionFees(final OrderPart.BuySellIndicator buySellIndicator) {		
		setCashEffect(DoubleMath.sub(getCashEffect(), getCommissionFees()));
		setCATEffect(DoubleMath.sub(getCATEffect(), getCommissionFees()));
		
		// The sign test below reads the cash effect after fees, so the subtraction above has to
		// come first.
		if (buySellIndicator == OrderPart.BuySellIndicator.Buy) {
			setCAWEffect(DoubleMath.sub(getCAWEffect(), getCommissionFees()));
		} else if (getCashEffect() < 0) {
			setCAWEffect(DoubleMath.add(getCAWEffect(), getCashEffect()));
		}
	}

	/**
	 * @return the account
	 */
	public Account getAccount() {
		return account;
	}

	/**
	 * @param account the account to set
	 */
	public void setAccount(Account account) {
		this.account = account;
	}

	/**
	 * @return the transaction
	 */
	public T getTransaction() {
		return transaction;
	}

	/**
	 * @param transaction the transaction to set
	 */
	public void setTransaction(T transaction) {
		this.transaction = transaction;
	}

	/**
	 * @return the cashEffect
	 */
	public double getCashEffect() {
		return cashEffect;
	}

	/**
	 * @param cashEffect the cashEffect to set
	 */
	public void setCashEffect(double cashEffect) {
		this.cashEffect = cashEffect;
	}

	/**
	 * @return the CATEffect
	 */
	public double getCATEffect() {
		return CATEffect;
	}

	/**
	 * @param CATEffect the CATEffect to set
	 */
	public void setCATEffect(double CATEffect) {
		this.CATEffect = CATEffect;
	}

	/**
	 * @return the CAWEffect
	 */
	public double getCAWEffect() {
		return CAWEffect;
	}

	/**
	 * @param CAWEffect the CAWEffect to set
	 */
	public void setCAWEffect(double CAWEffect) {
		this.CAWEffect = CAWEffect;
	}
	
	/**
	 * @return the commissionFees
	 */
	public double getCommissionFees() {
		// A NaN fee is read as 0 so it cannot spread into the effects.
		return Double.isNaN(commissionFees) ? 0.0 : commissionFees;
	}

	/**
	 * @param commissionFees the commissionFees to set
	 */
	public void setCommissionFees(double commissionFees) {
		this.commissionFees = commissionFees;
	}
}
