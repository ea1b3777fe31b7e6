/*
 * Replaces the shared rules cache with a subclass that answers PM, PM special and futures special
 * look-ups from a per-test map, then rates single long positions through CachingRulesEngine and
 * inspects their PM and SPAN requirements. The constructor installs that cache, and restore puts
 * the captured one back after each test, so the singleton does not keep this test's rules. PM
 * rules missing from the map fall through to the parent cache, while both special-rule look-ups
 * answer null when a key is absent.
 */
package com.mivirel.jasom.margins.service.rate.caching;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Account.TradingFundsType;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.Futures;
import com.mivirel.jasom.margins.service.domain.FuturesOption;
import com.mivirel.jasom.margins.service.domain.PMRequirement;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.SPANRequirement;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.SubAccount.SubAccountType;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import util.MarginUtil;

/**
 * setRates gives a PM account's components their PM requirement and futures their SPAN requirement,
 * from rules keyed as BOSRuleDataSource stores them (special rules: type + account id, then security key).
 */
class PMSPANRulesTest {

    /**
     * Captured when each test instance is created, before the constructor swaps the cache.
     */
    private final RulesCache saved = RulesCacheManager.getInstance().getCache();
    /**
     * Keys mirror the look-up arguments, joined as the overrides below build them.
     */
    private final Map<String, CacheableRule> rules = new HashMap<String, CacheableRule>();

    PMSPANRulesTest() {
        RulesCacheManager.getInstance().setCache(new SwitchingRulesCache() {
            @Override
            public PMRule getPMRule(String id, boolean isUnderlyingSymbol) {
                // The key is "PM/" followed by the id.
                PMRule rule = (PMRule) rules.get("PM/" + id);
                return rule != null ? rule : super.getPMRule(id, isUnderlyingSymbol);
            }

            @Override
            public PMSpecialRule getPMSpecialRule(PMSpecialRule.PMSpecialRuleType pmType, SpecialRule.SpecialRuleType type,
                    String id, String cusip) {
                // Type and id are joined with no separator, so "STOCK/ACCT_CUSIP123456789/XYZ" is
                // PM type STOCK, rule type ACCT_CUSIP, account 123456789 and cusip XYZ.
                return (PMSpecialRule) rules.get(pmType + "/" + type + id + "/" + cusip);
            }

            @Override
            public FuturesSpecialRule getFuturesSpecialRule(FuturesSpecialRule.FuturesSpecialRuleType futuresType,
                    SpecialRule.SpecialRuleType type, String id, String symbol) {
                // Same key layout as the PM special look-up, with the symbol in place of the cusip
                // and no fallback to the parent.
                return (FuturesSpecialRule) rules.get(futuresType + "/" + type + id + "/" + symbol);
            }
        });
    }

    @AfterEach
    void restore() {
        RulesCacheManager.getInstance().setCache(saved);
    }

    /**
     * Each call builds its own account with the requested funds type and one long unit priced at
     * the security's closing price.
     */
    private static Position rate(TradingFundsType type, Security security) {
        Account account = MarginUtil.buildAccount();
        account.setTradingFundsType(type);
        Position position = MarginUtil.buildPosition(SubAccountType.Margin, security, 1, true);
        position.setCalculatedPrice(security.getClosingPrice());
        new CachingRulesEngine(account).setRates(position, null);
        return position;
    }

    private static PMSpecialRule special(boolean excluded) {
        PMSpecialRule special = new PMSpecialRule();
        special.setExcluded(excluded);
        return special;
    }

    @Test
    void pmRequirementTakesThePMRuleAndTheAccountsSpecialRule() {
        PMRule rule = new PMRule();
        rule.setProductGroup("P1");
        rule.setClassGroup("XYZG");
        rule.setPriceMoves(new double[] { -0.1, 0.1 });
        rule.setOffset(0.8);
        rule.setMinimumValue(25);
        rules.put("PM/XYZ", rule);
        PMSpecialRule special = special(false);
        special.setPriceMoves(new double[] { -0.2, 0.2 });
        special.setOffSet(0.5);
        special.setAddOnReqPerc(0.1);
        special.setSmileBaseAdj(0.21);
        rules.put("STOCK/ACCT_CUSIP123456789/XYZ", special);
        // An excluded rule keyed by security under the cusip rule type, for EXC.
        rules.put("SECURITY/CUSIP/EXC", special(true));

        // XYZ in the PM account picks up both the PM rule and the account's special rule.
        PMRequirement pm = rate(TradingFundsType.PortfolioMargining, MarginUtil.buildSecurity(new Equity(), "XYZ", 50)).getPmRequirement();
        assertEquals("P1", pm.getProductGroup());
        assertEquals("XYZG", pm.getClassGroup());
        // the clearing (TIMS) side keeps the PM rule, the house side takes the special rule
        assertArrayEquals(new double[] { -0.1, 0.1 }, pm.getScenarios(true));
        assertArrayEquals(new double[] { -0.2, 0.2 }, pm.getScenarios(false));
        assertEquals(0.8, pm.getOffset(true));
        assertEquals(0.5, pm.getOffset(false));
        assertEquals(25, pm.getMinimumValue());
        // Add-on percentage and smile base come only from the special rule.
        assertEquals(0.1, pm.getReqPerc());
        assertEquals(0.21, pm.getSmileBase());
        // Nothing sets a per-unit requirement, and JUnit's assertEquals treats NaN as equal to
        // NaN.
        assertEquals(Double.NaN, pm.getReqPerUnit());

        // An excluded special rule leaves no PM requirement, and so does an account that is not
        // portfolio margined.
        assertNull(rate(TradingFundsType.PortfolioMargining, MarginUtil.buildSecurity(new Equity(), "EXC", 50)).getPmRequirement());
        assertNull(rate(TradingFundsType.Margin, MarginUtil.buildSecurity(new Equity(), "XYZ", 50)).getPmRequirement());
    }

    @Test
    void spanRequirementTakesTheFuturesRuleOfTheRootSymbol() { // the shipped ES rule
        FuturesSpecialRule intraday = new FuturesSpecialRule();
        intraday.setRate(0.25);
        rules.put("INTRADAY/CUSIP/ES", intraday);
        Futures es = (Futures) MarginUtil.buildSecurity(new Futures(), "ESH5", 4000);
        es.setSymbol("/ESH5");

        // Only the intraday rate is in the map; commodity group, price change and short option
        // minimum come from look-ups this subclass does not override.
        SPANRequirement span = rate(TradingFundsType.PortfolioMargining, es).getSPANRequirement();
        assertEquals("EQ", span.getCommodityGroup());
        assertEquals("ES", span.getCombinedCommodity());
        assertEquals(12000, span.getPriceChange(10));
        assertEquals(300, span.getShortOptionMinimum());
        assertEquals(0.25, span.getIntradayRate());

        FuturesOption call = new FuturesOption();
        MarginUtil.buildSecurity(call, "ESC", 10);
        call.setPutCallIndicator(com.mivirel.jasom.margins.service.domain.Option.PutCallIndicator.CALL);
        call.setStrikePrice(4000);
        call.addUnderlying(MarginUtil.buildUnderlying(es));
        call.getUnderlyings().get(0).setSharesPerContract(1);
        // A futures option gets the SPAN requirement of its underlying's root even in a Margin
        // account, but no PM requirement.
        Position option = rate(TradingFundsType.Margin, call);
        assertEquals("ES", option.getSPANRequirement().getCombinedCommodity());
        assertNull(option.getPmRequirement());

        Futures cl = (Futures) MarginUtil.buildSecurity(new Futures(), "CLF5", 70);
        // CL has no symbol set here and gets no SPAN requirement.
        assertNull(rate(TradingFundsType.Margin, cl).getSPANRequirement());
    }
}
