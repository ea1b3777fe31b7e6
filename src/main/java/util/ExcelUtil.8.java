package util;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.CashTransaction;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.OrderTransaction;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.StockTransaction;
import com.mivirel.jasom.margins.service.domain.SubAccount;
import com.mivirel.jasom.margins.service.domain.Transaction;
import java.util.ArrayList;
import java.util.List;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

public class ExcelUtil {
    private static CellStyle dateCellStyle;

    enum TheRequestType {
        Margin,
        Rate
    }

    enum TheTransactionType {
        Cash,
        Stock,
        Order
    }

    /**
     * Builds an HSSF (.xls) workbook that lays out a margin result as editable input. The sheets
     * are Balance, Security, Transaction&Orders and Instruction, in that order.
     */
    public static Workbook populateInputWorkbook(final MarginResult result) {
        Workbook wb = new HSSFWorkbook();

        CreationHelper createHelper = wb.getCreationHelper();
        // Kept in a static field and replaced on every call. A POI cell style belongs to the
        // workbook that created it, so it has to be rebuilt for each new workbook, and it always
        // refers to the most recently created one.
        dateCellStyle = wb.createCellStyle();
        dateCellStyle.setDataFormat(createHelper.createDataFormat().getFormat("mm/dd/yyyy"));

        Sheet balanceSheet = wb.createSheet("Balance");
        balanceSheet.setDefaultColumnWidth(16);
        Sheet securitySheet = wb.createSheet("Security");
        securitySheet.setDefaultColumnWidth(16);

        Account account = result.getCurrentAccount();
        // With no current account, the workbook keeps only the empty Balance and Security sheets,
        // and the transaction and instruction sheets are never added.
        if (account != null) {
            int row = 0;
            int cell = 0;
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
            // Values start at column 1 so that each sits under its header. Column 0 under "Test
            // CASE#:" is left empty.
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
            // The request type written here is always Margin.
            setCellValue(theRow, 13, TheRequestType.Margin);
            setCellValue(theRow, 14, result.getPNRType());
            setCellValue(theRow, 15, result.getRequestDate());
            setCellValue(theRow, 16, result.getMarginProcessingLevel());
            setCellValue(theRow, 17, result.getEPRLossThreshold());
            setCellValue(theRow, 18,
                    account.getAccountCurrency() != null ? account.getAccountCurrency().getCurrencyCode() : null);

            // Each extra row++ leaves one blank row between sections.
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
            // This section reads the balance with no null check, so the account must carry a
            // balance.
            AccountBalance balance = account.getAccountBalance();
            theRow = balanceSheet.createRow(row++);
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
            // generateSubAccountLine returns the next free row, so each sub-account takes the row
            // after the previous one.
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

            List<Security> securities = new ArrayList<Security>();
            for (Position position : account.getPositions()) {
                theRow = balanceSheet.createRow(row++);

                putSecurityInList(position.getSecurity(), securities);

                // row was already advanced by createRow(row++), so here it equals the 1-based
                // spreadsheet row number of theRow.
                generateSecurityLink(position, theRow, row, 1, 11);

                setCellValue(theRow, 3, position.getSubAccountType());
                setCellValue(theRow, 5, position.getSecurityQuantity());

                setCellValue(theRow, 4, position.getLongShortIndicator());
                setCellValue(theRow, 6, position.getCurrentDayPurchasedQuantity());
                setCellValue(theRow, 7, position.getSettledQuantity());
                setCellValue(theRow, 8, position.getUnsettledSellQuantity());
                setCellValue(theRow, 9, position.getNonNegotiableQuantity());
                setCellValue(theRow, 10, position.getAccruedInterest());

                // Column 24 is AgedQty. Columns 11 to 23 (isMarginable through SRO Rate) are not
                // written in this loop.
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

            // Column 1 holds the current balance and column 2 the projected one. Column 2 stays
            // empty when there is no projected account, and the OUTPUT columns 3 and 4 are never
            // written here.
            AccountBalance currentBalance = result.getCurrentAccount().getAccountBalance();
            Account projectedAccount = result.getProjectedAccount();
            AccountBalance projectedBalance = projectedAccount == null ? null : projectedAccount.getAccountBalance();

            // One row per AssertValue, labelled with its name in column 0. A failing read leaves
            // the remaining cells of that row empty and moves on to the next value.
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

            // The transaction sheet is built before the security sheet because it adds the
            // securities of the transaction's stock position and of every written order to the
            // same list. Building the security sheet first would leave those securities out.
            generateTransactionSheet(wb, result, securities);
            generateSecuritySheet(securitySheet, securities);
            generateInstructionSheet(wb);
        }

        return wb;
    }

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
        // The instruction text fills a merged block of rows 0–15 and columns A–K. The example
        // order is written below it, starting at row 20.
        sheet.addMergedRegion(new CellRangeAddress(0, 15, 0, 10));
        generateOrderTitle(sheet.createRow(20), 1);
        // A fresh list is passed so that the example order's security is not collected into any
        // workbook's security list.
        generateOrderLine(sheet, 21, 1, buildExampleOrder(), new ArrayList<>());
    }

    /**
     * Writes one transaction row under the header and then the open orders from row 8 on. Orders
     * written as part of the transaction are dropped from the open-order list passed in.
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
        generateOrderTitle(theRow, cell);

        theRow = transactionSheet.createRow(row++);
        // Each field is first written with a sample value of its type, and its text is then
        // cleared to empty. getCell returns null for a cell never created, so this relies on
        // setCellValue having created cells 0, 1, 3 and 9.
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
                setCellValue(theRow, 11, sTransaction.isOutGoing());
                setCellValue(theRow, 12, sTransaction.getFromLocation());
                setCellValue(theRow, 13, sTransaction.getToLocation());
                Position position = sTransaction.getPosition();
                if (position != null) {
                    Security security = position.getSecurity();
                    putSecurityInList(security, securities);
                    // The security may be null even when the position is not. The cusip is then
                    // left empty, but buy/sell and quantity are still written.
                    if (security != null)
                        setCellValue(theRow, 8, security.getCusip());
                    // Buy or sell is taken from the position, not from the transaction.
                    setCellValue(theRow, 9,
                            position.isBuy() ? OrderPart.BuySellIndicator.Buy : OrderPart.BuySellIndicator.Sell);
                    setCellValue(theRow, 10, position.getSecurityQuantity());
                }

            } else if (transaction instanceof OrderTransaction) {
                setCellValue(theRow, 0, TheTransactionType.Order);
                // An offset of -1 puts the order on the transaction row itself. With row at 2
                // after the header and transaction rows, the order starts at row 1, column 14,
                // right after ToLocation (column 13), under the order titles written from column
                // 14 in the header.
                row = generateOrder(transactionSheet, row, ((OrderTransaction) transaction).getOrder(), true, -1,
                        securities, openOrders);
            }
        }

        // The Orders section always starts at row index 8, whatever row the transaction's order
        // ended on.
        row = 8;
        theRow = transactionSheet.createRow(row++);
        theRow.createCell(0).setCellValue("Orders:");
        generateOrderTitle(theRow, 1);
        for (Order order : openOrders) {
            row = generateOrder(transactionSheet, row, order, false, 0, securities, openOrders);
        }
    }

    /**
     * Writes an order and, when it is the main order of a relationship, its related orders after
     * it. Returns the next free row. For the transaction (isTransaction true), the order and its
     * related orders are removed from openOrders so the Orders section does not repeat them. For
     * open orders, a related order is written here only if it is no longer in openOrders, since
     * one still in the list gets its own pass from the caller's loop.
     */
    private static int generateOrder(Sheet transactionSheet, int row, Order order,
            boolean isTransaction, int offset, List<Security> securities, List<Order> openOrders) {
        if (order != null) {
            row = generateOrderLine(transactionSheet, row + offset, isTransaction ? 14 : 1, order, securities);
            if (isTransaction)
                openOrders.remove(order);
            // Only the main order walks the related list. A related order that is not the main
            // order writes just itself, so the recursion goes one level deep.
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
     * Writes 29 titles starting at the given column: 8 order-level, 7 leg, isMarginable, 9
     * price/option fields, 3 rates and isConditional. From column 1 they span B to AD, which
     * matches the "column B-I" order info named in the instruction text.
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

}
