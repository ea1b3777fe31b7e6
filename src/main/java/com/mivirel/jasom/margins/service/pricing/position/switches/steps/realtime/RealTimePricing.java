/*
 * Prices a position for real-time margining by copying the position's own real-time price into its
 * calculated price.
 */
package com.mivirel.jasom.margins.service.pricing.position.switches.steps.realtime;

import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.pricing.PricingData;
import com.mivirel.jasom.margins.service.pricing.position.PositionPricingSetter;

/**
 * RealTimePricing
 * 
 * <p>Sets the calculated Price with the Positions RealTimePrice.
 *
 */
public class RealTimePricing extends PositionPricingSetter {

	@Override
	protected void setCalculatedPrice(PricingData<Position> pricingData) {
		Position position = pricingData.getTarget();

		// The price comes from the position itself, not from its security, unlike the
		// closing-price step.
		position.setCalculatedPrice(position.getRealTimePrice());
	}

}
