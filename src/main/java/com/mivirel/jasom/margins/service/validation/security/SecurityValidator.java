/*
 * Validates the securities referenced by a list of components, grouping the components by CUSIP in
 * a map of holder objects. Each security and quote is checked through the inherited validate
 * method. applyValidations fills the map; the invalid-CUSIP lists and hasErrors then read it, so
 * they reflect every CUSIP seen so far on this instance, including those from earlier calls.
 */
package com.mivirel.jasom.margins.service.validation.security;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.MarketQuoteInterface;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.exceptions.MarginsError;
import com.mivirel.jasom.margins.service.validation.BaseValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SecurityValidator extends BaseValidator<List<Component>> {

	public SecurityValidator(List<MarginsError> errors) {
		super(errors);
	}

	// CUSIP --> SecurityValidationObject
	private Map<String, SecurityValidationObject> securityValidationObjects = new HashMap<String, SecurityValidationObject>(2);

	/**
	 * Returns true when at least one CUSIP in the map is still invalid, so true means errors
	 * rather than success.
	 */
	public boolean applyValidations(List<Component> components) {
		SecurityValidationObject securityValidationObject;
		for (Component component: components) {
			Security security = component.getSecurity();
			// Components with no security or with a null or empty CUSIP are skipped and never
			// appear in the map or in the invalid lists.
			if (security != null && security.getCusip() != null && !("".equals(security.getCusip()))) {
				// get or create a new SVO
				securityValidationObject = this.getSecurityValidationObject(security.getCusip());
				securityValidationObject.addComponent(component);

				// security not already validated?
				if(!securityValidationObject.isValid()) {
					// A security is rechecked for each component until one check passes, e.g. when
					// two components share a CUSIP and the first check fails, the check runs twice
					// and the stored security becomes the second one.
					securityValidationObject.setValid(this.validateSecurity(security));
					securityValidationObject.setSecurity(security);
				}
				// quote not already validated?
				if(!securityValidationObject.getValidQuote() && (security.getQuote() != null)) {
					// A quote is validated only when present, so a CUSIP whose components all lack
					// quotes keeps validQuote FALSE and is reported by getInvalidQuoteCusips.
					securityValidationObject.setValidQuote(this.validateSecurityQuote(security));
					securityValidationObject.setQuote(security.getQuote());
				}
			}
		}	        
		return this.hasErrors();
	}

	public boolean validateSecurity(Security security) {
		return this.validate(security);		
	}

	public boolean validateSecurityQuote(Security security) {
		MarketQuoteInterface quote = security.getQuote();
		return this.validate(quote);
	}

	/**
	 * Creates or reuses the holder for the CUSIP and always overwrites its security and valid
	 * flag, unlike applyValidations, which updates them only while the holder is invalid.
	 */
	public SecurityValidationObject addSecurityValidationObject(String cusip, Security security, Component component, boolean valid) {
		SecurityValidationObject securityValidationObject = securityValidationObjects.get(cusip);
		if(securityValidationObject == null) {
			securityValidationObject = new SecurityValidationObject();
			securityValidationObjects.put(cusip, securityValidationObject);
		}

		securityValidationObject.setCusip(cusip);
		securityValidationObject.setSecurity(security);
		securityValidationObject.setValid(valid);
		if (component != null) {
			securityValidationObject.addComponent(component);
		}

		return securityValidationObject;
	}

	public SecurityValidationObject getSecurityValidationObject(String cusip) {
		SecurityValidationObject securityValidationObject = securityValidationObjects.get(cusip);
		// A null CUSIP returns null instead of creating an entry; applyValidations never passes
		// null here.
		if (securityValidationObject == null && cusip != null) {
			securityValidationObject = this.addSecurityValidationObject(cusip, null, null, false);
		}
		return securityValidationObject;
	}


	public List<String> getInvalidSecuritiesCusips() {
		Set<String> cusips = securityValidationObjects.keySet();
		List<String> invalidCusips = new ArrayList<String>(cusips.size());
		SecurityValidationObject securityValidationObject;
		// Iteration follows HashMap order, so the order of the returned CUSIPs is unspecified.
		for (String cusip : cusips) {
			securityValidationObject = securityValidationObjects.get(cusip);
			if(!securityValidationObject.isValid()) {
				invalidCusips.add(cusip);
			}
		}
		return invalidCusips;
	}	

	public List<String> getInvalidQuoteCusips() {
		Set<String> cusips = securityValidationObjects.keySet();
		List<String> invalidCusips = new ArrayList<String>(cusips.size());
		SecurityValidationObject securityValidationObject;
		for (String cusip : cusips) {
			securityValidationObject = securityValidationObjects.get(cusip);
			// Counts CUSIPs whose quote was never validated successfully, including those that
			// never had a quote.
			if(!securityValidationObject.getValidQuote()) {
				invalidCusips.add(cusip);
			}
		}
		return invalidCusips;
	}

	public Map<String, SecurityValidationObject> getSecurityValidationObjects() {
		return securityValidationObjects;
	}

	public void setSecurityValidationObjects(Map<String, SecurityValidationObject> securityValidationObjects) {
		// Replaces the shared state wholesale; later lookups, the invalid lists and hasErrors all
		// use the given map.
		this.securityValidationObjects = securityValidationObjects;
	}

	// FIXME: move this to BaseValidator?
	public boolean hasErrors() {
		// Scans every entry without stopping early; the result is false for an empty map.
		boolean hasError = false;
		SecurityValidationObject securityValidationObject;
		for (String cusip : securityValidationObjects.keySet()) {
			securityValidationObject = securityValidationObjects.get(cusip);
			if(!securityValidationObject.isValid()) {
				hasError = true;
			}			
		}
		return hasError;
	}
}
