/*
 * Records an underlying's real-time price on an option component, choosing the PM real-time price
 * when the data's isPM flag is true and the regular real-time price otherwise.
 */
package com.mivirel.jasom.margins.service.pricing.security.switches.steps.realtime;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.pricing.PricingData;
import com.mivirel.jasom.margins.service.pricing.security.SecurityPricingData;
import com.mivirel.jasom.margins.service.pricing.security.SecurityPricingSetter;

/**
 * RealTimePricing
 *
 */
public class RealTimePricing extends SecurityPricingSetter {


	@Override
	protected void setCalculatedPrice(PricingData<Component> pricingData) {

		// Like the closing-price step, this needs the SecurityPricingData built by SecurityPricing
		// to reach the underlying.
		SecurityPricingData<Component> securityPricingData = (SecurityPricingData)pricingData;
		Component component = securityPricingData.getTarget();
		Security underlying = securityPricingData.getUnderyingSecurity();
		
		component.addUnderlyingCalculatedPrice(underlying,
				pricingData.isPM() ? underlying.getPMRealTimePrice() : underlying.getRealTimePrice());
	}

}
