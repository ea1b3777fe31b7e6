/*
 * Prices orders by wrapping each order part in a PricingData and handing it to an OrderTypeSwitch.
 * The switch dispatches on the order's type to the matching pricing step.
 */
package com.mivirel.jasom.margins.service.pricing.order;

import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.pricing.PricingData;
import com.mivirel.jasom.margins.service.pricing.order.switches.OrderTypeSwitch;

public class OrderPricing {

    private MarginResult marginResult;
    private OrderTypeSwitch orderTypeSwitch;


    public OrderPricing(MarginResult marginResult) {
        this.marginResult = marginResult;
        // The steps come from the singleton OrderPricingInitializer.
        this.orderTypeSwitch = new  OrderTypeSwitch(OrderPricingInitializer.getInstance());
    }

    public void execute() {

        // Every part of each open order is priced as not transaction related, with isPM left null.
        for (Order o : marginResult.getCurrentAccount().getOpenOrders(true)) {
            for (OrderPart part : o.getOrderParts()) {
                PricingData<OrderPart> data = new PricingData<OrderPart>(part, marginResult, false, null);
                orderTypeSwitch.lookup(data);
            }
        }
    }

    /**
     * Prices a single part and lets the caller set the transaction flag.
     */
    public void execute(OrderPart part, boolean isTransactionRelated) {
        PricingData<OrderPart> data = new PricingData<OrderPart>(part, marginResult, isTransactionRelated, null);
        orderTypeSwitch.lookup(data);
    }
}
