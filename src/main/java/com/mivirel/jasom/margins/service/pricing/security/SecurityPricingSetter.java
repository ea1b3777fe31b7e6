/*
 * Base for component pricing steps that makes the real-time and transaction price hooks do
 * nothing, leaving subclasses to supply only the calculated price.
 */
package com.mivirel.jasom.margins.service.pricing.security;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.pricing.PricingData;
import com.mivirel.jasom.margins.service.pricing.PricingSetter;

/**
 * SecurityPricingSetter
 *
 */
public abstract class SecurityPricingSetter extends PricingSetter<Component> {

	@Override
	protected void setRealTimePrice(PricingData<Component> pricingData) {

		// nothing to do here

	}

	@Override
	protected void setTransactionPrice(PricingData<Component> target) {

		// nothing to do here

	}

}
