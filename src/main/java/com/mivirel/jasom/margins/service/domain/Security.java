package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.CalendarUtil;
import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.calculator.RiskBasedMarginCalculator;
import com.mivirel.jasom.margins.service.validation.ConstraintsValidator;
import com.mivirel.jasom.margins.service.validation.ValidatableEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Base of every tradable item. Two securities are equal when they are of the same class and have
 * the same CUSIP. NaN marks an unset price.
 */
public abstract class Security implements ValidatableEntity, Cloneable {

	private String cusip;
	private String symbol;
	private String type;
	private String subType;
	private Boolean marginable;
	private double closingPrice = Double.NaN;
	private MarketQuoteInterface quote;
	private Long expirationDateMillis;
	private double negativeEpr = Double.NaN;
	private double positiveEpr = Double.NaN;
	private double[] profitLossValues;

	@Override
	public void acceptValidator(ConstraintsValidator validator) {
		validator.validateNotBlank("cusip", cusip);
	}

	/**
	 * Shallow: the copy shares the quote and the profit/loss values.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		return cusip != null && o != null && o.getClass() == getClass() && cusip.equals(((Security) o).cusip);
	}

	@Override
	public int hashCode() {
		return cusip == null ? System.identityHashCode(this) : cusip.hashCode();
	}

	public String getCusip() {
		return cusip;
	}

	public void setCusip(String cusip) {
		this.cusip = cusip;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	/**
	 * The symbol, or the CUSIP when the symbol is null or blank.
	 */
	public String getNonBlankSymbol() {
		return symbol == null || symbol.trim().isEmpty() ? cusip : symbol;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubType() {
		return subType;
	}

	/**
	 * Null when the flag was never given.
	 */
	public Boolean isMarginable() {
		return marginable;
	}

	public void setMarginable(Boolean marginable) {
		this.marginable = marginable;
	}

	public double getClosingPrice() {
		return closingPrice;
	}

	public void setClosingPrice(double closingPrice) {
		this.closingPrice = closingPrice;
	}

	public MarketQuoteInterface getQuote() {
		return quote;
	}

	public void setQuote(MarketQuoteInterface quote) {
		this.quote = quote;
	}

	/**
	 * The last price, or the closing price when there is no last price.
	 */
	public double getRealTimePrice() {
		double price = quote == null ? Double.NaN : quote.getLast();
		return Double.isNaN(price) ? closingPrice : price;
	}

	/**
	 * The bid (true) or the ask (false); a missing side falls back to getRealTimePrice().
	 */
	public double getRealTimePrice(boolean bid) {
		double price = quote == null ? Double.NaN : bid ? quote.getBid() : quote.getAsk();
		return Double.isNaN(price) ? getRealTimePrice() : price;
	}

	/**
	 * The average of bid and ask, used for average (portfolio margin) pricing; without both sides
	 * it is getRealTimePrice().
	 */
	public double getPMRealTimePrice() {
		double price = quote == null ? Double.NaN : DoubleMath.div(DoubleMath.add(quote.getBid(), quote.getAsk()), 2);
		return Double.isNaN(price) ? getRealTimePrice() : price;
	}

	public Long getExpirationDateMillis() {
		return expirationDateMillis;
	}

	public void setExpirationDateMillis(Long expirationDateMillis) {
		this.expirationDateMillis = expirationDateMillis;
	}

	public Calendar getExpirationDate() {
		return CalendarUtil.getCalendar(expirationDateMillis);
	}

	public void setExpirationDate(Calendar expirationDate) {
		this.expirationDateMillis = CalendarUtil.getTimeInMillis(expirationDate);
	}

	public double getNegativeEpr() {
		return negativeEpr;
	}

	public void setNegativeEpr(double negativeEpr) {
		this.negativeEpr = negativeEpr;
	}

	public double getPositiveEpr() {
		return positiveEpr;
	}

	public void setPositiveEpr(double positiveEpr) {
		this.positiveEpr = positiveEpr;
	}

	public double[] getEPRPriceMoves() {
		return RiskBasedMarginCalculator.calcPriceMoves(null, null, 10, getNegativeEpr(), getPositiveEpr());
	}

	public double[] getProfitLossValues() {
		return profitLossValues;
	}

	public void setProfitLossValues(double[] profitLossValues) {
		this.profitLossValues = profitLossValues;
	}

	public boolean isMoneyMarketFund() {
		return false;
	}

	public boolean isSavings() {
		return "Savings".equalsIgnoreCase(type);
	}

	public boolean isOption() {
		return false;
	}

	/**
	 * A security that is not derived from another is its own underlying.
	 */
	public Security getUnderlyingSecurity() {
		return this;
	}

	public Security getMainUnderlyingSecurity() {
		return this;
	}

	public List<String> getUnderlyingCusips() {
		List<String> cusips = new ArrayList<String>(1);
		cusips.add(cusip);
		return cusips;
	}

	public double getSecurityMultiplier() {
		return 1;
	}

	/**
	 * The per-unit requirement at the given price as the requirement's rule states it.
	 */
	public void setPerUnitRequirement(Requirement requirement, double price, Component component) {
		requirement.setPerUnit(requirement.calcPerUnitRequirement(price));
	}
}
