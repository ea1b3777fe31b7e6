package util;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.Effect;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Transaction;
import java.util.List;
import java.util.Map;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

// Fills the balance sheet with account values and transaction effects, and adds the
// portfolio margin information to a workbook.
public class ExcelUtil {
    /**
     * Tracks which header block of the Balance sheet a row falls under; the value carries over
     * from row to row until a new header is met.
     */
    enum Section {
        Account,
        Balance,
        SubAccount,
        Position,
        Order,
        Transaction,
        Values,
        Effect,
    }

    public enum AdditionalInfo {
        FUTURE_COMPONENT_ADDITIONAL_INFOS,
        INTRA_COMMODITY_RULES,
        INTER_COMMODITY_RULES,
        DELIVERY_CHARGE_RULES,
    }

    /**
     * A null workbook is first built from the result as an input workbook, so the Balance sheet is
     * there to fill. Without a current account the workbook comes back with no outputs, effects or
     * extra sheets added.
     */
    private static Workbook populateOutputWorkbook(Workbook wb, MarginResult result, List<AdditionalInfo> additionalInfos) {
        if (wb == null) {
            wb = populateInputWorkbook(result);
        }
        Sheet sheet = wb.getSheet("Balance");
        Account currentAccount = result.getCurrentAccount();
        if (currentAccount == null) {
            return wb;
        }
        AccountBalance currentBalance = currentAccount.getAccountBalance();
        Account projectedAccount = result.getProjectedAccount();
        AccountBalance projectedBalance = projectedAccount == null ? null : projectedAccount.getAccountBalance();

        Section section = null;
        // Fallback start for the effect rows when the sheet has no Effect section: one blank row
        // is left after the last used row. For example, a last row index of 20 gives 22.
        int row = sheet.getLastRowNum() + 2;

        // Adding outputs and deals with effects rows
        for (Row theRow : sheet) {

            String sCellValue = getCellStringValue(theRow, 0);
            // The previous section is passed in so that rows without a header keep the section
            // they fall under.
            section = getSection(sCellValue, section);

            if (section == Section.Values) {
                try {
                    AssertValue value;
                    // A row whose label gives no value is skipped by the outer catch. A failure
                    // while reading a value is printed, and the loop goes on with the next row.
                    if ((value = AssertValue.valueOf(sCellValue)) != null) {
                        try {
                            // Column 3 holds the current value and column 4 the projected one.
                            // Column 4 stays empty when there is no projected account.
                            setCellValue(theRow, 3, value.get(currentBalance));
                            if (projectedBalance != null) {
                                setCellValue(theRow, 4, value.get(projectedBalance));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    continue;
                }
            } else if (section == Section.Effect) {
                // Effects are written from the row after the Effect header. Breaking here leaves
                // section as Effect, so no second header is added below.
                row = theRow.getRowNum() + 1;
                break;
            }
        }

        // Create the transaction effect output if this is a trade transaction
        Transaction transaction = result.getTransaction();
        if (transaction != null) {
            Effect effect = transaction.getEffect();
            double d = 0;
            // Each written effect creates the next row in advance, so the last row created is
            // always left empty.
            Row theRow = sheet.createRow(row++);
            // The header is written only when the sheet had no Effect section of its own;
            // otherwise the first row created takes the first effect.
            if (section != Section.Effect) {
                theRow.createCell(0).setCellValue("TRANSACTION EFFECTS:");
                theRow = sheet.createRow(row++);
            }

            // NaN marks an effect with no value. It gets no row, so the written effects stay in
            // adjacent rows.
            if (!Double.isNaN(d = effect.getDeltaCashAvailableForTradingWithMMF())) {
                theRow.createCell(0).setCellValue("DeltaCashAvailableForTradingWithMMF");
                theRow.createCell(1).setCellValue(d);
                theRow = sheet.createRow(row++);
            }
            if (!Double.isNaN(d = effect.getDeltaCashAvailableForWithdrawalWithMMF())) {
                theRow.createCell(0).setCellValue("DeltaCashAvailableForWithdrawalWithMMF");
                theRow.createCell(1).setCellValue(d);
                theRow = sheet.createRow(row++);
            }
            if (!Double.isNaN(d = effect.getDeltaTotalCash())) {
                theRow.createCell(0).setCellValue("DeltaTotalCash");
                theRow.createCell(1).setCellValue(d);
                theRow = sheet.createRow(row++);
            }
            if (!Double.isNaN(d = effect.getDeltaSegregatedCash())) {
                theRow.createCell(0).setCellValue("DeltaSegregatedCash");
                theRow.createCell(1).setCellValue(d);
                theRow = sheet.createRow(row++);
            }
            if (!Double.isNaN(d = effect.getDeltaEquity())) {
                theRow.createCell(0).setCellValue("DeltaEquity");
                theRow.createCell(1).setCellValue(d);
                theRow = sheet.createRow(row++);
            }
            if (!Double.isNaN(d = effect.getDeltaRegT())) {
                theRow.createCell(0).setCellValue("DeltaRegT");
                theRow.createCell(1).setCellValue(d);
                theRow = sheet.createRow(row++);
            }
            if (!Double.isNaN(d = effect.getDeltaMaintenance())) {
                theRow.createCell(0).setCellValue("DeltaMaintenance");
                theRow.createCell(1).setCellValue(d);
                theRow = sheet.createRow(row++);
            }
            if (!Double.isNaN(d = effect.getDeltaSRO())) {
                theRow.createCell(0).setCellValue("DeltaSRO");
                theRow.createCell(1).setCellValue(d);
                theRow = sheet.createRow(row++);
            }
            if (!Double.isNaN(d = effect.getDeltaPMRequirement())) {
                theRow.createCell(0).setCellValue("DeltaPMRequirement");
                theRow.createCell(1).setCellValue(d);
                theRow = sheet.createRow(row++);
            }
            if (!Double.isNaN(d = effect.getDeltaSPANRequirement())) {
                theRow.createCell(0).setCellValue("DeltaSPANRequirement");
                theRow.createCell(1).setCellValue(d);
                theRow = sheet.createRow(row++);
            }
            if (!Double.isNaN(d = effect.getDeltaSMA())) {
                theRow.createCell(0).setCellValue("DeltaSMA");
                theRow.createCell(1).setCellValue(d);
                theRow = sheet.createRow(row++);
            }
            if (!Double.isNaN(d = effect.getRequirementReallocation())) {
                theRow.createCell(0).setCellValue("RequirementReallocation");
                theRow.createCell(1).setCellValue(d);
                theRow = sheet.createRow(row++);
            }
            if (!Double.isNaN(d = effect.getDeltaAvailableFunds())) {
                theRow.createCell(0).setCellValue("DeltaAvailableFunds");
                theRow.createCell(1).setCellValue(d);
                theRow = sheet.createRow(row++);
            }
            if (!Double.isNaN(d = effect.getDeltaBuyingPowerWithMMF())) {
                theRow.createCell(0).setCellValue("DeltaBuyingPowerWithMMF");
                theRow.createCell(1).setCellValue(d);
                theRow = sheet.createRow(row++);
            }
            if (!Double.isNaN(d = effect.getDeltaDayTradeBuyingPower())) {
                theRow.createCell(0).setCellValue("DeltaDayTradeBuyingPower");
                theRow.createCell(1).setCellValue(d);
                theRow = sheet.createRow(row++);
            }
        }

        // Strategy sheets are written whether or not there is a transaction.
        populateStrategySheet(wb, "Current Strategy", result.getCurrentMatches());
        populateStrategySheet(wb, "Projected Strategy", result.getProjectedMatches());

        // Create the Portfolio Margin output sheet if there's any
        if (currentBalance.getTDACPMResult() != null) {
            // These sheet names are the same ones addPortfolioInfo uses for the current account's
            // TDAC groups.
            populatePortfolioMarginSheet(wb, "Current PM Effective", currentBalance.getTDACPMResult().getEffectiveGroup());
            populatePortfolioMarginSheet(wb, "Current PM Sticky Delta", currentBalance.getTDACPMResult().getStickyDeltaGroup());
            populatePortfolioMarginSheet(wb, "Current PM Sticky Strike", currentBalance.getTDACPMResult().getStickyStrikeGroup());
        }
        if (projectedBalance != null && projectedBalance.getTDACPMResult() != null) {
            populatePortfolioMarginSheet(wb, "Projected PM Effective", projectedBalance.getTDACPMResult().getEffectiveGroup());
            populatePortfolioMarginSheet(wb, "Projected PM Sticky Delta", projectedBalance.getTDACPMResult().getStickyDeltaGroup());
            populatePortfolioMarginSheet(wb, "Projected PM Sticky Strike", projectedBalance.getTDACPMResult().getStickyStrikeGroup());
        }

        // Create the SPAN Margin output sheet if there's any
        populateSPANMarginSheet(wb, "Current SPAN Margin", currentBalance.getSPANResult(), additionalInfos);
        if (projectedBalance != null) {
            populateSPANMarginSheet(wb, "Projected SPAN Margin", projectedBalance.getSPANResult(), additionalInfos);
        }

        // Retrieving EPR result from the account
        if (currentBalance.getEPRResult() != null) {
            // Only the sticky strike group of the EPR result is written.
            populatePortfolioMarginSheet(wb, "EPR Loss Sticky Strike", currentBalance.getEPRResult().getStickyStrikeGroup());
        }

        // Retrieving PNR result from the account
        if (currentAccount.getPNRResult() != null) {
            // PNR is read from the account rather than its balance, and only for the current
            // account.
            populatePNRSheet(wb, "PNR", currentAccount.getPNRResult());
        }

        return wb;
    }

    /**
     * Adds the portfolio margin sheets, but only for accounts traded under PortfolioMargining. The
     * workbook has to be supplied, since none is created here. The TIMS and TDAC clearing and
     * customer sheets take the whole account plus the securities map. The group sheets take only
     * one TDAC group each.
     */
    public static Workbook addPortfolioInfo(Workbook wb, MarginResult result, Map<String, String> securitiesMap) {
        Account account = result.getCurrentAccount();

        if (account != null) {
            if (account.getTradingFundsType().equals(Account.TradingFundsType.PortfolioMargining)) {
                AccountBalance accountBalance = account.getAccountBalance();
                if (accountBalance.getTIMSPMResult() != null) {
                    populatePortfolioMarginSheet(wb, "TIMS Clearing PM", account, securitiesMap);
                    populatePortfolioMarginSheet(wb, "TIMS Customer PM", account, securitiesMap);
                }
                if (accountBalance.getTDACPMResult() != null) {
                    populatePortfolioMarginSheet(wb, "TDAC Clearing PM", account, securitiesMap);
                    populatePortfolioMarginSheet(wb, "TDAC Customer PM", account, securitiesMap);
                    populatePortfolioMarginSheet(wb, "Current PM Effective", accountBalance.getTDACPMResult().getEffectiveGroup());
                    populatePortfolioMarginSheet(wb, "Current PM Sticky Delta", accountBalance.getTDACPMResult().getStickyDeltaGroup());
                    populatePortfolioMarginSheet(wb, "Current PM Sticky Strike", accountBalance.getTDACPMResult().getStickyStrikeGroup());
                }
            }
        }
        // The projected account gets only the TDAC group sheets; no TIMS or clearing/customer
        // sheets are added for it.
        account = result.getProjectedAccount();
        if (account != null && account.getTradingFundsType().equals(Account.TradingFundsType.PortfolioMargining)) {
            AccountBalance accountBalance = account.getAccountBalance();
            if (accountBalance.getTDACPMResult() != null) {
                populatePortfolioMarginSheet(wb, "Projected PM Effective", accountBalance.getTDACPMResult().getEffectiveGroup());
                populatePortfolioMarginSheet(wb, "Projected PM Sticky Delta", accountBalance.getTDACPMResult().getStickyDeltaGroup());
                populatePortfolioMarginSheet(wb, "Projected PM Sticky Strike", accountBalance.getTDACPMResult().getStickyStrikeGroup());
            }
        }

        return wb;
    }
}
