package util;
import com.mivirel.jasom.margins.service.domain.AdvisorAccount;
import com.mivirel.jasom.margins.service.domain.AdvisorAccountBalance;
import com.mivirel.jasom.margins.service.domain.MarginAdvisorResult;
import com.mivirel.jasom.margins.service.domain.MarginProcessResult;
import com.mivirel.jasom.margins.service.domain.MarginRateResult;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import java.util.List;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Writes margin results into a spreadsheet workbook, one named sheet per result type. The sheet
 * contents depend on the runtime type of the result passed in.
 */
public class ExcelUtil {

	public static enum AdditionalInfo {
		FUTURE_COMPONENT_ADDITIONAL_INFOS,
		INTRA_COMMODITY_RULES,
		INTER_COMMODITY_RULES,
		DELIVERY_CHARGE_RULES;
	}

	/**
	 * Dispatches on the runtime type of result. Only the MarginResult branch receives
	 * additionalInfos; the rate and advisor sheets never read it. A null result, or any other
	 * type, falls through to the final return null. When wb is null, a new HSSFWorkbook (binary
	 * .xls format) is created, so callers must keep the returned workbook rather than the one they
	 * passed in.
	 */
	private static Workbook populateOutputWorkbook(Workbook wb, MarginProcessResult result, List<AdditionalInfo> additionalInfos) {
		if (result instanceof MarginResult) {
			return populateOutputWorkbook(wb, (MarginResult) result, additionalInfos);
		}
		if (result instanceof MarginRateResult) {
			if (wb == null) {
				wb = new HSSFWorkbook();
			} else {
				// POI rejects a second sheet with the same name, so an earlier "Rate" sheet is
				// removed before it is rebuilt. getSheetIndex returns -1 when no such sheet
				// exists.
				int index = wb.getSheetIndex("Rate");
				if (index != -1) {
					wb.removeSheetAt(index);
				}
			}
			// createSheet appends at the end. A rebuilt "Rate" sheet therefore moves behind any
			// sheets that used to follow it.
			Sheet sheet = wb.createSheet("Rate");
			// POI measures this width in characters, not pixels.
			sheet.setDefaultColumnWidth(16);
			MarginRateResult rResult = (MarginRateResult) result;
			// Key/value layout with the label in column 0 and the value in column 1. The
			// post-increment gives rows 0 to 6 in the order written below.
			int row = 0;
			Row theRow = sheet.createRow(row++);
			setCellValue(theRow, 0, "ID");
			setCellValue(theRow, 1, rResult.getId());
			theRow = sheet.createRow(row++);
			setCellValue(theRow, 0, "Type");
			setCellValue(theRow, 1, rResult.getType());
			theRow = sheet.createRow(row++);
			setCellValue(theRow, 0, "isCurrency");
			setCellValue(theRow, 1, rResult.getIsCurrency());
			theRow = sheet.createRow(row++);
			setCellValue(theRow, 0, "Rate");
			setCellValue(theRow, 1, rResult.getRate());
			theRow = sheet.createRow(row++);
			setCellValue(theRow, 0, "Lower Rate");
			setCellValue(theRow, 1, rResult.getLowerRate());
			theRow = sheet.createRow(row++);
			setCellValue(theRow, 0, "Mid Rate");
			setCellValue(theRow, 1, rResult.getMidRate());
			theRow = sheet.createRow(row++);
			setCellValue(theRow, 0, "Upper Rate");
			setCellValue(theRow, 1, rResult.getUpperRate());
			return wb;
		}
		if (result instanceof MarginAdvisorResult) {
			if (wb == null) {
				wb = new HSSFWorkbook();
			} else {
				// Same replace-then-recreate rule as for "Rate", so repeated calls on one workbook
				// leave a single "Advisor" sheet at the end.
				int index = wb.getSheetIndex("Advisor");
				if (index != -1) {
					wb.removeSheetAt(index);
				}
			}
			Sheet sheet = wb.createSheet("Advisor");
			sheet.setDefaultColumnWidth(16);
			AdvisorAccount account = ((MarginAdvisorResult) result).getAdvisorAccount();
			int row = 0;
			// With no account, the balance grid is skipped. The sheet then holds only the spacer
			// row 0, the heading at row 1 and the IDs from row 2.
			if (account != null) {
				// All four balances are dereferenced below without a check, so each must be
				// non-null whenever the account is.
				AdvisorAccountBalance cashAccountBalance = account.getCashAccountBalance();
				AdvisorAccountBalance twoXEquityAccountBalance = account.getTwoXEquityAccountBalance();
				AdvisorAccountBalance marginAccountBalance = account.getMarginAccountBalance();
				AdvisorAccountBalance dayTradeAccountBalance = account.getDayTradeAccountBalance();
	
				// The header order Cash, 2xEquity, Margin, DayTrade fixes the column for each
				// balance. Every data row below must pass the balances in the same order, columns
				// 1 to 4.
				Row theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "Type");
				setCellValue(theRow, 1, "Cash");
				setCellValue(theRow, 2, "2xEquity");
				setCellValue(theRow, 3, "Margin");
				setCellValue(theRow, 4, "DayTrade");
				// From here on, each group of lines writes one row, labelled in column 0. There
				// are 30 such rows, from SettledCash at row 1 to DayTradingBuyingPower at row 30,
				// which leaves row at 31.
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "SettledCash");
				setCellValue(theRow, 1, cashAccountBalance.getSettledCashAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getSettledCashAmount());
				setCellValue(theRow, 3, marginAccountBalance.getSettledCashAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getSettledCashAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "UnsettledCash");
				setCellValue(theRow, 1, cashAccountBalance.getUnsettledCashAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getUnsettledCashAmount());
				setCellValue(theRow, 3, marginAccountBalance.getUnsettledCashAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getUnsettledCashAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "TotalCash");
				setCellValue(theRow, 1, cashAccountBalance.getTotalCashAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getTotalCashAmount());
				setCellValue(theRow, 3, marginAccountBalance.getTotalCashAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getTotalCashAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "AvailableFunds");
				setCellValue(theRow, 1, cashAccountBalance.getAvailableFundsAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getAvailableFundsAmount());
				setCellValue(theRow, 3, marginAccountBalance.getAvailableFundsAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getAvailableFundsAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "AvailableFundsNonMarginableTrade");
				setCellValue(theRow, 1, cashAccountBalance.getAvailableFundsNonMarginableTradeAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getAvailableFundsNonMarginableTradeAmount());
				setCellValue(theRow, 3, marginAccountBalance.getAvailableFundsNonMarginableTradeAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getAvailableFundsNonMarginableTradeAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "CashAvailableTradingWithMMF");
				setCellValue(theRow, 1, cashAccountBalance.getCashAvailableTradingWithMMFAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getCashAvailableTradingWithMMFAmount());
				setCellValue(theRow, 3, marginAccountBalance.getCashAvailableTradingWithMMFAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getCashAvailableTradingWithMMFAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "CashAvailableWithdrawalWithMMF");
				setCellValue(theRow, 1, cashAccountBalance.getCashAvailableWithdrawalWithMMFAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getCashAvailableWithdrawalWithMMFAmount());
				setCellValue(theRow, 3, marginAccountBalance.getCashAvailableWithdrawalWithMMFAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getCashAvailableWithdrawalWithMMFAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "CashAvailableNonMarginableTrade");
				setCellValue(theRow, 1, cashAccountBalance.getCashAvailableNonMarginableTradeAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getCashAvailableNonMarginableTradeAmount());
				setCellValue(theRow, 3, marginAccountBalance.getCashAvailableNonMarginableTradeAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getCashAvailableNonMarginableTradeAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "CashAvailableWithoutDebit");
				setCellValue(theRow, 1, cashAccountBalance.getCashAvailableWithoutDebitAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getCashAvailableWithoutDebitAmount());
				setCellValue(theRow, 3, marginAccountBalance.getCashAvailableWithoutDebitAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getCashAvailableWithoutDebitAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "CashReceipts");
				setCellValue(theRow, 1, cashAccountBalance.getCashReceiptsAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getCashReceiptsAmount());
				setCellValue(theRow, 3, marginAccountBalance.getCashReceiptsAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getCashReceiptsAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "MoneyMarketFunds");
				setCellValue(theRow, 1, cashAccountBalance.getMoneyMarketFundsAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getMoneyMarketFundsAmount());
				setCellValue(theRow, 3, marginAccountBalance.getMoneyMarketFundsAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getMoneyMarketFundsAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "SMA");
				setCellValue(theRow, 1, cashAccountBalance.getSMA());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getSMA());
				setCellValue(theRow, 3, marginAccountBalance.getSMA());
				setCellValue(theRow, 4, dayTradeAccountBalance.getSMA());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "BuyingPowerWithMMF");
				setCellValue(theRow, 1, cashAccountBalance.getBuyingPowerWithMMFAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getBuyingPowerWithMMFAmount());
				setCellValue(theRow, 3, marginAccountBalance.getBuyingPowerWithMMFAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getBuyingPowerWithMMFAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "BuyingPowerNonMarginableTrade");
				setCellValue(theRow, 1, cashAccountBalance.getBuyingPowerNonMarginableTradeAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getBuyingPowerNonMarginableTradeAmount());
				setCellValue(theRow, 3, marginAccountBalance.getBuyingPowerNonMarginableTradeAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getBuyingPowerNonMarginableTradeAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "LongMarketValue");
				setCellValue(theRow, 1, cashAccountBalance.getLongMarketValue());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getLongMarketValue());
				setCellValue(theRow, 3, marginAccountBalance.getLongMarketValue());
				setCellValue(theRow, 4, dayTradeAccountBalance.getLongMarketValue());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "ShortMarketValue");
				setCellValue(theRow, 1, cashAccountBalance.getShortMarketValue());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getShortMarketValue());
				setCellValue(theRow, 3, marginAccountBalance.getShortMarketValue());
				setCellValue(theRow, 4, dayTradeAccountBalance.getShortMarketValue());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "LongMarginValue");
				setCellValue(theRow, 1, cashAccountBalance.getLongMarginValue());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getLongMarginValue());
				setCellValue(theRow, 3, marginAccountBalance.getLongMarginValue());
				setCellValue(theRow, 4, dayTradeAccountBalance.getLongMarginValue());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "ShortMarginValue");
				setCellValue(theRow, 1, cashAccountBalance.getShortMarginValue());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getShortMarginValue());
				setCellValue(theRow, 3, marginAccountBalance.getShortMarginValue());
				setCellValue(theRow, 4, dayTradeAccountBalance.getShortMarginValue());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "Equity");
				setCellValue(theRow, 1, cashAccountBalance.getEquityAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getEquityAmount());
				setCellValue(theRow, 3, marginAccountBalance.getEquityAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getEquityAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "EquityPercentage");
				setCellValue(theRow, 1, cashAccountBalance.getEquityPercentage());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getEquityPercentage());
				setCellValue(theRow, 3, marginAccountBalance.getEquityPercentage());
				setCellValue(theRow, 4, dayTradeAccountBalance.getEquityPercentage());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "LiquidationValue");
				setCellValue(theRow, 1, cashAccountBalance.getLiquidationValue());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getLiquidationValue());
				setCellValue(theRow, 3, marginAccountBalance.getLiquidationValue());
				setCellValue(theRow, 4, dayTradeAccountBalance.getLiquidationValue());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "SegregatedCash");
				setCellValue(theRow, 1, cashAccountBalance.getSegregatedCashAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getSegregatedCashAmount());
				setCellValue(theRow, 3, marginAccountBalance.getSegregatedCashAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getSegregatedCashAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "RegTRequirement");
				setCellValue(theRow, 1, cashAccountBalance.getRegTRequirementAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getRegTRequirementAmount());
				setCellValue(theRow, 3, marginAccountBalance.getRegTRequirementAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getRegTRequirementAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "RegTExcessDeficiency");
				setCellValue(theRow, 1, cashAccountBalance.getRegTExcessDeficiencyAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getRegTExcessDeficiencyAmount());
				setCellValue(theRow, 3, marginAccountBalance.getRegTExcessDeficiencyAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getRegTExcessDeficiencyAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "MaintRequirement");
				setCellValue(theRow, 1, cashAccountBalance.getMaintRequirementAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getMaintRequirementAmount());
				setCellValue(theRow, 3, marginAccountBalance.getMaintRequirementAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getMaintRequirementAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "MaintExcessDeficiency");
				setCellValue(theRow, 1, cashAccountBalance.getMaintExcessDeficiencyAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getMaintExcessDeficiencyAmount());
				setCellValue(theRow, 3, marginAccountBalance.getMaintExcessDeficiencyAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getMaintExcessDeficiencyAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "SRORequirement");
				setCellValue(theRow, 1, cashAccountBalance.getSRORequirementAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getSRORequirementAmount());
				setCellValue(theRow, 3, marginAccountBalance.getSRORequirementAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getSRORequirementAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "SROExcessDeficiency");
				setCellValue(theRow, 1, cashAccountBalance.getSROExcessDeficiencyAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getSROExcessDeficiencyAmount());
				setCellValue(theRow, 3, marginAccountBalance.getSROExcessDeficiencyAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getSROExcessDeficiencyAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "DayTradingEquity");
				setCellValue(theRow, 1, cashAccountBalance.getDayTradingEquityAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getDayTradingEquityAmount());
				setCellValue(theRow, 3, marginAccountBalance.getDayTradingEquityAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getDayTradingEquityAmount());
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "DayTradingBuyingPower");
				setCellValue(theRow, 1, cashAccountBalance.getDayTradingBuyingPowerAmount());
				setCellValue(theRow, 2, twoXEquityAccountBalance.getDayTradingBuyingPowerAmount());
				setCellValue(theRow, 3, marginAccountBalance.getDayTradingBuyingPowerAmount());
				setCellValue(theRow, 4, dayTradeAccountBalance.getDayTradingBuyingPowerAmount());
			}
			// empty spacer row before the account id list
			Row theRow = sheet.createRow(row++);
			// With an account present, the spacer is row 31, this heading row 32 and the first ID
			// row 33.
			theRow = sheet.createRow(row++);
			theRow.createCell(0).setCellValue("Account IDs");
			// One ID per row in column 0, in list order. An empty list leaves just the heading;
			// the list itself must not be null, or the loop throws.
			for (String id : ((MarginAdvisorResult) result).getAccountIDs()) {
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, id);
			}
			return wb;
		}
		// Reached for a null result and for any type not handled above. No workbook is created or
		// changed here, even when wb was null.
		return null;
	}

}
