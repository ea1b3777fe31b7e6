package util;

import com.mivirel.jasom.margins.service.domain.AbstractOption;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.FixedIncome;
import com.mivirel.jasom.margins.service.domain.Forex;
import com.mivirel.jasom.margins.service.domain.Futures;
import com.mivirel.jasom.margins.service.domain.FuturesOption;
import com.mivirel.jasom.margins.service.domain.MarketQuoteInterface;
import com.mivirel.jasom.margins.service.domain.MutualFund;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Relationship;
import com.mivirel.jasom.margins.service.domain.Requirement;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.SubAccount;
import com.mivirel.jasom.margins.service.domain.Underlying;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;

public class ExcelUtil {

	/**
	 * Applied by setCellValue to every Calendar value.
	 */
	private static CellStyle dateCellStyle;

	/**
	 * Constant names are written as the Type column and also fill its dropdown, so renaming one
	 * changes the sheet contents.
	 */
	enum TheSecurityType {
		Equity,
		MutualFund,
		FixedIncome,
		Option,
		Futures,
		FuturesOption,
		Forex
	}

	/**
	 * Column indices written below are hard-coded and must match this header order. Several
	 * columns are shared by type, e.g. 8 and 9 hold bond type and factor for fixed income but
	 * implied volatility and yield for options.
	 */
	private static void generateSecuritySheet(Sheet sheet, List<Security> securities) {
		int row = 0;
		int cell = 0;
		Row theRow = sheet.createRow(row++);
		theRow.createCell(cell++).setCellValue("Cusip");
		theRow.createCell(cell++).setCellValue("Type");
		theRow.createCell(cell++).setCellValue("Symbol");
		theRow.createCell(cell++).setCellValue("IsMarginable");
		theRow.createCell(cell++).setCellValue("ClosingPrice");
		theRow.createCell(cell++).setCellValue("Bid"); // Quote
		theRow.createCell(cell++).setCellValue("Ask");
		theRow.createCell(cell++).setCellValue("Last");
		theRow.createCell(cell++).setCellValue("BondType/IV");
		theRow.createCell(cell++).setCellValue("Factor/IY");
		theRow.createCell(cell++).setCellValue("Multiplier/ETF");
		theRow.createCell(cell++).setCellValue("OptionExceriseStyle");
		theRow.createCell(cell++).setCellValue("OptionType");
		theRow.createCell(cell++).setCellValue("PutCall/OTCBBN");
		theRow.createCell(cell++).setCellValue("Strike/VariableRate");
		theRow.createCell(cell++).setCellValue("ExpirationDate");
		theRow.createCell(cell++).setCellValue("UnderlyingCusip"); // Underlying
		theRow.createCell(cell++).setCellValue("SharePerContract");
		theRow.createCell(cell++).setCellValue("StrikePercentage");
		theRow.createCell(cell++).setCellValue("UnderlyingCusip");
		theRow.createCell(cell++).setCellValue("SharePerContract");
		theRow.createCell(cell++).setCellValue("StrikePercentage");
		theRow.createCell(cell++).setCellValue("UnderlyingCusip");
		theRow.createCell(cell++).setCellValue("SharePerContract");
		theRow.createCell(cell++).setCellValue("StrikePercentage");
		theRow.createCell(cell++).setCellValue("UnderlyingCusip");
		theRow.createCell(cell++).setCellValue("SharePerContract");
		theRow.createCell(cell++).setCellValue("StrikePercentage");
		theRow.createCell(cell++).setCellValue("UnderlyingCusip");
		theRow.createCell(cell++).setCellValue("SharePerContract");
		theRow.createCell(cell++).setCellValue("StrikePercentage");
		theRow.createCell(cell++).setCellValue("UnderlyingCusip");
		theRow.createCell(cell++).setCellValue("SharePerContract");
		theRow.createCell(cell++).setCellValue("StrikePercentage");
		theRow.createCell(cell++).setCellValue("UnderlyingCusip");
		theRow.createCell(cell++).setCellValue("SharePerContract");
		theRow.createCell(cell++).setCellValue("StrikePercentage");
		theRow.createCell(cell++).setCellValue("UnderlyingCusip");
		theRow.createCell(cell++).setCellValue("SharePerContract");
		theRow.createCell(cell++).setCellValue("StrikePercentage");
		theRow.createCell(cell++).setCellValue("CashInLieu"); // CashInLieu
		theRow.createCell(cell++).setCellValue("");
		theRow.createCell(cell++).setCellValue("");
		theRow.createCell(cell++).setCellValue("CashInLieu");
		theRow.createCell(cell++).setCellValue("");
		theRow.createCell(cell++).setCellValue("");
		theRow.createCell(cell++).setCellValue("CashInLieu");
		theRow.createCell(cell++).setCellValue("");
		theRow.createCell(cell++).setCellValue("");
		theRow.createCell(cell++).setCellValue("CashInLieu");
		theRow.createCell(cell++).setCellValue("");
		theRow.createCell(cell++).setCellValue("");
		theRow.createCell(cell++).setCellValue("CashInLieu");
		theRow.createCell(cell++).setCellValue("");
		theRow.createCell(cell++).setCellValue("");
		theRow.createCell(cell++).setCellValue("CashInLieu");
		theRow.createCell(cell++).setCellValue("");
		theRow.createCell(cell++).setCellValue("");
		theRow.createCell(cell++).setCellValue("CashInLieu");
		theRow.createCell(cell++).setCellValue("");
		theRow.createCell(cell++).setCellValue("");
		theRow.createCell(cell++).setCellValue("CashInLieu");
		theRow.createCell(cell++).setCellValue("InterestRate");
		theRow.createCell(cell++).setCellValue("SmileBase");
		theRow.createCell(cell++).setCellValue("SmileDelta1");
		theRow.createCell(cell++).setCellValue("SmileDelta2");
		theRow.createCell(cell++).setCellValue("PricePoint1");
		theRow.createCell(cell++).setCellValue("PricePoint2");
		theRow.createCell(cell++).setCellValue("PricePoint3");
		theRow.createCell(cell++).setCellValue("PricePoint4");
		theRow.createCell(cell++).setCellValue("PricePoint5");
		theRow.createCell(cell++).setCellValue("PricePoint6");
		theRow.createCell(cell++).setCellValue("PricePoint7");
		theRow.createCell(cell++).setCellValue("PricePoint8");
		theRow.createCell(cell++).setCellValue("PricePoint9");
		theRow.createCell(cell++).setCellValue("PricePoint10");
		theRow.createCell(cell++).setCellValue("NegativeEPR");
		theRow.createCell(cell++).setCellValue("PositiveEPR");
		theRow.createCell(cell++).setCellValue("MajorForex");
		theRow.createCell(cell++).setCellValue("IVCurveAlpha");
		theRow.createCell(cell++).setCellValue("IVCurveBeta");
		theRow.createCell(cell++).setCellValue("IVCurveRho");
		theRow.createCell(cell++).setCellValue("IVCurveMu");
		theRow.createCell(cell++).setCellValue("IVCurveSigma");
		theRow.createCell(cell++).setCellValue("IVCurveLowerLimit");
		theRow.createCell(cell++).setCellValue("IVCurveUpperLimit");

		// Sorted ascending by cusip, with null cusips last, because the order sheets find
		// securities with Excel LOOKUP on Security!$A:$A, which assumes the lookup column is
		// ascending. This sorts the caller's list in place.
		Collections.sort(securities, new Comparator<Security>() {

			public int compare(Security o1, Security o2) {
				String cusip1 = o1.getCusip();
				String cusip2 = o2.getCusip();
				if (cusip1 != null)
					if (cusip2 != null)
						return cusip1.compareTo(cusip2);
					else
						return -1;
				else if (cusip2 != null) return 1;
				else return 0;
			}
		});
		for(Security security : securities){
			theRow = sheet.createRow(row++);
			setCellValue(theRow, 0, security.getCusip());
			setCellValue(theRow, 2, security.getSymbol());
			// A missing marginable flag is written as "true".
			if (security.isMarginable() == null)
				setCellValue(theRow, 3, "true");
			else
				setCellValue(theRow, 3, security.isMarginable());
			setCellValue(theRow, 4, security.getClosingPrice());
			MarketQuoteInterface quote;
			if ((quote = security.getQuote()) != null) {
				setCellValue(theRow, 5, quote.getBid());
				setCellValue(theRow, 6, quote.getAsk());
				setCellValue(theRow, 7, quote.getLast());
				setCellValue(theRow,62, quote.getInterestRate());
				if (security instanceof AbstractOption) {
					setCellValue(theRow, 8, quote.getImpliedVolatility());
					setCellValue(theRow, 9, quote.getImpliedYield());
					setCellValue(theRow,63, quote.getIvSmileBase());
					setCellValue(theRow,64, quote.getIvSmileDelta1());
					setCellValue(theRow,65, quote.getIvSmileDelta2());
					setCellValue(theRow,79, quote.getIvCurveAlpha());
					setCellValue(theRow,80, quote.getIvCurveBeta());
					setCellValue(theRow,81, quote.getIvCurveRho());
					setCellValue(theRow,82, quote.getIvCurveMu());
					setCellValue(theRow,83, quote.getIvCurveSigma());
					setCellValue(theRow,84, quote.getIvCurveLowerLimit());
					setCellValue(theRow,85, quote.getIvCurveUpperLimit());
				}
			}
			if (security instanceof Equity) {
				setCellValue(theRow, 1, TheSecurityType.Equity);
				setCellValue(theRow, 10, ((Equity) security).getLeveragedETFMultiplier());
				setCellValue(theRow, 13, ((Equity) security).isOtc_bbn());
			} else if (security instanceof MutualFund) {
				setCellValue(theRow, 1, TheSecurityType.MutualFund);
			} else if (security instanceof FixedIncome) {
				setCellValue(theRow, 1, TheSecurityType.FixedIncome);
				FixedIncome fixedIncome = (FixedIncome) security;
				setCellValue(theRow, 8, fixedIncome.getBondType());
				setCellValue(theRow, 9, fixedIncome.getFactor());
				setCellValue(theRow, 15, fixedIncome.getMaturityDate());
				setCellValue(theRow, 14, fixedIncome.getVariableRate());
			} else if (security instanceof AbstractOption) {
				// An AbstractOption that is neither Option nor FuturesOption gets no Type cell.
				if (security instanceof Option) {
					setCellValue(theRow, 1, TheSecurityType.Option);
				}
				else if (security instanceof FuturesOption) {
					setCellValue(theRow, 1, TheSecurityType.FuturesOption);
				}
				AbstractOption<?> option = (AbstractOption<?>) security;
				setCellValue(theRow, 10, option.getOptionPremiumMultiplier());
				setCellValue(theRow, 11, option.getExerciseStyle());
				setCellValue(theRow, 12, option.getOptionType());
				setCellValue(theRow, 13, option.getPutCallIndicator());
				setCellValue(theRow, 14, option.getStrikePrice());
				setCellValue(theRow, 15, option.getExpirationDate());
				cell = 16;
				for(Underlying<?> underlying : option.getUnderlyings()){
					Security underlyingSecurity = underlying.getSecurity();
					// With no underlying security the cusip cell stays empty, but shares, strike
					// percentage and cash in lieu are still written.
					if (underlyingSecurity != null )
						setCellValue(theRow, cell, underlyingSecurity.getCusip());
					setCellValue(theRow, cell + 1, underlying.getSharesPerContract());
					setCellValue(theRow, cell + 2, underlying.getStrikePercentage());
					// Cash in lieu sits 24 columns after the underlying triple: underlying k (from
					// 0) writes its triple at 16+3k and its cash in lieu at 40+3k. The layout
					// holds eight underlyings; a ninth would land in the CashInLieu block and on
					// column 64.
					setCellValue(theRow, cell + 24, underlying.getCashInLieu());
					cell += 3;
				}
			} else if (security instanceof Futures) {
				setCellValue(theRow, 1, TheSecurityType.Futures);
				setCellValue(theRow, 10, ((Futures) security).getContractUnits());
				setCellValue(theRow, 15, security.getExpirationDate());
			} else if (security instanceof Forex) {
				setCellValue(theRow, 1, TheSecurityType.Forex);
				setCellValue(theRow, 78, ((Forex) security).isMajor());
			}
			// Price points fill columns 66 to 75. More than ten values would run into the EPR
			// columns, and for equities the EPR values written below then overwrite them.
			setCellArrayValues(theRow, 66, security.getProfitLossValues());
			// EPR values are written only for equities, and only after the price points.
			if (security instanceof Equity) {
				cell = 76;
				setCellValue(theRow, cell++, security.getNegativeEpr());
				setCellValue(theRow, cell++, security.getPositiveEpr());
			}
		}
	}

	private static void setCellArrayValues(Row row, int cell, double[] array) {
		if (array != null) {
			for(double value : array){
				setCellValue(row, cell++, value);
			}
		}
	}

	private static int generateOrderLine(Sheet sheet, int row, int cell, Order order,
			List<Security> securities) {
		int newRow = row;
		// An existing row is reused, keeping cells already written to the left of cell.
		Row theRow = sheet.getRow(newRow);
		if (theRow == null) {
			theRow = sheet.createRow(newRow);
		}
		Relationship relationship = order.getRelationship();
		// Relationship columns are filled only on the main order's row, so related orders don't
		// repeat them.
		if (relationship != null && relationship.getMainOrder() == order) {
			setCellValue(theRow, cell, relationship.getType());
			String ids = "";
			int i = 0;
			for(Order relatedOrder : relationship.getRelatedOrders()){
				if (i > 0) ids += ", ";
				ids += relatedOrder.getId();
				i++;
			}
			// Several ids are wrapped in braces, e.g. related ids 12 and 15 give "{12, 15}"; a
			// single id stays bare.
			if (i > 1) ids = "{" + ids + "}";
			setCellValue(theRow, cell + 1, ids);
		}
		setCellValue(theRow, cell + 2, order.getType());
		setCellValue(theRow, cell + 3, order.getCommissionFeesAmount());
		setCellValue(theRow, cell + 4, order.getId());
		setCellValue(theRow, cell + 5, order.getCreditDebitType());
		setCellValue(theRow, cell + 6, order.getCreditDebitAmount());
		setCellValue(theRow, cell + 7, order.getNetOrderAmount());
		// Column cell+28 comes just after the three requirement rates (cell+25 to cell+27) that
		// the security link writes.
		setCellValue(theRow, cell + 28, order.isConditional());
		// For Exchange and Exercise orders the instruction replaces the credit/debit type in
		// column cell+5.
		if (Order.OrderInstruction.Exchange == order.getInstruction() ||
		    Order.OrderInstruction.Exercise == order.getInstruction())  {
			setCellValue(theRow, cell + 5, order.getInstruction().toString());
		}
		for(OrderPart part : order.getOrderParts()){
			putSecurityInList(part.getSecurity(), securities);
			// POI rows count from 0 and Excel rows from 1, so incrementing first makes newRow the
			// Excel number of the row being written. The formulas then point at this part's own
			// cusip cell.
			newRow++;
			generateSecurityLink(part, theRow, newRow, cell + 8, cell + 15);
			setCellValue(theRow, cell + 10, part.getSubAccountType());
			setCellValue(theRow, cell + 11, part.getInstruction());
			setCellValue(theRow, cell + 12, part.getSecurityQuantity());
			setCellValue(theRow, cell + 13, part.getPrice());
			setCellValue(theRow, cell + 14, part.isPricePercentage());
			// Each following part gets a new row, so the last part leaves an empty row after it.
			theRow = sheet.createRow(newRow);
		}
		// Returns the next free row. A part-less order still takes one row; with parts, it is row
		// plus the part count.
		return newRow + (row == newRow ? 1 : 0);
	}

	/**
	 * Adds the security only if the list lacks it (by equals), along with its option underlyings
	 * or forex conversion pair. This goes one level deep; added underlyings and pairs don't bring
	 * their own.
	 */
	private static void putSecurityInList(Security security,
			List<Security> securities) {
		if (!securities.contains(security)) {
			securities.add(security);
			if (security instanceof AbstractOption) {
				for(Underlying<?> underlying : (List<Underlying<?>>) ((AbstractOption)security).getUnderlyings()) {
					Security underlyingsecurity = underlying.getSecurity();
					if (!securities.contains(underlyingsecurity))
						securities.add(underlyingsecurity);
				}
			} else if (security instanceof Forex) {
				Forex conversionPair = ((Forex) security).getConversionPair();
				if (conversionPair != null && !securities.contains(conversionPair))
					securities.add(conversionPair);
			}
		}
	}

	private static void generateSecurityLink(Component component, Row theRow, int row,
			int cell0, int cell) {
		Security security = component.getSecurity();
		setCellValue(theRow, cell0, security.getCusip());
		// Column letter of the cusip cell. 'A' + cell0 only gives a valid single letter for
		// columns 0 to 25, so the order's start column must stay at 17 or below.
		char cusipRow = (char) ('A' + cell0);
		theRow.createCell(cell0 + 1).setCellFormula("LOOKUP(" + cusipRow + row + ",Security!$A:$A,Security!$C:$C)");
		theRow.createCell(cell).setCellFormula("LOOKUP(" + cusipRow + row + ",Security!$A:$A,Security!$D:$D)");
		theRow.createCell(cell + 1).setCellFormula("LOOKUP(" + cusipRow + row + ",Security!$A:$A,Security!$E:$E)");
		theRow.createCell(cell + 2).setCellFormula("LOOKUP(" + cusipRow + row + ",Security!$A:$A,Security!$F:$F)");
		theRow.createCell(cell + 3).setCellFormula("LOOKUP(" + cusipRow + row + ",Security!$A:$A,Security!$G:$G)");
		theRow.createCell(cell + 4).setCellFormula("LOOKUP(" + cusipRow + row + ",Security!$A:$A,Security!$H:$H)");
		if (security instanceof AbstractOption) {
			theRow.createCell(cell + 6).setCellFormula("LOOKUP(" + cusipRow + row + ",Security!$A:$A,Security!$K:$K)");
			theRow.createCell(cell + 7).setCellFormula("LOOKUP(" + cusipRow + row + ",Security!$A:$A,Security!$N:$N)");
			theRow.createCell(cell + 8).setCellFormula("LOOKUP(" + cusipRow + row + ",Security!$A:$A,Security!$O:$O)");
			// Nested lookup: column Q holds the first underlying's cusip, and its closing price is
			// then read from column E.
			theRow.createCell(cell + 9).setCellFormula("LOOKUP(LOOKUP(" + cusipRow + row + ",Security!$A:$A,Security!$Q:$Q),Security!$A:$A,Security!$E:$E)");
		}
		else if (security instanceof Futures) {
			theRow.createCell(cell + 6).setCellFormula("LOOKUP(" + cusipRow + row + ",Security!$A:$A,Security!$K:$K)");
		}
		else if (security instanceof FixedIncome) {
			// Fixed income uses column J, which holds the bond factor on the Security sheet.
			theRow.createCell(cell + 5).setCellFormula("LOOKUP(" + cusipRow + row + ",Security!$A:$A,Security!$J:$J)");
		}
		Requirement requirement;
		if ((requirement = component.getRegTRequirement()) != null)
			setCellValue(theRow, cell + 10, requirement.getRate());
		if ((requirement = component.getMaintRequirement()) != null)
			setCellValue(theRow, cell + 11, requirement.getRate());
		if ((requirement = component.getSRORequirement()) != null)
			setCellValue(theRow, cell + 12, requirement.getRate());
	}

	private static int generateSubAccountLine(Sheet balanceSheet, int row, SubAccount subaccount) {
		// A null sub-account writes nothing and returns row unchanged.
		if (subaccount != null) {
			Row theRow = balanceSheet.createRow(row++);
			setCellValue(theRow, 0, subaccount.getSubAccountType());
			// Any exception from the total cash amount leaves column 1 empty; the other columns
			// are still written.
			try{
				setCellValue(theRow, 1, subaccount.getTotalCashAmount());
			}
			catch(Exception ex){}
			setCellValue(theRow, 2, subaccount.getSettledCashAmount());
			setCellValue(theRow, 3, subaccount.getUnsettledCashBuyAmount());
			setCellValue(theRow, 4, subaccount.getUnsettledCashSellAmount());
		}
		return row;
	}

    private static void setCellValue(Row theRow, int cell, Object object) {
        setCellValue(theRow, cell, object, null);
    }

    private static void setCellValue(Row theRow, int cell, Object object, CellStyle cellStyle) {
        // Null values and NaN doubles create no cell at all. Everything except Calendar is written
        // as text, including numbers and booleans.
        if (object != null && (!(object instanceof Double) || !((Double)object).isNaN())) {
            Cell theCell = theRow.createCell(cell);
            if (object instanceof Calendar){
                theCell.setCellValue((Calendar)object);
                theCell.setCellStyle(dateCellStyle);

            } else {
                theCell.setCellValue(object.toString());
                Class<?> theEnum = object.getClass();
                // Enum values get a dropdown listing every constant. An enum constant with its own
                // body has an anonymous subclass, so the enum is found through the enclosing class
                // instead.
                if (theEnum.isEnum()){
                    setValidation(theCell, theEnum.getEnumConstants());
                } else {
                    theEnum = theEnum.getEnclosingClass();
                    if (theEnum != null && theEnum.isEnum()) {
                        setValidation(theCell, theEnum.getEnumConstants());
                    }
                }
            }
            // An explicit style is applied last, so it replaces the date style on Calendar values.
            if (cellStyle != null) theCell.setCellStyle(cellStyle);
        }
    }

    private static void setValidation(Cell cell, Object[] objects) {
    	String[] list = new String[objects.length];
    	for(int i = 0; i < objects.length; i++){
    		list[i] = objects[i].toString();
    	}
    	DVConstraint constraint = DVConstraint.createExplicitListConstraint(list);

    	CellRangeAddressList regions = new CellRangeAddressList(cell.getRowIndex(), cell.getRowIndex(), cell.getColumnIndex(), cell.getColumnIndex());

    	HSSFDataValidation data_validation = new HSSFDataValidation(regions, constraint);

    	((HSSFSheet)cell.getSheet()).addValidationData(data_validation);
    }

	/**
	 * Writes tab-separated lines as text cells from the given row down. String.split drops
	 * trailing empty lines, and a "\r" before the newline stays in the last cell.
	 */
	private static void outputToSheet(Sheet sheet, int row, String result) {
		String[] lines = result.split("\n");
		for(String line : lines){
			Row theRow = sheet.createRow(row++);
			String[] cells = line.split("\t");
			int cell = 0;
			for(String text : cells){
				theRow.createCell(cell++).setCellValue(text);
			}
		}
	}
}
