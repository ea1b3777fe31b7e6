/*
 * Top-level order switch: picks the next pricing step by the order's type name and passes the data
 * on.
 */
package com.mivirel.jasom.margins.service.pricing.order.switches;

import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.pricing.PricingData;
import com.mivirel.jasom.margins.service.pricing.PricingInitializer;
import com.mivirel.jasom.margins.service.pricing.PricingSwitch;

public class OrderTypeSwitch extends PricingSwitch<OrderPart> {

    public OrderTypeSwitch(PricingInitializer initializer) {
        super (initializer.getPricingRules());
    }

    @Override
    public void lookup(PricingData<OrderPart> data) {
        OrderPart orderPart = data.getTarget();
        // A null order type would throw NullPointerException at toString. An unmapped type yields
        // null, which applyNextStep rejects.
        Order.OrderType orderType = orderPart.getOrder().getType();
        Object obj =  getPricingSteps().get(orderType.toString());
        applyNextStep(obj, data);
    }
}
