/*
 * Supplies the security pricing steps through one lazily created shared instance, mapping the
 * strings "true" and "false" to the real-time and closing-price steps.
 */
package com.mivirel.jasom.margins.service.pricing.security;

import com.mivirel.jasom.margins.service.pricing.PricingInitializer;
import com.mivirel.jasom.margins.service.pricing.security.switches.steps.norealtime.NotRealTimePricing;
import com.mivirel.jasom.margins.service.pricing.security.switches.steps.realtime.RealTimePricing;

import java.util.HashMap;
import java.util.Map;

/**
 * SecurityPricingInitializer
 */
public class SecurityPricingInitializer extends PricingInitializer {

	private static PricingInitializer INSTANCE;

	/**
	 * Private Constructor
	 */
	private SecurityPricingInitializer() {
	}

	public static PricingInitializer getInstance() {

		// The first call creates the instance; later calls return the same object.
		if (INSTANCE == null) {
			INSTANCE = new SecurityPricingInitializer();
		}
		return INSTANCE;
	}

	@Override
	protected Map<String, Object> initialize() {

		return getRealTimeSteps();
	}

	/**
	 * Get the Steps for the Real Time Look Up
	 *
	 * @return the pricing steps keyed by "true" and "false"
	 */
	private Map<String, Object> getRealTimeSteps() {

		Map<String, Object> rules = new HashMap<>(3);
		// Keys are Boolean.toString values so a switch can find a step with its flag's toString,
		// as RealTimeSwitch does.
		rules.put(Boolean.TRUE.toString(), new RealTimePricing());
		rules.put(Boolean.FALSE.toString(), new NotRealTimePricing());
		return rules;
	}

}
