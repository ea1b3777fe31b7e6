/*
 * Records an underlying's closing price on an option component for non-real-time pricing.
 */
package com.mivirel.jasom.margins.service.pricing.security.switches.steps.norealtime;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.pricing.PricingData;
import com.mivirel.jasom.margins.service.pricing.security.SecurityPricingData;
import com.mivirel.jasom.margins.service.pricing.security.SecurityPricingSetter;

/**
 * NotRealTimePricing
 *
 */
public class NotRealTimePricing extends SecurityPricingSetter {


	@Override
	protected void setCalculatedPrice(PricingData<Component> pricingData) {

		// The cast needs a SecurityPricingData, which SecurityPricing builds; a plain PricingData
		// would throw ClassCastException.
		SecurityPricingData<Component> securityPricingData = (SecurityPricingData)pricingData;
		Component component = securityPricingData.getTarget();
		Security underlying = securityPricingData.getUnderyingSecurity();
		
		// The price is keyed by the underlying set on the data for this lookup, with one call per
		// underlying.
		component.addUnderlyingCalculatedPrice(underlying,underlying.getClosingPrice());
	}

}
