/*
 * Mutable holder that SecurityValidator keeps per CUSIP, gathering the components that refer to
 * that security. It also holds the most recently stored security and quote together with their
 * validation flags.
 */
package com.mivirel.jasom.margins.service.validation.security;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.MarketQuoteInterface;
import com.mivirel.jasom.margins.service.domain.Security;

import java.util.ArrayList;
import java.util.List;

public class SecurityValidationObject {

	private String cusip;

	private Security security;

	private List<Component> components;

	/**
	 * Both flags start FALSE, so a freshly created holder counts as not yet validated and triggers
	 * validation the first time a component is added for its CUSIP.
	 */
	private Boolean valid = Boolean.FALSE;

	private Boolean validQuote = Boolean.FALSE;

	private MarketQuoteInterface quote;

	public List<Component> getComponents() {
		// The list is created lazily with room for one entry, so this getter never returns null,
		// even after setComponents(null).
		if(components == null){
			components = new ArrayList<Component>(1);
		}
		return components;
	}
	public void setComponents(List<Component> components) {
		this.components = components;
	}
	public String getCusip() {
		return cusip;
	}
	public void setCusip(String cusip) {
		this.cusip = cusip;
	}
	public Security getSecurity() {
		return security;
	}
	public void setSecurity(Security security) {
		this.security = security;
	}
	public Boolean isValid() {
		return valid;
	}
	public void setValid(Boolean valid) {
		this.valid = valid;
	}
	/**
	 * Going through getComponents lets adding work before any list has been set.
	 */
	public void addComponent(Component component) {
		this.getComponents().add(component);
	}
	public Boolean getValidQuote() {
		return validQuote;
	}
	public void setValidQuote(Boolean validQuote) {
		this.validQuote = validQuote;
	}
	public MarketQuoteInterface getQuote() {
		return quote;
	}
	public void setQuote(MarketQuoteInterface quote) {
		this.quote = quote;
	}

}
