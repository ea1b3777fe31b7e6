package util;
import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.AbstractOption;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.CashTransaction;
import com.mivirel.jasom.margins.service.domain.Currency;
import com.mivirel.jasom.margins.service.domain.Effect;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.FixedIncome;
import com.mivirel.jasom.margins.service.domain.Forex;
import com.mivirel.jasom.margins.service.domain.Futures;
import com.mivirel.jasom.margins.service.domain.FuturesOption;
import com.mivirel.jasom.margins.service.domain.MarginBalanceRequest;
import com.mivirel.jasom.margins.service.domain.MarginProcessRequest;
import com.mivirel.jasom.margins.service.domain.MarginRateRequest;
import com.mivirel.jasom.margins.service.domain.MarginRequest;
import com.mivirel.jasom.margins.service.domain.MarginTransactionRequest;
import com.mivirel.jasom.margins.service.domain.MutualFund;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderTransaction;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Relationship;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.StockTransaction;
import com.mivirel.jasom.margins.service.domain.SubAccount;
import com.mivirel.jasom.margins.service.domain.Transaction;
import com.mivirel.jasom.margins.service.matching.hierarchy.MarginHierarchy;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import util.common.appsecurity.SanitizationUtil;

public class ExcelUtil {
	
	/**
	 * Matching ignores case, so ".XLS" passes but ".xlsx" does not.
	 */
	static class XLSFilter implements FileFilter {
		public boolean accept(File name) {
			return name.getName().toLowerCase().endsWith(".xls");
		}
	}
	
	private final static Log log = LogFactory.getLog(ExcelUtil.class);
	private static CellStyle dateCellStyle;
		
	/**
	 * A directory yields the .xls files directly inside it, with no recursion. listFiles returns
	 * null on an I/O error, which gives an empty list. Any other path is returned as given, even
	 * when it is missing or not .xls.
	 */
	public static List<File> readFile(String fileName) {
		final List<File>wbs = new ArrayList<File>();
		final File files = new File(fileName);
		final XLSFilter filter = new XLSFilter();
		
		if (files.isDirectory()) {
			File[] filelist = files.listFiles(filter);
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
	 * Returns null instead of throwing when the file cannot be opened or read, or has no Security
	 * sheet.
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
	 * The stream is closed whether or not parsing succeeds. A workbook without a Security sheet
	 * comes back as null, so callers cannot tell it apart from a read failure.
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
	 * Failures are logged, not thrown, so the caller cannot tell whether the file was written. The
	 * stream is closed even when the write fails.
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
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					log.error(SanitizationUtil.sanitizeCRLF("File Close Error: "+file.getName()),e);
				}
			}
		}

	}
	
	private static final String SHEET_TIMS_CLEARING_PM  = "TIMS Clearing PM";
	private static final String SHEET_TIMS_CUSTOMER_PM = "TIMS Customer PM";
	private static final String SHEET_TDAC_CLEARING_PM = "TDAC Clearing PM";
	private static final String SHEET_TDAC_CUSTOMER_PM = "TDAC Customer PM";
		
	enum Section {Account,Balance,SubAccount,Position,Order,Transaction,Values,Effect};
	
	enum TheRequestType {Margin,Rate}
	
	enum TheTransactionType {Cash,Stock,Order}
	
	enum TheSecurityType {Equity,MutualFund,FixedIncome,Option,Futures,FuturesOption,Forex}
	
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
	
	public static MarginProcessRequest populateRequest(Workbook wb,
			Map<AssertValue, List<Double>> expectedValues) {

		Map<String, Security> securities = new HashMap<String, Security>();
		Map<String, Order> orders = new HashMap<String, Order>();
		Map<Order, String> relatedOrders = new HashMap<Order, String>();
		List<Integer> optionRows = new ArrayList<Integer>();

		Security firstSecurity = null;

		TheRequestType requestType = TheRequestType.Margin;
		
		Sheet sheet = wb.getSheet("Security");
		// Row 0 is a header. Rows typed Option or FuturesOption, in any case, are only noted here.
		// The first other row becomes firstSecurity.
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

		// Option rows are populated only after every other row, so all non-option securities are
		// already in the map whatever the sheet order. firstSecurity is replaced by each option in
		// turn until it holds an AbstractOption, and then it stays. With rows Equity, Option A,
		// Option B it ends as Option A.
		for (Iterator<Integer> i = optionRows.iterator(); i.hasNext();) {
			int optionRow = i.next().intValue();
			Security security = populateSecurity(sheet.getRow(optionRow),
					securities);
			if (firstSecurity == null || !(firstSecurity instanceof AbstractOption)) 
				firstSecurity = security;
		}

		// The workbook must also hold a Balance sheet. read only checks for Security, so a missing
		// Balance sheet fails at getLastRowNum.
		sheet = wb.getSheet("Balance");

		Section section = null;


		Account account = new Account();
		MarginRequest.Pricing pricing = MarginRequest.Pricing.PreviousDay;
		MarginHierarchy marginHierarchy = null;
		MarginBalanceRequest.PNRType pnrType = null;
		Calendar date = null;
		String cellStringValue;
		MarginTransactionRequest.MarginProcessingLevel marginProcessingLevel = null;
		double eprLossThreshold = Double.NaN;
		Currency accountCurrency = null;

		Boolean intradaySPANMargin = null;
		boolean includesProjected = false;

		for (int i = 0; i <= sheet.getLastRowNum(); i++) {
			Row row = sheet.getRow(i);

			String type = getCellStringValue(row, 0);
			// The section carries over from row to row until getSection returns another one.
			// Account and Balance read the single row under their header and then reset to null.
			// SubAccount, Position and Values take every following row.
			section = getSection(type, section);
			if (section == null)
				continue;
			switch (section) {
			case Account:
				// The data sits in the row after the header. A blank or unparsable cell leaves its
				// field unchanged: pricing stays PreviousDay and the enums stay null.
				row = sheet.getRow(++i);
				account.setAccountID(getCellStringValue(row, 1));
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

				// Only the exact text "Rate" switches to a MarginRateRequest. Anything else keeps
				// the margin path.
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

				date = getCellDateValue(row, 15);
				try {
					marginProcessingLevel = MarginTransactionRequest.MarginProcessingLevel
							.valueOf(getCellStringValue(row, 16));
				} catch (Exception e) {
				}

				eprLossThreshold = getCellDoubleValue(row, 17);
				try {
				  String accountCurr = getCellStringValue(row, 18);
				  // A blank column 18 gives a USD account. Otherwise the cell's code is used, with
				  // "$" appended for the id. An exception from here through the Forex pairing is
				  // dropped and ends the pairing early.
				  if (accountCurr == null || "".equals(accountCurr)) {
				    accountCurrency = new Currency("USD$", "USD", "US Dollars", false);
				    account.setAccountCurrency(accountCurrency);
				  } else {
				    accountCurrency=new Currency(accountCurr+"$",accountCurr,"",false);
                                          account.setAccountCurrency(accountCurrency);
				  }
                                   
				  Currency acctCurrency=account.getAccountCurrency();
				  // Pairs each Forex whose base and term both differ from the account currency
				  // with another Forex that quotes the account currency against either of its
				  // currencies. With a USD account, EUR/JPY can pair with USD/JPY, JPY/USD,
				  // USD/EUR or EUR/USD. Only securities from the Security sheet are seen, which is
				  // why that sheet is read first. When several pairs qualify, the last one met
				  // wins, and HashMap iteration order decides which one that is.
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

				section = null;
				break;
			// Balance values come from columns 1 to 8 of the row after the header.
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
			case SubAccount:
				SubAccount subaccount = null;
				// Column 0 picks the subaccount. Labels other than Cash, Margin and Short are
				// ignored.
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
			case Position:
				Position position = populatePosition(row, securities);
				if (position != null)					
					account.addPosition(position);
				break;
			case Values:
				try {
					AssertValue value;
					// valueOf throws for a label that is not an AssertValue constant, so such rows
					// fall into the catch and are skipped. Values are kept only when a map is
					// passed in.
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

		sheet = wb.getSheet("Transaction&Orders");
		// Each Transaction section replaces the previous one, so only the last one reaches the
		// request. A transaction being present turns a margin request into a
		// MarginTransactionRequest.
		Transaction transaction = null;
		if (sheet != null) {
			for (int i = 0; i <= sheet.getLastRowNum(); i++) {
				Row row = sheet.getRow(i);

				String type = getCellStringValue(row, 0);
				section = getSection(type, section);
				if (section == null)
					continue;
				switch (section) {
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
						
						cellStringValue = getCellStringValue(row, 12);
						if (cellStringValue != null) { ((StockTransaction) transaction)
						        .setFromLocation(Integer.parseInt(cellStringValue)); }
						 cellStringValue = getCellStringValue(row, 13);
						if (cellStringValue != null) { ((StockTransaction) transaction) .setToLocation(Integer.parseInt(cellStringValue)); }
						 
						String indicator = getCellStringValue(row, 9);
						Position position = new Position();
						// Only Buy or Sell in column 9 creates a position. Any other value leaves
						// the transaction without one.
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

						double principleAmount = getCellDoubleValue(row, 7);
						// The net amount is set only when principal (column 7) and commission
						// (column 2) are both numbers.
						if (!(Double.isNaN(principleAmount) || Double.isNaN(commission)))
							((StockTransaction) transaction).setNetAmount(DoubleMath.sub(principleAmount, commission));
						
					} else if ("Order".equalsIgnoreCase(type)) // order
					{
						transaction = new OrderTransaction();
						Order ord = new Order();
						// Orders here start at column 14. Rows after the first are read as further
						// orders until one gives no type. Only the first order is attached to the
						// transaction.
						i = populateOrder(sheet, i, 14, ord, orders,relatedOrders, securities);
						if (ord.getType() != null) {
							((OrderTransaction) transaction).setOrder(ord);
							
							while (true) {
								ord = new Order();
								i = populateOrder(sheet, i + 1, 14, ord, orders, relatedOrders, securities);
								if (ord.getType() == null) {
									break;
								}
							}
						}
					}
					// The type comes from column 1 of the transaction row, even after an order
					// block has advanced i.
					if (transaction != null) {
						  try { transaction.setTransactionType(Transaction.TransactionType.valueOf(getCellStringValue(row, 1)));
                                                } catch (Exception e) {
						 }
                                          }
					
					section = null;
					break;
				case Order:
					Order order = new Order();
					i = populateOrder(sheet, i, 1, order, orders, relatedOrders,securities);
					if (order.getType() != null) {
						account.addOrder(order);
						// Any typed order in an Order section turns on includesProjected for a
						// balance request.
						includesProjected = true;
					}
					break;
				}
			}
		}

		// Related IDs are resolved only after all sheets are read, so an order may name one that
		// appears later. "{12, 15}" links orders 12 and 15, and a bare value is a single ID. An ID
		// not in orders is passed as null.
		for (Iterator<Entry<Order, String>> j = relatedOrders.entrySet().iterator(); j.hasNext();) {
			Entry<Order, String> entry = j.next();
			Relationship relationship = entry.getKey().getRelationship();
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

		// A Rate request ignores the transaction, pricing, hierarchy, PNR type and EPR threshold.
		// It gets firstSecurity, which is null when the Security sheet has no data rows. The date
		// from column 15 is set on every request type.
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
		request.setRequestDate(date);
		return request;
	}

}
