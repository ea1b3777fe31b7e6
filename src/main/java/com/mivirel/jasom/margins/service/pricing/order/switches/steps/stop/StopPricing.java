package com.mivirel.jasom.margins.service.pricing.order.switches.steps.stop;

import com.mivirel.jasom.margins.service.domain.Forex;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.pricing.PricingData;
import com.mivirel.jasom.margins.service.pricing.order.OrderPricingSetter;

public class StopPricing extends OrderPricingSetter {

	/**
	 * This rule is used to derive the Calculated Price.
	 * 
	 * @param pricingData
	 *            : PricingData of type Order Part.
	 */
	@Override
	protected void setCalculatedPrice(PricingData<OrderPart> pricingData) {
		OrderPart orderPart = pricingData.getTarget();
		orderPart.setCalculatedPrice(getStopPrice(orderPart));
	}

	/**
	 * This rule is used to set the Transaction Price of the Order Part.
	 * 
	 * @param pricingData
	 *            : PricingData of type Order Part.
	 */
	@Override
	protected void setTransactionPrice(PricingData<OrderPart> pricingData) {
		OrderPart orderPart = pricingData.getTarget();
		orderPart.setTransactionPrice(getStopPrice(orderPart));
	}

	private double getStopPrice(OrderPart orderPart) {
		double orderPrice = orderPart.getPrice();
		// Forex converts the stop with the opposite side and skips the real-time comparison.
		if (orderPart.getSecurity() instanceof Forex) {
			orderPrice = ((Forex) orderPart.getSecurity()).getRealTimePrice(orderPrice, !orderPart.isBuy());
		} else {
			double rtprice = orderPart.getRealTimePrice();
			// Buys take the higher of the stop and real-time prices, sells the lower. For example,
			// a buy stop at 10 with real time 12 gives 12, and a sell stop at 12 with real time 10
			// gives 10.
			if (orderPart.isBuy() == (orderPrice < rtprice)) {
				orderPrice = rtprice;
			}
		}
		return orderPrice;
	}
}
