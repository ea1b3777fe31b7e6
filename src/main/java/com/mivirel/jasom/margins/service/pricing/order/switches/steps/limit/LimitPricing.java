package com.mivirel.jasom.margins.service.pricing.order.switches.steps.limit;

import com.mivirel.jasom.margins.service.domain.Forex;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.pricing.PricingData;
import com.mivirel.jasom.margins.service.pricing.order.OrderPricingSetter;

public class LimitPricing extends OrderPricingSetter {

	/**
	 * This rule is used to set the Transaction Price of the Order Part.
	 * 
	 * @param pricingData
	 *            : PricingData of type Order Part.
	 */
	@Override
	protected void setTransactionPrice(PricingData<OrderPart> pricingData) {
		OrderPart orderPart = pricingData.getTarget();
		// The transaction price and the calculated price share one derivation, so they always
		// match.
		orderPart.setTransactionPrice(getLimitPrice(orderPart));
	}

	/**
	 * This rule is used to derive the Calculated Price.
	 * 
	 * @param pricingData
	 *            : PricingData of type Order Part.
	 */
	@Override
	protected void setCalculatedPrice(PricingData<OrderPart> pricingData) {
		OrderPart orderPart = pricingData.getTarget();
		orderPart.setCalculatedPrice(getLimitPrice(orderPart));
	}

	private double getLimitPrice(OrderPart orderPart) {
		double orderPrice;
		// For these parts the entered limit is ignored and the real-time price is used.
		if (isPMOrFuturesSellOption(orderPart)) {
			orderPrice = orderPart.getRealTimePrice();
		} else {
			orderPrice = orderPart.getPrice();
			if (orderPart.getSecurity() instanceof Forex) {
				// Forex converts the limit through the security, passing the side opposite to the
				// order's.
				orderPrice = ((Forex) orderPart.getSecurity()).getRealTimePrice(orderPrice, !orderPart.isBuy());
			} else if (isShortSell(orderPart)) {
				// A short sale takes the higher of the limit and real-time prices. For example,
				// limit 10 at real time 12 gives 12.
				orderPrice = Math.max(orderPrice, orderPart.getRealTimePrice());
			}
		}
		return orderPrice;
	}

}
