package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.CalendarUtil;
import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.calculator.Rollupable;
import com.mivirel.jasom.margins.service.flattening.HashBag;
import com.mivirel.jasom.margins.service.matching.strategy.Naked;
import com.mivirel.jasom.margins.service.pricing.SetPricing;
import com.mivirel.jasom.margins.service.rate.RulesEngine;
import com.mivirel.jasom.margins.service.validation.ConstraintsValidator;
import com.mivirel.jasom.margins.service.validation.ValidatableEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A holding (Position) or an order leg (OrderPart): a quantity of a security in a sub-account, its
 * prices, its requirements and the strategy legs that use it. Components are compared by identity.
 * <p/>
 * As a Rollupable it gives the market values from its price × quantity × multiplier and the
 * margin values added by the portfolio and SPAN processors (0 otherwise); the requirement, cash
 * and unallocated amounts come from the strategy legs, so they are NaN here.
 */
public abstract class Component implements ValidatableEntity, SetPricing, Rollupable, Cloneable {

	/**
	 * Long or short (L/S) put, call or underlying; the order is the tie-break when strikes are
	 * equal: the long put before the short one, the short call before the long one.
	 */
	public enum ComponentType {
		LP, SP, SC, LC, LU, SU
	}

	private Security security;
	private double securityQuantity = Double.NaN;
	private SubAccount.SubAccountType subAccountType;
	private Boolean isFlatten;

	private double realTimePrice = Double.NaN;
	private double calculatedPrice = Double.NaN;
	private double transactionPrice = Double.NaN;
	private double calculatedIV = Double.NaN;
	private Map<Security, Double> underlyingCalculatedPrices;

	private Requirement regTRequirement;
	private Requirement maintRequirement;
	private Requirement sroRequirement;
	private PMRequirement pmRequirement;
	private SPANRequirement spanRequirement;

	private RulesEngine rulesEngine;
	private Account.TradingFundsType tradingFundsType;

	private List<ComponentStrategy> strategies;

	private double longMarginValue;
	private double shortMarginValue;
	private double realTimeLongMarginValue;
	private double realTimeShortMarginValue;
	private double nonCappedMarginValue;
	private double nonMarginableShortMarketValue;

	private Concentration concentration;

	public Component() {
	}

	public Component(Security security) {
		this.security = security;
	}

	@Override
	public void acceptValidator(ConstraintsValidator validator) {
		validator.validateNested("security", security, true);
		validator.validateNotNaN("securityQuantity", securityQuantity);
	}

	/**
	 * The copy shares the security and the requirements, but has its own underlying prices and an
	 * empty list of strategy legs.
	 */
	@Override
	public Object clone() {
		Component result = null;
		try {
			result = (Component) super.clone();
			result.strategies = null;
			if (underlyingCalculatedPrices != null)
				result.underlyingCalculatedPrices = new HashMap<Security, Double>(underlyingCalculatedPrices);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Takes the rules engine and the trading funds type of the account the component belongs to.
	 */
	public void initWithAccountValue(Account account) {
		this.rulesEngine = account.getRuleEngine();
		this.tradingFundsType = account.getTradingFundsType();
	}

	public RulesEngine getRulesEngine() {
		return rulesEngine;
	}

	public Account.TradingFundsType getTradingFundsType() {
		return tradingFundsType;
	}

	/**
	 * Portfolio-margin accounts price at the average of bid and ask.
	 */
	public boolean isAveragePricing() {
		return tradingFundsType == Account.TradingFundsType.PortfolioMargining;
	}

	public abstract boolean isBuy();

	public Security getSecurity() {
		return security;
	}

	public void setSecurity(Security security) {
		this.security = security;
	}

	public double getSecurityQuantity() {
		return securityQuantity;
	}

	public void setSecurityQuantity(double securityQuantity) {
		this.securityQuantity = securityQuantity;
	}

	/**
	 * The quantity that counts for margin; every unit unless a subclass keeps an aged quantity.
	 */
	public double getAgedQuantity() {
		return getSecurityQuantity();
	}

	public SubAccount.SubAccountType getSubAccountType() {
		return subAccountType;
	}

	public void setSubAccount(SubAccount.SubAccountType subAccountType) {
		this.subAccountType = subAccountType;
	}

	/**
	 * True when the component closes (part of) an opposite holding, false when it opens one, null
	 * while unknown.
	 */
	public Boolean isFlatten() {
		return isFlatten;
	}

	public void setIsFlatten(Boolean isFlatten) {
		this.isFlatten = isFlatten;
	}

	/**
	 * A security whose marginable flag was never given counts as marginable.
	 */
	public boolean isMarginable() {
		return !Boolean.FALSE.equals(security.isMarginable());
	}

	/**
	 * Options carry no margin value; other short items always do, long ones only when marginable.
	 */
	public boolean hasMarginValue() {
		return !security.isOption() && (!isBuy() || isMarginable());
	}

	public boolean isFutures() {
		return security instanceof Futures || security instanceof FuturesOption;
	}

	public boolean isPMCalc() {
		return pmRequirement != null;
	}

	/**
	 * The class group of the portfolio-margin requirement, or else the main underlying's symbol.
	 */
	public String getClassGroupName() {
		return pmRequirement != null && pmRequirement.getClassGroup() != null ? pmRequirement.getClassGroup()
				: security.getMainUnderlyingSecurity().getNonBlankSymbol();
	}

	public ComponentType getComponentType() {
		if (security.isOption()) {
			boolean put = ((AbstractOption<?>) security).isPut();
			return isBuy() ? (put ? ComponentType.LP : ComponentType.LC) : (put ? ComponentType.SP : ComponentType.SC);
		}
		return isBuy() ? ComponentType.LU : ComponentType.SU;
	}

	/**
	 * For an option, its strike per share of the given underlying; 0 otherwise, so stock sorts
	 * below every strike.
	 */
	public double getComponentStrike(Security underlying) {
		return security.isOption() ? ((AbstractOption<?>) security).getEffectiveStrike(underlying) : 0;
	}

	/**
	 * Null when the security does not expire.
	 */
	public Long getComponentExpireMillis() {
		return security.getExpirationDateMillis();
	}

	public Calendar getComponentExpire() {
		return CalendarUtil.getCalendar(getComponentExpireMillis());
	}

	public double getRealTimePrice() {
		return realTimePrice;
	}

	public void setRealTimePrice(double realTimePrice) {
		this.realTimePrice = realTimePrice;
	}

	public double getCalculatedPrice() {
		return calculatedPrice;
	}

	public void setCalculatedPrice(double calculatedPrice) {
		this.calculatedPrice = calculatedPrice;
	}

	public double getTransactionPrice() {
		return transactionPrice;
	}

	public void setTransactionPrice(double transactionPrice) {
		this.transactionPrice = transactionPrice;
	}

	public double getCalculatedIV() {
		return calculatedIV;
	}

	public void setCalculatedIV(double calculatedIV) {
		this.calculatedIV = calculatedIV;
	}

	public void addUnderlyingCalculatedPrice(Security underlying, double price) {
		if (underlyingCalculatedPrices == null)
			underlyingCalculatedPrices = new HashMap<Security, Double>(2);
		underlyingCalculatedPrices.put(underlying, price);
	}

	/**
	 * The price set by security pricing for the underlying; the component's own calculated price
	 * when the underlying is its security; NaN when unknown.
	 */
	public double getUnderlyingCalculatedPrice(Security underlying) {
		Double price = underlyingCalculatedPrices == null ? null : underlyingCalculatedPrices.get(underlying);
		if (price == null)
			return security.equals(underlying) ? calculatedPrice : Double.NaN;
		return price;
	}

	/**
	 * Price × quantity × security multiplier, at the real-time or the calculated price.
	 */
	public double getMarketValue(boolean realTime, double quantity) {
		return DoubleMath.mul(realTime ? realTimePrice : calculatedPrice, quantity, security.getSecurityMultiplier());
	}

	public double getMarketValue(boolean realTime) {
		return getMarketValue(realTime, getSecurityQuantity());
	}

	public double getMarketValue(double quantity) {
		return getMarketValue(false, quantity);
	}

	public Requirement getRegTRequirement() {
		return regTRequirement;
	}

	public void setRegTRequirement(Requirement regTRequirement) {
		this.regTRequirement = regTRequirement;
	}

	public Requirement getMaintRequirement() {
		return maintRequirement;
	}

	public void setMaintRequirement(Requirement maintRequirement) {
		this.maintRequirement = maintRequirement;
	}

	public Requirement getSRORequirement() {
		return sroRequirement;
	}

	public void setSRORequirement(Requirement sroRequirement) {
		this.sroRequirement = sroRequirement;
	}

	/**
	 * Null unless the component is margined by portfolio margin.
	 */
	public PMRequirement getPmRequirement() {
		return pmRequirement;
	}

	public void setPmRequirement(PMRequirement pmRequirement) {
		this.pmRequirement = pmRequirement;
	}

	public SPANRequirement getSPANRequirement() {
		return spanRequirement;
	}

	public void setSPANRequirement(SPANRequirement spanRequirement) {
		this.spanRequirement = spanRequirement;
	}

	/**
	 * The strategy legs that use this component.
	 */
	public List<ComponentStrategy> getStrategies() {
		if (strategies == null)
			strategies = new ArrayList<ComponentStrategy>(2);
		return strategies;
	}

	public void addStrategy(ComponentStrategy componentStrategy) {
		getStrategies().add(componentStrategy);
	}

	/**
	 * A new naked strategy holding the whole quantity against the main underlying. It is not
	 * linked to the component until linkComponent() is called.
	 */
	public Strategy getNakedStrategy() {
		Security underlying = security.getMainUnderlyingSecurity();
		double multiplier = security.isOption()
				? ((AbstractOption<?>) security).getMultiplierDivideByPercentage(underlying)
				: security.getSecurityMultiplier();
		HashBag<Component> components = new HashBag<Component>(1);
		components.add(this, 1d);
		Strategy strategy = new Naked((int) Math.round(DoubleMath.mul(getSecurityQuantity(), multiplier)), components,
				underlying, true);
		strategy.getComponentStrategy().setQuantity(getSecurityQuantity());
		return strategy;
	}

	public Concentration getConcentration() {
		return concentration;
	}

	public void setConcentration(Concentration concentration) {
		this.concentration = concentration;
	}

	public void clearMarginValues() {
		longMarginValue = shortMarginValue = realTimeLongMarginValue = realTimeShortMarginValue = 0;
		nonCappedMarginValue = nonMarginableShortMarketValue = 0;
	}

	public void addLongMarginValue(double value) {
		longMarginValue = DoubleMath.add(longMarginValue, value);
	}

	public void addShortMarginValue(double value) {
		shortMarginValue = DoubleMath.add(shortMarginValue, value);
	}

	public void addRealTimeLongMarginValue(double value) {
		realTimeLongMarginValue = DoubleMath.add(realTimeLongMarginValue, value);
	}

	public void addRealTimeShortMarginValue(double value) {
		realTimeShortMarginValue = DoubleMath.add(realTimeShortMarginValue, value);
	}

	public void addNonCappedMarginValue(double value) {
		nonCappedMarginValue = DoubleMath.add(nonCappedMarginValue, value);
	}

	public void addNonMarginableShortMarketValue(double value) {
		nonMarginableShortMarketValue = DoubleMath.add(nonMarginableShortMarketValue, value);
	}

	@Override
	public double getLongMarginValue() {
		return longMarginValue;
	}

	@Override
	public double getShortMarginValue() {
		return shortMarginValue;
	}

	@Override
	public double getRealTimeLongMarginValue() {
		return realTimeLongMarginValue;
	}

	@Override
	public double getRealTimeShortMarginValue() {
		return realTimeShortMarginValue;
	}

	@Override
	public double getNonCappedMarginValue() {
		return nonCappedMarginValue;
	}

	@Override
	public double getLongMarketValue() {
		return isBuy() ? getMarketValue(false) : 0d;
	}

	@Override
	public double getShortMarketValue() {
		return isBuy() ? 0d : getMarketValue(false);
	}

	@Override
	public double getRealTimeLongMarketValue() {
		return isBuy() ? getMarketValue(true) : 0d;
	}

	@Override
	public double getRealTimeShortMarketValue() {
		return isBuy() ? 0d : getMarketValue(true);
	}

	@Override
	public double getLongOptionMarketValue() {
		return security.isOption() ? getLongMarketValue() : 0d;
	}

	@Override
	public double getShortOptionMarketValue() {
		return security.isOption() ? getShortMarketValue() : 0d;
	}

	/**
	 * Options count as non-marginable: DayTradeAccountMethods takes the option values back out of
	 * these.
	 */
	@Override
	public double getNonMarginableLongMarketValue() {
		return !security.isOption() && isMarginable() ? 0d : getLongMarketValue();
	}

	/**
	 * The short market value of a non-marginable security or option plus what the processors added.
	 */
	@Override
	public double getNonMarginableShortMarketValue() {
		return DoubleMath.add(!security.isOption() && isMarginable() ? 0d : getShortMarketValue(), nonMarginableShortMarketValue);
	}

	@Override
	public double getMoneyMarketFundAmount() {
		return 0d;
	}

	@Override
	public double getSavingsAmount() {
		return 0d;
	}

	@Override
	public double getAccruedInterestAmount() {
		return 0d;
	}

	@Override
	public double getRegTRequirementAmount() {
		return Double.NaN;
	}

	@Override
	public double getMaintenanceRequirementAmount() {
		return Double.NaN;
	}

	@Override
	public double getSRORequirementAmount() {
		return Double.NaN;
	}

	@Override
	public double getSegregatedCashAmount() {
		return Double.NaN;
	}

	@Override
	public double getNonCappedRegTRequirement() {
		return Double.NaN;
	}

	@Override
	public double getUnAllocatedLongOptionValue() {
		return Double.NaN;
	}

	@Override
	public double getSettledCashAmount() {
		return Double.NaN;
	}

	@Override
	public double getUnsettledCashAmount() {
		return Double.NaN;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + (security == null ? "" : security.getCusip()) + " "
				+ (isBuy() ? "" : "-") + securityQuantity;
	}
}
