/*
 * Prices a position for non-real-time margining by setting its calculated price from its
 * security's closing price.
 */
package com.mivirel.jasom.margins.service.pricing.position.switches.steps.norealtime;

import com.mivirel.jasom.margins.service.domain.Forex;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.pricing.PricingData;
import com.mivirel.jasom.margins.service.pricing.position.PositionPricingSetter;

/**
 * NotRealTimePricing
 * 
 * <p>Sets the calculated Price with the Securitys ClosingPrice.
 *
 */
public class NotRealTimePricing extends PositionPricingSetter {

	@Override
	protected void setCalculatedPrice(PricingData<Position> pricingData) {

		// Subclasses of Forex also take the converted closing price, since the test below uses
		// instanceof.
		Position position = pricingData.getTarget();

		// Forex uses its converted closing price
		position.setCalculatedPrice(position.getSecurity() instanceof Forex?
				((Forex) position.getSecurity()).getConvertedClosingPrice() : position.getSecurity().getClosingPrice());
	}

}
