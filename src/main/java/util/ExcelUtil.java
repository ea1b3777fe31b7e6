/*
 * Moves margin test cases between spreadsheet workbooks and the margin domain model, in both
 * directions. Reading turns the Security sheet into a cusip-keyed map of securities. It then walks
 * the Balance and Transaction&Orders sheets row by row, switching section whenever column A holds
 * a header label, and builds a balance, transaction or rate request from what it found. Writing
 * first lays out the same sheets from a result's current account, so the saved workbook can be
 * read back as a test case. It then adds output values, transaction effects and one sheet per
 * strategy set, portfolio margin group, SPAN result or PNR result, replacing any sheet of the same
 * name. Cell reads and writes go through small helpers that turn blanks into null or NaN and store
 * values as text, and a static date style is shared between populateInputWorkbook and
 * setCellValue.
 */
package util;
import com.mivirel.jasom.margins.service.calculator.CalendarUtil;
import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.calculator.PNRResult;
import com.mivirel.jasom.margins.service.domain.AbstractOption;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.AdvisorAccount;
import com.mivirel.jasom.margins.service.domain.AdvisorAccountBalance;
import com.mivirel.jasom.margins.service.domain.CashTransaction;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Currency;
import com.mivirel.jasom.margins.service.domain.Effect;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.FixedIncome;
import com.mivirel.jasom.margins.service.domain.Forex;
import com.mivirel.jasom.margins.service.domain.Futures;
import com.mivirel.jasom.margins.service.domain.FuturesOption;
import com.mivirel.jasom.margins.service.domain.MarginAdvisorCalculationRequest;
import com.mivirel.jasom.margins.service.domain.MarginAdvisorRequest;
import com.mivirel.jasom.margins.service.domain.MarginAdvisorResult;
import com.mivirel.jasom.margins.service.domain.MarginBalanceRequest;
import com.mivirel.jasom.margins.service.domain.MarginProcessRequest;
import com.mivirel.jasom.margins.service.domain.MarginProcessResult;
import com.mivirel.jasom.margins.service.domain.MarginRateRequest;
import com.mivirel.jasom.margins.service.domain.MarginRateResult;
import com.mivirel.jasom.margins.service.domain.MarginRequest;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.MarginTransactionRequest;
import com.mivirel.jasom.margins.service.domain.MarketQuote;
import com.mivirel.jasom.margins.service.domain.MarketQuoteInterface;
import com.mivirel.jasom.margins.service.domain.MutualFund;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.OrderTransaction;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Relationship;
import com.mivirel.jasom.margins.service.domain.Requirement;
import com.mivirel.jasom.margins.service.domain.SPANRequirement;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.StockTransaction;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.domain.SubAccount;
import com.mivirel.jasom.margins.service.domain.Transaction;
import com.mivirel.jasom.margins.service.domain.Underlying;
import com.mivirel.jasom.margins.service.matching.StrategyGroupSet;
import com.mivirel.jasom.margins.service.matching.hierarchy.MarginHierarchy;
import com.mivirel.jasom.margins.service.riskbasedmargin.AbstractRiskArray;
import com.mivirel.jasom.margins.service.riskbasedmargin.ClassGroup;
import com.mivirel.jasom.margins.service.riskbasedmargin.ProductGroup;
import com.mivirel.jasom.margins.service.riskbasedmargin.RBHGroup;
import com.mivirel.jasom.margins.service.riskbasedmargin.RiskArray;
import com.mivirel.jasom.margins.service.riskbasedmargin.RiskBasedMarginingResult;
import com.mivirel.jasom.margins.service.spanmargin.CombinedCommodity;
import com.mivirel.jasom.margins.service.spanmargin.CommodityGroup;
import com.mivirel.jasom.margins.service.spanmargin.FuturesSymbolUtil;
import com.mivirel.jasom.margins.service.spanmargin.SPANMarginingResult;
import com.mivirel.jasom.margins.service.spanmargin.SPANRiskArray;
import com.mivirel.jasom.margins.service.spanmargin.SpreadChargeParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;

import util.common.appsecurity.SanitizationUtil;

/**
 * This class provides static utility methods that are called to dump
 * JaSOM-related data to an Excel workbook for analysis.
 * <p>
 * Writes margin results into a spreadsheet workbook, one named sheet per result type. The sheet
 * contents depend on the runtime type of the result passed in.
 * <p>
 * Builds portfolio margin sheets with shared colours and borders.
 */
public class ExcelUtil {
	
	/**
	 * Accepts files whose name ends in .xls in any letter case, so "Case.XLS" passes while
	 * "Case.xlsx" does not. Directories are judged by their name alone, like any other file.
	 */
	static class XLSFilter implements FileFilter {
		@Override
		public boolean accept(File name) {
			return name.getName().toLowerCase().endsWith(".xls");
		}
	}
	
	private final static Log log = LogFactory.getLog(ExcelUtil.class);
	/**
	 * Applied by setCellValue to every Calendar value; remade there for a workbook it does not
	 * belong to.
	 */
	private static CellStyle dateCellStyle;
		
	/**
	 * Expands a path into the workbook files to read. A directory yields its .xls entries in the
	 * order listFiles returns them. Anything else, including a path that does not exist, is
	 * returned as a one-element list and only fails later, when it is opened.
	 */
	public static List<File> readFile(String fileName) {
		final List<File>wbs = new ArrayList<File>();
		final File files = new File(fileName);
		final XLSFilter filter = new XLSFilter();
		
		if (files.isDirectory()) {
			File[] filelist = files.listFiles(filter);
			// listFiles returns null when the directory cannot be listed, which leaves the list
			// empty instead of failing.
			if (filelist!= null) {
				wbs.addAll(Arrays.asList(filelist));
			}
		}
		else {
			wbs.add(files);
		}
		
		return wbs;
	}
	
	/**
	 * Opens a workbook from disk and returns null, after logging, when the file is missing or
	 * cannot be parsed; read also turns a workbook with no Security sheet into null. Callers must
	 * check for null before handing the result to populateRequest.
	 */
	public static Workbook readFile(File file) {
		Workbook wb = null;
	
		try {
			wb = read(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			log.error("File Not Found: "+file.getName(),e);
		} catch (Exception e) {
			log.error("File Read Error: "+file.getName(),e);
		}
		
		return wb;
	}
	
	/**
	 * Same as the File overload, for a workbook held in memory; every failure is logged and
	 * becomes a null return.
	 */
	public static Workbook readFile(byte[] bytes) {
		Workbook wb = null;
	
		try {
			wb = read(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			log.error("Stream Read Error",e);
		}
				
		return wb;
	}
	
	/**
	 * Parses the stream with WorkbookFactory, which detects the file format itself, and closes the
	 * stream in every case through the finally block. A workbook without a sheet named "Security"
	 * is rejected by returning null, because populateRequest starts by reading that sheet without
	 * a null check.
	 */
	private static Workbook read(InputStream is) throws Exception {
		Workbook wb = null;
		
		try {
			wb = WorkbookFactory.create(is);
			if (wb.getSheet("Security") == null) {
				wb = null;
			}
		}
		finally {
			if (is != null) 
			is.close();
		}
		
		return wb;
	}
	
	/**
	 * Writes the workbook to the file, replacing its contents, and reports every failure only
	 * through the log. Messages built from the file name pass through sanitizeCRLF, so a name
	 * holding line breaks cannot split one log entry into several.
	 */
	public static void writeFile(Workbook wb, File file) {
		FileOutputStream fileOut = null;

		try {
			fileOut = new FileOutputStream(file);
			wb.write(fileOut);
		} catch (FileNotFoundException e) {
			log.error(SanitizationUtil.sanitizeCRLF("File Not Found: "+file.getName()),e);
		} catch (Exception e) {
			log.error(SanitizationUtil.sanitizeCRLF("File Write Error: "+file.getName()),e);
		} finally {
			// The stream is closed in finally even when the write failed; a close failure is
			// logged on its own, so it does not hide the earlier outcome.
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					log.error(SanitizationUtil.sanitizeCRLF("File Close Error: "+file.getName()),e);
				}
			}
		}

	}
	
	/**
	 * Sheet names for the account-level portfolio margin sheets. populatePortfolioMarginSheet and
	 * summaryPortfolioManagementData compare the sheet name with these same strings to choose TIMS
	 * or TDAC results, and clearing or customer values.
	 */
	private static final String SHEET_TIMS_CLEARING_PM  = "TIMS Clearing PM";
	private static final String SHEET_TIMS_CUSTOMER_PM = "TIMS Customer PM";
	private static final String SHEET_TDAC_CLEARING_PM = "TDAC Clearing PM";
	private static final String SHEET_TDAC_CUSTOMER_PM = "TDAC Customer PM";
		
	/**
	 * Sections of the Balance and Transaction&Orders sheets. getSection maps a header label in
	 * column A to one of these, and that section then applies to the rows below it.
	 */
	enum Section {Account,Balance,SubAccount,Position,Order,Transaction,Values,Effect};
	
	/**
	 * Request kind read from column 13 of the account row; only the exact text "Rate" selects
	 * Rate, and anything else, blank included, leaves Margin.
	 */
	enum TheRequestType {Margin,Rate}
	
	/**
	 * Names written in column A of the transaction row; populateRequest compares that text
	 * case-insensitively with Cash, Stock and Order.
	 */
	enum TheTransactionType {Cash,Stock,Order}
	
	/**
	 * Names written in the Type column of the Security sheet, which populateSecurity compares
	 * case-insensitively to choose the class to build.
	 */
	enum TheSecurityType {Equity,MutualFund,FixedIncome,Option,Futures,FuturesOption,Forex}
	
	/**
	 * Column offsets counted from an order's first column, the same offsets that populateOrder and
	 * generateOrderLine add to their cell argument. With the order starting at column 1, for
	 * example, the type sits in column 3 and the conditional flag in column 29.
	 */
	private final static int RELATED_ORDER_CELL = 1;
	private final static int ORDER_TYPE_CELL = 2;
	private final static int ORDER_COMISSION_CELL = 3;
	private final static int ORDER_ID_CELL = 4;
	private final static int ORDER_CREDIT_DEBIT_EXCHANGE_CELL = 5;
	private final static int ORDER_CREDIT_DEBIT_AMOUNT_CELL = 6;
	private final static int ORDER_NET_ORDER_AMOUNT_CELL = 7;
	private final static int ORDER_CUSIP_CELL = 8;
	private final static int ORDER_SUBACCOUNT_CELL = 10;
	private final static int ORDER_BUY_SELL_INDICATOR_CELL = 11;
	private final static int ORDER_QUANTITY_CELL = 12;
	private final static int ORDER_PRICE_CELL = 13;
	private final static int ORDER_PRICE_PERCENTAGE_CELL=14;
	private final static int ORDER_CONDITIONAL_FLAG_CELL=28;
	
	/**
	 * Builds a request from a workbook laid out as populateInputWorkbook writes it. Securities are
	 * read first because positions, transaction legs and order parts look them up by cusip. The
	 * Balance sheet then fills the account and the expected values, and the optional
	 * Transaction&Orders sheet adds one transaction and the open orders. Most enum and number
	 * cells are parsed inside empty catch blocks, so a bad value leaves its field at the default.
	 * expectedValues may be null, in which case the BALANCES rows are read but not kept.
	 */
	public static MarginProcessRequest populateRequest(Workbook wb,
			Map<AssertValue, List<Double>> expectedValues) {

		// Keyed by the cusip in column A of the Security sheet; a repeated cusip replaces the
		// security read earlier under it.
		Map<String, Security> securities = new HashMap<String, Security>();
		// Maps order id text to its order. It is filled as orders are read, so that related-order
		// ids can be resolved once every order is known.
		Map<String, Order> orders = new HashMap<String, Order>();
		// Maps each order that has a relationship to the raw related-id text from its row. These
		// are resolved only after both sheets are read, because an id may refer to an order
		// further down.
		Map<Order, String> relatedOrders = new HashMap<Order, String>();
		// Option rows are held back so that their underlying cusips are already in the map when
		// populateOption looks them up.
		List<Integer> optionRows = new ArrayList<Integer>();

		// The security a Rate request is built for: the first option row if any option exists,
		// otherwise the first row that produced a security.
		Security firstSecurity = null;

		TheRequestType requestType = TheRequestType.Margin;
		
		Sheet sheet = wb.getSheet("Security");
		// Row 0 holds the headers, so data starts at row 1. A missing row gives a null type and is
		// passed to populateSecurity, which returns null for it.
		for (int i = 1; i <= sheet.getLastRowNum(); i++) {
			Row row = sheet.getRow(i);

			String securityType = getCellStringValue(row, 1);
			if ("Option".equalsIgnoreCase(securityType) ||
			    "FuturesOption".equalsIgnoreCase(securityType)) {
				optionRows.add(Integer.valueOf(i));
				continue;
			}

			Security security = populateSecurity(row, securities);
			if (firstSecurity == null)
				firstSecurity = security;
		}

		// Second pass over the held-back option rows, in sheet order, now that every equity and
		// futures underlying is in the map.
		for (Iterator<Integer> i = optionRows.iterator(); i.hasNext();) {
			int optionRow = i.next().intValue();
			Security security = populateSecurity(sheet.getRow(optionRow),
					securities);
			// The first option replaces a non-option choice; later options leave it alone, because
			// the choice is then an AbstractOption.
			if (firstSecurity == null || !(firstSecurity instanceof AbstractOption)) 
				firstSecurity = security;
		}

		// The Balance sheet is read without a null check, so the workbook must contain it.
		sheet = wb.getSheet("Balance");

		// Current section. getSection keeps the previous value for rows whose column A is not a
		// header, so a section runs until the next header label. The same variable carries on into
		// the Transaction&Orders loop.
		Section section = null;


		Account account = new Account();
		// Defaults used when the account row leaves the matching column blank or unparseable.
		MarginRequest.Pricing pricing = MarginRequest.Pricing.PreviousDay;
		MarginHierarchy marginHierarchy = null;
		MarginBalanceRequest.PNRType pnrType = null;
		Calendar date = null;
		String cellStringValue;
		MarginTransactionRequest.MarginProcessingLevel marginProcessingLevel = null;
		// NaN marks an unset threshold, the same value getCellDoubleValue returns for a blank
		// cell.
		double eprLossThreshold = Double.NaN;
		Currency accountCurrency = null;

		Boolean intradaySPANMargin = null;
		// Becomes true once any open order is read, and is passed to the MarginBalanceRequest.
		boolean includesProjected = false;

		// Unlike the Security sheet, this loop starts at row 0, because the first header label
		// sits there.
		for (int i = 0; i <= sheet.getLastRowNum(); i++) {
			Row row = sheet.getRow(i);

			String type = getCellStringValue(row, 0);
			section = getSection(type, section);
			if (section == null)
				continue;
			switch (section) {
			// The account values sit on the row after the "Test CASE#:" label, so the index is
			// advanced to consume that row as well. Columns 1 to 18 hold, in order: id, office
			// code, market segment, account type, trading funds type, margin approval, option
			// level, day trade factor, the two include flags, pricing, hierarchy, request type,
			// PNR type, date, processing level, EPR threshold and currency.
			case Account:
				row = sheet.getRow(++i);
				account.setAccountID(getCellStringValue(row, 1));
				// The office code must read as an integer. getCellStringValue turns a numeric cell
				// such as 123.0 into "123", while a blank cell makes the Integer constructor throw
				// and leaves the code unset.
				try {
					account.setOfficeCode(new Integer(getCellStringValue(row,
							2)));
				} catch (Exception e) {
				}
				account.setMarketSegment(getCellStringValue(row, 3));
				account.setAccountType(getCellStringValue(row, 4));
				try {
					account.setTradingFundsType(Account.TradingFundsType
							.valueOf(getCellStringValue(row, 5)));
				} catch (Exception e) {
				}

				account.setMarginApproval(getCellBooleanValue(row, 6));
				try {
					account.setOptionLevelApproval(Account.OptionLevel
							.valueOf(getCellStringValue(row, 7)));
				} catch (Exception e) {

				}
				try {
					account.setDayTradeFactor(new Integer(getCellStringValue(
							row, 8)));
				} catch (Exception e) {
				}
				account.setIncludeLongOption(getCellBooleanValue(row, 9));
				account.setIncludeNonMarginable(getCellBooleanValue(row, 10));

				// Enum names must match exactly, since valueOf is case-sensitive; a blank or
				// misspelt cell keeps PreviousDay.
				try {
					pricing = MarginRequest.Pricing
							.valueOf(getCellStringValue(row, 11));
				} catch (Exception e) {
					// default.
				}

				try {
					marginHierarchy = MarginHierarchy
							.valueOf(getCellStringValue(row, 12));
				} catch (Exception e) {
				}

				// Compared case-sensitively, unlike the section labels, so "rate" still gives a
				// Margin request.
				cellStringValue = getCellStringValue(row, 13); 
				if ("Rate".equals(cellStringValue))
				{
					requestType=TheRequestType.Rate;
				}
				try {
					pnrType = MarginBalanceRequest.PNRType
							.valueOf(getCellStringValue(row, 14));
				} catch (Exception e) {
					// default.
				}

				// getCellDateValue falls back to the current time, so the request date is never
				// null, even when column 15 is blank.
				date = getCellDateValue(row, 15);
				try {
					marginProcessingLevel = MarginTransactionRequest.MarginProcessingLevel
							.valueOf(getCellStringValue(row, 16));
				} catch (Exception e) {
				}

				// A blank threshold stays NaN and is passed on unchanged to a balance request.
				eprLossThreshold = getCellDoubleValue(row, 17);
				// Currency setup and forex linking share one try block with an empty catch. An
				// exception while matching pairs therefore stops the remaining matching without
				// failing the whole read.
				try {
				  String accountCurr = getCellStringValue(row, 18);
				  // A blank currency column defaults the account to US dollars. Any other text is
				  // used as the code, with "$" appended to form the first constructor argument;
				  // for example, "CAD" gives "CAD$".
				  if (accountCurr == null || "".equals(accountCurr)) {
				    accountCurrency = new Currency("USD$", "USD", "US Dollars", false);
				    account.setAccountCurrency(accountCurrency);
				  } else {
				    accountCurrency=new Currency(accountCurr+"$",accountCurr,"",false);
                                          account.setAccountCurrency(accountCurrency);
				  }
                                   
				  Currency acctCurrency=account.getAccountCurrency();
				  // Links each forex pair that does not involve the account currency to a pair
				  // that converts one of its legs into that currency. This relies on the Security
				  // sheet having been read above, so that every Forex is already in the map.
				  for (Iterator<Security> securityiterator=securities.values().iterator(); securityiterator.hasNext();)
                                  {
                                    Security comp =securityiterator.next();
                                        if (comp instanceof Forex)
                                    {
                                    Forex forex=(Forex)comp;
                                    if (!forex.getBaseCurrency().equals(acctCurrency) && !forex.getTermCurrency().equals(acctCurrency))
                                    {
                                         //Needs conversion.
                                          for (Iterator<Security> securityiterator2=securities.values().iterator(); securityiterator2.hasNext();)
                                          {
                                               Security comp2 =securityiterator2.next();
                                                     if (comp2 instanceof Forex)
                                              {
                                                 Forex forex2=(Forex)comp2;
                                                 // A candidate matches when one side is the account
                                                 // currency and the other side equals either leg of
                                                 // the pair. With a USD account and a EUR/GBP pair,
                                                 // EUR/USD or USD/GBP matches, while USD/JPY does
                                                 // not. Every match is passed to setConversionPair,
                                                 // in HashMap iteration order.
                                                 if (
                                                    (forex2.getBaseCurrency().equals(acctCurrency)
                                                    && (forex2.getTermCurrency().equals(forex.getBaseCurrency()) || forex2.getTermCurrency().equals(forex.getTermCurrency())))
                                                    ||
                                                    forex2.getTermCurrency().equals(acctCurrency)
                                                    && (forex2.getBaseCurrency().equals(forex.getBaseCurrency())|| forex2.getBaseCurrency().equals(forex.getTermCurrency())))
                                                 {
                                                         forex.setConversionPair(forex2);
                                                 }
                                              }
                                        }
                                    }
                                }
                            }
                                   
				} catch (Exception e) {
				}

				// Resetting the section means the rows after the account row are ignored until the
				// next header label.
				section = null;
				break;
			// Reads the single values row under "AccountBalance:". Columns 1 to 8 map in order to
			// the setters below, and a blank cell gives NaN.
			case Balance:
				row = sheet.getRow(++i);
				AccountBalance balance = account.getAccountBalance();

				balance.setCashAvailableTradingWithMMF(getCellDoubleValue(row,
						1));
				balance.setCashAvailableWithdrawalWithMMF(getCellDoubleValue(
						row, 2));
				balance.setCashReceipts(getCellDoubleValue(row, 3));
				balance.setSmaAmount(getCellDoubleValue(row, 4));
				balance.setDayTradingBuyingPowerAmount(getCellDoubleValue(row,5));
				balance.setStartOfDayDayTradingBuyingPower(getCellDoubleValue(row,6));
				balance.setBuyingPowerAdjustment(getCellDoubleValue(row, 7));
				balance.setCashHold(getCellDoubleValue(row,8));
				section = null;
				break;
			// Stays active for every row until the next header. The header row itself, and any row
			// whose column A is not Cash, Margin or Short, gets no subaccount and is skipped. Each
			// matching row fills the subaccount returned by getSubAccountByType.
			case SubAccount:
				SubAccount subaccount = null;
				if ("Cash".equalsIgnoreCase(type)) // Cash
				{
					subaccount = account.getSubAccountByType(SubAccount.SubAccountType.Cash, true);
				} else if ("Margin".equalsIgnoreCase(type)) // Margin
				{
					subaccount = account.getSubAccountByType( SubAccount.SubAccountType.Margin, true);
				} else if ("Short".equalsIgnoreCase(type)) // Short
				{
					subaccount = account.getSubAccountByType(SubAccount.SubAccountType.Short, true);
				}
				if (subaccount != null) {
					subaccount.setTotalCashAmount(getCellDoubleValue(row, 1));
					subaccount.setSettledCashAmount(getCellDoubleValue(row, 2));
					subaccount.setUnsettledCashBuyAmount(getCellDoubleValue(row, 3));
					subaccount.setUnsettledCashSellAmount(getCellDoubleValue(row, 4));
				}
				break;
			// Every row in the Positions section, header included, goes through populatePosition.
			// That returns null unless column 4 says Long or Short, so the header and blank rows
			// add nothing.
			case Position:
				Position position = populatePosition(row, securities);
				if (position != null)					
					account.addPosition(position);
				break;
			// Rows whose column A is a name AssertValue.valueOf accepts record the expected
			// current and projected values from columns 1 and 2. The BALANCES header and other
			// labels either fail inside valueOf or yield null, and are skipped.
			case Values:
				try {
					AssertValue value;
					if ((value = AssertValue.valueOf(type)) != null) {
						List<Double> values = new ArrayList<Double>(2);
						values.add(Double.valueOf(getCellDoubleValue(row, 1)));
						values.add(Double.valueOf(getCellDoubleValue(row, 2)));
						
						if (expectedValues != null)
							expectedValues.put(value,values);
					}
				}
				catch (Exception e)
				{}
				break;
			}
		}

		// The Transaction&Orders sheet is optional; without it the request has no transaction and
		// no open orders.
		sheet = wb.getSheet("Transaction&Orders");
		Transaction transaction = null;
		if (sheet != null) {
			// Only the Transaction and Order sections act here, so a section carried over from the
			// Balance loop does nothing until this sheet's first header.
			for (int i = 0; i <= sheet.getLastRowNum(); i++) {
				Row row = sheet.getRow(i);

				String type = getCellStringValue(row, 0);
				section = getSection(type, section);
				if (section == null)
					continue;
				switch (section) {
				// The transaction sits on the row after the "Transaction:" label. Column A chooses
				// Cash, Stock or Order. Any other text creates no transaction, including the blank
				// cell that generateTransactionSheet leaves when there was none.
				case Transaction:
					row = sheet.getRow(++i);
					type = getCellStringValue(row, 0);
					if ("Cash".equalsIgnoreCase(type)) // Cash
					{
						transaction = new CashTransaction();
						((CashTransaction) transaction)
								.setCommissionFees(getCellDoubleValue(row, 2));
						try {
							((CashTransaction) transaction)
									.setSubAccountType(SubAccount.SubAccountType
											.valueOf(getCellStringValue(row, 3)));
						} catch (Exception e) {
						}
						((CashTransaction) transaction)
								.setIsRegulatoryDayTradeEffect(getCellBooleanValue(row, 4));
						((CashTransaction) transaction)
								.setIsSMAExempt(getCellBooleanValue(row, 5));
						((CashTransaction) transaction)
								.setPrincipalAmount(getCellDoubleValue(row, 7));
					} else if ("Stock".equalsIgnoreCase(type)) // Stock
					{
						transaction = new StockTransaction();
						// Commission is kept in a local because the net amount below is the
						// principal minus this commission.
						double commission = getCellDoubleValue(row, 2) ;
						((StockTransaction) transaction)
								.setCommissionFees(commission);
						((StockTransaction) transaction)
								.setIsRegulatoryDayTradeEffect(getCellBooleanValue(row, 4));
						((StockTransaction) transaction)
						        .setIsSMAExempt(getCellBooleanValue(row, 5));
						((StockTransaction) transaction)
						        .setTransactionPrice(getCellDoubleValue(row, 6));
						((StockTransaction) transaction)
						        .setIsOutGoing(getCellBooleanValue(row, 11));
						
						// Location columns are parsed with Integer.parseInt and are read only when
						// present; getCellStringValue gives "3" for a numeric 3.0.
						cellStringValue = getCellStringValue(row, 12);
						if (cellStringValue != null) { ((StockTransaction) transaction)
						        .setFromLocation(Integer.parseInt(cellStringValue)); }
						 cellStringValue = getCellStringValue(row, 13);
						if (cellStringValue != null) { ((StockTransaction) transaction) .setToLocation(Integer.parseInt(cellStringValue)); }
						 
						// Buy makes a Long position and Sell a Short one. Any other value leaves
						// the indicator null, and the transaction then has no position.
						String indicator = getCellStringValue(row, 9);
						Position position = new Position();
						if ("Buy".equalsIgnoreCase(indicator)) {
							position.setLongShortIndicator(Position.LongShort.Long);
						} else if ("Sell".equalsIgnoreCase(indicator)) {
							position.setLongShortIndicator(Position.LongShort.Short);
						}
						
						if (position.getLongShortIndicator() != null) 
						{
							position.setSecurity(securities.get(getCellStringValue(row, 8)));
							try {
								position.setSubAccount(SubAccount.SubAccountType.valueOf(getCellStringValue(row, 3)));
							} catch (Exception e) {
							}
							position.setSecurityQuantity(getCellDoubleValue(row, 10));
							((StockTransaction) transaction).setPosition(position);
						}

						// The net amount is set only when both numbers are present; for example,
						// principal 1000 with commission 5 gives 995. generateTransactionSheet
						// writes net plus commission back into column 7, so a round trip keeps the
						// principal.
						double principleAmount = getCellDoubleValue(row, 7);
						if (!(Double.isNaN(principleAmount) || Double.isNaN(commission)))
							((StockTransaction) transaction).setNetAmount(DoubleMath.sub(principleAmount, commission));
						
					} else if ("Order".equalsIgnoreCase(type)) // order
					{
						// The transaction's own order starts at column 14 of the transaction row.
						// Each further order on the rows below is read and registered in orders
						// and relatedOrders, but only the first is attached to the transaction.
						transaction = new OrderTransaction();
						Order ord = new Order();
						i = populateOrder(sheet, i, 14, ord, orders,relatedOrders, securities);
						if (ord.getType() != null) {
							((OrderTransaction) transaction).setOrder(ord);
							
							// Reads order after order until populateOrder finds a row without a
							// valid order type; i then points at the last row consumed.
							while (true) {
								ord = new Order();
								i = populateOrder(sheet, i + 1, 14, ord, orders, relatedOrders, securities);
								if (ord.getType() == null) {
									i--; // that row holds no order: the section loop reads it (e.g. "Orders:" on row 8)
									break;
								}
							}
						}
					}
					// Column 1 holds the TransactionType name for every kind of transaction; a
					// blank or unknown value leaves it unset.
					if (transaction != null) {
						  try { transaction.setTransactionType(Transaction.TransactionType.valueOf(getCellStringValue(row, 1)));
                                                } catch (Exception e) {
						 }
                                          }
					
					// Resetting the section makes the later rows idle until the "Orders:" header.
					section = null;
					break;
				// Every row from the "Orders:" header onward is tried as an order starting at
				// column 1. The header row's type cell reads "Type", which is no OrderType, so
				// that row is skipped. populateOrder returns the last row of each order's parts,
				// so the loop continues after them.
				case Order:
					Order order = new Order();
					i = populateOrder(sheet, i, 1, order, orders, relatedOrders,securities);
					if (order.getType() != null) {
						account.addOrder(order);
						includesProjected = true;
					}
					break;
				}
			}
		}

		// Runs after both sheets, so that ids referring to orders further down, or to transaction
		// orders, resolve. A braced list such as "{11, 12}" is split on commas and each id
		// trimmed; any other text is taken as a single id.
		for (Iterator<Entry<Order, String>> j = relatedOrders.entrySet().iterator(); j.hasNext();) {
			Entry<Order, String> entry = j.next();
			Relationship relationship = entry.getKey().getRelationship();
			if (entry.getValue() == null)
				continue; // a relationship type without related IDs
			String ids = entry.getValue().trim();
			if (ids.startsWith("{") && ids.endsWith("}")) {
				ids = ids.substring(1, ids.length() - 1);
				String[] allId = ids.split(",");
				for (String id : allId)
					relationship.addRelatedOrders(orders.get(id.trim()));
			} else {
				relationship.addRelatedOrders(orders.get(ids));
			}
		}

		// A Margin request becomes a balance request when the sheets held no transaction, and a
		// transaction request otherwise. A Rate request takes only the account and firstSecurity,
		// ignoring any transaction and the projected flag.
		MarginProcessRequest request = null;
		if (requestType == TheRequestType.Margin) {
			if (transaction == null) {
				log.debug("Building a MarginBalanceRequest");
				request = new MarginBalanceRequest(account, includesProjected,pricing);
				((MarginBalanceRequest) request).setPNRType(pnrType);
				((MarginBalanceRequest) request)
						.setEPRLossThreshold(eprLossThreshold);

			} else {
				log.debug("Building a MarginTransactionRequest");
				request = new MarginTransactionRequest(account, transaction,pricing);
				    ((MarginTransactionRequest) request).setMarginProcessingLevel(marginProcessingLevel);
			}

			((MarginRequest) request).setMarginHierarchy(marginHierarchy);

		} else {
			log.debug("Building a MarginRateRequest");
			request = new MarginRateRequest(account, firstSecurity);
		}
		// Applied to every request kind. It holds the sheet's date or, for a blank cell, the time
		// of reading.
		request.setRequestDate(date);
		return request;
	}


    /**
     * Optional SPAN detail sections. populateOutputWorkbookWithAdditionInfos requests all four,
     * and each SPAN detail helper checks shouldIncludeAdditionalInfo before writing its part.
     */
    public static enum AdditionalInfo {
        FUTURE_COMPONENT_ADDITIONAL_INFOS,
        INTRA_COMMODITY_RULES,
        INTER_COMMODITY_RULES,
        DELIVERY_CHARGE_RULES;
    }


	/**
	 * Reads one order starting at the given row, with every column counted from cell: 14 inside a
	 * transaction row, 1 in the Orders section. Returns the index of the last row consumed, never
	 * less than row, so callers can continue at the next row. A row whose type column is not an
	 * OrderType name leaves the order untouched and returns row.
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
		// The id column must parse as a long. The order is registered under its id text before the
		// relationship is read.
		if (type != null) {
            String orderID = getCellStringValue(theRow, cell+4);
            orders.put(orderID, order);
    		// A blank or unknown relationship type throws inside valueOf, so neither a
    		// relationship nor a related-id entry is recorded. A valid type records the related-id
    		// text as read.
    		try {
                order.setRelationship(new Relationship(Relationship.Type.valueOf(getCellStringValue(theRow, cell)), order));
                relatedOrders.put(order, getCellStringValue(theRow, cell+1));
    		} catch (Exception e) {
    			//ignore
    		}
            order.setType(type);
            order.setCommissionFeesAmount(getCellDoubleValue(theRow, cell+3));
            order.setId(new Long(orderID));
            
    		// Exchange and Exercise go in the credit/debit column as order instructions and then
    		// carry no credit/debit amount. Any other value is tried as a CreditDebitType, and a
    		// failure there skips both amounts and the net amount.
    		String cellValue = getCellStringValue(theRow, cell+5);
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
			// The first pass reads a part from the order's own row. Each later row continues the
			// order while its type column is blank, and the loop also stops at the first row
			// without Buy or Sell, such as a blank row.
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
				// Moves to the next row before testing it. getRow may return null there, which the
				// cell helpers treat as empty.
				newRow++;
				theRow = sheet.getRow(newRow);
				typeString = getCellStringValue(theRow, cell+2);
			}
			// Steps back from the row that ended the loop to the last row that held a part. For an
			// order on row 10 with parts on rows 10 and 11, the loop stops at 12 and 11 is
			// returned. An order with no part would give 9, which Math.max lifts back to 10.
			newRow--;
		}
		return Math.max(row, newRow);
	}

	/**
	 * Turns one Positions row into a position, or returns null when column 4 is not Long or Short
	 * in any letter case. The security comes from the cusip in column 1, so an unknown cusip
	 * leaves it null. Quantities come from columns 5 to 10 and the aged quantity from column 24,
	 * with blanks giving NaN.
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
	 * Builds a security from a Security sheet row, choosing the class by the Type column, and
	 * registers it under its cusip. Several columns change meaning by type, matching the combined
	 * headers generateSecuritySheet writes. Column 8 holds bond type or implied volatility, 9 the
	 * T-bill factor or implied yield, 10 a multiplier or contract units, 13 the OTC flag or
	 * put/call, and 14 the variable-rate flag or strike. An unrecognised type returns null and
	 * registers nothing.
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
			// Currency.createCurrenciesByPair splits the pair text in the Symbol column into base
			// and term currencies. Column 78 marks both currencies as major or not, and a blank
			// cell leaves them unchanged.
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
		// Common fields for every type. For Forex this replaces the symbol, flags, price and quote
		// set above with a new quote that carries the same bid, ask and last, plus the interest
		// rate from column 62.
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
	        // Option quotes also carry implied volatility and yield, and the smile and curve
	        // parameters from columns 63 to 65 and 79 to 85.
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
	        // Columns 66 to 75 hold up to ten profit/loss values; setProfitLossValues is not
	        // called when all ten are blank.
	        double[] values = getCellArrayValues(row, 66, 10);
	        if (values != null) {
	        	security.setProfitLossValues(values);
	        }
	        security.setNegativeEpr(getCellDoubleValue(row, 76));
	        security.setPositiveEpr(getCellDoubleValue(row, 77));
	        // The cusip in column A is the key that every position, transaction leg and order part
	        // uses to find this security.
	        String cusip = getCellStringValue(row, 0);
	        security.setCusip(cusip);
	        securities.put(cusip, security);
		}
		return security;
	}

	/**
	 * Reads size consecutive numeric cells and returns null when every one is blank or
	 * non-numeric. Otherwise the array has all size slots, and blank cells stay 0.0. With only the
	 * third of ten cells holding 5, for example, the result is [0, 0, 5, 0, 0, 0, 0, 0, 0, 0].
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
	 * Fills the option fields from columns 10 to 15, then reads underlyings in groups of three
	 * from column 16 (cusip, shares per contract, strike percentage) until a group's cusip cell is
	 * empty. Each group's cash-in-lieu value lies 24 columns to the right, so the first group's is
	 * in column 40 and the second's in 43, as generateSecuritySheet lays them out.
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
        int cell = 16;
        while ((underlyingCusip = getCellStringValue(row, cell)) != null) {
        	Security security = securities.get(underlyingCusip);
        	Underlying<?> underlying;
        	// An equity underlying is attached by casting the option to Option, and a futures
        	// underlying by casting it to FuturesOption. For any other security, or a cusip not in
        	// the map, the Underlying is filled in but added to neither.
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
        	// Shares per contract must be an integer; a numeric 100.0 reads as "100".
        	underlying.setSharesPerContract(new Integer(getCellStringValue(row, cell+1)));
        	underlying.setStrikePercentage(getCellDoubleValue(row, cell+2));
        	underlying.setCashInLieu(getCellDoubleValue(row, cell+24));
        	cell = cell+3;
        }
	}

	/**
	 * Returns the section named by a header label in column A, compared ignoring case. Any other
	 * value, null included, returns the section passed in, which is what lets a section cover all
	 * rows below its header. BALANCES: and TRANSACTION EFFECTS: are the labels
	 * populateInputWorkbook and populateOutputWorkbook write.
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
	 * Reads a number, accepting both numeric cells and text that Double.valueOf parses, so the
	 * text "12.5" that setCellValue writes reads back as 12.5. A missing row or cell, or text that
	 * does not parse such as an empty string, gives NaN.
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
		
	/**
	 * Reads text, or converts a numeric cell by truncating it to an int, so both 12.0 and 12.7
	 * become "12". A missing row or cell gives null, while an existing blank cell gives an empty
	 * string.
	 */
	private static String getCellStringValue(Row row, int cell) {
		String result = null;
		Cell theCell = row == null ? null : row.getCell(cell); 
		if (theCell != null) {
			try {
				result = theCell.getStringCellValue();
			} catch (IllegalStateException ISE) {
				int number = (int)theCell.getNumericCellValue();
				result = Integer.toString(number);
			}
		}
		return result;
	}

	/**
	 * Reads a boolean cell, or parses text with Boolean.valueOf, so "TRUE" or "true" gives true
	 * and any other text gives false. A numeric cell makes both reads fail and yields null, as
	 * does a missing row or cell.
	 */
	private static Boolean getCellBooleanValue(Row row, int cell) {
		Boolean result = null;
		Cell theCell = row == null ? null : row.getCell(cell); 
		if (theCell != null) {
			try {
				result = theCell.getBooleanCellValue();
			} catch (IllegalStateException ISE) {
				try {
					result = Boolean.valueOf(theCell.getStringCellValue());
				} catch (IllegalStateException ISE2) {
					//ignore
				}
			}
		}
		return result;
	}

	/**
	 * Never returns null: a missing, blank or non-date cell yields the current time. Milliseconds are
	 * cleared only when a date was read.
	 */
	private static Calendar getCellDateValue(Row row, int cell) {
		Calendar instance = Calendar.getInstance();
		Cell theCell = row == null ? null : row.getCell(cell); 
		// A numeric cell is read by getDateCellValue as a spreadsheet date serial, and its value
		// replaces the current time set above.
		if (theCell != null && theCell.getCellType() != CellType.BLANK) {
			try {
				instance.setTime(theCell.getDateCellValue());
				instance.set(Calendar.MILLISECOND, 0);
			} catch (IllegalStateException ISE) {
				//ignore
			}
		}
		return instance;
	}

    /**
     * Writes the output with no optional SPAN sections.
     */
    public static Workbook populateOutputWorkbook(Workbook wb, MarginProcessResult result) {
        return ExcelUtil.populateOutputWorkbook(wb, result, Collections.<ExcelUtil.AdditionalInfo>emptyList());
    }

    /**
     * Writes the output with all four optional SPAN sections.
     */
    public static Workbook populateOutputWorkbookWithAdditionInfos(Workbook wb, MarginProcessResult result) {
        return ExcelUtil.populateOutputWorkbook(wb, result, Arrays.asList(AdditionalInfo.values()));
    }

	/**
	 * Dispatches on the result's runtime type. Margin results go to the full balance output; rate
	 * and advisor results each get a single sheet that replaces any sheet of the same name; any
	 * other type returns null. A null workbook makes a new HSSF workbook for rate and advisor
	 * results.
	 */
	private static Workbook populateOutputWorkbook(Workbook wb, MarginProcessResult result, List<AdditionalInfo> additionalInfos) {
		if (result instanceof MarginResult) {
			return populateOutputWorkbook(wb, (MarginResult) result, additionalInfos);
		}
		if (result instanceof MarginRateResult) {
			if (wb == null) {
				wb = new HSSFWorkbook();
			} else {
				int index = wb.getSheetIndex("Rate");
				if (index != -1) {
					wb.removeSheetAt(index);
				}
			}
			// Seven label/value rows in columns A and B, from ID down to the upper rate.
			Sheet sheet = wb.createSheet("Rate");
			sheet.setDefaultColumnWidth(16);
			MarginRateResult rResult = (MarginRateResult) result;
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
				int index = wb.getSheetIndex("Advisor");
				if (index != -1) {
					wb.removeSheetAt(index);
				}
			}
			Sheet sheet = wb.createSheet("Advisor");
			sheet.setDefaultColumnWidth(16);
			// A null advisor account writes no balance table, leaving row 0 blank above the
			// account id list.
			AdvisorAccount account = ((MarginAdvisorResult) result).getAdvisorAccount();
			int row = 0;
			if (account != null) {
				AdvisorAccountBalance cashAccountBalance = account.getCashAccountBalance();
				AdvisorAccountBalance twoXEquityAccountBalance = account.getTwoXEquityAccountBalance();
				AdvisorAccountBalance marginAccountBalance = account.getMarginAccountBalance();
				AdvisorAccountBalance dayTradeAccountBalance = account.getDayTradeAccountBalance();
	
				// Each following row holds one balance figure, labelled in column A, for the cash,
				// 2x equity, margin and day-trade balances in columns 1 to 4, in that order. A NaN
				// figure leaves its cell empty through setCellValue. All four balance objects must
				// exist.
				Row theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "Type");
				setCellValue(theRow, 1, "Cash");
				setCellValue(theRow, 2, "2xEquity");
				setCellValue(theRow, 3, "Margin");
				setCellValue(theRow, 4, "DayTrade");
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
			// Each account id from the result gets its own row in column A beneath this label.
			theRow = sheet.createRow(row++);
			theRow.createCell(0).setCellValue("Account IDs");
			for (String id : ((MarginAdvisorResult) result).getAccountIDs()) {
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, id);
			}
			return wb;
		}
		return null;
	}

    // Fills the balance sheet with account values and transaction effects, and adds the
    // portfolio margin information to a workbook.

    private static Workbook populateOutputWorkbook(Workbook wb, MarginResult result, List<AdditionalInfo> additionalInfos) {
        // Without a workbook, the input layout is built from the result first, so the scan below
        // finds the BALANCES section and the assert labels that populateInputWorkbook wrote.
        if (wb == null) {
            wb = populateInputWorkbook(result);
        }
        // The Balance sheet must exist; a workbook from another source needs one.
        Sheet sheet = wb.getSheet("Balance");
        Account currentAccount = result.getCurrentAccount();
        // Without a current account nothing is added, and a workbook made just above then holds
        // only empty Balance and Security sheets.
        if (currentAccount == null) {
            return wb;
        }
        AccountBalance currentBalance = currentAccount.getAccountBalance();
        Account projectedAccount = result.getProjectedAccount();
        AccountBalance projectedBalance = projectedAccount == null ? null : projectedAccount.getAccountBalance();

        Section section = null;
        // Default start for the effects block, one blank row after the last used row, used when
        // the sheet has no TRANSACTION EFFECTS: header.
        int row = sheet.getLastRowNum() + 2;

        // Adding outputs and deals with effects rows
        for (Row theRow : sheet) {

            String sCellValue = getCellStringValue(theRow, 0);
            section = getSection(sCellValue, section);

            // Inside BALANCES, every row whose column A names an AssertValue gets the current
            // output in column 3 and the projected output in column 4, beside the expected values
            // in columns 1 and 2.
            if (section == Section.Values) {
                try {
                    AssertValue value;
                    if ((value = AssertValue.valueOf(sCellValue)) != null) {
                        try {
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
                // Reaching the effects header places the output just beneath it and ends the scan,
                // so rows after it are not treated as BALANCES rows.
                row = theRow.getRowNum() + 1;
                break;
            }
        }

        // Create the transaction effect output if this is a trade transaction
        Transaction transaction = result.getTransaction();
        // Only a result with a transaction writes effects. If the scan never reached an effects
        // header, one is written first at the default position.
        if (transaction != null) {
            Effect effect = transaction.getEffect();
            double d = 0;
            Row theRow = sheet.createRow(row++);
            if (section != Section.Effect) {
                theRow.createCell(0).setCellValue("TRANSACTION EFFECTS:");
                theRow = sheet.createRow(row++);
            }

            // Each effect that has a number is written as a label/value pair on the current row,
            // and a fresh row is made after it. NaN effects are skipped, so the block has no gaps
            // and ends with one empty row.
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

        // Strategy sheets are written only when the result has the matching set, each replacing a
        // sheet of the same name.
        populateStrategySheet(wb, "Current Strategy", result.getCurrentMatches());
        populateStrategySheet(wb, "Projected Strategy", result.getProjectedMatches());

        // Create the Portfolio Margin output sheet if there's any
        if (currentBalance.getTDACPMResult() != null) {
            // Three sheets per TDAC portfolio margin result, one per risk group;
            // populatePortfolioMarginSheet writes nothing for a null group.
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
        // SPAN sheets for both accounts rely on populateSPANMarginSheet skipping a null result, so
        // only the projected balance itself is checked.
        if (projectedBalance != null) {
            populateSPANMarginSheet(wb, "Projected SPAN Margin", projectedBalance.getSPANResult(), additionalInfos);
        }

        // Retrieving EPR result from the account
        if (currentBalance.getEPRResult() != null) {
            // Only the sticky-strike group of the EPR result is written.
            populatePortfolioMarginSheet(wb, "EPR Loss Sticky Strike", currentBalance.getEPRResult().getStickyStrikeGroup());
        }

        // Retrieving PNR result from the account
        if (currentAccount.getPNRResult() != null) {
            populatePNRSheet(wb, "PNR", currentAccount.getPNRResult());
        }

        return wb;
    }

    /**
     * Adds the detailed portfolio margin sheets to an existing workbook, for accounts whose
     * trading funds type is PortfolioMargining. The current account gets TIMS clearing and
     * customer sheets when it has a TIMS result, and TDAC sheets plus the three group sheets when
     * it has a TDAC result. The projected account gets only the group sheets. securitiesMap, keyed
     * by cusip, supplies the class-group total labels.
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

	/**
	 * Writes one detailed portfolio margin sheet for the current account, replacing any sheet of
	 * that name. The name decides both the data source, TIMS or TDAC, and the figures: clearing
	 * sheets show risk values and the negated minimum, while customer sheets show buying-power
	 * effects and the minimum buying-power effect. Each product group gets a summary row, then
	 * each class group gets a price header, a scenario header, one row per component and a total
	 * row. The account summary and legend follow.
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

		dateStyle.setDataFormat(createHelper.createDataFormat().getFormat("mm/dd/yyyy"));

		// Print Product Groups
		int row = 0, cell = 0;
		Row theRow;
		Cell theCell;
		// TIMS sheets read the TIMS result and show closing prices and quote volatilities; any
		// other name reads the TDAC result.
		boolean isTIMS = "TIMS Clearing PM".equals(name) || "TIMS Customer PM".equals(name);
		// Clearing sheets show risk values and customer sheets show buying-power effects, for both
		// TIMS and TDAC.
		boolean isCLEARING = "TIMS Clearing PM".equals(name) || "TDAC Clearing PM".equals(name);

		RiskBasedMarginingResult pmResult = isTIMS ? currentAccount.getAccountBalance().getTIMSPMResult() : currentAccount.getAccountBalance().getTDACPMResult();

		// Row 0 stays empty because row is increased before each row is made; each product group
		// then adds its summary row, its class groups and one blank row.
		for (String productGroupName : pmResult.getProductGroups()) {
			ProductGroup pGroup = pmResult.getProductGroup(productGroupName);
			row++;
			theRow = sheet.createRow(row);
			cell = 0;
			theCell = theRow.createCell(cell++);
			theCell.setCellValue("PRODUCT GROUP : ");
			theCell.setCellStyle(minimumStyle);
			theCell = theRow.createCell(cell++);
			theCell.setCellValue(pGroup.getName());
			theCell.setCellStyle(minimumStyle);

			// The worst-loss index picks the scenario cell shown in red; -1 means the minimum
			// column is the worst case.
			int pIndex = pGroup.getRiskArray().getWorstLossIndex();
			// The default product group shows no minimum or offset, but its scenario cells still
			// start at column 8 like the others.
			if (!pGroup.isDefaultProductGroup()) {
				// The offset is shown only when the product group has more than one class group.
				if (pGroup.getClassGroups().size() > 1) {
					theCell = theRow.createCell(cell++);
					theCell.setCellValue("OFFSET: " + pGroup.getOffset());
					theCell.setCellStyle(minimumStyle);
				}
				cell = 7;
				theCell = theRow.createCell(cell++);
				// Clearing sheets show the minimum negated, so a minimum of -2500 appears as 2500.
				theCell.setCellValue(isCLEARING ? -pGroup.getRiskArray().getMinimum() : pGroup.getRiskArray().getMinBPEffect());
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
				// The first component supplies the underlying shown in the header, and it is also
				// the first one listed by the loop below.
				Iterator<Component> components = cGroup.getComponents().iterator();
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
				// The label spans columns 1 to 4; cells 2 to 4 are still made so that they carry
				// the header fill and borders.
				sheet.addMergedRegion(new CellRangeAddress(theRow.getRowNum(), theRow.getRowNum(), cell, cell + 3));
				theCell.setCellStyle(headerStyle);

				cell++;
				for (int i = cell; i < cell + 3; i++) {
					theCell = theRow.createCell(i);
					theCell.setCellValue("");
					theCell.setCellStyle(headerStyle);
				}

				cell += 3;
				theCell = theRow.createCell(cell++);
				// TIMS sheets show the underlying's closing price and TDAC sheets the price the
				// component computed for it; NaN is shown as 0.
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
				// Scenario prices fill columns 8 onward. The first half uses the down style and
				// the rest the up style, so with 10 scenarios, 0 to 4 are down and 5 to 9 up. An
				// odd size puts the middle scenario with the up half, since 7 / 2 is 3.
				for (int i = 0; i < cGroupArraySize; i++) {
					theCell = theRow.createCell(i + cell);
					theCell.setCellValue(cGroup.getRiskArray().getPrice(i));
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

				// Scenario moves come from the first component's requirement and are shown as
				// percentages rounded to one decimal, so 0.05 appears as "5.0%".
				double[] scenarios = comp.getPmRequirement().getScenarios(isTIMS);
				for (int i = 0; i < cGroupArraySize; i++) {
					theCell = theRow.createCell(cell + i);
					theCell.setCellValue(DoubleMath.round(scenarios[i] * 100, 1) + "%");
					theCell.setCellStyle(i < cGroupArraySize / 2 ? downStyle : upStyle);
				}

				// One row per component: the symbol; then put/call, expiration and strike for
				// options, or three blank cells; then signed quantity, price, volatility in
				// percent, the minimum, and the per-scenario values.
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
					} else {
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
					// Sells are shown as negative, so selling 3 contracts shows -3.
					theCell.setCellValue((comp.isBuy() ? 1 : -1) * comp.getSecurityQuantity());
					theCell.setCellStyle(dataStyle);

					double price = isTIMS ? security.getClosingPrice() : comp.getCalculatedPrice();
					if (Double.isNaN(price))
						price = 0d;
					theCell = theRow.createCell(cell++);
					theCell.setCellValue(price);
					theCell.setCellStyle(dataStyle);

					// TDAC option rows show the IV the component computed. All other rows use the
					// quote's implied volatility, and a missing one shows 0. The value is
					// multiplied by 100 and rounded to one decimal, so 0.2534 shows as 25.3.
					double volatility = !isTIMS && (security instanceof Option) ? comp.getCalculatedIV()
							: security.getQuote() == null ? Double.NaN : security.getQuote().getImpliedVolatility();
					if (Double.isNaN(volatility))
						volatility = 0d;
					theCell = theRow.createCell(cell++);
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

				// With securitiesMap, the label is the mapped name for the underlying cusip
				// followed by the symbol in parentheses; a cusip missing from the map shows "null"
				// before the parentheses.
				theCell = theRow.createCell(cell);
				theCell.setCellValue(
						securitiesMap != null
								? securitiesMap.get(underlyingSecurity.getCusip()) + "(" + underlyingSecurity.getSymbol() + ")"
								: underlyingSecurity.getSymbol() + " - Class Group Total");
				sheet.addMergedRegion(new CellRangeAddress(theRow.getRowNum(), theRow.getRowNum(), cell, cell + 6));
				theCell.setCellStyle(headerStyle);

				cell += 7;
				// Class totals highlight their own worst-loss scenario in yellow, or the minimum
				// cell when the index is -1.
				int cIndex = cGroup.getRiskArray().getWorstLossIndex();
				theCell = theRow.createCell(cell++);
				theCell.setCellValue(isCLEARING ? -cGroup.getRiskArray().getMinimum() : cGroup.getRiskArray().getMinBPEffect());
				theCell.setCellStyle(cIndex == -1 ? worstLossStyle : minimumStyle);
				for (int i = 0; i < cGroupArraySize; i++) {
					theCell = theRow.createCell(i + cell);
					theCell.setCellValue(isCLEARING ? cGroup.getRiskArray().getRisk(i) : cGroup.getRiskArray().getBPEffect(i));
					theCell.setCellStyle(cIndex == i ? worstLossStyle : i < cGroupArraySize / 2 ? downStyle : upStyle);
				}
				log.debug("Worst Loss: " + cIndex);
				row++;
				sheet.createRow(row);
			}
			row++;
			sheet.createRow(row);
		}

		// The summary starts on the row after the last group. The legend is placed on the
		// summary's header row and the row after it, so the summary must be written first, because
		// printLegendInfo reads those rows with getRow.
		summaryPortfolioManagementData(wb, sheet, row, currentAccount, format);
		printLegendInfo(wb, sheet, row + 1, format);
	}

	/**
	 * Writes the two colour keys in column 8, each merged across columns 8 to 10, on rows that
	 * must already exist; it adds cells but does not create rows.
	 */
	private static void printLegendInfo(Workbook wb, Sheet sheet, int row, DataFormat format) {
		HSSFFont headerFont = (HSSFFont) wb.createFont();
		headerFont.setBold(true);
		headerFont.setColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
		HSSFCellStyle worstLossStyle = (HSSFCellStyle) wb.createCellStyle();
		HSSFCellStyle groupHaircutStyle = (HSSFCellStyle) wb.createCellStyle();
		decorateStyle(worstLossStyle, IndexedColors.YELLOW.getIndex(), headerFont, format);
		decorateStyle(groupHaircutStyle, IndexedColors.RED.getIndex(), headerFont, format);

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
		// Light green styles keep their own number format, which lets the date style set
		// mm/dd/yyyy afterwards. Every other colour gets two decimals with thousands separators,
		// so 1234.5 shows as 1,234.50.
		if (colorIndex != IndexedColors.LIGHT_GREEN.getIndex())
			cellStyle.setDataFormat(format.getFormat("#,##0.00"));
	}

	/**
	 * Writes nothing when matches is null, so an older sheet of the same name is kept in that
	 * case. Otherwise the text from MarginUtil.printStrategies is laid out by outputToSheet, one
	 * row per line and one cell per tab-separated field.
	 */
	private static void populateStrategySheet(Workbook wb, final String name, final Set<Strategy> matches) {
        if (matches != null) {
            int index = wb.getSheetIndex(name);
            if (index != -1) {
                wb.removeSheetAt(index);
            }
            Sheet sheet = wb.createSheet(name);
            sheet.setDefaultColumnWidth(16);
            outputToSheet(sheet, 0, (String) MarginUtil.printStrategies(matches));
        }
    }
	
	/**
	 * Writes a compact risk sheet for one risk-based group, replacing any sheet of the same name;
	 * a null group leaves the workbook unchanged. Product groups, their class groups and each
	 * class group's components are listed with prices, volatilities for options and risk arrays.
	 * Class and product totals and the overall requirement follow. Scenario columns start at
	 * column 4, and the worst scenario is filled yellow.
	 */
	private static void populatePortfolioMarginSheet(Workbook wb, final String name, final RBHGroup rbMargin) {
        if (rbMargin != null) {
        
    		// One yellow fill style per sheet, shared by every highlighted risk cell.
    		CellStyle cellStyle = wb.createCellStyle();
    		cellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.YELLOW.getIndex());
    		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            int index = wb.getSheetIndex(name);
            if (index != -1) {
                wb.removeSheetAt(index);
            }
            Sheet sheet = wb.createSheet(name);
            sheet.setDefaultColumnWidth(16);
            
            int row = 0;
            // Row 0 holds the label and row 1 stays blank. The same pattern, creating the next row
            // right after writing one, leaves a blank spacer after most blocks below.
            Row theRow = sheet.createRow(row++);
            
            //RBH Info:
            theRow.createCell(0).setCellValue("RBH");
            theRow = sheet.createRow(row++);
            
            Set<String> pGroups = rbMargin.getProductGroups();
            if (pGroups != null) {
            	for (String pGroupName : pGroups){
            		ProductGroup pGroup = rbMargin.getProductGroup(pGroupName);
            		if (pGroup == null) continue;  
            		
            		RiskArray pRiskArray = pGroup.getRiskArray();
            		int pWorstIndex = pRiskArray.getWorstLossIndex();
            		
            		//PRODUCT GROUP INFO
                	theRow = sheet.createRow(row++);

                    setCellValue(theRow, 0, "PRODUCT GROUP : ");
                    setCellValue(theRow, 1, pGroupName);
                    theRow = sheet.createRow(row++);
                    
                    Set<String> cGroups = pGroup.getClassGroups();
                    if (cGroups != null){
                    	for (String cGroupName : cGroups){
            		
                    		ClassGroup cGroup = pGroup.getClassGroup(cGroupName);
                    		if (cGroup == null) continue; 
                    		
                    		RiskArray cRiskArray = cGroup.getRiskArray();
                    		// In the default product group, each class group highlights its own
                    		// worst scenario. Otherwise every class group and component uses the
                    		// product group's worst index, so one scenario column is marked across
                    		// the whole product group.
                    		int cWorstIndex; 
                    		if(pGroup.isDefaultProductGroup()){
                    			cWorstIndex = cRiskArray.getWorstLossIndex();
                    		} else {
                    			cWorstIndex = pWorstIndex;
                    		}
                    		
                    		
                    		theRow = sheet.createRow(row++);

                    		setCellValue(theRow, 1, "CLASS GROUP : ");
				    setCellValue(theRow, 2, cGroupName);
				    populatePrice(theRow, cRiskArray);
				    theRow = sheet.createRow(row++);
                    
                    		Set<Component> components = cGroup.getComponents();
                    		if (components != null){
                    			for (Component comp : components) {
                    				if (comp == null) continue; 
					// Each component takes three rows, followed by a blank row: the symbol with
					// prices; a "Quantity:" label row that also holds volatilities for options;
					// and the signed quantity with the risk values.
					RiskArray rArray = cGroup.getComponentRiskArray(comp);
					theRow = sheet.createRow(row++);
					setCellValue(theRow, 2, comp.getSecurity().getSymbol());
					populatePrice(theRow, rArray);
					theRow = sheet.createRow(row++);
					setCellValue(theRow, 2, "Quantity:");
					if(comp.getSecurity().isOption()){
						populateVolatility(theRow, rArray);
					}
					theRow = sheet.createRow(row++);
					setCellValue(theRow, 2, (comp.isBuy() ? 1 : -1) * comp.getSecurityQuantity());
					populateRiskArray(theRow, rArray, cWorstIndex, cellStyle);
					theRow = sheet.createRow(row++);
                    			}   
                    		}
                    		
                    		
                    		theRow = sheet.createRow(row++);
                    		setCellValue(theRow, 1, "CLASS GROUP SUM: ");
                    		setCellValue(theRow, 2, cGroupName);
                    		populateRiskArray(theRow, cRiskArray, cWorstIndex, cellStyle);
                    		theRow = sheet.createRow(row++);
                    		
                    	}
                    }
                    
                    theRow = sheet.createRow(row++);
                    setCellValue(theRow, 0, "PRODUCT GROUP SUM: ");
                    setCellValue(theRow, 1, pGroupName);
                    populateRiskArray(theRow, pRiskArray, pWorstIndex, cellStyle);
                    theRow = sheet.createRow(row++);
                	
            	}
            }
            
            		
    		theRow = sheet.createRow(row++);
			setCellValue(theRow, 0, "REQUIREMENT : ");
			// The overall requirement goes in column 4 of the final row.
			setCellValue(theRow, 4, rbMargin.getRequirement());
        }
     
	}
	
	/**
	 * Writes the SPAN risk sheet, replacing any sheet of the same name; a null result leaves the
	 * workbook unchanged. Commodity groups contain combined commodities, each listed with its
	 * components, its summed risk array, and its charge and credit. Then come the group total with
	 * initial margin and option value, and finally the performance bond. The optional detail
	 * sections follow, driven by additionalInfos.
	 */
	private static void populateSPANMarginSheet(Workbook wb, final String name, final SPANMarginingResult spanResult, List<AdditionalInfo> additionalInfos) {
        if (spanResult != null) {
        
    		CellStyle cellStyle = wb.createCellStyle();
    		cellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.YELLOW.getIndex());
    		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            int index = wb.getSheetIndex(name);
            if (index != -1) {
                wb.removeSheetAt(index);
            }
            Sheet sheet = wb.createSheet(name);
            sheet.setDefaultColumnWidth(16);
            
            int row = 0;
            Row theRow = sheet.createRow(row++);
            
            //SPAN Info:
            theRow.createCell(0).setCellValue("SPAN");
            theRow = sheet.createRow(row++);
             
            Set<String> commodityGroups = spanResult.getCommodityGroups();
            // Collects combined commodities by commodity group name while the main table is
            // written, for use in the optional detail sections. Being a HashMap, it may list
            // groups in a different order from the table.
            Map<String, List<CombinedCommodity>> combinedCommodityMap = new HashMap<String, List<CombinedCommodity>>();
            if (commodityGroups != null) {
            	for (String commodityGroupName: commodityGroups){
            		CommodityGroup commodityGroup = spanResult.getCommodityGroup(commodityGroupName);
            		if (commodityGroup == null) continue;  
            		
            		theRow = sheet.createRow(row++);
            		setCellValue(theRow, 0, "COMMODITY GROUP : ");
    			setCellValue(theRow, 1, commodityGroupName);
    			theRow = sheet.createRow(row++); //blank spacing row
    		
			Set<String> combinedCommodityNames = commodityGroup.getCombinedCommodities();
                    if (combinedCommodityNames != null){
                    	for (String combinedCommodityName: combinedCommodityNames){
            		
                    		CombinedCommodity combinedCommodity = commodityGroup.getCombinedCommodity(combinedCommodityName);
                    		if (combinedCommodity == null) continue; 
                    		
                    		// Looks up the list for this group, creates it if absent and stores it
                    		// back, so all of the group's combined commodities end up in one list.
                    		List<CombinedCommodity> combinedCommodities = combinedCommodityMap.get(commodityGroupName);
                    		if(combinedCommodities == null){
					combinedCommodities = new ArrayList<CombinedCommodity>();
				}
                    		combinedCommodities.add(combinedCommodity);
                    		combinedCommodityMap.put(commodityGroupName, combinedCommodities);
                    		
                    		SPANRiskArray cRiskArray = combinedCommodity.getRiskArray();
                    		// Unlike the RBH sheet, each combined commodity highlights its own
                    		// worst scenario, and its components use the same index.
                    		int cWorstIndex = cRiskArray.getWorstLossIndex();
                    		
                    		theRow = sheet.createRow(row++);
                    		setCellValue(theRow, 1, "Combined Commodity : ");
				    	setCellValue(theRow, 2, combinedCommodityName);
				    	theRow = sheet.createRow(row++);
                    
                    		Set<Component> components = combinedCommodity.getComponents();
                    		if (components != null){
                    			for (Component comp : components) {
                    				if (comp == null) continue; 
					SPANRiskArray rArray = combinedCommodity.getComponentRiskArray(comp);
					theRow = sheet.createRow(row++);
					setCellValue(theRow, 2, comp.getSecurity().getSymbol());
					populatePrice(theRow, rArray);
					theRow = sheet.createRow(row++);
					setCellValue(theRow, 2, "Quantity:");
					// Only futures options get a volatility row beside the Quantity label.
					if(comp.getSecurity() instanceof FuturesOption){
						populateVolatility(theRow, rArray);
					}
					theRow = sheet.createRow(row++);
                    				setCellValue(theRow, 2, (comp.isBuy() ? 1 : -1) * comp.getSecurityQuantity());
					populateRiskArray(theRow, rArray, cWorstIndex, cellStyle);
					theRow = sheet.createRow(row++);
                    				
                    			}   
                    		}
                    		
                    		
                    		theRow = sheet.createRow(row++);
                    		setCellValue(theRow, 1, "Combined Commodity SUM: ");
			    	setCellValue(theRow, 2, combinedCommodityName);
			    	populateRiskArray(theRow, cRiskArray, cWorstIndex, cellStyle);
			    	theRow = sheet.createRow(row++);
                    		
			    	setCellValue(theRow, 3, "Charge");
			    	setCellValue(theRow, 4, combinedCommodity.getCharge());
			    	setCellValue(theRow, 5, "Credit");
			    	setCellValue(theRow, 6, combinedCommodity.getCredit());
			    	theRow = sheet.createRow(row++);
	    
                    	}
                    }
            		
                    theRow = sheet.createRow(row++);
                    setCellValue(theRow, 0, "COMMODITY GROUP SUM: ");
                    setCellValue(theRow, 1, commodityGroupName);
                    SPANRiskArray gRiskArray = commodityGroup.getRiskArray();
                    // The group total highlights the group array's own worst scenario.
                    populateRiskArray(theRow, gRiskArray, gRiskArray.getWorstLossIndex(), cellStyle);
                    theRow = sheet.createRow(row++);
                    setCellValue(theRow, 3, "Initial");
                    setCellValue(theRow, 4, commodityGroup.getInitialMargin());
                    setCellValue(theRow, 5, "OptionValue");
                    setCellValue(theRow, 6, gRiskArray.getOptionValue());
                    theRow = sheet.createRow(row++);        	
            	}
            }
            
            		
    		theRow = sheet.createRow(row++);
			setCellValue(theRow, 0, "REQUIREMENT : ");
			setCellValue(theRow, 4, spanResult.getPerformanceBond());
            
            // Detail sections begin on the row after the requirement.
            row = populateAdditionalSpanInfos(combinedCommodityMap, sheet, row, additionalInfos); 
            	
        }
     
	
	}
	
	/**
	 * Writes the detail header and, for every collected combined commodity, each requested section
	 * in a fixed order: component parameters, intra-commodity rules, inter-commodity rules, then
	 * delivery charge rules. Nothing is written unless at least one of the four is requested.
	 * Returns the next free row.
	 */
	private static int populateAdditionalSpanInfos(Map<String, List<CombinedCommodity>> combinedCommodityMap, Sheet sheet, int row, List<AdditionalInfo> additionalInfos){
		if (shouldIncludeAdditionalInfo(additionalInfos,
				AdditionalInfo.FUTURE_COMPONENT_ADDITIONAL_INFOS,
				AdditionalInfo.INTRA_COMMODITY_RULES,
				AdditionalInfo.INTER_COMMODITY_RULES,
				AdditionalInfo.DELIVERY_CHARGE_RULES)
			){
			sheet.createRow(row++);
			Row theRow = sheet.createRow(row++);
			setCellValue(theRow, 0, "ADDITIONAL SPAN INFORMATION");

			for(Map.Entry<String, List<CombinedCommodity>> entry : combinedCommodityMap.entrySet()){
				sheet.createRow(row++);
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "COMMODITY GROUP : ");
				setCellValue(theRow, 1, entry.getKey());
				for(CombinedCommodity combinedCommodity : entry.getValue()){
					sheet.createRow(row++);
					theRow = sheet.createRow(row++);
					setCellValue(theRow, 1, "Combined Commodity : ");
					setCellValue(theRow, 2, combinedCommodity.getName());

					row = populateFuturesComponentAdditionalInfos(combinedCommodity, sheet, row, additionalInfos);
					// The rule sections take the SPAN requirement of the combined commodity's
					// first component. A commodity with no components gives null, and each section
					// then writes only its title.
					row = populateIntraCommodityRules(extractSPANRequirementFromCombinedCommodity(combinedCommodity), sheet, row, additionalInfos);
					row = populateInterCommodityRules(extractSPANRequirementFromCombinedCommodity(combinedCommodity), sheet, row, additionalInfos);
					row = populateDeliveryChargeRules(extractSPANRequirementFromCombinedCommodity(combinedCommodity), sheet, row, additionalInfos);
				}
			}
		}
		return row;
	}
	
	/**
	 * Writes the account summary block below the last product group. The header row comes right
	 * after row, followed by ten rows whose first ten labels sit in column 0 and whose second ten
	 * sit in merged columns 3 to 5. Column 6 of those rows gets balance figures, and columns 1 and
	 * 2 get subaccount cash and further figures. The requirement of the TIMS or TDAC result,
	 * chosen by sheet name, goes in column 6 of the header.
	 */
	private static void summaryPortfolioManagementData(final Workbook wb, final Sheet sheet, int row, Account currentAccount, DataFormat format) {

		HSSFFont headerFont = (HSSFFont) wb.createFont();
		headerFont.setBold(true);
		headerFont.setColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
		
		HSSFFont dataFont = (HSSFFont) wb.createFont();
		dataFont.setBold(false);
		dataFont.setColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
		
		HSSFCellStyle upStyle = (HSSFCellStyle) wb.createCellStyle();
		decorateStyle(upStyle, HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), headerFont, format);
		
		HSSFCellStyle upDataStyle = (HSSFCellStyle) wb.createCellStyle();
		decorateStyle(upDataStyle, HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), dataFont, format);
				
		AccountBalance currentBalance = currentAccount.getAccountBalance();
		// Ten rows carry two labels each, so columnValues holds twenty entries.
		int balanceAttributeCount = 10;
		String[] columnValues = new String[balanceAttributeCount +10];
		columnValues[0] = "Cash";
		columnValues[1] = "Margin";
		columnValues[2] = "Short";
		columnValues[3] = "Income";
		columnValues[4] = "B/P with MMF";
		columnValues[5] = "A/F with MMF";
		columnValues[6] = "DTBP";
		columnValues[7] = "Cash Receipts";
		columnValues[8] = "MMKT Prin Bal";
		columnValues[9] = "MMKT Accr Int";
		columnValues[10] = "Total Marginable Long Value";
		columnValues[11] = "Total Long Option Mkt Value";
		columnValues[12] = "Total Short option Mkt Value";
		columnValues[13] = "Total Short Value";
		columnValues[14] = " PM Equity";
		columnValues[15] = "Excess/Deficiency";
		columnValues[16] = "Equity %";
		columnValues[17] = "Day Trade Factor /Equity";
		columnValues[18] = "Current SMA Balance";
		columnValues[19] = "Liq Value";
		
		
		row++;
		Row theRow = sheet.createRow(row);
		Cell theCell = theRow.createCell(0);
		theCell.setCellValue("");
		theCell.setCellStyle(upStyle);
		theCell = theRow.createCell(1);
		theCell.setCellValue("Settled Balance");
		theCell.setCellStyle(upStyle);
		theCell = theRow.createCell(2);
		theCell.setCellValue("Projected Balance");
		theCell.setCellStyle(upStyle);	
		theCell = theRow.createCell(3);
		theCell.setCellValue("Total Haircut");
		sheet.addMergedRegion(new CellRangeAddress(theRow.getRowNum(), theRow.getRowNum(), 3 ,5));
		theCell.setCellStyle(upStyle);	
		theCell = theRow.createCell(6);
		
		
		// TIMS or TDAC is chosen from the sheet name, the same rule the calling sheet writer uses.
		String name = sheet.getSheetName();
		boolean isTIMS = "TIMS Clearing PM".equals(name) || "TIMS Customer PM".equals(name);
		
		RiskBasedMarginingResult pmResult = isTIMS ? 
				currentAccount.getAccountBalance().getTIMSPMResult() : currentAccount.getAccountBalance().getTDACPMResult();
		
		theCell.setCellValue(pmResult.getRequirement());
		theCell.setCellStyle(upDataStyle);	
	
		int i =0;
		// rollingRowCount revisits the ten rows made for the first labels, and dataRowCount marks
		// the header row, from which the value passes count down.
		int rollingRowCount = row;
		int dataRowCount = row;
		// first ten labels go in column 0 of new rows, the other ten in column 3 of the same rows
		for (; i < (balanceAttributeCount *2); i++) {
			
			if (i< balanceAttributeCount){
				row++;
				theRow = sheet.createRow(row);
				theCell = theRow.createCell(0);
				theCell.setCellValue(columnValues[i]);
				
			} else{				
				// Labels 10 to 19 go on the rows made for labels 0 to 9, so "Total Marginable Long
				// Value" shares a row with "Cash".
				rollingRowCount ++;
				row = rollingRowCount;
				theRow = sheet.getRow(row);
				theCell = theRow.createCell(3);
				theCell.setCellValue(columnValues[i]);
				sheet.addMergedRegion(new CellRangeAddress(theRow.getRowNum(), theRow.getRowNum(), 3 ,5));

			}
			theCell.setCellStyle(upStyle);
		}
		
		//NaN balance values are left blank
		
		try {
			// Entries 0 to 9 match the second-column labels; for example, entry 0, the long margin
			// value, lands beside "Total Marginable Long Value". Entries 10 to 15 match the
			// first-column labels from "B/P with MMF" to "MMKT Accr Int".
			double[] balanceValues = new double[16];
			balanceValues[0] = currentBalance.getLongMarginValue();
			balanceValues[1] = currentBalance.getLongOptionMarketValue();
			balanceValues[2] = currentBalance.getShortOptionMarketValue();
			balanceValues[3] = currentBalance.getShortMarginValue();
			balanceValues[4] = currentBalance.getEquityAmount();
			balanceValues[5] = currentBalance.getMaintenanceExcessDeficiencyAmount();
			balanceValues[6] = currentBalance.getEquityPercentage();
			balanceValues[7] = currentBalance.getDayTradingEquityAmount();
			balanceValues[8] = currentBalance.getSmaAmount();
			balanceValues[9] = currentBalance.getLiquidationValue();
			balanceValues[10] = currentBalance.getBuyingPowerWithMMFAmount();
			balanceValues[11] = currentBalance.getAvailableFundsAmount();
			balanceValues[12] = currentBalance.getDayTradingBuyingPowerAmount();
			balanceValues[13] = currentBalance.getCashReceipts();
			balanceValues[14] = currentBalance.getMoneyMarketFundAmount();
			balanceValues[15] = currentBalance.getAccruedInterestAmount();
			
			row = dataRowCount;
			for (i = 0; i < balanceAttributeCount; i++) {
				row++;
				theRow = sheet.getRow(row);
				theCell = theRow.createCell(6);
				// A NaN leaves the cell styled but empty.
				if (!Double.isNaN(balanceValues[i])) {
					theCell.setCellValue(balanceValues[i]);
				}
				theCell.setCellStyle(upDataStyle);
			}
			
			try {
				List<SubAccount> subAccounts = currentAccount.getSubAccounts();
				// Subaccounts fill the first rows in list order. Each replaces the Cash, Margin or
				// Short label in column 0 with its own type name, with settled cash in column 1
				// and total cash in column 2.
				for (i = 0; i < subAccounts.size(); i++) {
					dataRowCount ++;
					row = dataRowCount;
					theRow = sheet.getRow(row);
					theCell = theRow.createCell(0);
					theCell.setCellValue(subAccounts.get(i).getSubAccountType().toString());
					theCell.setCellStyle(upStyle);
					theCell = theRow.createCell(1);
					theCell.setCellValue(subAccounts.get(i).getSettledCashAmount());
					theCell.setCellStyle(upDataStyle);
					theCell = theRow.createCell(2);
					theCell.setCellValue(subAccounts.get(i).getTotalCashAmount());
					theCell.setCellStyle(upDataStyle);
				}
				// Missing subaccount rows get N/A across columns 1 and 2, padding to three rows
				// when one or two subaccounts exist, so the rows that follow stay beside their
				// labels.
				if (subAccounts.size() < 3) {
					dataRowCount ++;
					row = dataRowCount;
					theRow = sheet.getRow(row);
					theCell = theRow.createCell(1);
					theCell.setCellValue("N/A");
					sheet.addMergedRegion(new CellRangeAddress(theRow.getRowNum(), theRow.getRowNum(), 1 ,2));
					theCell.setCellStyle(upDataStyle);	
					if (subAccounts.size() < 2) {
						dataRowCount ++;
						row = dataRowCount;
						theRow = sheet.getRow(row);
						theCell = theRow.createCell(1);
						theCell.setCellValue("N/A");
						sheet.addMergedRegion(new CellRangeAddress(theRow.getRowNum(), theRow.getRowNum(), 1 ,2));
						theCell.setCellStyle(upDataStyle);	
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// The fourth row, labelled Income, always shows N/A.
			dataRowCount ++;
			row = dataRowCount;
			theRow = sheet.getRow(row);
			theCell = theRow.createCell(1);
			theCell.setCellValue("N/A");
			sheet.addMergedRegion(new CellRangeAddress(theRow.getRowNum(), theRow.getRowNum(), 1 ,2));
			theCell.setCellStyle(upDataStyle);	

			// The last six rows show buying power, available funds, day-trade buying power, cash
			// receipts and the two money market figures in column 2, with column 1 left blank.
			for (i = 10; i < 16; i++) {
				dataRowCount ++;
				row = dataRowCount;
				theRow = sheet.getRow(row);
				theCell = theRow.createCell(1);
				theCell.setCellValue("");
				theCell.setCellStyle(upDataStyle);
				theCell = theRow.createCell(2);
				if (!Double.isNaN(balanceValues[i])) {
					theCell.setCellValue(balanceValues[i]);
				}
				theCell.setCellStyle(upDataStyle);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    /**
     * Writes one row of SPAN parameters per component that has a SPAN requirement, under a header
     * in columns 3 to 13. Expiration comes from the component's main underlying, and
     * FuturesSymbolUtil derives the contract start month from that underlying's symbol and
     * expiration. Returns the next free row; when the option is not requested, row is returned
     * unchanged.
     */
    private static int populateFuturesComponentAdditionalInfos(CombinedCommodity combo, Sheet sheet, int row, List<AdditionalInfo> includes) {
        // writes the SPAN parameters of each component that has a SPAN requirement
        if (shouldIncludeAdditionalInfo(includes, AdditionalInfo.FUTURE_COMPONENT_ADDITIONAL_INFOS)) {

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
                if (null != spanRequirementForComponent) {

                    theRow = sheet.createRow(row++);
                    setCellValue(theRow, 3, component.getSecurity().getSymbol());
                    // Quantity is signed, negative for sells.
                    setCellValue(theRow, 4, (component.isBuy() ? 1 : -1) * component.getSecurityQuantity());
                    setCellValue(theRow, 5, spanRequirementForComponent.getPriceRange());
                    setCellValue(theRow, 6, spanRequirementForComponent.getPriceRangeQuotationMethod());
                    setCellValue(theRow, 7, spanRequirementForComponent.getVolatilityRange());
                    setCellValue(theRow, 8, spanRequirementForComponent.getVolatilityRangeQuotationMethod());
                    setCellValue(theRow, 9, spanRequirementForComponent.getDeltaScalingFactor());
                    setCellValue(theRow, 10, spanRequirementForComponent.getExtremeMoveMultiplier());
                    setCellValue(theRow, 11, spanRequirementForComponent.getExtremeMoveCoveredFraction());

                    Security underlyingSecurity = component.getSecurity().getMainUnderlyingSecurity();
                    long expirationDateMillis = underlyingSecurity.getExpirationDateMillis();
                    setCellValue(theRow, 12, CalendarUtil.getCalendar(expirationDateMillis));

                    long contractStartDateMillis = FuturesSymbolUtil.getContractMonth(underlyingSecurity.getSymbol(), expirationDateMillis);
                    setCellValue(theRow, 13, CalendarUtil.getCalendar(contractStartDateMillis));

                }
            }

        }

        return row;

    }


    /**
     * Writes the intra-commodity title, followed by the spread charge parameters when a
     * requirement exists; returns the next free row.
     */
    private static int populateIntraCommodityRules(SPANRequirement spanRequirement, Sheet sheet, int row, List<AdditionalInfo> includes) {
        if (shouldIncludeAdditionalInfo(includes, AdditionalInfo.INTRA_COMMODITY_RULES)) {

            sheet.createRow(row++);
            Row theRow;
            theRow = sheet.createRow(row++);
            setCellValue(theRow, 2, "INTRA-COMMODITY RULES");

            if (null != spanRequirement) {

                row = populateSpreadChargeParameters(spanRequirement.getIntraCommoditySpreadCharge(), sheet, row);

            }
        }
        return row;
    }


    /**
     * Same layout as the intra-commodity section, here for the inter-commodity spread credit.
     */
    private static int populateInterCommodityRules(SPANRequirement spanRequirement, Sheet sheet, int row, List<AdditionalInfo> includes) {
        if (shouldIncludeAdditionalInfo(includes, AdditionalInfo.INTER_COMMODITY_RULES)) {
            sheet.createRow(row++);
            Row theRow;
            theRow = sheet.createRow(row++);
            setCellValue(theRow, 2, "INTER-COMMODITY RULES");

            if (null != spanRequirement) {

                row = populateSpreadChargeParameters(spanRequirement.getInterCommoditySpreadCredit(), sheet, row);

            }
        }
        return row;
    }


    /**
     * Same layout, here for the delivery charge parameters.
     */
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
     * Null for a null combined commodity or for one without a first component.
     */
    private static SPANRequirement extractSPANRequirementFromCombinedCommodity(CombinedCommodity combinedCommodity) {
        if (null != combinedCommodity && null != combinedCommodity.getFirstComponent()) {
            return combinedCommodity.getFirstComponent().getSPANRequirement();
        }
        return null;
    }


    /**
     * Lays out one parameter set: ratio and method, a blank row, the tiers sorted by number, a
     * blank row, then the charge spreads with their legs. A null set writes nothing and returns
     * row unchanged.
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

            // Sorting a copy keeps the parameter object's own collection in its original order.
            List<SpreadChargeParameters.Tier> tiers = new ArrayList<SpreadChargeParameters.Tier>(scp.getTiers());
            Collections.sort(tiers, new Comparator<SpreadChargeParameters.Tier>() {
                @Override
                public int compare(SpreadChargeParameters.Tier o1, SpreadChargeParameters.Tier o2) {
                    // Ascending by tier number.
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

                // The first leg shares the spread's row and every later leg gets its own row. A
                // spread with three legs therefore takes three rows, and its rates appear only on
                // the first.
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


    /**
     * Writes "Price" in column 3 and the scenario prices from column 4; the column just past them
     * marks an effective RiskArray with "Selected". With 16 scenarios, the prices fill columns 4
     * to 19 and the marker goes in column 20.
     */
    private static void populatePrice(final Row row, AbstractRiskArray ra) {
        if (ra != null) {
            row.createCell(3).setCellValue("Price");

            final int size = ra.getArraySize();

            for (int i = 0; i < size; ++i) {
                setCellValue(row, i + 4, ra.getPrice(i));
            }

            setCellValue(row, size + 4, ra instanceof RiskArray && ((RiskArray) ra).isEffective() ? "Selected" : "");

        }
    }


    /**
     * Writes "Volatility" in column 3 and the scenario volatilities from column 4, on the row the
     * caller passes.
     */
    private static void populateVolatility(final Row row, AbstractRiskArray ra) {
        if (ra != null) {
            row.createCell(3).setCellValue("Volatility");

            for (int i = 0; i < ra.getArraySize(); ++i) {
                setCellValue(row, i + 4, ra.getVolatility(i));
            }

        }
    }


    /**
     * Writes "Risk" in column 3, the scenario risks from column 4, and the minimum just past them.
     * The scenario whose index equals worstCase gets highlightStyle; an index that is neither -1
     * nor a valid scenario highlights nothing.
     */
    private static void populateRiskArray(final Row row, AbstractRiskArray ra, int worstCase, CellStyle highlightStyle) {
        if (ra != null) {
            row.createCell(3).setCellValue("Risk");

            final int size = ra.getArraySize();

            for (int i = 0; i < size; ++i) {
                setCellValue(row, i + 4, ra.getRisk(i), (i == worstCase) ? highlightStyle : null);
            }

            // an index of -1 marks the minimum as the worst case
            setCellValue(row, size + 4, ra.getMinimum(), (-1 == worstCase) ? highlightStyle : null);

        }
    }

    /**
     * Writes the PNR sheet, replacing any sheet of that name; a null result writes nothing. Each
     * class group row shows its negative and positive percentages in columns 4 and 6. Its
     * underlyings follow, with start and end points in columns 8 and 9, and four summary rows
     * close the sheet.
     */
    private static void populatePNRSheet(Workbook wb, String sheetName, PNRResult pr) {
        if (null != pr) {

            int sheetIndex = wb.getSheetIndex(sheetName);
            if (sheetIndex != -1) {
                wb.removeSheetAt(sheetIndex);
            }

        Sheet sheet = wb.createSheet(sheetName);

        sheet.setDefaultColumnWidth(16);
        int row = 0;

        Row theRow = sheet.createRow(row++);
        theRow.createCell(0).setCellValue("PNR");
        theRow.createCell(4).setCellValue("Negative");
        theRow.createCell(6).setCellValue("Positive");
        theRow.createCell(8).setCellValue("StartPoint");
        theRow.createCell(9).setCellValue("EndPoint");

        theRow = sheet.createRow(row++);

        // Null class groups and underlyings are skipped, and a blank row follows each class group.
        for (PNRResult.ClassGroupPNR cPNR : pr.getClassGroups()) {
            if (cPNR == null) {
                continue;
            }

            theRow = sheet.createRow(row++);

            setCellValue(theRow, 1, "CLASS GROUP : ");
            setCellValue(theRow, 3, cPNR.getClassGroupName());
            setCellValue(theRow, 4, cPNR.getNegativePNRPercentage());
            setCellValue(theRow, 6, cPNR.getPositivePNRPercentage());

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

    /**
     * Builds a fresh workbook in the layout populateRequest reads, so that a result can be saved
     * as a test case and replayed. Creating it also replaces the shared dateCellStyle with one
     * belonging to this workbook, which setCellValue applies to every Calendar it writes. With no
     * current account, only empty Balance and Security sheets are created.
     */
    public static Workbook populateInputWorkbook(final MarginResult result) {
        Workbook wb = new HSSFWorkbook();

        CreationHelper createHelper = wb.getCreationHelper();
        dateCellStyle = wb.createCellStyle();
        dateCellStyle.setDataFormat(createHelper.createDataFormat().getFormat("mm/dd/yyyy"));

        Sheet balanceSheet = wb.createSheet("Balance");
        balanceSheet.setDefaultColumnWidth(16);
        Sheet securitySheet = wb.createSheet("Security");
        securitySheet.setDefaultColumnWidth(16);

        Account account = result.getCurrentAccount();
        if (account != null) {
            int row = 0;
            int cell = 0;
            // Row 0 holds the headers, with "Test CASE#:" in column 0, and row 1 the values,
            // matching the columns populateRequest reads from the row after that label.
            Row theRow = balanceSheet.createRow(row++);
            theRow.createCell(cell++).setCellValue("Test CASE#:");
            theRow.createCell(cell++).setCellValue("AccountID");
            theRow.createCell(cell++).setCellValue("OfficeCode");
            theRow.createCell(cell++).setCellValue("MainOfficeCode");
            theRow.createCell(cell++).setCellValue("AccountType");
            theRow.createCell(cell++).setCellValue("TradingFundType");
            theRow.createCell(cell++).setCellValue("MarginApproval");
            theRow.createCell(cell++).setCellValue("OptionApproval");
            theRow.createCell(cell++).setCellValue("DayTradeFactor");
            theRow.createCell(cell++).setCellValue("IncludeLongOption");
            theRow.createCell(cell++).setCellValue("IncludeNonMarginable");
            theRow.createCell(cell++).setCellValue("Pricing");
            theRow.createCell(cell++).setCellValue("UseLegacy");
            theRow.createCell(cell++).setCellValue("RequestType");
            theRow.createCell(cell++).setCellValue("PNRType");
            theRow.createCell(cell++).setCellValue("Date");
            theRow.createCell(cell++).setCellValue("MarginProcessingLevel");
            theRow.createCell(cell++).setCellValue("EPRLossThreshold");
            theRow.createCell(cell++).setCellValue("Account Currency");

            theRow = balanceSheet.createRow(row++);
            setCellValue(theRow, 1, account.getAccountID());
            setCellValue(theRow, 2, account.getOfficeCode());
            setCellValue(theRow, 3, account.getMarketSegment());
            setCellValue(theRow, 4, account.getAccountType());
            setCellValue(theRow, 5, account.getTradingFundsType());
            setCellValue(theRow, 6, account.getMarginApproval());
            setCellValue(theRow, 7, account.getOptionLevelApproval());
            setCellValue(theRow, 8, account.getDayTradeFactor());
            setCellValue(theRow, 9, account.getIncludeLongOption());
            setCellValue(theRow, 10, account.getIncludeNonMarginable());
            setCellValue(theRow, 11, result.getPricing());
            setCellValue(theRow, 12, result.getMarginHierarchy());
            // Written results are always marked as Margin requests, whatever request produced
            // them.
            setCellValue(theRow, 13, TheRequestType.Margin);
            setCellValue(theRow, 14, result.getPNRType());
            // Written as a date through setCellValue's Calendar branch, so getCellDateValue can
            // read it back.
            setCellValue(theRow, 15, result.getRequestDate());
            setCellValue(theRow, 16, result.getMarginProcessingLevel());
            setCellValue(theRow, 17, result.getEPRLossThreshold());
            setCellValue(theRow, 18,
                    account.getAccountCurrency() != null ? account.getAccountCurrency().getCurrencyCode() : null);

            // Each block is preceded by a blank row. getSection keeps the previous section across
            // it, and the readers tolerate this because a blank row matches no subaccount,
            // position or value.
            row++;
            cell = 0;
            theRow = balanceSheet.createRow(row++);
            theRow.createCell(cell++).setCellValue("AccountBalance:");
            theRow.createCell(cell++).setCellValue("CAT");
            theRow.createCell(cell++).setCellValue("CAW");
            theRow.createCell(cell++).setCellValue("CashReceipts");
            theRow.createCell(cell++).setCellValue("SMA");
            theRow.createCell(cell++).setCellValue("DTBP");
            theRow.createCell(cell++).setCellValue("StartofDay DTBP");
            theRow.createCell(cell++).setCellValue("BuyingPowerAdjust");
            theRow.createCell(cell++).setCellValue("CashHold");
            AccountBalance balance = account.getAccountBalance();
            theRow = balanceSheet.createRow(row++);
            // The unadjusted cash figures go under CAT and CAW, which populateRequest reads back
            // into the cash-available setters.
            setCellValue(theRow, 1, balance.getUnadjustedCAT());
            setCellValue(theRow, 2, balance.getUnadjustedCAW());
            setCellValue(theRow, 3, balance.getCashReceipts());
            setCellValue(theRow, 4, balance.getSmaAmount());
            setCellValue(theRow, 5, balance.getDayTradingBuyingPowerAmount());
            setCellValue(theRow, 6, balance.getStartOfDayDayTradingBuyingPower());
            setCellValue(theRow, 7, balance.getBuyingPowerAdjustment());
            setCellValue(theRow, 8, balance.getCashHold());

            row++;
            theRow = balanceSheet.createRow(row++);
            cell = 0;
            theRow.createCell(cell++).setCellValue("SubAccount:");
            theRow.createCell(cell++).setCellValue("TotalCash");
            theRow.createCell(cell++).setCellValue("SettledCash");
            theRow.createCell(cell++).setCellValue("UnSettledBuy");
            theRow.createCell(cell++).setCellValue("UnSettledSell");
            // generateSubAccountLine returns the next row, and a null subaccount adds no row.
            for (SubAccount subaccount : account.getSubAccounts()) {
                row = generateSubAccountLine(balanceSheet, row, subaccount);
            }

            row++;
            cell = 0;
            theRow = balanceSheet.createRow(row++);
            theRow.createCell(cell++).setCellValue("Positions:");
            theRow.createCell(cell++).setCellValue("Cusip");
            theRow.createCell(cell++).setCellValue("Symbol");
            theRow.createCell(cell++).setCellValue("SubAccount");
            theRow.createCell(cell++).setCellValue("LongShort");
            theRow.createCell(cell++).setCellValue("Qty");
            theRow.createCell(cell++).setCellValue("CurrentDayPurchaseQty");
            theRow.createCell(cell++).setCellValue("SettledQty");
            theRow.createCell(cell++).setCellValue("UnsettledSellQty");
            theRow.createCell(cell++).setCellValue("NonNegotiableQty");
            theRow.createCell(cell++).setCellValue("AccruedInterest");
            theRow.createCell(cell++).setCellValue("isMarginable");
            theRow.createCell(cell++).setCellValue("Close");
            theRow.createCell(cell++).setCellValue("Bid");
            theRow.createCell(cell++).setCellValue("Ask");
            theRow.createCell(cell++).setCellValue("Last");
            theRow.createCell(cell++).setCellValue("Factor");
            theRow.createCell(cell++).setCellValue("Multiplier");
            theRow.createCell(cell++).setCellValue("PutCall");
            theRow.createCell(cell++).setCellValue("Strike");
            theRow.createCell(cell++).setCellValue("UnderlyingClose");
            theRow.createCell(cell++).setCellValue("RegT Rate");
            theRow.createCell(cell++).setCellValue("Maint Rate");
            theRow.createCell(cell++).setCellValue("SRO Rate");
            theRow.createCell(cell++).setCellValue("AgedQty");

            // Collects every security referenced by a position, transaction or order, together
            // with option underlyings and forex conversion pairs, to fill the Security sheet.
            List<Security> securities = new ArrayList<Security>();
            for (Position position : account.getPositions()) {
                theRow = balanceSheet.createRow(row++);

                putSecurityInList(position.getSecurity(), securities);

                // row has already been increased, so it equals the 1-based spreadsheet row number
                // the LOOKUP formulas need; a position on row index 14 refers to cell B15.
                generateSecurityLink(position, theRow, row, 1, 11);

                setCellValue(theRow, 3, position.getSubAccountType());
                setCellValue(theRow, 5, position.getSecurityQuantity());

                setCellValue(theRow, 4, position.getLongShortIndicator());
                setCellValue(theRow, 6, position.getCurrentDayPurchasedQuantity());
                setCellValue(theRow, 7, position.getSettledQuantity());
                setCellValue(theRow, 8, position.getUnsettledSellQuantity());
                setCellValue(theRow, 9, position.getNonNegotiableQuantity());
                setCellValue(theRow, 10, position.getAccruedInterest());

                setCellValue(theRow, 24, position.getAgedQuantity());
            }

            row++;
            cell = 0;
            theRow = balanceSheet.createRow(row++);
            theRow.createCell(cell++).setCellValue("BALANCES:");
            theRow.createCell(cell++).setCellValue("EXPECTED");
            theRow.createCell(cell++).setCellValue("EXPECTED");
            theRow.createCell(cell++).setCellValue("OUTPUT");
            theRow.createCell(cell++).setCellValue("OUTPUT");

            cell = 1;
            theRow = balanceSheet.createRow(row++);
            theRow.createCell(cell++).setCellValue("Current");
            theRow.createCell(cell++).setCellValue("Projected");
            theRow.createCell(cell++).setCellValue("Current");
            theRow.createCell(cell++).setCellValue("Projected");

            AccountBalance currentBalance = result.getCurrentAccount().getAccountBalance();
            Account projectedAccount = result.getProjectedAccount();
            AccountBalance projectedBalance = projectedAccount == null ? null : projectedAccount.getAccountBalance();

            // One row per AssertValue, with its current value in column 1 and its projected value
            // in column 2, the expected columns populateRequest reads back. A value that fails to
            // compute leaves its cells empty.
            for (AssertValue value : AssertValue.values()) {
                theRow = balanceSheet.createRow(row++);
                setCellValue(theRow, 0, value.toString());
                try {
                    try {
                        setCellValue(theRow, 1, value.get(currentBalance));
                        if (projectedBalance != null) {
                            setCellValue(theRow, 2, value.get(projectedBalance));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    // display nothing
                }
            }

            // The transaction sheet is written before the Security sheet because it adds the
            // securities of transactions and orders to the list.
            generateTransactionSheet(wb, result, securities);
            generateSecuritySheet(securitySheet, securities);
            generateInstructionSheet(wb);
        }

        return wb;
    }

    /**
     * Writes a help text merged over rows 0 to 15 and columns 0 to 10, and an example order with
     * its headers at rows 20 and 21. The example's securities go into a throwaway list, so they
     * are not added to the Security sheet.
     */
    private static void generateInstructionSheet(Workbook wb) {
        Sheet sheet = wb.createSheet("Instruction");
        sheet.setDefaultColumnWidth(16);
        Row row = sheet.createRow(0);
        Cell cell = row.createCell(0);

        String text = "How to input Transaction and Orders on Transaction/Orders sheet:\n\n";
        text += "Only one transaction is premitted in Transaction section.\n";
        text += "For each kind of transaction enter info in column A-G\n";
        text += "Principle amount is required for a Cash Transaction\n";
        text += "Principle amount will be calculated for a Stock transaction if not entered\n";
        text += "StockTransaction will need to enter related info in column I-L\n";
        text += "OrderTransaction will have an order info attached in transaction row starting from colum M\n";
        text += "\n";
        text += "In Order Section, there can be multiple orders.\n";
        text += "Every order will have Order related info in column B-I\n";
        text += "Column J,L,M,N,O,P are necessary to define a leg in the order, "
                + "if there will be multiple legs in this order, each leg will be on its own row.\n";
        text += "Security related information in Columns K and Q-Z are pulled from the Security tab.  You must enter the Security information on the Security tab.\n";
        text += "Last three columns may be there when the orders are auto-generated.\n";
        text += "\n";
        text += "Following is an example of order, you may copy as template.\n\n";

        cell.setCellValue(text);
        CellStyle cellStyle = wb.createCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.JUSTIFY);
        cellStyle.setVerticalAlignment(VerticalAlignment.JUSTIFY);
        cell.setCellStyle(cellStyle);
        sheet.addMergedRegion(new CellRangeAddress(0, 15, 0, 10));
        generateOrderTitle(sheet.createRow(20), 1);
        generateOrderLine(sheet, 21, 1, buildExampleOrder(), new ArrayList<>());
    }

    /**
     * Writes the transaction header and row at rows 0 and 1, with order columns from column 14,
     * then the Orders section. The transaction's order and its related orders are removed from
     * openOrders, so they are not written twice.
     */
    private static void generateTransactionSheet(Workbook wb, MarginResult result,
            List<Security> securities) {
        Sheet transactionSheet = wb.createSheet("Transaction&Orders");
        transactionSheet.setDefaultColumnWidth(16);
        List<Order> openOrders = result.getCurrentAccount().getOpenOrders();
        int row = 0;
        int cell = 0;
        Row theRow = transactionSheet.createRow(row++);
        cell = 0;
        theRow.createCell(cell++).setCellValue("Transaction:");
        theRow.createCell(cell++).setCellValue("TransactionType");
        theRow.createCell(cell++).setCellValue("TransactionFee");
        theRow.createCell(cell++).setCellValue("SubAccount");
        theRow.createCell(cell++).setCellValue("IsRegulatoryDayTradeEffect");
        theRow.createCell(cell++).setCellValue("IsSMAExempt");
        theRow.createCell(cell++).setCellValue("TransactionPrice");
        theRow.createCell(cell++).setCellValue("PrincipleAmount");
        theRow.createCell(cell++).setCellValue("Cusip");
        theRow.createCell(cell++).setCellValue("BuySell");
        theRow.createCell(cell++).setCellValue("Qty");
        theRow.createCell(cell++).setCellValue("IsOutGoing");
        theRow.createCell(cell++).setCellValue("FromLocation");
        theRow.createCell(cell++).setCellValue("ToLocation");
        // Order headers continue from column 14, where populateRequest reads a transaction's
        // order.
        generateOrderTitle(theRow, cell);

        theRow = transactionSheet.createRow(row++);
        // Each placeholder write attaches the enum's drop-down list to the cell, and the text is
        // then cleared, so an empty transaction row still offers the valid choices. A cleared
        // column 0 reads back as no transaction.
        setCellValue(theRow, 0, TheTransactionType.Cash);
        theRow.getCell(0).setCellValue("");
        setCellValue(theRow, 1, Transaction.TransactionType.CashReceipt);
        theRow.getCell(1).setCellValue("");
        setCellValue(theRow, 3, SubAccount.SubAccountType.Cash);
        theRow.getCell(3).setCellValue("");
        setCellValue(theRow, 9, OrderPart.BuySellIndicator.Buy);
        theRow.getCell(9).setCellValue("");
        Transaction transaction = result.getTransaction();
        if (transaction != null) {

            setCellValue(theRow, 1, transaction.getTransactionType());
            setCellValue(theRow, 2, transaction.getCommissionFees());
            setCellValue(theRow, 3, transaction.getSubAccountType());

            if (transaction instanceof CashTransaction) {
                setCellValue(theRow, 0, TheTransactionType.Cash);
                CashTransaction cTransaction = (CashTransaction) transaction;
                setCellValue(theRow, 4, cTransaction.isRegulatoryDayTradeEffect());
                setCellValue(theRow, 5, cTransaction.isSMAExempt());
                setCellValue(theRow, 7, cTransaction.getPrincipalAmount());
            } else if (transaction instanceof StockTransaction) {
                setCellValue(theRow, 0, TheTransactionType.Stock);
                StockTransaction sTransaction = (StockTransaction) transaction;
                setCellValue(theRow, 4, sTransaction.isRegulatoryDayTradeEffect());
                setCellValue(theRow, 5, sTransaction.isSMAExempt());
                setCellValue(theRow, 6, sTransaction.getTransactionPrice());
                // read back as net = principal - commission
                setCellValue(theRow, 7, DoubleMath.add(sTransaction.getNetAmount(), sTransaction.getCommissionFees()));
                setCellValue(theRow, 11, sTransaction.isOutGoing());
                setCellValue(theRow, 12, sTransaction.getFromLocation());
                setCellValue(theRow, 13, sTransaction.getToLocation());
                Position position = sTransaction.getPosition();
                if (position != null) {
                    Security security = position.getSecurity();
                    if (security != null) {
                        putSecurityInList(security, securities);
                        setCellValue(theRow, 8, security.getCusip());
                    }
                    setCellValue(theRow, 9,
                            position.isBuy() ? OrderPart.BuySellIndicator.Buy : OrderPart.BuySellIndicator.Sell);
                    setCellValue(theRow, 10, position.getSecurityQuantity());
                }

            } else if (transaction instanceof OrderTransaction) {
                setCellValue(theRow, 0, TheTransactionType.Order);
                // The offset of -1 writes the order on the transaction row itself, since row
                // already points past it; the order's later parts continue on the rows below.
                row = generateOrder(transactionSheet, row, ((OrderTransaction) transaction).getOrder(), true, -1,
                        securities, openOrders);
            }
        }

        // The Orders section starts at row index 8, or after a longer transaction order.
        row = Math.max(row, 8);
        theRow = transactionSheet.createRow(row++);
        theRow.createCell(0).setCellValue("Orders:");
        generateOrderTitle(theRow, 1);
        // Each remaining open order is written with its related orders, continuing from the row
        // the previous order returned.
        for (Order order : openOrders) {
            row = generateOrder(transactionSheet, row, order, false, 0, securities, openOrders);
        }
    }

    /**
     * Writes an order, then, if it is the main order of its relationship, each related order after
     * it. In the Orders section, a related order still in openOrders is left for its own turn in
     * the caller's loop. In the transaction, every related order is written here and removed from
     * openOrders. Returns the next free row.
     */
    private static int generateOrder(Sheet transactionSheet, int row, Order order,
            boolean isTransaction, int offset, List<Security> securities, List<Order> openOrders) {
        if (order != null) {
            row = generateOrderLine(transactionSheet, row + offset, isTransaction ? 14 : 1, order, securities);
            if (isTransaction)
                openOrders.remove(order);
            if (order.getRelationship() != null && order == order.getRelationship().getMainOrder()) {
                for (Order theOrder : order.getRelationship().getRelatedOrders()) {
                    if (order != theOrder) {
                        if (isTransaction || !openOrders.contains(theOrder))
                            row = generateOrder(transactionSheet, row, theOrder, isTransaction, 0, securities, openOrders);
                        if (isTransaction)
                            openOrders.remove(theOrder);
                    }
                }
            }
        }

        return row;
    }

    /**
     * Writes the 29 order column titles starting at cell, in the order generateOrderLine and
     * populateOrder use: order fields, leg fields, looked-up security fields, requirement rates,
     * and the conditional flag at cell + 28.
     */
    private static void generateOrderTitle(final Row theRow, int cell) {
        // Order level
        theRow.createCell(cell++).setCellValue("RelationshipType");
        theRow.createCell(cell++).setCellValue("RelatedOrderID");
        theRow.createCell(cell++).setCellValue("Type");
        theRow.createCell(cell++).setCellValue("Fee");
        theRow.createCell(cell++).setCellValue("ID");
        theRow.createCell(cell++).setCellValue("CreditDebitType/Exchange");
        theRow.createCell(cell++).setCellValue("CreditDebitAmount");
        theRow.createCell(cell++).setCellValue("NetOrderAmount");

        // One leg/OrderPart
        theRow.createCell(cell++).setCellValue("Cusip");
        theRow.createCell(cell++).setCellValue("Symbol");
        theRow.createCell(cell++).setCellValue("SubAccount");
        theRow.createCell(cell++).setCellValue("BuySell");
        theRow.createCell(cell++).setCellValue("Qty");
        theRow.createCell(cell++).setCellValue("Price");
        theRow.createCell(cell++).setCellValue("isPricePercentage");

        // Security in this OrderPart
        theRow.createCell(cell++).setCellValue("isMarginable");

        theRow.createCell(cell++).setCellValue("Close");
        theRow.createCell(cell++).setCellValue("Bid");
        theRow.createCell(cell++).setCellValue("Ask");
        theRow.createCell(cell++).setCellValue("Last");
        theRow.createCell(cell++).setCellValue("Factor");
        theRow.createCell(cell++).setCellValue("Multiplier");
        theRow.createCell(cell++).setCellValue("PutCall");
        theRow.createCell(cell++).setCellValue("Strike");
        theRow.createCell(cell++).setCellValue("UnderlyingClose");

        theRow.createCell(cell++).setCellValue("RegT Rate");
        theRow.createCell(cell++).setCellValue("Maint Rate");
        theRow.createCell(cell++).setCellValue("SRO Rate");

        // Order leg level
        theRow.createCell(cell++).setCellValue("isConditional");
    }

	/**
	 * Writes the Security sheet in the layout populateSecurity reads, with headers naming columns
	 * 0 to 85 and one row per collected security. Several headers name two fields, because the
	 * column's meaning depends on the security type.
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

		// Sorts by cusip with nulls last, which keeps column A ascending as Excel's LOOKUP expects
		// of the range the position and order formulas search.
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
			// A null marginable flag is written as "true".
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
				// Implied volatility and yield share columns 8 and 9 with a bond's type and
				// factor.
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
				// Underlyings take three columns each from column 16, with cash in lieu 24 columns
				// further right, mirroring populateOption.
				cell = 16;
				for(Underlying<?> underlying : option.getUnderlyings()){
					Security underlyingSecurity = underlying.getSecurity();
					if (underlyingSecurity != null )
						setCellValue(theRow, cell, underlyingSecurity.getCusip());
					setCellValue(theRow, cell + 1, underlying.getSharesPerContract());
					setCellValue(theRow, cell + 2, underlying.getStrikePercentage());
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
			// Profit/loss values go in columns 66 onward; a null array writes nothing.
			setCellArrayValues(theRow, 66, security.getProfitLossValues());
			// EPR values are written for equities only.
			if (security instanceof Equity) {
				cell = 76;
				setCellValue(theRow, cell++, security.getNegativeEpr());
				setCellValue(theRow, cell++, security.getPositiveEpr());
			}
		}
	}

	/**
	 * Writes each value into consecutive cells from cell; NaN entries stay empty through
	 * setCellValue.
	 */
	private static void setCellArrayValues(Row row, int cell, double[] array) {
		if (array != null) {
			for(double value : array){
				setCellValue(row, cell++, value);
			}
		}
	}

	/**
	 * Writes one order at cell on the given row, reusing the row if it exists, such as the
	 * transaction row, and writes its parts on that row and the following ones. Returns the row
	 * after the last part, or row + 1 when there are no parts; an order at row 9 with two parts
	 * fills rows 9 and 10 and returns 11.
	 */
	private static int generateOrderLine(Sheet sheet, int row, int cell, Order order,
			List<Security> securities) {
		int newRow = row;
		Row theRow = sheet.getRow(newRow);
		if (theRow == null) {
			theRow = sheet.createRow(newRow);
		}
		Relationship relationship = order.getRelationship();
		// Only the main order records the relationship. Related ids are joined with commas and
		// wrapped in braces when there is more than one, for example {11, 12}, which
		// populateRequest splits back apart.
		if (relationship != null && relationship.getMainOrder() == order) {
			setCellValue(theRow, cell, relationship.getType());
			String ids = "";
			int i = 0;
			for(Order relatedOrder : relationship.getRelatedOrders()){
				if (i > 0) ids += ", ";
				ids += relatedOrder.getId();
				i++;
			}
			if (i > 1) ids = "{" + ids + "}";
			setCellValue(theRow, cell + 1, ids);
		}
		setCellValue(theRow, cell + 2, order.getType());
		setCellValue(theRow, cell + 3, order.getCommissionFeesAmount());
		setCellValue(theRow, cell + 4, order.getId());
		setCellValue(theRow, cell + 5, order.getCreditDebitType());
		setCellValue(theRow, cell + 6, order.getCreditDebitAmount());
		setCellValue(theRow, cell + 7, order.getNetOrderAmount());
		setCellValue(theRow, cell + 28, order.isConditional());
		// Exchange and Exercise replace the credit/debit type in the same column, the form
		// populateOrder reads back.
		if (Order.OrderInstruction.Exchange == order.getInstruction() ||
		    Order.OrderInstruction.Exercise == order.getInstruction())  {
			setCellValue(theRow, cell + 5, order.getInstruction().toString());
		}
		for(OrderPart part : order.getOrderParts()){
			putSecurityInList(part.getSecurity(), securities);
			// newRow is increased first so that it is the 1-based spreadsheet row of theRow for
			// the LOOKUP formulas; it then becomes the index of the next row created.
			newRow++;
			generateSecurityLink(part, theRow, newRow, cell + 8, cell + 15);
			setCellValue(theRow, cell + 10, part.getSubAccountType());
			setCellValue(theRow, cell + 11, part.getInstruction());
			setCellValue(theRow, cell + 12, part.getSecurityQuantity());
			setCellValue(theRow, cell + 13, part.getPrice());
			setCellValue(theRow, cell + 14, part.isPricePercentage());
			// The row made after the last part stays empty, and the next order reuses it through
			// getRow.
			theRow = sheet.createRow(newRow);
		}
		return newRow + (row == newRow ? 1 : 0);
	}

	/**
	 * Adds a security once, judged by equals, together with option underlyings and a forex
	 * conversion pair, so the Security sheet holds every cusip that the formulas and the reader
	 * look up.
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

	/**
	 * Writes the cusip at cell0, LOOKUP formulas that copy the symbol into cell0 + 1, and the
	 * marginable flag, close, bid, ask and last from the Security sheet into cell onward, plus
	 * type-specific fields. The requirement rates go at cell + 10 to cell + 12. row must be the
	 * 1-based spreadsheet row of theRow.
	 */
	private static void generateSecurityLink(Component component, Row theRow, int row,
			int cell0, int cell) {
		Security security = component.getSecurity();
		setCellValue(theRow, cell0, security.getCusip());
		// The column letter is computed as one character, so cell0 must stay below 26; cell0 9
		// gives J and cell0 22 gives W.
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
			// The nested LOOKUP finds the first underlying's cusip in column Q, then that
			// underlying's close in column E.
			theRow.createCell(cell + 9).setCellFormula("LOOKUP(LOOKUP(" + cusipRow + row + ",Security!$A:$A,Security!$Q:$Q),Security!$A:$A,Security!$E:$E)");
		}
		else if (security instanceof Futures) {
			theRow.createCell(cell + 6).setCellFormula("LOOKUP(" + cusipRow + row + ",Security!$A:$A,Security!$K:$K)");
		}
		else if (security instanceof FixedIncome) {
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

	/**
	 * Writes one subaccount row and returns the next row index, unchanged for a null subaccount.
	 */
	private static int generateSubAccountLine(Sheet balanceSheet, int row, SubAccount subaccount) {
		if (subaccount != null) {
			Row theRow = balanceSheet.createRow(row++);
			setCellValue(theRow, 0, subaccount.getSubAccountType());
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

    /**
     * Writes a value, creating the cell only when the value is not null and not a NaN Double, so
     * blanks read back as null or NaN. Calendars become date cells. Everything else is stored as
     * text from toString, so 12.5 becomes the string "12.5" that getCellDoubleValue parses back.
     * Enum values also get a drop-down of their type's constants, and a style given by the caller
     * is applied last.
     */
    private static void setCellValue(Row theRow, int cell, Object object, CellStyle cellStyle) {
        if (object != null && (!(object instanceof Double) || !((Double)object).isNaN())) {
            Cell theCell = theRow.createCell(cell);
            if (object instanceof Calendar){
                theCell.setCellValue((Calendar)object);
                try {
                    theCell.setCellStyle(dateCellStyle);
                } catch (IllegalArgumentException e) {
                    // the style was made for another workbook: make one for this workbook
                    Workbook wb = theRow.getSheet().getWorkbook();
                    dateCellStyle = wb.createCellStyle();
                    dateCellStyle.setDataFormat(wb.createDataFormat().getFormat("mm/dd/yyyy"));
                    theCell.setCellStyle(dateCellStyle);
                }

            } else {
                theCell.setCellValue(object.toString());
                Class<?> theEnum = object.getClass();
                // An enum constant with its own body has an anonymous class, so the enclosing
                // class is checked for the enum's constants.
                if (theEnum.isEnum()){
                    setValidation(theCell, theEnum.getEnumConstants());
                } else {
                    theEnum = theEnum.getEnclosingClass();
                    if (theEnum != null && theEnum.isEnum()) {
                        setValidation(theCell, theEnum.getEnumConstants());
                    }
                }
            }
            if (cellStyle != null) theCell.setCellStyle(cellStyle);
        }
    }

    /**
     * Adds an explicit-list validation for this one cell; the cast requires the sheet to be an
     * HSSF sheet.
     */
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
	 * Writes text as a grid, one row per line and one cell per tab-separated field, starting at
	 * row; split drops trailing empty lines.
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

    /**
     * Builds the sample order shown on the Instruction sheet through MarginUtil's builders: a call
     * option part and an equity part, both on the margin subaccount.
     */
    private static Order buildExampleOrder() {
        Security underlyingSecurity = MarginUtil.buildSecurity(new Equity(), "IBM", 87.37);
        Security security = MarginUtil.buildOption("IBM-GD", 0.6, Option.PutCallIndicator.CALL, Option.OptionExerciseStyle.AMERICAN, 120.0, 7, underlyingSecurity);
        Order order = MarginUtil.buildOrder(1234567890L,
                MarginUtil.buildOrderPart(SubAccount.SubAccountType.Margin, security, 5.0, true),
                MarginUtil.buildOrderPart(SubAccount.SubAccountType.Margin, underlyingSecurity, 500.0, true));
        return order;
    }

    /**
     * True when the list contains any of the given options; a null list includes nothing.
     */
    private static boolean shouldIncludeAdditionalInfo(List<AdditionalInfo> additionalInfos, AdditionalInfo... infosToInclude) {
        if (additionalInfos != null) {
            for (AdditionalInfo infoToInclude : infosToInclude) {
                if (additionalInfos.contains(infoToInclude)) {
                    return true;
                }
            }
        }
        return false;
    }


    // Reads the request from the given file and returns its account, or null
    // if the request doesn't have an account.
    public Account getAccountFromFile(String path) {
        return getAccountFromRequest(getRequestFromFile(path));
    }

    /**
     * Advisor requests give their first account, or null when the list is empty or null; other
     * request types give null.
     */
    public Account getAccountFromRequest(MarginProcessRequest request) {

        Account account = null;

        if (request instanceof MarginRequest) {
            account = ((MarginRequest) request).getAccount();
        } else if (request instanceof MarginRateRequest) {
            account = ((MarginRateRequest) request).getAccount();
        } else if (request instanceof MarginAdvisorRequest) {
            List<Account> accounts = ((MarginAdvisorRequest) request).getAccounts();
            account = accounts != null && accounts.size() > 0 ? accounts.get(0) : null;
        }

        return account;
    }

    // Gets the set of matches from the given MarginProcessResult.
    public Set<Strategy> getMatches(MarginProcessResult result) {
        // Non-margin results give an empty set.
        Set<Strategy> matches = new HashSet<Strategy>();

        if (result instanceof MarginResult) {
            MarginResult marginResult = (MarginResult) result;

            // Without a transaction the current matches apply, otherwise the projected ones.
            matches = ((marginResult.getTransaction() == null) ?
                marginResult.getCurrentMatches() : marginResult.getProjectedMatches());
        }

        return matches;
    }


    // Returns a MarginProcessRequest object for a given excel file.
    public MarginProcessRequest getRequestFromFile(String path) {
        // Read the file and get the input
        MarginProcessRequest request = populateRequest(
                readFile(new File(path)),
                new HashMap<>());
        return request;
    }

    /**
     * Reads each file as a request and merges the accounts of margin requests into one advisor
     * calculation request; requests of other kinds are skipped.
     */
    public MarginProcessRequest getAdvisorRequestFromFiles(List<String> names) {

        MarginAdvisorCalculationRequest request = new MarginAdvisorCalculationRequest();
        boolean isProjected = false;
        boolean isRealTime = false;

        for (String name : names) {
            MarginProcessRequest theRequest = getRequestFromFile(name);

            if (theRequest instanceof MarginRequest) {
                MarginRequest mRequest = (MarginRequest) theRequest;

                request.addAccount(mRequest.getAccount());

                // Set a flag if any of the requests uses real time pricing.
                isRealTime = isRealTime || mRequest.getPricing() ==
                        MarginRequest.Pricing.RealTime;

                // Projected calculations are included whenever there is at least
                // one open order.
                isProjected = isProjected || mRequest.getAccount().getOpenOrders().size() > 0;
            }
        }

        // Set the global mode depending on the collected flags.
        request.setIncludeProjected(isProjected);
        request.setPricing(isRealTime ?
            MarginRequest.Pricing.RealTime : MarginRequest.Pricing.PreviousDay);

        return request;
    }

    // Generates a result file for the given account with empty matches
    // and stores the file at the given path.
    public void generateResultFileFromAccount(Account account, String path) {
        // The result holds only the account and an empty match set. Since no workbook is passed,
        // the input layout is built first and the output values are then added.
        MarginResult result = new MarginResult();
        result.setCurrentAccount(account);
        result.setCurrentMatches(new StrategyGroupSet());

        // The file name is the path, the account id and .xls joined without a separator, so the
        // path must end with one.
        writeFile(populateOutputWorkbook(null, result, Collections.emptyList()),
                new File(SanitizationUtil.sanitizePath(path + account.getAccountID() + ".xls")));
    }

    /**
     * Writes the output for any result type to path + name + .xls, in a new workbook.
     */
    public void writeEnsembleFile(String path, String name, MarginProcessResult result) {
        writeFile(populateOutputWorkbook(null, result, Collections.emptyList()),
                new File(SanitizationUtil.sanitizePath(path + name + ".xls")));
    }

}
