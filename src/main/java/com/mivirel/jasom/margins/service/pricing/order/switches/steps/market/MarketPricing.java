package com.mivirel.jasom.margins.service.pricing.order.switches.steps.market;

import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.pricing.PricingData;
import com.mivirel.jasom.margins.service.pricing.order.OrderPricingSetter;

/**
 * Market orders use the real-time price as both the transaction price and the calculated price, so
 * the two always agree.
 */
public class MarketPricing extends OrderPricingSetter {

	/**
	 * <pre>
	 * This rule is used to set the Transaction price of the Order Part.
	 * </pre>
	 * 
	 * @param pricingData
	 *            : PricingData of type Order Part.
	 */
	@Override
	protected void setTransactionPrice(PricingData<OrderPart> pricingData) {
		OrderPart target = pricingData.getTarget();
		target.setTransactionPrice(target.getRealTimePrice());
	}

	/**
	 * This rule is used to set the Calculated price of the Order Part.
	 * 
	 * @param pricingData
	 *            : PricingData of type Order Part.
	 */
	@Override
	protected void setCalculatedPrice(PricingData<OrderPart> pricingData) {
		OrderPart target = pricingData.getTarget();
		target.setCalculatedPrice(target.getRealTimePrice());
	}

}
