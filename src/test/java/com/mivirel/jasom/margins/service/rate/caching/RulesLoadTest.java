package com.mivirel.jasom.margins.service.rate.caching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivirel.jasom.margins.service.rate.caching.HouseRule.SecurityType;
import com.mivirel.jasom.margins.service.rate.caching.MarginsProcessingRule.MarginsProcessingRuleType;
import com.mivirel.jasom.margins.service.rate.caching.SRORule.SRORuleType;
import com.mivirel.jasom.margins.service.rate.caching.SpecialRule.SpecialRuleType;
import java.util.List;
import org.junit.jupiter.api.Test;

class RulesLoadTest {

    static final String TEN_MOVES = "-0.15,-0.12,-0.09,-0.06,-0.03,0.03,0.06,0.09,0.12,0.15";

    @Test
    void defaultsServeWithoutDataSource() {
        SwitchingRulesCache cache = new SwitchingRulesCache();
        cache.update();
        // the XML files of resources/deployable; short stock at 3 is in the 100% band (2.50-5)
        assertEquals(0.20, cache.getSRORule(SRORuleType.SROSTANDARDREQ).getRate());
        assertEquals(0.50, cache.getMarginsProcessingRule(MarginsProcessingRuleType.REGTRATE, null).getRate());
        HouseRulePart band = cache.getHouseRule(SecurityType.SHORTEQUITY, null).getPart(3);
        assertEquals(1.0, band.getRate());
        assertFalse(band.isCurrency());
        assertEquals(0.70, cache.getConcentrationDefaults().getUprPercentage());
        assertNull(cache.getOverrideRule("C1"));
    }

    @Test
    void databaseRowsLoadAndARefreshSwapsThemIn() throws Exception {
        try (RulesDb db = new RulesDb()) {
            db.insert("Margin.ConcentrationRules", "LOWTHRESHOLD,MIDDLETHRESHOLD,UPPERTHRESHOLD,LOWRATE,MIDDLERATE,UPPERRATE",
                    0.2, 0.4, 0.6, 0.35, 0.45, 0.55);
            long sro = db.insert("Margin.SRORules", "SROSTANDARDREQ", 0.25);
            db.insert("Margin.MarginProcessRules", "FIRMID,MAINTLONGRATE", "104", 0.35);
            db.insert("Margin.HouseRules", "HOUSERULESTYPE,ISCURRENCY,MINIMUM,MAXIMUM,RATE", "LONGEQUITY", true, 0, 10, 3.0);
            db.insert("Margin.HouseRules", "HOUSERULESTYPE,MINIMUM,RATE", "LONGEQUITY", 10, 0.30);
            db.insert("Margin.OverrideRules", "CUSIP,ISCURRENCY,MINIMUM,RATE", "C2", true, 0, 4.0);
            db.insert("Margin.PMSpecialRules", "ruleType,SPECIALRULESTYPE,AccountID,riskArray,`Add-OnRequirementPercent`",
                    0, "PM ACCT", 1234, TEN_MOVES, 0.05);
            db.insert("OCC_CPM.RBMPParameters", "underlyingSymbol,underlyingCUSIP,securityCUSIP,productGroup,minimum,pricePoints",
                    "XYZ", "XYZU", "XYZC", "01", 0.25, TEN_MOVES);
            SwitchingRulesCache cache = db.install();
            RulesCache rules = RulesCacheManager.getInstance().getCache();

            assertEquals(0.25, rules.getSRORule(SRORuleType.SROSTANDARDREQ).getRate());
            assertEquals(0.35, rules.getMarginsProcessingRule(MarginsProcessingRuleType.MAINTLONGRATE, "104").getRate());
            // a loaded database replaces the defaults: no firm-less row, no firm-less rule
            assertNull(rules.getMarginsProcessingRule(MarginsProcessingRuleType.MAINTLONGRATE, null));
            assertEquals(0.6, rules.getConcentrationDefaults().getUprPercentage());
            HouseRule house = rules.getHouseRule(SecurityType.LONGEQUITY, null);
            assertTrue(house.getPart(5).isCurrency());
            assertEquals(3.0, house.getPart(5).getRate());
            assertEquals(0.30, house.getPart(500).getRate()); // NULL maximum: open above
            assertEquals(4.0, rules.getOverrideRule("C2").getPart(100).getRate());
            PMSpecialRule pmSpecial = rules.getPMSpecialRule(PMSpecialRule.PMSpecialRuleType.ACCOUNT, SpecialRuleType.ACCT, "1234", "");
            assertEquals(0.05, pmSpecial.getAddOnReqPerc());
            assertEquals(-0.15, pmSpecial.getPriceMoves()[0]);
            PMRule pm = rules.getPMRule("XYZC", false);
            assertEquals(List.of("01", 0.25), List.of(pm.getProductGroup(), pm.getMinimumValue()));

            db.execute("UPDATE Margin.SRORules SET SROSTANDARDREQ = ? WHERE ID = ?", 0.30, sro);
            db.killDataSourceConnection();
            cache.update(); // fails: the rules in use stay
            assertEquals(0.25, cache.getSRORule(SRORuleType.SROSTANDARDREQ).getRate());
            assertEquals(3.0, cache.getHouseRule(SecurityType.LONGEQUITY, null).getPart(5).getRate());
            cache.update(); // reconnects
            assertEquals(0.30, cache.getSRORule(SRORuleType.SROSTANDARDREQ).getRate());
        }
    }

    @Test
    void specialRulesAreKeyedByTheirType() throws Exception {
        try (RulesDb db = new RulesDb()) {
            String columns = "SPECIALRULESTYPE,ACCOUNTKEY,SECURITYKEY,FIRMID,BRANCHID,RATE,IGNORECONC";
            db.insert("Margin.SpecialRules", columns, "REGT BRANCH", null, null, null, 111, 0.31, null);
            db.insert("Margin.SpecialRules", columns, "regt firm/cusip", null, "C1", 104, null, 0.32, 1);
            db.insert("Margin.SpecialRules", columns, "PM EPR CUSIP", null, "C1", null, null, 0.34, null);
            db.insert("Margin.SpecialRules", columns, "OTHER", "A1", null, null, null, 0.35, null);
            db.insert("Margin.MarginProcessRules", "FIRMID,REGTRATE", "DEFAULT", 0.6);
            SwitchingRulesCache cache = db.install();

            assertEquals(0.31, cache.getSpecialRule(SpecialRuleType.BRANCH, "111", null).getRate());
            SpecialRule firm = cache.getSpecialRule(SpecialRuleType.FIRM_CUSIP, "104", "C1");
            assertTrue(firm.isIgnoreConcentration());
            // no concentration row: the tiers fall back to the rule's own rate, and there are no defaults
            assertEquals(0.32, firm.getUpperRate());
            assertNull(cache.getConcentrationDefaults());
            assertEquals(0.34, cache.getSpecialRule(SpecialRuleType.EPR_CUSIP, null, "C1").getRate());
            // an unknown type with an account and no cusip is an account rule
            assertEquals(0.35, cache.getSpecialRule(SpecialRuleType.ACCT, "A1", null).getRate());
            assertEquals(0.6, cache.getMarginsProcessingRule(MarginsProcessingRuleType.REGTRATE, null).getRate());
        }
    }
}
