/*
 * Tests how CachingRulesEngine picks maintenance, Reg T and SRO rates for positions, using rule
 * rows in a RulesDb that each test fills and installs before it builds the engine. One test runs a
 * whole balance request through MarginService; the rest call setRates directly on positions
 * prepared by a helper, sometimes passing an explicit concentration level. Results are read back
 * from each Position's requirements and compared as rule type, rate and currency flag.
 */
package com.mivirel.jasom.margins.service.rate.caching;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivirel.jasom.margins.service.MarginService;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.MarginBalanceRequest;
import com.mivirel.jasom.margins.service.domain.MarginRequest.Pricing;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Option.OptionExerciseStyle;
import com.mivirel.jasom.margins.service.domain.Option.PutCallIndicator;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Requirement;
import com.mivirel.jasom.margins.service.domain.Requirement.RuleType;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.SubAccount.SubAccountType;
import com.mivirel.jasom.margins.service.rate.caching.CachingRulesEngine.ConcentrationLevel;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import util.MarginUtil;

class CachingRulesEngineTest {

    /**
     * Column list shared by the special-rule rows; each insert gives its values in this order.
     */
    private static final String SPECIAL = "SPECIALRULESTYPE,ACCOUNTKEY,SECURITYKEY,FIRMID,BRANCHID,RATE,MIDRATE,IGNORECONC";

    /**
     * JUnit builds a new test instance for each test, so every test gets its own account.
     */
    private final Account account = MarginUtil.buildAccount();
    private RulesDb db;
    private CachingRulesEngine engine;

    /** The rate rows the tests share; the account of MarginUtil is 123456789, branch 111, firm 104. */
    @BeforeEach
    void install() throws Exception {
        db = new RulesDb();
        // Thresholds 0.2, 0.4 and 0.6 pair with rates 0.35, 0.45 and 0.55 for the Lower, Mid and
        // Upper tiers.
        db.insert("Margin.ConcentrationRules", "LOWTHRESHOLD,MIDDLETHRESHOLD,UPPERTHRESHOLD,LOWRATE,MIDDLERATE,UPPERRATE",
                0.2, 0.4, 0.6, 0.35, 0.45, 0.55);
        db.insert("Margin.SRORules", "SROSTANDARDREQ", 0.20);
        db.insert("Margin.MarginProcessRules", "FIRMID", (Object) null);
        // Firm 104 is the firm of the MarginUtil account, so its 35% long maintenance rate is the
        // SRO rate the tests expect.
        db.insert("Margin.MarginProcessRules", "FIRMID,MAINTLONGRATE", "104", 0.35);
        // House bands for firm 104 long equity: $3 a share, flagged as currency, for prices 0 to
        // 10, then 30% from 10 up.
        db.insert("Margin.HouseRules", "FIRMID,HOUSERULESTYPE,ISCURRENCY,MINIMUM,MAXIMUM,RATE", "104", "LONGEQUITY", true, 0, 10, 3.0);
        db.insert("Margin.HouseRules", "FIRMID,HOUSERULESTYPE,MINIMUM,RATE", "104", "LONGEQUITY", 10, 0.30);
        // OVR has an override band up to a price of 20 at 90%, which outranks its account/cusip
        // special rule inside the band.
        db.insert("Margin.OverrideRules", "CUSIP,MINIMUM,MAXIMUM,RATE", "OVR", 0, 20, 0.90);
        db.insert("Margin.SpecialRules", SPECIAL, "REGT ACCT/CUSIP", "123456789", "OVR", null, null, 0.60, null, null);
        // SPC carries a 40% rate and a 70% MIDRATE; IGN has the same rates but IGNORECONC set, so
        // the Upper tier leaves it at 40%.
        db.insert("Margin.SpecialRules", SPECIAL, "REGT ACCT/CUSIP", "123456789", "SPC", null, null, 0.40, 0.70, null);
        db.insert("Margin.SpecialRules", SPECIAL, "REGT ACCT/CUSIP", "123456789", "IGN", null, null, 0.40, 0.70, 1);
        // The rows for account 555, branch 111, firm 106 and cusip B1 let one security test the
        // look-up order.
        db.insert("Margin.SpecialRules", SPECIAL, "REGT ACCT", "555", null, null, null, 0.45, null, null);
        db.insert("Margin.SpecialRules", SPECIAL, "REGT BRANCH/CUSIP", null, "B1", null, 111, 0.41, null, null);
        db.insert("Margin.SpecialRules", SPECIAL, "REGT FIRM", null, null, 106, null, 0.42, null, null);
        db.insert("Margin.SpecialRules", SPECIAL, "REGT CUSIP", null, "B1", null, null, 0.43, null, null);
        db.insert("Margin.SpecialRules", SPECIAL, "REGT CUSIP", null, "XYZ-C", null, null, 0.30, null, null);
        // SLOPESTARTPOINT 10 and SLOPEENDPOINT 20 bound the price range over which EPR's rate
        // climbs to 0.50.
        db.insert("Margin.SpecialRules", "SPECIALRULESTYPE,ACCOUNTKEY,SECURITYKEY,RATE,SLOPESTARTPOINT,SLOPEENDPOINT",
                "REGT SHORTFALL ACCT/CUSIP", "123456789", "EPR", 0.50, 10, 20);
        // CUR takes $5 a share as a currency rule.
        db.insert("Margin.SpecialRules", "SPECIALRULESTYPE,ACCOUNTKEY,SECURITYKEY,RATE,ISCURRENCY", "REGT ACCT/CUSIP", "123456789", "CUR", 5.0, 1);
        db.install();
        // The engine is created only after install, once every row is in place.
        engine = new CachingRulesEngine(account);
    }

    @AfterEach
    void close() throws SQLException {
        // Closes the per-test database so the next test installs its own.
        db.close();
    }

    private static Position position(Account account, String cusip, double price, boolean isLong) {
        Position position = MarginUtil.buildPosition(SubAccountType.Margin, MarginUtil.buildSecurity(new Equity(), cusip, price), 100, isLong);
        // The helper's price sets both the closing price and the calculated price, and the tests
        // below pick bands through it.
        position.setCalculatedPrice(price);
        position.initWithAccountValue(account);
        return position;
    }

    private static List<Object> rule(Requirement requirement) {
        // Type, rate and currency flag as one list, so a single assertEquals compares a whole
        // requirement.
        return Arrays.asList(requirement.getRuleType(), requirement.getRuleRate(), requirement.getIsRuleCurrency());
    }

    @Test
    void positionRatesComeFromTheWinningRules() {
        // Two 100-share holdings at 50 each give 5000 apiece.
        account.addPosition(MarginUtil.buildPosition(SubAccountType.Margin, MarginUtil.buildSecurity(new Equity(), "SPC", 50), 100, true));
        account.addPosition(MarginUtil.buildPosition(SubAccountType.Margin, MarginUtil.buildSecurity(new Equity(), "HSE", 50), 100, true));

        // Unlike the other tests, rates here are set through the full balance request rather than
        // by a direct setRates call.
        MarginResult result = (MarginResult) MarginService.processRequest(new MarginBalanceRequest(account, false, Pricing.PreviousDay));

        // each holding is 50% of the account: the Mid tier (>= 0.4) of the SPC special rule, 0.70, for
        // maintenance and Reg T (above the 50% Reg T rate); HSE: house band from 10 up 30%, Reg T 50%;
        // SRO: the regulatory long rate of firm 104, 35%
        Position spc = result.getCurrentAccount().getPositions().get(0);
        Position hse = result.getCurrentAccount().getPositions().get(1);
        assertEquals(List.of(Arrays.asList(RuleType.Special, 0.70, false), Arrays.asList(RuleType.Special, 0.70, false),
                Arrays.asList(RuleType.MarginProcessing, 0.35, false)),
                List.of(rule(spc.getMaintRequirement()), rule(spc.getRegTRequirement()), rule(spc.getSRORequirement())));
        assertEquals(List.of(Arrays.asList(RuleType.House, 0.30, false), Arrays.asList(RuleType.MarginProcessing, 0.50, false),
                Arrays.asList(RuleType.MarginProcessing, 0.35, false)),
                List.of(rule(hse.getMaintRequirement()), rule(hse.getRegTRequirement()), rule(hse.getSRORequirement())));
        // 0.70 x 5000 + 0.30 x 5000
        assertEquals(5000, result.getCurrentAccount().getAccountBalance().getMaintenanceRequirementAmount(), 1e-9);
    }

    @Test
    void specialRulesFollowOverrideAndTheLookUpOrder() {
        // OVR: the override band (to 20) wins at 10; at 50 no band holds and the account/cusip rule serves
        double[] expected = { 0.90, 0.60 };
        double[] prices = { 10, 50 };
        for (int i = 0; i < 2; i++) {
            // A fresh position for each price; a null concentration level is passed to setRates.
            Position position = position(account, "OVR", prices[i], true);
            engine.setRates(position, null);
            assertEquals(expected[i], position.getMaintRequirement().getRuleRate());
        }
        // B1 for account 555: its account rule; for others the branch 111/cusip rule, then the firm 106
        // rule before the cusip one, then the cusip rule
        String[][] accounts = { { "555", "111", "106" }, { "1", "111", "106" }, { "1", "112", "106" }, { "1", "112", "105" } };
        double[] rates = { 0.45, 0.41, 0.42, 0.43 };
        for (int i = 0; i < accounts.length; i++) {
            // Each case needs its own account and engine, because an engine is built for one
            // account; market segment carries the firm id here.
            Account other = MarginUtil.buildAccount();
            other.setAccountID(accounts[i][0]);
            other.setOfficeCode(Integer.valueOf(accounts[i][1]));
            other.setMarketSegment(accounts[i][2]);
            Position position = position(other, "B1", 50, true);
            new CachingRulesEngine(other).setRates(position, null);
            // The message names the failing account and office.
            assertEquals(rates[i], position.getMaintRequirement().getRuleRate(), accounts[i][0] + "/" + accounts[i][1]);
        }
    }

    @Test
    void concentrationTiersHouseBandsAndRegTFloor() {
        // thresholds 0.2/0.4/0.6
        assertEquals(List.of(ConcentrationLevel.Normal, ConcentrationLevel.Lower, ConcentrationLevel.Upper),
                List.of(engine.getConcentrationLevel(0.1), engine.getConcentrationLevel(0.2), engine.getConcentrationLevel(0.75)));
        // Upper tier of SPC: UPRRATE NULL, max(0.40, 0.55); IGN ignores concentration: 0.40
        Position spc = position(account, "SPC", 50, true);
        Position ign = position(account, "IGN", 50, true);
        // The tier is passed in rather than computed from the position's share.
        engine.setRates(spc, ConcentrationLevel.Upper);
        engine.setRates(ign, ConcentrationLevel.Upper);
        assertEquals(0.55, spc.getMaintRequirement().getRuleRate());
        assertEquals(0.40, ign.getMaintRequirement().getRuleRate());
        // Reg T keeps its 50% rate over the lower special 0.40
        assertEquals(List.of(RuleType.MarginProcessing, 0.50), List.of(ign.getRegTRequirement().getRuleType(), ign.getRegTRequirement().getRuleRate()));
        // a long stock at 5 is in the $3 a share band: 3/5 = 60% of the price
        Position cheap = position(account, "HSE", 5, true);
        engine.setRates(cheap, null);
        // The band's rate stays in dollars, with the currency flag set.
        assertEquals(List.of(RuleType.House, 3.0, true), rule(cheap.getMaintRequirement()));
        assertEquals(0.60, cheap.getMaintRequirement().getNormalRate(), 1e-12);
        // the SRO rate of a short stock: the regulatory short rate 30%
        Position shortStock = position(account, "HSE", 50, false);
        engine.setRates(shortStock, null);
        assertEquals(List.of(RuleType.MarginProcessing, 0.30, false), rule(shortStock.getSRORequirement()));
    }

    @Test
    void slopedAndCurrencySpecialRules() {
        // shortfall rule from the house 30% at 10 to 50% at 20: 40% at 15, 50% above 20
        double[] prices = { 15, 25 };
        double[] rates = { 0.40, 0.50 };
        for (int i = 0; i < 2; i++) {
            // At 15: 0.30 + (15 - 10)/(20 - 10) × (0.50 - 0.30) = 0.40; at 25, past the end point,
            // the rate stays at 0.50.
            Position epr = position(account, "EPR", prices[i], true);
            engine.setRates(epr, null);
            assertEquals(rates[i], epr.getMaintRequirement().getRuleRate(), 1e-12);
        }
        // $5 a share at 20 is 25%: maintenance takes it, Reg T keeps its higher 50%
        Position cur = position(account, "CUR", 20, true);
        engine.setRates(cur, null);
        // Maintenance keeps the rule in dollars, 5.0 with the currency flag, rather than as the
        // equivalent 25%.
        assertEquals(List.of(RuleType.Special, 5.0, true), rule(cur.getMaintRequirement()));
        assertEquals(List.of(RuleType.MarginProcessing, 0.50, false), rule(cur.getRegTRequirement()));
    }

    @Test
    void optionRatesComeFromTheSRORuleOfTheUnderlying() {
        Security stock = MarginUtil.buildSecurity(new Equity(), "XYZ", 50);
        Option call = (Option) MarginUtil.buildOption("XYZ-C", 1, PutCallIndicator.CALL, OptionExerciseStyle.AMERICAN, 55, 1, stock);
        // Sets 100 shares per contract on the call's only underlying, whose price is registered on
        // the position below.
        call.getUnderlyings().get(0).setSharesPerContract(100);
        Position position = MarginUtil.buildPosition(SubAccountType.Margin, call, 1, false);
        position.setCalculatedPrice(1);
        // The underlying's calculated price is stored on the position itself, apart from the
        // option's own price of 1.
        position.addUnderlyingCalculatedPrice(stock, 50);
        position.initWithAccountValue(account);
        // A sold call, one contract, with no concentration tier.
        engine.setRates(position, null);
        // SRO standard 20% of the underlying; the cusip rule 30% raises maintenance: ten-percent ratio 1.5
        assertEquals(List.of(RuleType.MarginProcessing, 0.20, false), rule(position.getSRORequirement()));
        assertEquals(List.of(RuleType.Special, 0.30, false), rule(position.getMaintRequirement()));
        assertEquals(1.5, position.getMaintRequirement().getTenPercentRuleRatio(), 1e-12);
    }
}
