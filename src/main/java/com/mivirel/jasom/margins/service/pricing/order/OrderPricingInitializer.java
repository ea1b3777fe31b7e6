/*
 * Builds the map from order type name to pricing step used by OrderTypeSwitch, with one setter
 * object for each listed order type. The map is handed out through a lazily created single
 * instance.
 */
package com.mivirel.jasom.margins.service.pricing.order;

import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.pricing.PricingInitializer;
import com.mivirel.jasom.margins.service.pricing.order.switches.steps.creditdebit.CreditDebitPricing;
import com.mivirel.jasom.margins.service.pricing.order.switches.steps.limit.LimitPricing;
import com.mivirel.jasom.margins.service.pricing.order.switches.steps.market.MarketPricing;
import com.mivirel.jasom.margins.service.pricing.order.switches.steps.stop.StopPricing;
import com.mivirel.jasom.margins.service.pricing.order.switches.steps.stoplimit.StopLimitPricing;
import com.mivirel.jasom.margins.service.pricing.order.switches.steps.trailingstop.TrailingStopPricing;

import java.util.HashMap;
import java.util.Map;

public class OrderPricingInitializer extends PricingInitializer {

    private static PricingInitializer INSTANCE;

    private OrderPricingInitializer() {};
    
    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static PricingInitializer getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new OrderPricingInitializer();
        }
        return INSTANCE;
    }

    @Override
    protected Map<String, Object> initialize() {
        return getOrderSteps();
    }


    /**
     * Keys use OrderType.toString so they match the key OrderTypeSwitch builds. An order type with
     * no entry here makes the lookup return null, and applyNextStep then throws
     * IllegalArgumentException. Six entries stay within the 0.75 load threshold of 6 for capacity
     * 8, so the map does not resize.
     */
    private Map<String, Object> getOrderSteps() { 
    
        Map<String, Object> rules = new HashMap<String, Object>(8); 
        
        rules.put(Order.OrderType.Market.toString(), getMarketSteps());
        rules.put(Order.OrderType.Limit.toString(), getLimitSteps());
        rules.put(Order.OrderType.TrailingStop.toString(), getTrailingStopSteps());
        rules.put(Order.OrderType.CreditDebitLimit.toString(), getCreditDebitSteps());
        rules.put(Order.OrderType.Stop.toString(), getStopSteps());
        rules.put(Order.OrderType.StopLimit.toString(), getStopLimitSteps());
        
        return rules;
    } 
    

    /**
     * Values are typed Object because a step may be a PricingSwitch or a PricingSetter.
     * applyNextStep casts to one of the two, so a value of any other type fails with
     * ClassCastException.
     */
    private Object getMarketSteps() {
        return new MarketPricing();
    }
    
    private Object getStopSteps() {
        return new StopPricing();
    }
    
    private Object getStopLimitSteps() {
        return new StopLimitPricing();
    }
    private Object getLimitSteps() {
        return new LimitPricing();
    }
    
    private Object getCreditDebitSteps() {
        return new CreditDebitPricing();
    }

    private Object getTrailingStopSteps() {
        return new TrailingStopPricing();
    }
}
