package util;
import com.mivirel.jasom.margins.service.domain.AbstractOption;
import com.mivirel.jasom.margins.service.domain.Currency;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.FixedIncome;
import com.mivirel.jasom.margins.service.domain.Forex;
import com.mivirel.jasom.margins.service.domain.Futures;
import com.mivirel.jasom.margins.service.domain.FuturesOption;
import com.mivirel.jasom.margins.service.domain.MarginProcessResult;
import com.mivirel.jasom.margins.service.domain.MarketQuote;
import com.mivirel.jasom.margins.service.domain.MutualFund;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Relationship;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.SubAccount;
import com.mivirel.jasom.margins.service.domain.Underlying;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelUtil {

    enum Section { Account, Balance, SubAccount, Position, Order, Transaction, Values, Effect }
    
    public static enum AdditionalInfo {
        FUTURE_COMPONENT_ADDITIONAL_INFOS,
        INTRA_COMMODITY_RULES,
        INTER_COMMODITY_RULES,
        DELIVERY_CHARGE_RULES;
    }


	/**
	 * Reads one order row and any part rows below it, and returns the index of the last row
	 * consumed so the caller can continue after it. If the type column holds no known OrderType,
	 * nothing is read and the start row is returned.
	 */
	private static int populateOrder(Sheet sheet, int row, int cell, Order order, Map<String, Order> orders, Map<Order, String> relatedOrders, Map<String, Security> securities) {
    	int newRow = row;
        Row theRow = sheet.getRow(newRow);
		String typeString = getCellStringValue(theRow, cell+2);
		Order.OrderType type = null;
		try {
			type = Order.OrderType.valueOf(typeString);
		} catch (Exception e) {
			//ignore
		}
		if (type != null) {
            String orderID = getCellStringValue(theRow, cell+4);
            // The order is registered under its ID text before its fields are set. The Long parse
            // below throws on a non-numeric ID, after the map already holds it.
            orders.put(orderID, order);
    		// The relationship and the related order ID share one try block, so if the
    		// relationship type fails to parse, the related ID is not recorded either.
    		try {
                order.setRelationship(new Relationship(Relationship.Type.valueOf(getCellStringValue(theRow, cell)), order));
                relatedOrders.put(order, getCellStringValue(theRow, cell+1));
    		} catch (Exception e) {
    			//ignore
    		}
            order.setType(type);
            order.setCommissionFeesAmount(getCellDoubleValue(theRow, cell+3));
            order.setId(new Long(orderID));
            
    		String cellValue = getCellStringValue(theRow, cell+5);
            // Exchange and Exercise orders have no credit/debit type, so the credit/debit amount
            // column is skipped for them.
            if ("Exchange".equals(cellValue) || "Exercise".equals(cellValue)) {
                order.setInstruction(Order.OrderInstruction.valueOf(cellValue));
                order.setNetOrderAmount(getCellDoubleValue(theRow, cell+7));
            } else {
            	try {
                    order.setCreditDebitType(Order.CreditDebitType.valueOf(cellValue));
                    order.setCreditDebitAmount(getCellDoubleValue(theRow, cell+6));
                    order.setNetOrderAmount(getCellDoubleValue(theRow, cell+7));
            	} catch(Exception e) {
            		//ignore
            	}
            }
            
            order.setConditional(getCellBooleanValue(theRow,  cell+28));
            // order parts follow on rows with an empty type column
            typeString = null;
			while ((typeString == null) || "".equals(typeString)){
				String indicator = getCellStringValue(theRow, cell+11);
				OrderPart part = new OrderPart();
				if ("Buy".equalsIgnoreCase(indicator)) {
					part.setInstruction(OrderPart.BuySellIndicator.Buy);
				} else if ("Sell".equalsIgnoreCase(indicator)) {
					part.setInstruction(OrderPart.BuySellIndicator.Sell);
				} else {
					break;
				}
				part.setSecurity(securities.get(getCellStringValue(theRow, cell+8)));
				try {
					part.setSubAccount(SubAccount.SubAccountType.valueOf(getCellStringValue(theRow, cell+10)));
				} catch (Exception e) {
					//ignore
				}
				part.setSecurityQuantity(getCellDoubleValue(theRow, cell+12));
				part.setPrice(getCellDoubleValue(theRow, cell+13));
				part.setPricePercentage(getCellBooleanValue(theRow, cell+14));
				order.addOrderPart(part);
				newRow++;
				theRow = sheet.getRow(newRow);
				typeString = getCellStringValue(theRow, cell+2);
			}
			// The loop always ends one row past the last part row, so step back to it.
			newRow--;
		}
		// With no parts, newRow drops to row - 1. For example, from row 10 the loop breaks at
		// once, newRow becomes 9, and 10 is returned.
		return Math.max(row, newRow);
	}

	/**
	 * Returns null unless column 4 is Long or Short, so those rows are not positions.
	 */
	private static Position populatePosition(Row theRow, Map<String, Security> securities) {
		String indicator = getCellStringValue(theRow, 4);
		Position position = new Position();
		if ("Long".equalsIgnoreCase(indicator)) {
			position.setLongShortIndicator(Position.LongShort.Long);
		} else if ("Short".equalsIgnoreCase(indicator)) {
			position.setLongShortIndicator(Position.LongShort.Short);
		}
		if (position.getLongShortIndicator() != null) {
	        position.setSecurity(securities.get(getCellStringValue(theRow, 1)));
			try {
				position.setSubAccount(SubAccount.SubAccountType.valueOf(getCellStringValue(theRow, 3)));
			} catch(Exception e) {}
	        position.setSecurityQuantity(getCellDoubleValue(theRow, 5));
	        position.setCurrentDayPurchasedQuantity(getCellDoubleValue(theRow, 6));
	        position.setSettledQuantity(getCellDoubleValue(theRow, 7));
	        position.setUnsettledSellQuantity(getCellDoubleValue(theRow, 8));
	        position.setNonNegotiableQuantity(getCellDoubleValue(theRow, 9));
	        position.setAccruedInterest(getCellDoubleValue(theRow, 10));
	        position.setAgedQuantity(getCellDoubleValue(theRow, 24));
		} else {
			position = null;
		}
		return position;
	}

	/**
	 * Only the recognised types are built and stored in the map under their cusip. Any other type
	 * returns null and nothing is stored.
	 */
	private static Security populateSecurity(Row row, Map<String, Security> securities) {
		String type = getCellStringValue(row, 1);
		Security security = null;
		if ("Equity".equalsIgnoreCase(type)) {
			security = new Equity();
			((Equity)security).setLeveragedETFMultiplier(getCellDoubleValue(row, 10));
			((Equity)security).setOtc_bbn(getCellBooleanValue(row, 13));
		} else if ("MutualFund".equalsIgnoreCase(type)) {
			security = new MutualFund();
		} else if ("FixedIncome".equalsIgnoreCase(type)) {
			FixedIncome fixedIncome = new FixedIncome();
			try {
				fixedIncome.setBondType(FixedIncome.BondType.valueOf(getCellStringValue(row, 8)));
			} catch(Exception e) {}
			fixedIncome.setTBillFactor(getCellDoubleValue(row, 9));
			fixedIncome.setMaturityDate(getCellDateValue(row, 15));
			fixedIncome.setVariableRate(getCellBooleanValue(row, 14));
			security = fixedIncome;
		} else if ("Option".equalsIgnoreCase(type)) {
			Option option = new Option();
			populateOption(row, securities, option);
			security = option;
		} else if ("FuturesOption".equalsIgnoreCase(type)) {
			FuturesOption option = new FuturesOption();
			populateOption(row, securities, option);
			security = option;
		} else if ("Futures".equalsIgnoreCase(type)) {
			security = new Futures();
			((Futures)security).setContractUnits(getCellDoubleValue(row, 10));
			security.setExpirationDate(getCellDateValue(row, 15));
		} else if ("Forex".equalsIgnoreCase(type)) {
			Forex forex = new Forex();
			// Column 2 holds the currency pair. The first entry is the base currency and the
			// second is the term currency.
			Currency[] currencies = Currency.createCurrenciesByPair(getCellStringValue(row, 2));
			forex.setBaseCurrency(currencies[0]);
			forex.setTermCurrency(currencies[1]);
			forex.setSymbol(getCellStringValue(row, 2));
			forex.setMarginable(getCellBooleanValue(row, 3));
			forex.setClosingPrice(getCellDoubleValue(row, 4));
			Boolean isMajor = getCellBooleanValue(row, 78);
			if (isMajor != null) {
				forex.getBaseCurrency().setMajor(isMajor);
				forex.getTermCurrency().setMajor(isMajor);
			}
	        MarketQuote quote = new MarketQuote();
	        quote.setBid(getCellDoubleValue(row, 5));
	        quote.setAsk(getCellDoubleValue(row, 6));
	        quote.setLast(getCellDoubleValue(row, 7));
	        forex.setQuote(quote);
			security = forex;
		}
		if (security != null) {
	        security.setType(type);
	        security.setSymbol(getCellStringValue(row, 2));
	        security.setMarginable(getCellBooleanValue(row, 3));
	        security.setClosingPrice(getCellDoubleValue(row, 4));
	        MarketQuote quote = new MarketQuote();
	        quote.setBid(getCellDoubleValue(row, 5));
	        quote.setAsk(getCellDoubleValue(row, 6));
	        quote.setLast(getCellDoubleValue(row, 7));
	        quote.setInterestRate(getCellDoubleValue(row, 62));
	        if (security instanceof AbstractOption) {
	        	quote.setImpliedVolatility(getCellDoubleValue(row, 8));
	        	quote.setImpliedYield(getCellDoubleValue(row, 9));
	            quote.setIvSmileBase(getCellDoubleValue(row, 63));
	            quote.setIvSmileDelta1(getCellDoubleValue(row, 64));
	            quote.setIvSmileDelta2(getCellDoubleValue(row, 65));
	            quote.setIvCurveAlpha(getCellDoubleValue(row, 79));
	            quote.setIvCurveBeta(getCellDoubleValue(row, 80));
	            quote.setIvCurveRho(getCellDoubleValue(row, 81));
	            quote.setIvCurveMu(getCellDoubleValue(row, 82));
	            quote.setIvCurveSigma(getCellDoubleValue(row, 83));
	            quote.setIvCurveLowerLimit(getCellDoubleValue(row, 84));
	            quote.setIvCurveUpperLimit(getCellDoubleValue(row, 85));
	        }
	        security.setQuote(quote);
	        // Columns 66 to 75 hold profit/loss values. The existing values are kept when all ten
	        // cells are empty.
	        double[] values = getCellArrayValues(row, 66, 10);
	        if (values != null) {
	        	security.setProfitLossValues(values);
	        }
	        security.setNegativeEpr(getCellDoubleValue(row, 76));
	        security.setPositiveEpr(getCellDoubleValue(row, 77));
	        String cusip = getCellStringValue(row, 0);
	        security.setCusip(cusip);
	        securities.put(cusip, security);
		}
		return security;
	}

	/**
	 * Returns null when every cell is missing or non-numeric. Otherwise gaps stay 0.0: with only
	 * cells 66 and 68 set, the result is [v66, 0, v68, 0, ...].
	 */
	private static double[] getCellArrayValues(Row row, int cell, int size) {
		double[] values = null;
		for (int i=0; i< size; i++) {
			double value = getCellDoubleValue(row, cell+i);
			if (!Double.isNaN(value)) {
				if (values == null) {
					values = new double[size];
				}
				values[i] = value;
			}
		}
		return values;
	}

	/**
	 * Underlying securities must already be in the map, so their rows must come before the option
	 * row. An unknown cusip gives a null security, and that underlying is not added to the option.
	 */
	private static void populateOption(Row row, Map<String, Security> securities, AbstractOption<?> option) {
        option.setOptionPremiumMultiplier(getCellDoubleValue(row, 10));
        try {
            option.setExerciseStyle(Option.OptionExerciseStyle.valueOf(getCellStringValue(row, 11)));
        } catch (Exception e) {}
        try {
            option.setOptionType(Option.OptionType.valueOf(getCellStringValue(row, 12)));
        } catch (Exception e) {}
        try {
            option.setPutCallIndicator(Option.PutCallIndicator.valueOf(getCellStringValue(row, 13)));
        } catch (Exception e) {}
        option.setStrikePrice(getCellDoubleValue(row, 14));
        option.setExpirationDate(getCellDateValue(row, 15));
        String underlyingCusip = null;
        // Underlyings come in groups of three columns (cusip, shares per contract, strike
        // percentage), starting at 16, and end at the first absent cusip cell. Cash in lieu sits
        // 24 columns after each cusip: 40 for the first group, 43 for the second.
        int cell = 16;
        while ((underlyingCusip = getCellStringValue(row, cell)) != null) {
        	Security security = securities.get(underlyingCusip);
        	Underlying<?> underlying;
        	if (security instanceof Equity) {
        		Underlying<Equity> equityUnderlying = new Underlying<>();
        		((Option)option).addUnderlying(equityUnderlying);
        		underlying = equityUnderlying;
        	} else if (security instanceof Futures) {
        		Underlying<Futures> futuresUnderlying = new Underlying<>();
        		((FuturesOption)option).addUnderlying(futuresUnderlying);
        		underlying = futuresUnderlying;
        	} else {
        		underlying = new Underlying<>(); 
        	}
        	underlying.setSecurity(security);
        	// A blank or non-integer shares cell throws here.
        	underlying.setSharesPerContract(new Integer(getCellStringValue(row, cell+1)));
        	underlying.setStrikePercentage(getCellDoubleValue(row, cell+2));
        	underlying.setCashInLieu(getCellDoubleValue(row, cell+24));
        	cell = cell+3;
        }
	}

	/**
	 * Markers match without regard to case. Any other value leaves the current section unchanged,
	 * so data rows keep the last section seen.
	 */
	private static Section getSection(String value, Section section) {
		if ("BALANCES:".equalsIgnoreCase(value)) {
			section = Section.Values;
		} else if ("TRANSACTION EFFECTS:".equalsIgnoreCase(value)) {
			section = Section.Effect;
		} else if ("Test CASE#:".equalsIgnoreCase(value)) {
			section = Section.Account;
		} else if ("AccountBalance:".equalsIgnoreCase(value)) {
			section = Section.Balance;
		} else if ("SubAccount:".equalsIgnoreCase(value)) {
			section = Section.SubAccount;
		} else if ("Positions:".equalsIgnoreCase(value)) {
			section = Section.Position;
		} else if ("Orders:".equalsIgnoreCase(value)) {
			section = Section.Order;
		} else if ("Transaction:".equalsIgnoreCase(value)) {
			section = Section.Transaction;
		}
		return section;
	}

	/**
	 * Returns NaN for a missing cell or a text cell that does not parse as a number. Callers store
	 * the NaN as it is.
	 */
	private static double getCellDoubleValue(Row row, int cell) {
		double result = Double.NaN;
		Cell theCell = row == null ? null : row.getCell(cell); 
		if (theCell != null) {
			try {
				result = theCell.getNumericCellValue();
			} catch (IllegalStateException ISE) {
				try {
					result = Double.valueOf(theCell.getStringCellValue());
				} catch (NumberFormatException ISE2) {
					//ignore
				}
			}
		}
		return result;
	}
		
	private static String getCellStringValue(Row row, int cell) {
		String result = null;
		Cell theCell = row == null ? null : row.getCell(cell); 
		if (theCell != null) {
			try {
				result = theCell.getStringCellValue();
			} catch (IllegalStateException ISE) {
				// Numeric cells are truncated to an int, so 12345.7 is read as "12345". This is
				// how numeric cusips and IDs come back as text.
				int number = (int)theCell.getNumericCellValue();
				result = Integer.toString(number);
			}
		}
		return result;
	}

	private static Boolean getCellBooleanValue(Row row, int cell) {
		Boolean result = null;
		Cell theCell = row == null ? null : row.getCell(cell); 
		if (theCell != null) {
			try {
				result = theCell.getBooleanCellValue();
			} catch (IllegalStateException ISE) {
				try {
					// Any text other than "true", in any case, gives false. Null is returned only
					// when the cell is absent.
					result = Boolean.valueOf(theCell.getStringCellValue());
				} catch (IllegalStateException ISE2) {
					//ignore
				}
			}
		}
		return result;
	}

	/**
	 * Never returns null: a missing or non-date cell yields the current time. Milliseconds are
	 * cleared only when a date was read.
	 */
	private static Calendar getCellDateValue(Row row, int cell) {
		Calendar instance = Calendar.getInstance();
		Cell theCell = row == null ? null : row.getCell(cell); 
		if (theCell != null) {
			try {
				instance.setTime(theCell.getDateCellValue());
				instance.set(Calendar.MILLISECOND, 0);
			} catch (IllegalStateException ISE) {
				//ignore
			}
		}
		return instance;
	}

    public static Workbook populateOutputWorkbook(Workbook wb, MarginProcessResult result) {
        // Writes the result with no additional info sections.
        return ExcelUtil.populateOutputWorkbook(wb, result, Collections.<ExcelUtil.AdditionalInfo>emptyList());
    }

    public static Workbook populateOutputWorkbookWithAdditionInfos(Workbook wb, MarginProcessResult result) {
        // Writes the result with every AdditionalInfo section included.
        return ExcelUtil.populateOutputWorkbook(wb, result, Arrays.asList(AdditionalInfo.values()));
    }

}
