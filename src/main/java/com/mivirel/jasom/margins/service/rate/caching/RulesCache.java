/*
 * Read-only look-ups of the rule cache, one per rule kind, each keyed by that kind's enum type and
 * id strings. The PM and futures special-rule look-ups also take the general special-rule type.
 */
package com.mivirel.jasom.margins.service.rate.caching;

/**
 * Look-ups of the cached rules; each returns null when no rule is stored under the keys.
 */
public interface RulesCache {

	ConcentrationDefaults getConcentrationDefaults();

	HouseRule getHouseRule(HouseRule.SecurityType type, String id);

	MarginsProcessingRule getMarginsProcessingRule(MarginsProcessingRule.MarginsProcessingRuleType type, String id);

	OverrideRule getOverrideRule(String cusip);

	SRORule getSRORule(SRORule.SRORuleType type);

	SpecialRule getSpecialRule(SpecialRule.SpecialRuleType type, String id, String cusip);

	PMRule getPMRule(String id, boolean isUnderlyingSymbol);

	PMSpecialRule getPMSpecialRule(PMSpecialRule.PMSpecialRuleType pmtype, SpecialRule.SpecialRuleType type, String id, String cusip);

	FuturesRule getFuturesRule(String symbol);

	FuturesSpecialRule getFuturesSpecialRule(FuturesSpecialRule.FuturesSpecialRuleType futuresType, SpecialRule.SpecialRuleType type, String id, String symbol);
}
