package com.mivirel.jasom.margins.service.pricing.order.switches.steps.stoplimit;

import com.mivirel.jasom.margins.service.domain.Forex;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.pricing.PricingData;
import com.mivirel.jasom.margins.service.pricing.order.OrderPricingSetter;

public class StopLimitPricing extends OrderPricingSetter {

	/**
	 * This rule is used to derive the Calculated Price.
	 *
	 * @param pricingData
	 *            :
	 *            PricingData of type Order Part.
	 */
	@Override
	protected void setCalculatedPrice(PricingData<OrderPart> pricingData) {
		OrderPart orderPart = pricingData.getTarget();
		orderPart.setCalculatedPrice(getStopLimitPrice(orderPart));
	}

	/**
	 * This rule is used to set the Transaction Price.
	 *
	 * @param pricingData
	 *            :
	 *            PricingData of type Order Part.
	 */
	@Override
	protected void setTransactionPrice(PricingData<OrderPart> pricingData) {
		OrderPart orderPart = pricingData.getTarget();
		orderPart.setTransactionPrice(getStopLimitPrice(orderPart));
	}

	private double getStopLimitPrice(OrderPart orderPart) {
		double orderPrice;

		// These parts use the real-time price regardless of the entered price.
		if (isPMOrFuturesSellOption(orderPart)) {
			orderPrice = orderPart.getRealTimePrice();
		} else {
			// Unlike LimitPricing, there is no short-sale or real-time comparison here, only forex
			// conversion of the entered price.
			orderPrice = orderPart.getPrice();
			if (orderPart.getSecurity() instanceof Forex) {
				orderPrice = ((Forex) orderPart.getSecurity()).getRealTimePrice(orderPrice, !orderPart.isBuy());
			}
		}

		return orderPrice;
	}

}
