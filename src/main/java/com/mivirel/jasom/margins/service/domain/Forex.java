package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;

/**
 * A currency pair: the price is in term currency per unit of base currency. When neither currency
 * is the account's, the conversion pair quotes the account currency against one of them and
 * prices are converted into account currency per unit of base currency.
 */
public class Forex extends Security {

	private Currency baseCurrency;
	private Currency termCurrency;
	private Forex conversionPair;

	public Currency getBaseCurrency() {
		return baseCurrency;
	}

	public void setBaseCurrency(Currency baseCurrency) {
		this.baseCurrency = baseCurrency;
	}

	public Currency getTermCurrency() {
		return termCurrency;
	}

	public void setTermCurrency(Currency termCurrency) {
		this.termCurrency = termCurrency;
	}

	public Forex getConversionPair() {
		return conversionPair;
	}

	public void setConversionPair(Forex conversionPair) {
		this.conversionPair = conversionPair;
	}

	/**
	 * True when both currencies are major; null while a currency is missing.
	 */
	public Boolean isMajor() {
		return baseCurrency == null || termCurrency == null ? null : baseCurrency.isMajor() && termCurrency.isMajor();
	}

	/**
	 * The given price converted with the conversion pair's real-time price on the given side
	 * (true: bid); unchanged without a conversion pair.
	 */
	public double getRealTimePrice(double price, boolean bid) {
		return conversionPair == null ? price : convert(price, conversionPair.getRealTimePrice(bid));
	}

	/**
	 * The closing price converted with the conversion pair's closing price.
	 */
	public double getConvertedClosingPrice() {
		return conversionPair == null ? getClosingPrice() : convert(getClosingPrice(), conversionPair.getClosingPrice());
	}

	private double convert(double price, double pairPrice) {
		if (termCurrency.equals(conversionPair.getTermCurrency())) {
			// account/term: term amounts divide by the pair price
			return DoubleMath.div(price, pairPrice);
		} else if (termCurrency.equals(conversionPair.getBaseCurrency())) {
			// term/account
			return DoubleMath.mul(price, pairPrice);
		} else if (baseCurrency.equals(conversionPair.getBaseCurrency())) {
			// base/account quotes the base unit in account currency directly
			return pairPrice;
		}
		// account/base
		return DoubleMath.div(1, pairPrice);
	}
}
