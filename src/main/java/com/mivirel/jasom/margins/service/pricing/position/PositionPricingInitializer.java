package com.mivirel.jasom.margins.service.pricing.position;

import com.mivirel.jasom.margins.service.pricing.PricingInitializer;
import com.mivirel.jasom.margins.service.pricing.position.switches.steps.norealtime.NotRealTimePricing;
import com.mivirel.jasom.margins.service.pricing.position.switches.steps.realtime.RealTimePricing;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to initialize position steps.
 */
public class PositionPricingInitializer extends PricingInitializer {

	/**
	 * Instance of Position Pricing Initializer.
	 */
	private static PricingInitializer INSTANCE;

	/**
	 * Private constructor to avoid outside instantiation.
	 */
	private PositionPricingInitializer () {
	}

	/**
	 * This method is used for returning the instance of position pricing.
	 * 
	 * @return INSTANCE : Position Pricing Initializer.
	 */
	public static PricingInitializer getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PositionPricingInitializer();
		}
		return INSTANCE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Map<String, Object> initialize() {
		// Each call builds a new map holding new step instances.
		return getPositionSteps();
	}

	/**
	 * This method is used for storing steps in map for each rule execution.
	 * 
	 * @return rules.
	 */
	private Map<String, Object> getPositionSteps() {
		// There are only two steps, keyed by the strings "true" and "false". Any other lookup key
		// finds no step in this map.
		Map<String, Object> rules = new HashMap<String, Object>(3);
		rules.put("true", new RealTimePricing());
		rules.put("false", new NotRealTimePricing());
		return rules;
	}

}
