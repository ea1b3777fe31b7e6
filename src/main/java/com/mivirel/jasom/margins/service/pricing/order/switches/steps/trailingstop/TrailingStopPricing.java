package com.mivirel.jasom.margins.service.pricing.order.switches.steps.trailingstop;

import com.mivirel.jasom.margins.service.domain.Forex;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.pricing.PricingData;
import com.mivirel.jasom.margins.service.pricing.order.OrderPricingSetter;

public class TrailingStopPricing extends OrderPricingSetter {

	/**
	 * This rule is used to derive the Calculated Price.
	 * 
	 * @param pricingData
	 *            : PricingData of type Order Part.
	 */
	@Override
	protected void setCalculatedPrice(PricingData<OrderPart> pricingData) {
		OrderPart orderPart = pricingData.getTarget();
		orderPart.setCalculatedPrice(getTrailingStopPrice(orderPart));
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
		orderPart.setTransactionPrice(getTrailingStopPrice(orderPart));
	}

	private double getTrailingStopPrice(OrderPart orderPart) {
		double trailingPrice;
		if (isPMOrFuturesSellOption(orderPart)) {
			trailingPrice = orderPart.getRealTimePrice();
		} else {
			// The starting point is the trailing stop computed by the part, not the entered price.
			trailingPrice = orderPart.calcTrailingStopPrice();
			if (orderPart.getSecurity() instanceof Forex) {
				// Forex converts with the opposite side and is not compared against the real-time
				// price.
				trailingPrice = ((Forex) orderPart.getSecurity()).getRealTimePrice(trailingPrice, !orderPart.isBuy());
			} else {
				double rtprice = orderPart.getRealTimePrice();
				// Buys take the higher of the trailing and real-time prices, sells the lower. For
				// example, a sell trailing at 48 with real time 50 gives 48.
				if (orderPart.isBuy() == (trailingPrice < rtprice)) {
					trailingPrice = rtprice;
				}
			}
		}
		return trailingPrice;
	}

}
