package com.mivirel.jasom.margins.service.rate.caching;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.FixedIncome;
import com.mivirel.jasom.margins.service.domain.MarginRateResult;
import com.mivirel.jasom.margins.service.domain.MutualFund;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.PMRequirement;
import com.mivirel.jasom.margins.service.domain.Requirement;
import com.mivirel.jasom.margins.service.domain.Requirement.RequirementType;
import com.mivirel.jasom.margins.service.domain.Requirement.RuleType;
import com.mivirel.jasom.margins.service.domain.SPANRequirement;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.rate.RulesEngine;
import com.mivirel.jasom.margins.service.rate.caching.MarginsProcessingRule.MarginsProcessingRuleType;
import com.mivirel.jasom.margins.service.rate.caching.PMSpecialRule.PMSpecialRuleType;
import com.mivirel.jasom.margins.service.rate.caching.SpecialRule.SpecialRuleType;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The rules engine of one account over RulesCacheManager's cache. Rules of a firm (the account's
 * market segment) come before the rules without a firm.
 * <p>
 * Normal rates: SRO from the SRO rule of an option's type, else the regulatory maintenance rate
 * (margins processing, long or short); RegT from the option's SRO rule, else the Reg T rate; the
 * maintenance rate from the house rule of the security type and price band, else the SRO rate. On
 * top of RegT and maintenance comes an override rule of the cusip, else the first special rule in
 * SPECIAL_ORDER; RegT takes it only above its normal rate.
 */
public class CachingRulesEngine implements RulesEngine {

	public enum ConcentrationLevel {
		Normal, Lower, Mid, Upper
	}

	/**
	 * Look-up order of the special rules: ACCT types by account id, BRANCH by office code, FIRM by
	 * market segment, the CUSIP types by the cusip alone.
	 */
	private static final SpecialRuleType[] SPECIAL_ORDER = { SpecialRuleType.ACCT_CUSIP,
			SpecialRuleType.EPR_ACCT_CUSIP, SpecialRuleType.ACCT, SpecialRuleType.EPR_ACCT, SpecialRuleType.BRANCH_CUSIP,
			SpecialRuleType.BRANCH, SpecialRuleType.FIRM_CUSIP, SpecialRuleType.FIRM, SpecialRuleType.CUSIP,
			SpecialRuleType.EPR_CUSIP };

	private final Account account;
	// The level each component was rated with, for resetEquityRequirement.
	private final Map<Component, ConcentrationLevel> levels = new IdentityHashMap<Component, ConcentrationLevel>();

	public CachingRulesEngine(Account account) {
		this.account = account;
	}

	@Override
	public double getInterestRate() {
		return getProcessingRate(MarginsProcessingRuleType.INTERESTRATE, 0.0);
	}

	@Override
	public double getNakedOptionMinDollar() {
		return getProcessingRate(MarginsProcessingRuleType.NAKEDOPTIONMINDOLLAR, 50);
	}

	/**
	 * NaN (no scaling) unless the account is an IRA.
	 */
	@Override
	public double getIRASPANMarginRate(boolean hasOption) {
		if (account.getTradingFundsType() != Account.TradingFundsType.IRAMargin
				&& account.getTradingFundsType() != Account.TradingFundsType.IRADayTrade)
			return Double.NaN;
		return getProcessingRate(hasOption ? MarginsProcessingRuleType.IRASPANOPTIONMARGINRATE
				: MarginsProcessingRuleType.IRASPANMARGINRATE, Double.NaN);
	}

	@Override
	public double getIntradaySPANNetLiquidationThreshold() {
		return getProcessingRate(MarginsProcessingRuleType.INTRADAYSPANTHRESHOLD, Double.NaN);
	}

	@Override
	public double getDayTradeAccountMinimumEquityAmount() {
		return getProcessingRate(MarginsProcessingRuleType.DAYTRADEMINEQUITY, 0.0);
	}

	@Override
	public ConcentrationLevel getConcentrationLevel(double fraction) {
		ConcentrationDefaults defaults = getCache().getConcentrationDefaults();
		if (defaults == null)
			return ConcentrationLevel.Normal;
		return fraction >= defaults.getUprPercentage() ? ConcentrationLevel.Upper
				: fraction >= defaults.getMidPercentage() ? ConcentrationLevel.Mid
				: fraction >= defaults.getLwrPercentage() ? ConcentrationLevel.Lower : ConcentrationLevel.Normal;
	}

	@Override
	public void setRates(Component component, ConcentrationLevel level) {
		levels.put(component, level);
		Security security = component.getSecurity();
		double price = security instanceof Option
				? ((Option) security).getUnderlyingPrice(component) : component.getCalculatedPrice();
		component.setRegTRequirement(getRequirement(RequirementType.RegT, security, component.isBuy(), price, level));
		component.setMaintRequirement(getRequirement(RequirementType.Maint, security, component.isBuy(), price, level));
		component.setSRORequirement(getRequirement(RequirementType.SRO, security, component.isBuy(), price, level));
		// the item's own per-unit values, which ComponentStrategy reads for covered stock
		for (Requirement requirement : new Requirement[] { component.getRegTRequirement(), component.getMaintRequirement(),
				component.getSRORequirement() })
			security.setPerUnitRequirement(requirement, component.getCalculatedPrice(), component);
		if (component.isFutures())
			component.setSPANRequirement(getSPANRequirement(security));
		else if (account.getTradingFundsType() == Account.TradingFundsType.PortfolioMargining)
			component.setPmRequirement(getPMRequirement(security));
	}

	@Override
	public void resetEquityRequirement(ComponentStrategy componentStrategy, double price) {
		Component item = componentStrategy.getItem();
		for (RequirementType type : new RequirementType[] { RequirementType.Maint, RequirementType.SRO }) {
			Requirement requirement = getRequirement(type, item.getSecurity(), item.isBuy(), price, levels.get(item));
			requirement.setQuantity(componentStrategy.getRequirementQuantity());
			if (type == RequirementType.Maint)
				componentStrategy.setMaintRequirement(requirement);
			else
				componentStrategy.setSRORequirement(requirement);
			item.getSecurity().setPerUnitRequirement(requirement, price, item);
		}
	}

	@Override
	public MarginRateResult getMarginRate(Security security) {
		Security priced = security instanceof Option ? ((Option) security).getMainUnderlyingSecurity() : security;
		Requirement requirement = getRequirement(RequirementType.Maint, security, true, priced.getClosingPrice(),
				ConcentrationLevel.Normal);
		SpecialRule special = requirement.getSpecialRuleType() == null ? null : getSpecialRule(security.getCusip());
		MarginRateResult result = new MarginRateResult();
		result.setId(requirement.getRuleId());
		result.setType(special == null ? requirement.getRuleType() : special.getType());
		result.setIsCurrency(requirement.getIsRuleCurrency());
		result.setRate(requirement.getRuleRate());
		result.setLowerRate(special == null ? Double.NaN : special.getLowerRate());
		result.setMidRate(special == null ? Double.NaN : special.getMidRate());
		result.setUpperRate(special == null ? Double.NaN : special.getUpperRate());
		return result;
	}

	/* ****************************
	 * PRIVATE AREA
	 *****************************/

	private static RulesCache getCache() {
		return RulesCacheManager.getInstance().getCache();
	}

	/**
	 * The requirement of the given type with the winning rule's rate; with no rule its rates stay NaN.
	 * The price is the underlying's for an option.
	 */
	private Requirement getRequirement(RequirementType type, Security security, boolean isBuy, double price,
			ConcentrationLevel level) {
		Requirement requirement = new Requirement(type);
		HouseRule.SecurityType securityType = getSecurityType(security, isBuy);
		if (securityType == null)
			return requirement;

		HouseRule house = type == RequirementType.Maint ? getHouseRule(securityType) : null;
		HouseRulePart band = house == null ? null : house.getPart(price);
		if (band != null) {
			setRule(requirement, RuleType.House, house.getId(), band.getRate(), band.isCurrency());
		} else if (security instanceof Option) {
			SRORule sro = getCache().getSRORule(securityType == HouseRule.SecurityType.BROADINDEXOPTION
					? SRORule.SRORuleType.SROBROADREQ : securityType == HouseRule.SecurityType.NARROWINDEXOPTION
					? SRORule.SRORuleType.SRONARROWREQ : SRORule.SRORuleType.SROSTANDARDREQ);
			if (sro != null)
				setRule(requirement, RuleType.MarginProcessing, null, sro.getEffectiveRate(price), false);
		} else {
			MarginsProcessingRule rule = getProcessingRule(type == RequirementType.RegT
					? MarginsProcessingRuleType.REGTRATE
					: isBuy ? MarginsProcessingRuleType.MAINTLONGRATE : MarginsProcessingRuleType.MAINTSHORTRATE);
			if (rule != null)
				setRule(requirement, RuleType.MarginProcessing, rule.getId(), rule.getRate(), false);
		}
		if (type == RequirementType.SRO)
			return requirement;

		double normalRate = Rule.convertRate(price, requirement.getRuleRate(), requirement.getIsRuleCurrency());
		requirement.setNormalRate(normalRate);
		OverrideRule override = getCache().getOverrideRule(security.getCusip());
		HouseRulePart overridePart = override == null ? null : override.getPart(price);
		SpecialRule special = overridePart == null ? getSpecialRule(security.getCusip()) : null;
		double rate;
		Boolean currency;
		if (overridePart != null) {
			rate = overridePart.getRate();
			currency = overridePart.isCurrency();
		} else if (special != null) {
			rate = special.getEffectiveRate(price, normalRate,
					Boolean.TRUE.equals(special.isIgnoreConcentration()) ? ConcentrationLevel.Normal : level);
			currency = special.isCurrency();
		} else {
			return requirement;
		}
		double effectiveRate = Rule.convertRate(price, rate, currency);
		if (type == RequirementType.Maint || !(effectiveRate <= normalRate)) {
			setRule(requirement, special == null ? RuleType.Override : RuleType.Special,
					special == null ? override.getId() : special.getId(), rate, currency);
			requirement.setSpecialRuleType(special == null ? null : special.getType());
			if (normalRate > 0)
				requirement.setTenPercentRuleRatio(effectiveRate / normalRate);
		}
		return requirement;
	}

	private static void setRule(Requirement requirement, RuleType ruleType, Integer id, double rate, Boolean currency) {
		requirement.setRuleType(ruleType);
		requirement.setRuleId(id);
		requirement.setRuleRate(rate);
		requirement.setIsRuleCurrency(currency);
	}

	/**
	 * The house rule type of a security held long (isBuy) or short; null for securities without rate
	 * rules (futures, futures options, forex).
	 */
	private static HouseRule.SecurityType getSecurityType(Security security, boolean isBuy) {
		if (security instanceof Option) {
			Option.OptionType optionType = ((Option) security).getOptionType();
			return optionType == Option.OptionType.BroadBasedOption ? HouseRule.SecurityType.BROADINDEXOPTION
					: optionType == Option.OptionType.NarrowBasedOption ? HouseRule.SecurityType.NARROWINDEXOPTION
					: HouseRule.SecurityType.EQUITYOPTION;
		}
		if (security instanceof Equity)
			return isBuy ? HouseRule.SecurityType.LONGEQUITY : HouseRule.SecurityType.SHORTEQUITY;
		if (security instanceof MutualFund)
			return HouseRule.SecurityType.MUTUALFUND;
		return security instanceof FixedIncome ? HouseRule.SecurityType.FIXEDINCOME : null;
	}

	private HouseRule getHouseRule(HouseRule.SecurityType type) {
		HouseRule rule = account.getMarketSegment() == null ? null : getCache().getHouseRule(type, account.getMarketSegment());
		return rule != null ? rule : getCache().getHouseRule(type, null);
	}

	private MarginsProcessingRule getProcessingRule(MarginsProcessingRuleType type) {
		MarginsProcessingRule rule = account.getMarketSegment() == null ? null
				: getCache().getMarginsProcessingRule(type, account.getMarketSegment());
		return rule != null ? rule : getCache().getMarginsProcessingRule(type, null);
	}

	private double getProcessingRate(MarginsProcessingRuleType type, double defaultValue) {
		MarginsProcessingRule rule = getProcessingRule(type);
		return rule == null || Double.isNaN(rule.getRate()) ? defaultValue : rule.getRate();
	}

	/**
	 * The PM rule of the security's cusip, else of its underlying's symbol, else the default rule, gives the
	 * groups (class group: the underlying's symbol when unset), the clearing scenarios and offset and the
	 * minimum; the first PM special rule found (security, stock, index, product group, account; each for the
	 * account first) adds the add-ons and smile adjustments and replaces the house scenarios and offset.
	 * Null without a PM rule or when the special rule excludes the security.
	 */
	private PMRequirement getPMRequirement(Security security) {
		String symbol = security.getMainUnderlyingSecurity().getNonBlankSymbol();
		PMRule rule = security.getCusip() == null ? null : getCache().getPMRule(security.getCusip(), false);
		if (rule == null)
			rule = getCache().getPMRule(symbol, true);
		if (rule == null)
			return null;
		Object[] keys = { PMSpecialRuleType.SECURITY, security.getCusip(), PMSpecialRuleType.STOCK, symbol,
				PMSpecialRuleType.INDEX, symbol, PMSpecialRuleType.PRODUCT_GROUP, rule.getProductGroup(),
				PMSpecialRuleType.ACCOUNT, "" };
		PMSpecialRule special = null;
		for (int i = 0; i < keys.length && special == null; i += 2)
			special = getPMSpecialRule((PMSpecialRuleType) keys[i], (String) keys[i + 1]);
		if (special != null && special.isExcluded())
			return null;
		PMRequirement requirement = new PMRequirement();
		requirement.setProductGroup(rule.getProductGroup());
		requirement.setClassGroup(rule.getClassGroup() == null ? symbol : rule.getClassGroup());
		requirement.setScenarios(true, rule.getPriceMoves());
		requirement.setScenarios(false, special != null && special.getPriceMoves() != null ? special.getPriceMoves()
				: rule.getPriceMoves());
		if (!Double.isNaN(rule.getOffset())) {
			requirement.setOffset(true, rule.getOffset());
			requirement.setOffset(false, rule.getOffset());
		}
		if (!Double.isNaN(rule.getMinimumValue()))
			requirement.setMinimumValue(rule.getMinimumValue());
		if (special != null) {
			if (!Double.isNaN(special.getOffSet()))
				requirement.setOffset(false, special.getOffSet());
			requirement.setReqPerUnit(special.getAddOnPerUnit());
			requirement.setReqPerc(special.getAddOnReqPerc());
			requirement.setSmileBase(special.getSmileBaseAdj());
			requirement.setSmileDelta1(special.getSmile1Adj());
			requirement.setSmileDelta2(special.getSmile2Adj());
		}
		return requirement;
	}

	/**
	 * The PM special rule of the given type and id for this account, else for every account; id "" asks for
	 * the account's own rule.
	 */
	private PMSpecialRule getPMSpecialRule(PMSpecialRuleType type, String id) {
		if (id == null)
			return null;
		PMSpecialRule rule = getCache().getPMSpecialRule(type, id.isEmpty() ? SpecialRuleType.ACCT
				: SpecialRuleType.ACCT_CUSIP, account.getAccountID(), id);
		return rule != null || id.isEmpty() ? rule : getCache().getPMSpecialRule(type, SpecialRuleType.CUSIP, "", id);
	}

	/**
	 * The SPAN parameters of the futures rule of the product's root symbol (the futures symbol without its "/"
	 * and month code) over the standard SPAN scenarios, with the rate of the intraday futures special rule of
	 * the account, else of the product, as intraday rate. Null without a futures rule.
	 */
	private SPANRequirement getSPANRequirement(Security security) {
		String root = security.getMainUnderlyingSecurity().getNonBlankSymbol()
				.replaceFirst("^/?(.+?)([FGHJKMNQUVXZ]\\d{1,2})?$", "$1");
		FuturesRule rule = getCache().getFuturesRule(root);
		if (rule == null)
			return null;
		SPANRequirement requirement = new SPANRequirement();
		requirement.setCommodityGroup(rule.getCommodityGroup());
		requirement.setCombinedCommodity(rule.getCombinedCommodity() == null ? root : rule.getCombinedCommodity());
		requirement.setPriceRange(rule.getPriceRange());
		requirement.setVolatilityRange(rule.getVolatilityRange());
		if (rule.getPriceRangeQuotationMethod() != null)
			requirement.setPriceRangeQuotationMethod(rule.getPriceRangeQuotationMethod());
		if (rule.getVolatilityRangeQuotationMethod() != null)
			requirement.setVolatilityRangeQuotationMethod(rule.getVolatilityRangeQuotationMethod());
		if (!Double.isNaN(rule.getShortOptionMinimum()))
			requirement.setShortOptionMinimum(rule.getShortOptionMinimum());
		if (rule.getSomCalcMethod() != null)
			requirement.setSomCalcMethod(rule.getSomCalcMethod());
		requirement.setIntraCommoditySpreadCharge(rule.getIntraCommoditySpreadCharge());
		requirement.setInterCommoditySpreadCredit(rule.getInterCommoditySpreadCredit());
		requirement.setDeliveryCharge(rule.getDeliveryCharge());
		FuturesSpecialRule intraday = getCache().getFuturesSpecialRule(FuturesSpecialRule.FuturesSpecialRuleType.INTRADAY,
				SpecialRuleType.ACCT_CUSIP, account.getAccountID(), root);
		if (intraday == null)
			intraday = getCache().getFuturesSpecialRule(FuturesSpecialRule.FuturesSpecialRuleType.INTRADAY,
					SpecialRuleType.CUSIP, "", root);
		if (intraday != null)
			requirement.setIntradayRate(intraday.getRate());
		return requirement;
	}

	private SpecialRule getSpecialRule(String cusip) {
		String[] ids = { account.getAccountID(), account.getOfficeCode() == null ? null : account.getOfficeCode().toString(),
				account.getMarketSegment() };
		for (SpecialRuleType type : SPECIAL_ORDER) {
			String name = type.name();
			int source = name.contains("ACCT") ? 0 : name.startsWith("BRANCH") ? 1 : name.startsWith("FIRM") ? 2 : -1;
			boolean byCusip = name.endsWith("CUSIP");
			if ((source >= 0 && ids[source] == null) || (byCusip && cusip == null))
				continue;
			SpecialRule rule = getCache().getSpecialRule(type, source < 0 ? null : ids[source], byCusip ? cusip : null);
			if (rule != null)
				return rule;
		}
		return null;
	}
}
