package util;
import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.riskbasedmargin.ClassGroup;
import com.mivirel.jasom.margins.service.riskbasedmargin.ProductGroup;
import com.mivirel.jasom.margins.service.riskbasedmargin.RiskArray;
import com.mivirel.jasom.margins.service.riskbasedmargin.RiskBasedMarginingResult;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Builds portfolio margin sheets with shared colours and borders.
 */
public class ExcelUtil {

	private static final Log log = LogFactory.getLog(ExcelUtil.class);

	/**
	 * Rebuilds the named sheet with one block per product group. Each block has a group row, then
	 * for each class group an underlying row, a header row, one row per component and a total row.
	 */
	private static void populatePortfolioMarginSheet(Workbook wb, String name, Account currentAccount, Map<String, String> securitiesMap) {

		// Get/Create Sheet
		if (wb.getSheetIndex(name) != -1)
			wb.removeSheetAt(wb.getSheetIndex(name));
		Sheet sheet = wb.createSheet(name);
		sheet.setDefaultColumnWidth(15);

		// STYLE:
		HSSFFont headerFont = (HSSFFont) wb.createFont();
		headerFont.setBold(true);
		headerFont.setColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
		// STYLE:
		HSSFFont dataFont = (HSSFFont) wb.createFont();
		dataFont.setBold(false);
		dataFont.setColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
		// Format
		DataFormat format = wb.createDataFormat();

		// HEADER CELL STYLE DEFINITION
		HSSFCellStyle headerStyle = (HSSFCellStyle) wb.createCellStyle();
		HSSFCellStyle minimumStyle = (HSSFCellStyle) wb.createCellStyle();
		HSSFCellStyle downStyle = (HSSFCellStyle) wb.createCellStyle();
		HSSFCellStyle upStyle = (HSSFCellStyle) wb.createCellStyle();
		HSSFCellStyle worstLossStyle = (HSSFCellStyle) wb.createCellStyle();
		HSSFCellStyle groupHaircutStyle = (HSSFCellStyle) wb.createCellStyle();

		decorateStyle(headerStyle, IndexedColors.LIGHT_GREEN.getIndex(), headerFont, format);
		decorateStyle(minimumStyle, IndexedColors.LIGHT_TURQUOISE.getIndex(), headerFont, format);
		decorateStyle(downStyle, IndexedColors.LIGHT_ORANGE.getIndex(), headerFont, format);
		decorateStyle(upStyle, IndexedColors.GREY_25_PERCENT.getIndex(), headerFont, format);
		decorateStyle(worstLossStyle, IndexedColors.YELLOW.getIndex(), headerFont, format);
		decorateStyle(groupHaircutStyle, IndexedColors.RED.getIndex(), headerFont, format);

		// DATA CELL STYLE DEFINITION
		HSSFCellStyle dataStyle = (HSSFCellStyle) wb.createCellStyle();
		HSSFCellStyle dateStyle = (HSSFCellStyle) wb.createCellStyle();
		HSSFCellStyle minimumDataStyle = (HSSFCellStyle) wb.createCellStyle();
		HSSFCellStyle downDataStyle = (HSSFCellStyle) wb.createCellStyle();
		HSSFCellStyle upDataStyle = (HSSFCellStyle) wb.createCellStyle();

		decorateStyle(dataStyle, IndexedColors.LIGHT_GREEN.getIndex(), dataFont, format);
		decorateStyle(dateStyle, IndexedColors.LIGHT_GREEN.getIndex(), dataFont, format);
		decorateStyle(minimumDataStyle, IndexedColors.LIGHT_TURQUOISE.getIndex(), dataFont, format);
		decorateStyle(downDataStyle, IndexedColors.LIGHT_ORANGE.getIndex(), dataFont, format);
		decorateStyle(upDataStyle, IndexedColors.GREY_25_PERCENT.getIndex(), dataFont, format);
		CreationHelper createHelper = wb.getCreationHelper();

		// The date style is also light green, so this format is not overwritten by decorateStyle.
		dateStyle.setDataFormat(createHelper.createDataFormat().getFormat("mm/dd/yyyy"));

		// Print Product Groups
		int row = 0, cell = 0;
		Row theRow;
		Cell theCell;
		// The sheet name alone selects the data source and the sign convention, so it must match
		// these literals exactly. TIMS names read the TIMS result and clearing names show raw risk
		// values.
		boolean isTIMS = "TIMS Clearing PM".equals(name) || "TIMS Customer PM".equals(name);
		boolean isCLEARING = "TIMS Clearing PM".equals(name) || "TDAC Clearing PM".equals(name);

		RiskBasedMarginingResult pmResult = isTIMS ? currentAccount.getAccountBalance().getTIMSPMResult() : currentAccount.getAccountBalance().getTDACPMResult();

		for (String productGroupName : pmResult.getProductGroups()) {
			ProductGroup pGroup = pmResult.getProductGroup(productGroupName);
			// Row is incremented before use, so row 0 is left empty.
			row++;
			theRow = sheet.createRow(row);
			cell = 0;
			theCell = theRow.createCell(cell++);
			theCell.setCellValue("PRODUCT GROUP : ");
			theCell.setCellStyle(minimumStyle);
			theCell = theRow.createCell(cell++);
			theCell.setCellValue(pGroup.getName());
			theCell.setCellStyle(minimumStyle);

			int pIndex = pGroup.getRiskArray().getWorstLossIndex();
			if (!pGroup.isDefaultProductGroup()) {
				// The offset is printed only when the product group has more than one class group.
				if (pGroup.getClassGroups().size() > 1) {
					theCell = theRow.createCell(cell++);
					theCell.setCellValue("OFFSET: " + pGroup.getOffset());
					theCell.setCellStyle(minimumStyle);
				}
				// Column 7 holds the minimum, under the "Minimum" header of each class group, so
				// scenario values start at column 8. With an array size of 10 they fill columns 8
				// to 17.
				cell = 7;
				theCell = theRow.createCell(cell++);
				// Clearing sheets show the negated minimum and raw risks. The other sheets show
				// buying power effects.
				theCell.setCellValue(isCLEARING ? -pGroup.getRiskArray().getMinimum() : pGroup.getRiskArray().getMinBPEffect());
				// A worst loss index of -1 puts the highlight on the minimum cell. Otherwise the
				// scenario column at that index is highlighted.
				theCell.setCellStyle(pIndex == -1 ? groupHaircutStyle : minimumStyle);
			}

			cell = 8;
			for (int i = 0; i < pGroup.getRiskArray().getArraySize(); i++) {
				theCell = theRow.createCell(i + cell);
				theCell.setCellValue(isCLEARING ? pGroup.getRiskArray().getRisk(i) : pGroup.getRiskArray().getBPEffect(i));
				theCell.setCellStyle(pIndex == i ? groupHaircutStyle : minimumStyle);
			}

			for (String classGroupName : pGroup.getClassGroups()) {
				ClassGroup cGroup = pGroup.getClassGroup(classGroupName);
				int cGroupArraySize = cGroup.getRiskArray().getArraySize();
				Iterator<Component> components = cGroup.getComponents().iterator();
				// The first component is taken out ahead of the loop so that its security supplies
				// the underlying symbol and the scenario percentages. The while loop below starts
				// from this same component, so it is also printed as a data row.
				Component comp = components.hasNext() ? components.next() : null;
				Security underlyingSecurity = comp != null ? comp.getSecurity().getMainUnderlyingSecurity() : null;

				row++;
				theRow = sheet.createRow(row);
				cell = 0;

				theCell = theRow.createCell(cell++);
				theCell.setCellValue(underlyingSecurity.getSymbol());
				theCell.setCellStyle(headerStyle);

				theCell = theRow.createCell(cell);
				theCell.setCellValue("Underlying Price Moves");
				sheet.addMergedRegion(new CellRangeAddress(theRow.getRowNum(), theRow.getRowNum(), cell, cell + 3));
				theCell.setCellStyle(headerStyle);

				cell++;
				// The merged region covers columns 1 to 4. Columns 2 to 4 get blank cells with the
				// header style so the fill and borders show across the whole merged area.
				for (int i = cell; i < cell + 3; i++) {
					theCell = theRow.createCell(i);
					theCell.setCellValue("");
					theCell.setCellStyle(headerStyle);
				}

				// This moves the cursor to column 5, which puts the underlying price under "Price"
				// and the volatility under "Implied Volatility". A blank goes in column 7 and the
				// scenario prices start at column 8.
				cell += 3;
				theCell = theRow.createCell(cell++);
				// TIMS sheets use the closing price, the others the calculated price. NaN is
				// written as 0.
				double value = isTIMS ? underlyingSecurity.getClosingPrice() : comp.getUnderlyingCalculatedPrice(underlyingSecurity);
				theCell.setCellValue(Double.isNaN(value) ? 0.0 : value);
				theCell.setCellStyle(headerStyle);

				theCell = theRow.createCell(cell++);
				value = underlyingSecurity.getQuote() != null ? underlyingSecurity.getQuote().getImpliedVolatility() : Double.NaN;
				theCell.setCellValue(Double.isNaN(value) ? 0.0 : value);
				theCell.setCellStyle(headerStyle);

				theCell = theRow.createCell(cell++);
				theCell.setCellValue("");
				theCell.setCellStyle(minimumStyle);
				for (int i = 0; i < cGroupArraySize; i++) {
					theCell = theRow.createCell(i + cell);
					theCell.setCellValue(cGroup.getRiskArray().getPrice(i));
					// Integer division splits the scenarios into halves. With size 10, indices 0
					// to 4 are down and 5 to 9 are up. With size 11, indices 0 to 4 are down and 5
					// to 10 are up.
					theCell.setCellStyle(i < cGroupArraySize / 2 ? downStyle : upStyle);
				}
				row++;
				theRow = sheet.createRow(row);
				cell = 0;
				String[] headerTwoCells = new String[] { "Symbol", "C/P", "Series/Contract Date", "Strike", "Quantity", "Price", "Implied Volatility", "Minimum" };
				HSSFCellStyle[] headerTwoCellStyles = new HSSFCellStyle[] { headerStyle, headerStyle, headerStyle, headerStyle, headerStyle, headerStyle, headerStyle,
						minimumStyle };
				for (int i = cell; i < headerTwoCells.length; i++) {
					theCell = theRow.createCell(i);
					theCell.setCellValue(headerTwoCells[i]);
					theCell.setCellStyle(headerTwoCellStyles[i]);
				}

				cell += headerTwoCells.length;

				// The scenarios array is read up to cGroupArraySize entries, so it must be at
				// least that long.
				double[] scenarios = comp.getPmRequirement().getScenarios(isTIMS);
				for (int i = 0; i < cGroupArraySize; i++) {
					theCell = theRow.createCell(cell + i);
					// Percentage text, for example 0.05 becomes 5.0 and then "5.0%".
					theCell.setCellValue(DoubleMath.round(scenarios[i] * 100, 1) + "%");
					theCell.setCellStyle(i < cGroupArraySize / 2 ? downStyle : upStyle);
				}

				while (comp != null) {
					RiskArray rArray = cGroup.getComponentRiskArray(comp);
					row++;
					theRow = sheet.createRow(row);
					cell = 0;

					Security security = comp.getSecurity();

					theCell = theRow.createCell(cell++);
					theCell.setCellValue(security.getSymbol());
					theCell.setCellStyle(dataStyle);
					if (security instanceof Option) {
						Option option = (Option) security;
						theCell = theRow.createCell(cell++);
						theCell.setCellValue(option.getPutCallIndicator() == Option.PutCallIndicator.PUT ? "P" : "C");
						theCell.setCellStyle(dataStyle);
						theCell = theRow.createCell(cell++);
						theCell.setCellValue(option.getExpirationDate());
						theCell.setCellStyle(dateStyle);
						theCell = theRow.createCell(cell++);
						theCell.setCellValue(option.getStrikePrice());
						theCell.setCellStyle(dataStyle);
					} else if (security instanceof Equity) {
						theCell = theRow.createCell(cell++);
						theCell.setCellValue("");
						theCell.setCellStyle(dataStyle);
						theCell = theRow.createCell(cell++);
						theCell.setCellValue("");
						theCell.setCellStyle(dataStyle);
						theCell = theRow.createCell(cell++);
						theCell.setCellValue("");
						theCell.setCellStyle(dataStyle);
					}
					theCell = theRow.createCell(cell++);
					// Sells are written as negative quantities.
					theCell.setCellValue((comp.isBuy() ? 1 : -1) * comp.getSecurityQuantity());
					theCell.setCellStyle(dataStyle);

					double price = isTIMS ? security.getClosingPrice() : comp.getCalculatedPrice();
					if (Double.isNaN(price))
						price = 0d;
					theCell = theRow.createCell(cell++);
					theCell.setCellValue(price);
					theCell.setCellStyle(dataStyle);

					// Options on non-TIMS sheets use the calculated volatility. Every other case
					// uses the quote, and NaN becomes 0.
					double volatility = !isTIMS && (security instanceof Option) ? comp.getCalculatedIV()
							: security.getQuote() == null ? Double.NaN : security.getQuote().getImpliedVolatility();
					if (Double.isNaN(volatility))
						volatility = 0d;
					theCell = theRow.createCell(cell++);
					// Shown as a percentage, for example 0.2345 becomes 23.45 before rounding to
					// one place.
					theCell.setCellValue(DoubleMath.round(volatility * 100, 1));
					theCell.setCellStyle(dataStyle);

					theCell = theRow.createCell(cell++);
					theCell.setCellValue(isCLEARING ? -rArray.getMinimum() : rArray.getMinBPEffect());
					theCell.setCellStyle(minimumDataStyle);
					for (int i = 0; i < rArray.getArraySize(); i++) {
						theCell = theRow.createCell(i + cell);
						theCell.setCellValue(isCLEARING ? rArray.getRisk(i) : rArray.getBPEffect(i));
						theCell.setCellStyle(i < rArray.getArraySize() / 2 ? downDataStyle : upDataStyle);
					}
					comp = components.hasNext() ? components.next() : null;
				}

				row++;
				theRow = sheet.createRow(row);
				cell = 0;

				theCell = theRow.createCell(cell);
				// Descriptions are looked up by CUSIP. A CUSIP that is not in the map gives text
				// starting with "null".
				theCell.setCellValue(
						securitiesMap != null
								? securitiesMap.get(underlyingSecurity.getCusip()) + "(" + underlyingSecurity.getSymbol() + ")"
								: underlyingSecurity.getSymbol() + " - Class Group Total");
				// The label spans columns 0 to 6, so adding 7 puts the class total under
				// "Minimum".
				sheet.addMergedRegion(new CellRangeAddress(theRow.getRowNum(), theRow.getRowNum(), cell, cell + 6));
				theCell.setCellStyle(headerStyle);

				cell += 7;
				int cIndex = cGroup.getRiskArray().getWorstLossIndex();
				theCell = theRow.createCell(cell++);
				theCell.setCellValue(isCLEARING ? -cGroup.getRiskArray().getMinimum() : cGroup.getRiskArray().getMinBPEffect());
				theCell.setCellStyle(cIndex == -1 ? worstLossStyle : minimumStyle);
				for (int i = 0; i < cGroupArraySize; i++) {
					theCell = theRow.createCell(i + cell);
					theCell.setCellValue(isCLEARING ? cGroup.getRiskArray().getRisk(i) : cGroup.getRiskArray().getBPEffect(i));
					// The worst loss colour overrides the down/up split for that single column.
					theCell.setCellStyle(cIndex == i ? worstLossStyle : i < cGroupArraySize / 2 ? downStyle : upStyle);
				}
				log.debug("Worst Loss: " + cIndex);
				// A blank row separates class groups.
				row++;
				sheet.createRow(row);
			}
			row++;
			sheet.createRow(row);
		}

		// The summary receives the last row used. The legend is then placed from the row after it.
		summaryPortfolioManagementData(wb, sheet, row, currentAccount, format);
		printLegendInfo(wb, sheet, row + 1, format);
	}

	/**
	 * Writes the two colour legend entries in columns 8 to 10, using the same fills as the
	 * highlighted cells.
	 */
	private static void printLegendInfo(Workbook wb, Sheet sheet, int row, DataFormat format) {
		HSSFFont headerFont = (HSSFFont) wb.createFont();
		headerFont.setBold(true);
		headerFont.setColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
		HSSFCellStyle worstLossStyle = (HSSFCellStyle) wb.createCellStyle();
		HSSFCellStyle groupHaircutStyle = (HSSFCellStyle) wb.createCellStyle();
		decorateStyle(worstLossStyle, IndexedColors.YELLOW.getIndex(), headerFont, format);
		decorateStyle(groupHaircutStyle, IndexedColors.RED.getIndex(), headerFont, format);

		// Rows row and row + 1 must already exist, because getRow gives null for a row that was
		// never created.
		Row theRow = sheet.getRow(row);
		Cell theCell = theRow.createCell(8);
		theCell.setCellValue("Product Group Actual Haircut");
		theCell.setCellStyle(groupHaircutStyle);
		sheet.addMergedRegion(new CellRangeAddress(theRow.getRowNum(), theRow.getRowNum(), 8, 10));

		theRow = sheet.getRow(row + 1);
		theCell = theRow.createCell(8);
		theCell.setCellValue("Class Group Risk Haircut");
		theCell.setCellStyle(worstLossStyle);
		sheet.addMergedRegion(new CellRangeAddress(theRow.getRowNum(), theRow.getRowNum(), 8, 10));
	}

	/**
	 * This method is used as common style-method for all header and data cells.
	 * 
	 * @param cellStyle
	 *            Formatting style of the cell to be passed for styling.
	 * @param colorIndex
	 *            The background color of the cell.
	 * @param cellFont
	 *            The font type to be used for the cell.
	 * @param format
	 *            The decimal number format
	 */
	private static void decorateStyle(HSSFCellStyle cellStyle, short colorIndex, HSSFFont cellFont, DataFormat format) {
		cellStyle.setFillForegroundColor(colorIndex);
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cellStyle.setBorderBottom(BorderStyle.THIN);
		cellStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		cellStyle.setBorderLeft(BorderStyle.THIN);
		cellStyle.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyle.setBorderRight(BorderStyle.THIN);
		cellStyle.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyle.setBorderTop(BorderStyle.THIN);
		cellStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		cellStyle.setFont(cellFont);
		// Light green styles keep the default format, so symbols, quantities and dates are not
		// forced to two decimals. All other styles show, for example, 1234.5 as 1,234.50.
		if (colorIndex != IndexedColors.LIGHT_GREEN.getIndex())
			cellStyle.setDataFormat(format.getFormat("#,##0.00"));
	}

}
