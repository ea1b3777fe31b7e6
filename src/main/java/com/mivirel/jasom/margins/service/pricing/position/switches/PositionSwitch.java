/*
 * Chooses the next pricing step for a position by whether the margin result asks for real-time
 * pricing, using the step map the initializer supplies.
 */
package com.mivirel.jasom.margins.service.pricing.position.switches;

import com.mivirel.jasom.margins.service.domain.MarginRequest;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.pricing.PricingData;
import com.mivirel.jasom.margins.service.pricing.PricingInitializer;
import com.mivirel.jasom.margins.service.pricing.PricingSwitch;

/**
 * PositionSwitch
 *
 */
public class PositionSwitch extends PricingSwitch<Position> {

	/**
	 * @param initializer supplies the conditional PricingSteps in this pricing Switch.
	 */
	public PositionSwitch(PricingInitializer initializer) {
		super(initializer.getPricingRules());
	}

	@Override
	public void lookup(PricingData<Position> pricingData) {

		// Pricing modes are compared by identity, so any mode other than RealTime, including a
		// null mode, gives false.
		Boolean realtime = (pricingData.getMarginResult().getPricing() == MarginRequest.Pricing.RealTime);

		Object step = getPricingSteps().get(realtime.toString());
		applyNextStep(step,pricingData);
	}

}
