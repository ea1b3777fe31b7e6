/*
 * Sends a MarginRateRequest for one equity and checks both the result fields and the "Rate" sheet
 * that ExcelUtil writes for it. One test installs a concentration rule and a special rule through
 * RulesDb. The other relies on the default house rule for a security with no special rule.
 */
package com.mivirel.jasom.margins.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.MarginRateRequest;
import com.mivirel.jasom.margins.service.domain.MarginRateResult;
import com.mivirel.jasom.margins.service.domain.Requirement;
import com.mivirel.jasom.margins.service.rate.caching.RulesDb;
import com.mivirel.jasom.margins.service.rate.caching.SpecialRule;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;
import util.ExcelUtil;
import util.MarginUtil;

class RateRequestTest {

    /**
     * A null workbook makes populateOutputWorkbook build a new one. Each row becomes
     * "label=value", and a missing value cell gives "label=". POI's getStringCellValue throws on
     * numeric cells, so every cell read here must be a text cell.
     */
    private static List<String> rateSheet(MarginRateResult result) {
        Workbook wb = ExcelUtil.populateOutputWorkbook(null, result);
        Sheet sheet = wb.getSheet("Rate");
        List<String> cells = new ArrayList<String>();
        for (Row row : sheet)
            cells.add(row.getCell(0).getStringCellValue() + "=" + (row.getCell(1) == null ? "" : row.getCell(1).getStringCellValue()));
        return cells;
    }

    /**
     * Builds an account and an equity whose CUSIP is the given string and whose price is 50.
     */
    private static MarginRateResult rate(String cusip) {
        return (MarginRateResult) MarginService.processRequest(
                new MarginRateRequest(MarginUtil.buildAccount(), MarginUtil.buildSecurity(new Equity(), cusip, 50)));
    }

    @Test
    void rateRequestGivesTheSpecialRuleAndItsTiers() throws Exception {
        // try-with-resources closes the RulesDb even when an assertion fails. The inserted rows
        // take effect only after install().
        try (RulesDb db = new RulesDb()) {
            db.insert("Margin.ConcentrationRules", "LOWTHRESHOLD,MIDDLETHRESHOLD,UPPERTHRESHOLD,LOWRATE,MIDDLERATE,UPPERRATE",
                    0.2, 0.4, 0.6, 0.35, 0.45, 0.55);
            // The security key "SPC" is the CUSIP that the test later requests, so this ACCT/CUSIP
            // rule with template id 7 applies to it.
            db.insert("Margin.SpecialRules", "templateID,SPECIALRULESTYPE,ACCOUNTKEY,SECURITYKEY,RATE,MIDRATE",
                    7, "REGT ACCT/CUSIP", "123456789", "SPC", 0.40, 0.70);
            db.install();

            MarginRateResult result = rate("SPC");

            // tiers: LWRRATE/UPRRATE NULL take max(RATE, default tier) = max(.40,.35), max(.40,.55)
            assertEquals(List.of("ID=7", "Type=ACCT_CUSIP", "isCurrency=false", "Rate=0.4", "Lower Rate=0.4",
                    "Mid Rate=0.7", "Upper Rate=0.55"), rateSheet(result));
            assertEquals(SpecialRule.SpecialRuleType.ACCT_CUSIP, result.getType());
        }
    }

    @Test
    void withoutSpecialRuleTheRateIsTheHouseRuleWithoutTiers() {
        // the default house rule of long stock, 25%
        MarginRateResult result = rate("HSE");
        // List equality calls Double.equals, which counts two NaN values as equal, so a NaN upper
        // rate matches here. The autoboxed 0.25 must match exactly.
        assertEquals(Arrays.asList(Requirement.RuleType.House, 0.25, false, Double.NaN),
                Arrays.asList(result.getType(), result.getRate(), result.getIsCurrency(), result.getUpperRate()));
        assertEquals(List.of("ID=", "Type=House", "isCurrency=false", "Rate=0.25", "Lower Rate=", "Mid Rate=",
                "Upper Rate="), rateSheet(result));
    }
}
