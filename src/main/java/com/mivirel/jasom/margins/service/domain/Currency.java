package com.mivirel.jasom.margins.service.domain;

/**
 * A currency. Two currencies are equal when their codes are equal.
 */
public class Currency {

	private String currencyCode;
	private boolean major;

	public Currency(String id, String currencyCode, String name, boolean major) {
		this.currencyCode = currencyCode;
		this.major = major;
	}

	/**
	 * Splits a pair such as "EUR/USD" (or "EURUSD") into {base, term}; each starts as not major.
	 */
	public static Currency[] createCurrenciesByPair(String pair) {
		String base;
		String term;
		int slash = pair.indexOf('/');
		if (slash >= 0) {
			base = pair.substring(0, slash).trim();
			term = pair.substring(slash + 1).trim();
		} else {
			base = pair.substring(0, 3);
			term = pair.substring(3).trim();
		}
		return new Currency[] {new Currency(null, base, null, false), new Currency(null, term, null, false)};
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public boolean isMajor() {
		return major;
	}

	public void setMajor(boolean major) {
		this.major = major;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Currency && currencyCode != null && currencyCode.equals(((Currency) o).currencyCode);
	}

	@Override
	public int hashCode() {
		return currencyCode == null ? 0 : currencyCode.hashCode();
	}
}
