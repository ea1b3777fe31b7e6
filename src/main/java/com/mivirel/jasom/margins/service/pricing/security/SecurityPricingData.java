package com.mivirel.jasom.margins.service.pricing.security;

import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.pricing.PricingData;

/**
 * SecurityPricingData
 *
 */
public class SecurityPricingData<T> extends PricingData<T> {

	/**
	 * This holds the underlying currently being priced. It is null until set, and it is reassigned
	 * for each underlying of the same component.
	 */
	private Security underyingSecurity;

	/**
	 * @param target
	 * @param marginResult
	 * @param transactionRelated
	 * @param isPM
	 */
	public SecurityPricingData(T target, MarginResult marginResult, boolean transactionRelated, Boolean isPM) {
		// SecurityPricing passes its real-time flag as transactionRelated.
		super(target, marginResult, transactionRelated, isPM);
	}

	/**
	 * @param underyingSecurity the underyingSecurity to set
	 */
	public void setUnderyingSecurity(Security underyingSecurity) {
		this.underyingSecurity = underyingSecurity;
	}

	/**
	 * @return the underyingSecurity
	 */
	public Security getUnderyingSecurity() {
		return underyingSecurity;
	}

}
