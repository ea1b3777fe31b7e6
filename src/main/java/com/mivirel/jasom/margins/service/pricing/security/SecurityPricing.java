/*
 * Records per-underlying prices on option components for a margin result. Each constructor fixes
 * the real-time flag from the result's pricing mode and builds one RealTimeSwitch over the shared
 * security step map. execute walks the components and skips non-options. For each underlying of an
 * option, it points a shared pricing-data object at that underlying, then has the switch apply the
 * real-time or closing-price step.
 */
package com.mivirel.jasom.margins.service.pricing.security;

import com.mivirel.jasom.margins.service.domain.AbstractOption;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.MarginRequest;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Underlying;
import com.mivirel.jasom.margins.service.pricing.security.switches.RealTimeSwitch;

import java.util.Arrays;
import java.util.List;

/**
 * SecurityPricing
 *
 */
public class SecurityPricing {

	private Boolean realTime;
	/**
	 * Left null by the list constructor; only the single-component constructor sets it.
	 */
	private Boolean isPM;

	/** the orginal marginresult containing desired pricing strategy */
	private MarginResult marginResult;

	/** components to be priced */
	private List<Component> components;

	// the real time conditional eval
	private RealTimeSwitch realTimeSwitch;

	/**
	 * @param marginResult
	 * @param components
	 */
	public SecurityPricing(MarginResult marginResult, List<Component> components) {
		realTime = marginResult.getPricing() == MarginRequest.Pricing.RealTime;
		this.marginResult = marginResult;
		this.components = components;
		this.realTimeSwitch = new RealTimeSwitch(realTime,SecurityPricingInitializer.getInstance());
	}

	/**
	 * @param marginResult
	 * @param component
	 * @param isPM
	 */
	public SecurityPricing(MarginResult marginResult, Component component, Boolean isPM) {
		this.marginResult = marginResult;
		realTime = marginResult.getPricing() == MarginRequest.Pricing.RealTime;
		// Wraps the single component in a fixed-size one-element list so execute can loop the same
		// way.
		this.components = Arrays.asList(component);
		this.isPM = isPM;
		this.realTimeSwitch = new RealTimeSwitch(realTime,SecurityPricingInitializer.getInstance());
	}

	public void execute() {

		for ( Component component : components) {
			evaluate(component, realTimeSwitch, isPM);
		}
	}

	private void evaluate(Component component, RealTimeSwitch realTimeSwitch, Boolean isPM) {
		
		// do not process if not an option.
		if ( component.getSecurity().isOption() ) {

			// price the component once per underlying
			SecurityPricingData<Component> pricingData = new SecurityPricingData<>(component,marginResult,realTime,isPM);
			for ( Underlying underlying : (List<Underlying>) ((AbstractOption)component.getSecurity()).getUnderlyings() ) {
				// The same data object is reused, so the underlying must be set before each
				// lookup; the step reads whichever underlying was set last.
				pricingData.setUnderyingSecurity(underlying.getSecurity());
				realTimeSwitch.lookup(pricingData);
			}
		}		
	}

}
