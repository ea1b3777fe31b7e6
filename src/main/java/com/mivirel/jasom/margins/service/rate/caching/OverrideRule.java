package com.mivirel.jasom.margins.service.rate.caching;

/**
 * Price bands that override the rates of one cusip; its parts are OverridePart.
 */
public class OverrideRule extends HouseRule {
	private static final long serialVersionUID = 1L;

	private String cusip;

	public String getCusip() {
		return cusip;
	}

	public void setCusip(String cusip) {
		this.cusip = cusip;
	}
}
