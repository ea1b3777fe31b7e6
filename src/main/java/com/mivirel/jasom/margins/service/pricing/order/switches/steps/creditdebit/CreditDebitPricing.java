package com.mivirel.jasom.margins.service.pricing.order.switches.steps.creditdebit;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.pricing.PricingData;
import com.mivirel.jasom.margins.service.pricing.order.OrderPricingSetter;

public class CreditDebitPricing extends OrderPricingSetter {

	/**
	 * <pre>
	 * 		Sets the Transaction Price of the Order Part to zero, computing the
	 * 		net order amount first if it has not been set yet.
	 *  </pre>
	 * 
	 * @param pricingData
	 *            : PricingData of type Order Part.
	 */
	@Override
	protected void setTransactionPrice(PricingData<OrderPart> pricingData) {
		OrderPart orderPart = pricingData.getTarget();
		Order order = orderPart.getOrder();
		double netOrderAmount = order.getNetOrderAmount();
		// NaN means the order amount has not been computed yet. The first part priced fills it in,
		// so the other parts of the same order reuse it.
		if (Double.isNaN(netOrderAmount)) {
			netOrderAmount = calculateCreditDebitAmount(order);
			order.setNetOrderAmount(netOrderAmount);
		}
		orderPart.setTransactionPrice(0.0);
	}

	private double calculateCreditDebitAmount(Order order) {
		Order.CreditDebitType cdType = order.getCreditDebitType();
		// A missing type or OrderNetAmount gives a net amount of 0.
		if ((cdType == null) || (cdType == Order.CreditDebitType.OrderNetAmount)) {
			return 0;
		}
		// Multiply the GCF with the creditDebitAmount
		int cfreq = 0;
		for (OrderPart orderPart : order.getOrderParts()) {
			// Quantity times multiplier, rounded to an int. For example, 2 units at multiplier 100
			// gives 200.
			int quantity = (int) Math.round(orderPart.getSecurityQuantity() * orderPart.getSecurity().getSecurityMultiplier());
			// The running value starts at 0 and gcf(0, n) is n, so the first part seeds it.
			// Quantities 200 and 300 give 100.
			cfreq = getGreatestFactor(cfreq, quantity);
		}

		// A Debit makes the amount negative. For example, GCF 100 with amount 1.5 gives -150 for a
		// Debit and 150 otherwise.
		return DoubleMath.mul(cfreq, order.getCreditDebitAmount(), (cdType == Order.CreditDebitType.Debit) ? -1.0 : 1.0);
	}

	/**
	 * @param m
	 *            - factor
	 * @param n
	 *            - factor
	 * @return the greatest common factor of the two arguments
	 */
	public int getGreatestFactor(int m, int n) {
		// Euclid's algorithm: gcf(12, 18) becomes gcf(18, 12), then gcf(12, 6), then gcf(6, 0),
		// which is 6.
		return (n == 0) ? m : getGreatestFactor(n, m % n);
	}

	/**
	 * This rule is used to derive the Calculated Price.
	 * 
	 * @param pricingData
	 *            : PricingData of type Order Part.
	 */
	@Override
	protected void setCalculatedPrice(PricingData<OrderPart> pricingData) {
		OrderPart op = pricingData.getTarget();
		op.setCalculatedPrice(op.getRealTimePrice());
	}
}
