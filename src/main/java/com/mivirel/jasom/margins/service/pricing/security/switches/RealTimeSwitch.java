package com.mivirel.jasom.margins.service.pricing.security.switches;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.pricing.PricingData;
import com.mivirel.jasom.margins.service.pricing.PricingInitializer;
import com.mivirel.jasom.margins.service.pricing.PricingSwitch;

/**
 * RealTimeSwitch
 *
 */
public class RealTimeSwitch extends PricingSwitch<Component> {

	/**
	 * Fixed at construction, so every lookup on this switch selects the same step whatever data is
	 * passed.
	 */
	Boolean realtime;

	/**
	 * Constructor
	 *
	 * @param realtime true for Real Time Pricing; Close otherwise
	 * @param initializer supplies the pricing steps
	 */
	public RealTimeSwitch(boolean realtime, PricingInitializer initializer) {
		super(initializer.getPricingRules());
		this.realtime = realtime;
	}

	@Override
	public void lookup(PricingData<Component> pricingData) {

		Object step = getPricingSteps().get(realtime.toString());
		applyNextStep(step,pricingData);
	}

}
