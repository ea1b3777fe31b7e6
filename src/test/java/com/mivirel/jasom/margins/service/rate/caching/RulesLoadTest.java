/*
 * Checks that the rule cache serves the shipped XML defaults, loads rows from the local database
 * through RulesDb, keeps its rules when a refresh fails, and maps special-rule type strings to
 * SpecialRuleType keys. requests() sends a balance request and a rate request through
 * MarginService, so its answer reflects whichever cache the manager holds at the moment it is
 * called. Each database test opens RulesDb in try-with-resources, so the previous cache is
 * restored and the inserted rows are deleted even when an assertion fails.
 */
package com.mivirel.jasom.margins.service.rate.caching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivirel.jasom.margins.service.MarginService;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.MarginBalanceRequest;
import com.mivirel.jasom.margins.service.domain.MarginRateRequest;
import com.mivirel.jasom.margins.service.domain.MarginRateResult;
import com.mivirel.jasom.margins.service.domain.MarginRequest.Pricing;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Requirement.RuleType;
import com.mivirel.jasom.margins.service.domain.SubAccount.SubAccountType;
import com.mivirel.jasom.margins.service.rate.caching.HouseRule.SecurityType;
import com.mivirel.jasom.margins.service.rate.caching.MarginsProcessingRule.MarginsProcessingRuleType;
import com.mivirel.jasom.margins.service.rate.caching.SRORule.SRORuleType;
import com.mivirel.jasom.margins.service.rate.caching.SpecialRule.SpecialRuleType;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import util.MarginUtil;

class RulesLoadTest {

    /**
     * Ten price moves from -15% to +15% in 3% steps, with no zero move. The same string serves as
     * a PM special rule's risk array and as the RBMP price points.
     */
    static final String TEN_MOVES = "-0.15,-0.12,-0.09,-0.06,-0.03,0.03,0.06,0.09,0.12,0.15";

    /** Maintenance, Reg T and SRO of long 100 @ 40 and 100 @ 20, and the rate of long stock. */
    private static List<Object> requests() {
        Account account = MarginUtil.buildAccount();
        // Two long positions of 100 shares, named S40.0 and S20.0 from the price, for a market
        // value of 100 x 40 + 100 x 20 = 6000.
        for (double price : new double[] { 40, 20 })
            account.addPosition(MarginUtil.buildPosition(SubAccountType.Margin, MarginUtil.buildSecurity(new Equity(), "S" + price, price), 100, true));
        // The balance request is sent without projection and with previous-day pricing. Only the
        // current account's balance is read.
        AccountBalance balance = ((MarginResult) MarginService.processRequest(new MarginBalanceRequest(account, false, Pricing.PreviousDay)))
                .getCurrentAccount().getAccountBalance();
        // The rate request uses a fresh account holding nothing and a single equity at 40.
        MarginRateResult rate = (MarginRateResult) MarginService.processRequest(
                new MarginRateRequest(MarginUtil.buildAccount(), MarginUtil.buildSecurity(new Equity(), "S", 40)));
        // The five values are returned in a fixed order so the whole outcome can be compared with
        // one assertEquals against a List.of.
        return Arrays.asList(balance.getMaintenanceRequirementAmount(), balance.getRegTRequirementAmount(),
                balance.getSRORequirementAmount(), rate.getType(), rate.getRate());
    }

    @Test
    void defaultsServeWithoutDataSourceAndFromTheDatabaseAsShipped() throws Exception {
        // No config property is set here. The cache is built and updated directly, and the
        // assertions below show it holding the XML defaults.
        SwitchingRulesCache cache = new SwitchingRulesCache();
        cache.update();
        // the XML files of resources/deployable; short stock at 3 is in the 100% band (2.50-5)
        assertEquals(0.20, cache.getSRORule(SRORuleType.SROSTANDARDREQ).getRate());
        assertEquals(0.50, cache.getMarginsProcessingRule(MarginsProcessingRuleType.REGTRATE, null).getRate());
        // getPart(3) picks the band whose range holds a price of 3.
        HouseRulePart band = cache.getHouseRule(SecurityType.SHORTEQUITY, null).getPart(3);
        assertEquals(1.0, band.getRate());
        assertFalse(band.isCurrency());
        assertEquals(0.70, cache.getConcentrationDefaults().getUprPercentage());
        // The defaults have no override for C1, so the lookup gives null.
        assertNull(cache.getOverrideRule("C1"));
        // the house 25% of long stock, Reg T 50%, the regulatory 25%; the same from the database as .ci/db.sh loads it
        List<Object> expected = List.of(1500.0, 3000.0, 1500.0, RuleType.House, 0.25);
        // With 6000 of stock, 25% gives 1500 and 50% gives 3000.
        assertEquals(expected, requests());
        // Inside the block requests() runs against the database cache. After close() the saved
        // default cache is back in the manager.
        try (RulesDb db = new RulesDb()) {
            db.install();
            assertEquals(expected, requests());
        }
        // a data source bean with no property elements is still built and started
        System.setProperty("margins.rulesengine.configfilename", "rules/no-properties-config.xml");
        try {
            assertSame(new SwitchingRulesCache(), StartedSource.cache);
        } finally {
            System.clearProperty("margins.rulesengine.configfilename");
        }
    }

    /** A data source that needs no properties; it records the cache it was started with. */
    public static class StartedSource implements RuleDataSource {
        /**
         * Static, so the test can read it after the cache constructor has run. It keeps its value
         * across tests in the same JVM.
         */
        static RulesCache cache;

        public void init(RulesCache cache) { StartedSource.cache = cache; }

        public boolean stop() { return true; }

        public boolean update(RulesCache cache) { return false; }
    }

    @Test
    void databaseRowsLoadAndARefreshSwapsThemIn() throws Exception {
        try (RulesDb db = new RulesDb()) {
            // These thresholds and rates replace the concentration defaults. The upper threshold
            // 0.6 is what getUprPercentage returns below.
            db.insert("Margin.ConcentrationRules", "LOWTHRESHOLD,MIDDLETHRESHOLD,UPPERTHRESHOLD,LOWRATE,MIDDLERATE,UPPERRATE",
                    0.2, 0.4, 0.6, 0.35, 0.45, 0.55);
            // The generated ID is kept so the row can be updated later in the test.
            long sro = db.insert("Margin.SRORules", "SROSTANDARDREQ", 0.25);
            db.insert("Margin.MarginProcessRules", "FIRMID,MAINTLONGRATE", "104", 0.35);
            // Two LONGEQUITY bands for firm 104: a currency band from 0 to 10 at 3.0, and the next
            // row from 10 up at 0.30 with no maximum. A price of 5 falls in the first band and 500
            // in the second.
            db.insert("Margin.HouseRules", "FIRMID,HOUSERULESTYPE,ISCURRENCY,MINIMUM,MAXIMUM,RATE", "104", "LONGEQUITY", true, 0, 10, 3.0);
            db.insert("Margin.HouseRules", "FIRMID,HOUSERULESTYPE,MINIMUM,RATE", "104", "LONGEQUITY", 10, 0.30);
            db.insert("Margin.OverrideRules", "CUSIP,ISCURRENCY,MINIMUM,RATE", "C2", true, 0, 4.0);
            // The column whose name contains a hyphen needs backticks. ruleType 0 with AccountID
            // 1234 is read back below as an ACCOUNT / ACCT rule under key "1234".
            db.insert("Margin.PMSpecialRules", "ruleType,SPECIALRULESTYPE,AccountID,riskArray,`Add-OnRequirementPercent`",
                    0, "PM ACCT", 1234, TEN_MOVES, 0.05);
            // The RBMP parameters sit in another schema. They are looked up by the security CUSIP
            // XYZC.
            db.insert("OCC_CPM.RBMPParameters", "underlyingSymbol,underlyingCUSIP,securityCUSIP,productGroup,minimum,pricePoints",
                    "XYZ", "XYZU", "XYZC", "01", 0.25, TEN_MOVES);
            SwitchingRulesCache cache = db.install();
            // The rules are read through the manager, which confirms that install() swapped the
            // database cache in.
            RulesCache rules = RulesCacheManager.getInstance().getCache();

            assertEquals(0.25, rules.getSRORule(SRORuleType.SROSTANDARDREQ).getRate());
            assertEquals(0.35, rules.getMarginsProcessingRule(MarginsProcessingRuleType.MAINTLONGRATE, "104").getRate());
            assertEquals(0.6, rules.getConcentrationDefaults().getUprPercentage());
            HouseRule house = rules.getHouseRule(SecurityType.LONGEQUITY, "104");
            assertTrue(house.getPart(5).isCurrency());
            assertEquals(3.0, house.getPart(5).getRate());
            assertEquals(0.30, house.getPart(500).getRate()); // NULL maximum: open above
            assertEquals(4.0, rules.getOverrideRule("C2").getPart(100).getRate());
            PMSpecialRule pmSpecial = rules.getPMSpecialRule(PMSpecialRule.PMSpecialRuleType.ACCOUNT, SpecialRuleType.ACCT, "1234", "");
            assertEquals(0.05, pmSpecial.getAddOnReqPerc());
            assertEquals(-0.15, pmSpecial.getPriceMoves()[0]);
            PMRule pm = rules.getPMRule("XYZC", false);
            assertEquals(List.of("01", 0.25), List.of(pm.getProductGroup(), pm.getMinimumValue()));

            // The change is made only in the database. The cache does not see it until a
            // successful refresh.
            db.execute("UPDATE Margin.SRORules SET SROSTANDARDREQ = ? WHERE ID = ?", 0.30, sro);
            // Killing the data source's connections makes the next update() fail.
            db.killDataSourceConnection();
            cache.update(); // fails: the rules in use stay
            assertEquals(0.25, cache.getSRORule(SRORuleType.SROSTANDARDREQ).getRate());
            assertEquals(3.0, cache.getHouseRule(SecurityType.LONGEQUITY, "104").getPart(5).getRate());
            // After the failed refresh, the next update() reaches the database again and picks up
            // the 0.30 written above.
            cache.update(); // reconnects
            assertEquals(0.30, cache.getSRORule(SRORuleType.SROSTANDARDREQ).getRate());
        }
    }

    @Test
    void specialRulesAreKeyedByTheirType() throws Exception {
        try (RulesDb db = new RulesDb()) {
            String columns = "SPECIALRULESTYPE,ACCOUNTKEY,SECURITYKEY,FIRMID,BRANCHID,RATE,IGNORECONC";
            // The type strings differ in case and spacing. "regt firm/cusip" is still found under
            // FIRM_CUSIP, and IGNORECONC 1 turns into isIgnoreConcentration() true.
            db.insert("Margin.SpecialRules", columns, "REGT BRANCH", null, null, null, 111, 0.31, null);
            db.insert("Margin.SpecialRules", columns, "regt firm/cusip", null, "C1", 104, null, 0.32, 1);
            db.insert("Margin.SpecialRules", columns, "PM EPR CUSIP", null, "C1", null, null, 0.34, null);
            db.insert("Margin.SpecialRules", columns, "OTHER", "A1", null, null, null, 0.35, null);
            // A FIRMID of DEFAULT is read back below with a null firm.
            db.insert("Margin.MarginProcessRules", "FIRMID,REGTRATE", "DEFAULT", 0.6);
            SwitchingRulesCache cache = db.install();

            assertEquals(0.31, cache.getSpecialRule(SpecialRuleType.BRANCH, "111", null).getRate());
            SpecialRule firm = cache.getSpecialRule(SpecialRuleType.FIRM_CUSIP, "104", "C1");
            assertTrue(firm.isIgnoreConcentration());
            // the tiers are at least the default concentration rates: max(0.32, 0.50)
            assertEquals(0.50, firm.getUpperRate());
            assertEquals(0.34, cache.getSpecialRule(SpecialRuleType.EPR_CUSIP, null, "C1").getRate());
            // an unknown type with an account and no cusip is an account rule
            assertEquals(0.35, cache.getSpecialRule(SpecialRuleType.ACCT, "A1", null).getRate());
            assertEquals(0.6, cache.getMarginsProcessingRule(MarginsProcessingRuleType.REGTRATE, null).getRate());
        }
    }
}
