package util;

import com.mivirel.jasom.margins.service.calculator.CalendarUtil;
import com.mivirel.jasom.margins.service.calculator.PNRResult;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.SPANRequirement;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.riskbasedmargin.AbstractRiskArray;
import com.mivirel.jasom.margins.service.riskbasedmargin.RiskArray;
import com.mivirel.jasom.margins.service.spanmargin.CombinedCommodity;
import com.mivirel.jasom.margins.service.spanmargin.FuturesSymbolUtil;
import com.mivirel.jasom.margins.service.spanmargin.SpreadChargeParameters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * This class provides static utility methods that are called to dump
 * JaSOM-related data to an Excel workbook for analysis.
 */
public class ExcelUtil {
    // optional sections that can be written to the workbook
    public enum AdditionalInfo {
        FUTURE_COMPONENT_ADDITIONAL_INFOS,
        INTRA_COMMODITY_RULES,
        INTER_COMMODITY_RULES,
        DELIVERY_CHARGE_RULES
    }


    /**
     * Each populate method takes the next free row index and returns the next free row after what
     * it wrote. Callers must pass the returned value on to the next writer. When the section is
     * not included, row comes back unchanged.
     */
    private static int populateFuturesComponentAdditionalInfos(CombinedCommodity combo, Sheet sheet, int row, List<AdditionalInfo> includes) {
        // writes the SPAN parameters of each component that has a SPAN requirement
        if (shouldIncludeAdditionalInfo(includes, AdditionalInfo.FUTURE_COMPONENT_ADDITIONAL_INFOS)) {

            // This blank row separates the section from whatever was written above it.
            sheet.createRow(row++);

            Row theRow;
            theRow = sheet.createRow(row++);
            setCellValue(theRow, 2, "ADDITIONAL COMPONENT INFO");

            theRow = sheet.createRow(row++);
            setCellValue(theRow, 3, "Component");
            setCellValue(theRow, 4, "Quantity");
            setCellValue(theRow, 5, "PriceRange");
            setCellValue(theRow, 6, "PriceRangeQuotationMethod");
            setCellValue(theRow, 7, "VolatilityRange");
            setCellValue(theRow, 8, "VolatilityRangeQuotationMethod");
            setCellValue(theRow, 9, "DeltaScalingFactor");
            setCellValue(theRow, 10, "ExtremeMoveMultiplier");
            setCellValue(theRow, 11, "ExtremeMoveCoveredFraction");
            setCellValue(theRow, 12, "ExpirationDate");
            setCellValue(theRow, 13, "ContractStartDate");

            for (Component component : combo.getComponents()) {

                SPANRequirement spanRequirementForComponent = component.getSPANRequirement();
                // Components without a SPAN requirement get no row.
                if (null != spanRequirementForComponent) {

                    theRow = sheet.createRow(row++);
                    setCellValue(theRow, 3, component.getSecurity().getSymbol());
                    // Buys are shown as positive and sells as negative. A sell of 3 is written as
                    // -3.0. The cast makes the value a double before the sign is applied.
                    setCellValue(theRow, 4, (component.isBuy() ? 1 : -1) * (double) component.getSecurityQuantity());
                    setCellValue(theRow, 5, spanRequirementForComponent.getPriceRange());
                    setCellValue(theRow, 6, spanRequirementForComponent.getPriceRangeQuotationMethod());
                    setCellValue(theRow, 7, spanRequirementForComponent.getVolatilityRange());
                    setCellValue(theRow, 8, spanRequirementForComponent.getVolatilityRangeQuotationMethod());
                    setCellValue(theRow, 9, spanRequirementForComponent.getDeltaScalingFactor());
                    setCellValue(theRow, 10, spanRequirementForComponent.getExtremeMoveMultiplier());
                    setCellValue(theRow, 11, spanRequirementForComponent.getExtremeMoveCoveredFraction());

                    // Dates come from the main underlying security, not from the component's own
                    // security.
                    Security underlyingSecurity = component.getSecurity().getMainUnderlyingSecurity();
                    long expirationDateMillis = underlyingSecurity.getExpirationDateMillis();
                    setCellValue(theRow, 12, CalendarUtil.getCalendar(expirationDateMillis));

                    // The contract month is derived from the underlying's symbol together with its
                    // expiration time.
                    long contractStartDateMillis = FuturesSymbolUtil.getContractMonth(underlyingSecurity.getSymbol(), expirationDateMillis);
                    setCellValue(theRow, 13, CalendarUtil.getCalendar(contractStartDateMillis));

                }
            }

        }

        return row;

    }


    private static int populateIntraCommodityRules(SPANRequirement spanRequirement, Sheet sheet, int row, List<AdditionalInfo> includes) {
        if (shouldIncludeAdditionalInfo(includes, AdditionalInfo.INTRA_COMMODITY_RULES)) {

            sheet.createRow(row++);
            Row theRow;
            theRow = sheet.createRow(row++);
            setCellValue(theRow, 2, "INTRA-COMMODITY RULES");

            // The section title is written even when there is no requirement, so the section then
            // shows a heading with no rows under it.
            if (null != spanRequirement) {

                row = populateSpreadChargeParameters(spanRequirement.getIntraCommoditySpreadCharge(), sheet, row);

            }
        }
        return row;
    }


    private static int populateInterCommodityRules(SPANRequirement spanRequirement, Sheet sheet, int row, List<AdditionalInfo> includes) {
        if (shouldIncludeAdditionalInfo(includes, AdditionalInfo.INTER_COMMODITY_RULES)) {
            sheet.createRow(row++);
            Row theRow;
            theRow = sheet.createRow(row++);
            setCellValue(theRow, 2, "INTER-COMMODITY RULES");

            if (null != spanRequirement) {

                // Inter-commodity rules are read from the spread credit, not from a charge.
                row = populateSpreadChargeParameters(spanRequirement.getInterCommoditySpreadCredit(), sheet, row);

            }
        }
        return row;
    }


    private static int populateDeliveryChargeRules(SPANRequirement spanRequirement, Sheet sheet, int row, List<AdditionalInfo> includes) {
        if (shouldIncludeAdditionalInfo(includes, AdditionalInfo.DELIVERY_CHARGE_RULES)) {
            sheet.createRow(row++);
            Row theRow;
            theRow = sheet.createRow(row++);
            setCellValue(theRow, 2, "DELIVERY CHARGE RULES");

            if (null != spanRequirement) {

                row = populateSpreadChargeParameters(spanRequirement.getDeliveryCharge(), sheet, row);

            }
        }
        return row;
    }


    /**
     * The SPAN requirement is taken from the first component only. Returns null when the combo or
     * its first component is null.
     */
    private static SPANRequirement extractSPANRequirementFromCombinedCommodity(CombinedCommodity combinedCommodity) {
        if (null != combinedCommodity && null != combinedCommodity.getFirstComponent()) {
            return combinedCommodity.getFirstComponent().getSPANRequirement();
        }
        return null;
    }


    /**
     * Writes nothing and returns row unchanged when scp is null.
     */
    private static int populateSpreadChargeParameters(SpreadChargeParameters scp, Sheet sheet, int row) {
        if (scp != null) {

            Row theRow;
            theRow = sheet.createRow(row++);
            setCellValue(theRow, 3, "InitialMaintenanceRatio");
            setCellValue(theRow, 4, "ChargeMethod");

            theRow = sheet.createRow(row++);
            setCellValue(theRow, 3, scp.getInitialMaintenanceRatio());
            setCellValue(theRow, 4, scp.getChargeMethod());

            sheet.createRow(row++);

            theRow = sheet.createRow(row++);
            setCellValue(theRow, 3, "TIERS");
            setCellValue(theRow, 4, "TierNum");
            setCellValue(theRow, 5, "StartDate");
            setCellValue(theRow, 6, "EndDate");

            // Sorting a new list leaves the order of scp's own tier list unchanged.
            List<SpreadChargeParameters.Tier> tiers = new ArrayList<SpreadChargeParameters.Tier>(scp.getTiers());
            Collections.sort(tiers, new Comparator<SpreadChargeParameters.Tier>() {
                @Override
                public int compare(SpreadChargeParameters.Tier o1, SpreadChargeParameters.Tier o2) {
                    // Tiers are listed in ascending tier number.
                    return o1.getNumber() - o2.getNumber();
                }
            });

            for (SpreadChargeParameters.Tier tier : tiers) {

                theRow = sheet.createRow(row++);
                setCellValue(theRow, 4, tier.getNumber());
                setCellValue(theRow, 5, CalendarUtil.getCalendar(tier.getStartTime()));
                setCellValue(theRow, 6, CalendarUtil.getCalendar(tier.getEndTime()));

            }

            sheet.createRow(row++);

            theRow = sheet.createRow(row++);
            setCellValue(theRow, 3, "CHARGE SPREADS");
            setCellValue(theRow, 4, "Priority");
            setCellValue(theRow, 5, "Rate");
            setCellValue(theRow, 6, "Rate2");
            setCellValue(theRow, 7, "CreditMethod");
            setCellValue(theRow, 8, "LegTierNum");
            setCellValue(theRow, 9, "LegSide");
            setCellValue(theRow, 10, "LegDelta");
            setCellValue(theRow, 11, "LegCombinedCommodityName");


            for (SpreadChargeParameters.ChargeSpread cs : scp.getSpreads()) {

                theRow = sheet.createRow(row++);
                setCellValue(theRow, 4, cs.getPriority());
                setCellValue(theRow, 5, cs.getRate());
                setCellValue(theRow, 6, cs.getRate2());
                setCellValue(theRow, 7, cs.getCreditMethod());

                // The first leg shares the spread's row, and each later leg opens a new row with
                // columns 4 to 7 left empty. A spread with three legs takes three rows. A spread
                // with no legs still takes one row, holding only its own values.
                boolean firstLeg = true;
                for (SpreadChargeParameters.Leg leg : cs.getLegs()) {

                    if (!firstLeg) {
                        theRow = sheet.createRow(row++);
                    }

                    setCellValue(theRow, 8, leg.getTier());
                    setCellValue(theRow, 9, leg.getSide());
                    setCellValue(theRow, 10, leg.getDelta());

                    firstLeg = false;

                }
            }

        }

        return row;
    }


    private static void populatePrice(final Row row, AbstractRiskArray ra) {
        if (ra != null) {
            // The label sits in column 3 and the values start in column 4. This keeps scenario i
            // in the same column on the price, volatility and risk rows.
            row.createCell(3).setCellValue("Price");

            final int size = ra.getArraySize();

            for (int i = 0; i < size; ++i) {
                setCellValue(row, i + 4, ra.getPrice(i));
            }

            // The column just past the last scenario is "Selected" only for a RiskArray that
            // reports itself effective, and blank otherwise. With a size of 16, the scenarios fill
            // columns 4 to 19 and the marker goes in column 20.
            setCellValue(row, size + 4, ra instanceof RiskArray && ((RiskArray) ra).isEffective() ? "Selected" : "");

        }
    }


    private static void populateVolatility(final Row row, AbstractRiskArray ra) {
        if (ra != null) {
            row.createCell(3).setCellValue("Volatility");

            for (int i = 0; i < ra.getArraySize(); ++i) {
                setCellValue(row, i + 4, ra.getVolatility(i));
            }

        }
    }


    private static void populateRiskArray(final Row row, AbstractRiskArray ra, int worstCase, CellStyle highlightStyle) {
        if (ra != null) {
            row.createCell(3).setCellValue("Risk");

            final int size = ra.getArraySize();

            for (int i = 0; i < size; ++i) {
                // Only the scenario whose index equals worstCase gets highlightStyle. Every other
                // cell is passed a null style.
                setCellValue(row, i + 4, ra.getRisk(i), (i == worstCase) ? highlightStyle : null);
            }

            // an index of -1 marks the minimum as the worst case
            setCellValue(row, size + 4, ra.getMinimum(), (-1 == worstCase) ? highlightStyle : null);

        }
    }

    private static void populatePNRSheet(Workbook wb, String sheetName, PNRResult pr) {
        // When pr is null nothing is written, and an existing sheet with this name is kept.
        if (null != pr) {

            // Drops any sheet with the same name first, because POI rejects a second sheet of the
            // same name in createSheet.
            int sheetIndex = wb.getSheetIndex(sheetName);
            if (sheetIndex != -1) {
                wb.removeSheetAt(sheetIndex);
            }

        Sheet sheet = wb.createSheet(sheetName);

        // The default column width is measured in characters.
        sheet.setDefaultColumnWidth(16);
        int row = 0;

        Row theRow = sheet.createRow(row++);
        theRow.createCell(0).setCellValue("PNR");
        theRow.createCell(4).setCellValue("Negative");
        theRow.createCell(6).setCellValue("Positive");
        theRow.createCell(8).setCellValue("StartPoint");
        theRow.createCell(9).setCellValue("EndPoint");

        // Leaves a blank row under the header.
        theRow = sheet.createRow(row++);

        // Null class groups and null underlyings are skipped without leaving a row.
        for (PNRResult.ClassGroupPNR cPNR : pr.getClassGroups()) {
            if (cPNR == null) {
                continue;
            }

            theRow = sheet.createRow(row++);

            setCellValue(theRow, 1, "CLASS GROUP : ");
            setCellValue(theRow, 3, cPNR.getClassGroupName());
            setCellValue(theRow, 4, cPNR.getNegativePNRPercentage());
            setCellValue(theRow, 6, cPNR.getPositivePNRPercentage());

            // A blank row goes between a class group's line and its underlyings, and another
            // follows the last underlying.
            theRow = sheet.createRow(row++);

            for (PNRResult.UnderlyingPNR uPNR : cPNR.getUnderlyings()) {
                if (uPNR == null) {
                    continue;
                }

                theRow = sheet.createRow(row++);

                setCellValue(theRow, 2, "UNDERLYING : ");
                setCellValue(theRow, 3, uPNR.getUnderlyingSymbol());
                setCellValue(theRow, 4, uPNR.getNegativePNRPercentage());
                setCellValue(theRow, 6, uPNR.getPositivePNRPercentage());
                setCellValue(theRow, 8, uPNR.getStartPoint());
                setCellValue(theRow, 9, uPNR.getEndPoint());
            }
            theRow = sheet.createRow(row++);
        }
        theRow = sheet.createRow(row++);

        setCellValue(theRow, 0, "FullyCorrelatedPNR: ");
        setCellValue(theRow, 4, pr.getNegativeFullyCorrelatedPNRPercentage());
        setCellValue(theRow, 6, pr.getPositiveFullyCorrelatedPNRPercentage());

        theRow = sheet.createRow(row++);
        setCellValue(theRow, 0, "ClassGroupPNR: ");
        setCellValue(theRow, 3, pr.getNegativePNRClassGroupName());
        setCellValue(theRow, 4, pr.getNegativePNRClassGroupPercentage());
        setCellValue(theRow, 5, pr.getPositivePNRClassGroupName());
        setCellValue(theRow, 6, pr.getPositivePNRClassGroupPercentage());

        theRow = sheet.createRow(row++);
        setCellValue(theRow, 0, "UnderlyingPNR: ");
        setCellValue(theRow, 3, pr.getNegativePNRUnderlyingSymbol());
        setCellValue(theRow, 4, pr.getNegativePNRUnderlyingPercentage());
        setCellValue(theRow, 5, pr.getPositivePNRUnderlyingSymbol());
        setCellValue(theRow, 6, pr.getPositivePNRUnderlyingPercentage());

        theRow = sheet.createRow(row++);
        setCellValue(theRow, 0, "Worst EPRLoss Underlying: ");
        setCellValue(theRow, 3, pr.getWorstEPRLossUnderlyingSymbol());
        setCellValue(theRow, 8, pr.getWorstEPRLossUnderlyingStartPoint());
        setCellValue(theRow, 9, pr.getWorstEPRLossUnderlyingEndPoint());

        }
    }

}
