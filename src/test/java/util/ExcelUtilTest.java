/*
 * Tests ExcelUtil's reading of .xls workbooks into margin requests, its writing of input and
 * result workbooks, and round trips through files and byte arrays. request() parses a workbook
 * from src/test/resources/excel, and result() also runs it through MarginService. describe() turns
 * an account's input into one line of text so two accounts compare with a single assertEquals.
 * cell() finds values by their label rather than by fixed position. Tests that write files use
 * JUnit temporary directories.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivirel.jasom.margins.service.MarginService;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.CashTransaction;
import com.mivirel.jasom.margins.service.domain.MarginAdvisorCalculationRequest;
import com.mivirel.jasom.margins.service.domain.MarginBalanceRequest;
import com.mivirel.jasom.margins.service.domain.MarginProcessRequest;
import com.mivirel.jasom.margins.service.domain.MarginRateRequest;
import com.mivirel.jasom.margins.service.domain.MarginRequest;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.MarginTransactionRequest;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.OrderTransaction;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Relationship;
import com.mivirel.jasom.margins.service.domain.StockTransaction;
import com.mivirel.jasom.margins.service.domain.SubAccount.SubAccountType;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelUtilTest {

    private static final String DIR = "src/test/resources/excel/";

    private static Workbook book(String name) {
        return ExcelUtil.readFile(new File(DIR + name));
    }

    private static MarginProcessRequest request(String name) {
        return ExcelUtil.populateRequest(book(name), null);
    }

    private static MarginResult result(String name) {
        return (MarginResult) MarginService.processRequest(request(name));
    }

    /** Column col of the first row of the sheet with a cell holding label. */
    private static Cell cell(Workbook wb, String sheet, String label, int col) {
        // Scans rows top to bottom and returns on the first matching label, so later rows with the
        // same label are never reached. The sheet must exist, because POI's getSheet gives null
        // for an unknown name.
        for (Row row : wb.getSheet(sheet))
            for (Cell cell : row)
                if (label.equals(cell.toString()))
                    return row.getCell(col);
        return null;
    }

    /** The account's input as text: ID, funds type, positions and open orders with their legs. */
    private static String describe(Account account) {
        // For margin.xls this gives a string such as "ACCT-M Margin | 459200101 Long 100.0 Margin
        // | ..." with one segment per position and then per order leg.
        StringBuilder text = new StringBuilder(account.getAccountID() + " " + account.getTradingFundsType());
        for (Position p : account.getPositions())
            text.append(" | ").append(p.getSecurity().getCusip()).append(' ').append(p.getLongShortIndicator())
                    .append(' ').append(p.getSecurityQuantity()).append(' ').append(p.getSubAccountType());
        for (Order order : account.getOpenOrders())
            for (OrderPart part : order.getOrderParts())
                text.append(" | ").append(order.getId()).append(' ').append(order.getType()).append(' ')
                        .append(part.getInstruction()).append(' ').append(part.getSecurityQuantity()).append(" @")
                        .append(part.getPrice());
        return text.toString();
    }

    @Test
    void readFileOfAFolderGivesItsXlsFilesInAnyCase(@TempDir Path dir) throws IOException {
        // Only the two .xls names, in either case, are expected back. The .xlsx and .txt files
        // must be skipped.
        for (String name : List.of("a.xls", "B.XLS", "c.xlsx", "d.txt"))
            Files.createFile(dir.resolve(name));
        Set<String> names = ExcelUtil.readFile(dir.toString()).stream().map(File::getName).collect(Collectors.toSet());
        assertEquals(Set.of("a.xls", "B.XLS"), names);
    }

    @Test
    void workbookWithoutSecuritySheetReadsAsNull(@TempDir Path dir) {
        File file = dir.resolve("balance-only.xls").toFile();
        // A workbook with only a Balance sheet is written and read back as null. Two bytes that
        // are not a workbook also read as null.
        HSSFWorkbook wb = new HSSFWorkbook();
        wb.createSheet("Balance");
        ExcelUtil.writeFile(wb, file);
        assertNull(ExcelUtil.readFile(file));
        assertNull(ExcelUtil.readFile(new byte[] {1, 2}));
    }

    @Test
    void populateRequestBuildsTheRequestOfEachWorkbook() {
        Map<AssertValue, List<Double>> expected = new EnumMap<>(AssertValue.class);
        // The expected map is filled from the workbook's expected values: five entries, with Reg T
        // given as current 6000 and projected 8950.
        MarginBalanceRequest balance = (MarginBalanceRequest) ExcelUtil.populateRequest(book("margin.xls"), expected);
        assertTrue(balance.isIncludesProjected());
        assertEquals(MarginRequest.Pricing.PreviousDay, balance.getPricing());
        assertEquals("ACCT-M Margin | 459200101 Long 100.0 Margin | IBM-C130 Short 1.0 Margin | 1001 Limit Buy 50.0 @118.0",
                describe(balance.getAccount()));
        // The option's underlying must be the same Security instance as the stock position's, not
        // an equal copy.
        assertSame(balance.getAccount().getPositions().get(0).getSecurity(),
                balance.getAccount().getPositions().get(1).getSecurity().getMainUnderlyingSecurity());
        assertEquals(5, expected.size());
        assertEquals(List.of(6000.0, 8950.0), expected.get(AssertValue.RegTRequirement));

        Account account = ((MarginRequest) request("advisor2.xls")).getAccount();
        // The first open order carries a Trigger relationship whose only related order is the
        // second open order.
        Relationship trigger = account.getOpenOrders().get(0).getRelationship();
        assertEquals(Relationship.Type.Trigger, trigger.getType());
        assertEquals(List.of(account.getOpenOrders().get(1)), trigger.getRelatedOrders());

        CashTransaction cash = (CashTransaction) ((MarginTransactionRequest) request("cash.xls")).getTransaction();
        assertEquals(1000, cash.getPrincipalAmount());
        StockTransaction stock = (StockTransaction) ((MarginTransactionRequest) request("stock.xls")).getTransaction();
        // principal -5000 less the 5 commission
        assertEquals(-5005, stock.getNetAmount());
        assertEquals(Position.LongShort.Long, stock.getPosition().getLongShortIndicator());
        assertEquals("IBM-C130", ((MarginRateRequest) request("rate.xls")).getSecurity().getCusip());

        Workbook blankDate = book("margin.xls"); // a blank request date cell
        // createCell replaces the existing cell at column 15 of row 1 with a blank one. The
        // request date must still come back non-null.
        blankDate.getSheet("Balance").getRow(1).createCell(15);
        assertNotNull(ExcelUtil.populateRequest(blankDate, null).getRequestDate());
    }

    @Test
    void transactionOrderBlockEndingOnRow7KeepsTheOpenOrders() {
        Workbook wb = book("margin.xls");
        Sheet sheet = wb.getSheet("Transaction&Orders");
        for (int r = 1; r <= 7; r++) { // order 3001 with seven legs on rows 1 to 7, from column 14
            Row row = sheet.createRow(r);
            // Each leg row gets CUSIP 459200101, Buy and quantity r. The order header (Order,
            // Limit, ID 3001) goes only on row 1.
            row.createCell(22).setCellValue("459200101");
            row.createCell(25).setCellValue("Buy");
            row.createCell(26).setCellValue(r);
        }
        sheet.getRow(1).createCell(0).setCellValue("Order");
        sheet.getRow(1).createCell(16).setCellValue("Limit");
        sheet.getRow(1).createCell(18).setCellValue("3001");
        sheet.getRow(9).createCell(1).setCellValue("Cancel"); // a relationship type without related IDs
        MarginTransactionRequest request = (MarginTransactionRequest) ExcelUtil.populateRequest(wb, null);
        // All seven legs belong to the transaction order. The open order 1001 from the file is
        // still read, and its Cancel relationship has an empty related list.
        assertEquals(7, ((OrderTransaction) request.getTransaction()).getOrder().getOrderParts().size());
        Order open = request.getAccount().getOpenOrders().get(0);
        assertEquals(1001L, open.getId());
        assertTrue(open.getRelationship().getRelatedOrders().isEmpty());
    }

    @Test
    void transactionOrderLongerThanSevenRowsIsNotOverwrittenByTheOpenOrders() throws IOException {
        Account account = ((MarginRequest) request("margin.xls")).getAccount();
        OrderPart[] legs = new OrderPart[8]; // rows 1 to 8, so the Orders section moves down to row 9
        for (int i = 0; i < legs.length; i++)
            legs[i] = MarginUtil.buildOrderPart(SubAccountType.Margin, account.getPositions().get(0).getSecurity(), i + 1, true);
        OrderTransaction transaction = new OrderTransaction();
        transaction.setOrder(MarginUtil.buildOrder(3001, legs));
        MarginResult result = new MarginResult();
        result.setRequest(new MarginTransactionRequest(account, transaction, MarginRequest.Pricing.PreviousDay));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The input workbook is written to memory and re-parsed from the bytes, so the layout
        // ExcelUtil writes is also the one it reads.
        ExcelUtil.populateInputWorkbook(result).write(bytes);
        MarginTransactionRequest back = (MarginTransactionRequest) ExcelUtil.populateRequest(ExcelUtil.readFile(bytes.toByteArray()), null);
        assertEquals(8, ((OrderTransaction) back.getTransaction()).getOrder().getOrderParts().size());
        // The eight legs must come back and the account's positions and open orders must be
        // unchanged.
        assertEquals(describe(account), describe(back.getAccount()));
    }

    @Test
    void resultWorkbooksHoldTheComputedValuesAndTheSheetsThatApply(@TempDir Path dir) {
        // The input folder and an output folder are passed. Result workbooks are written under the
        // same file names as the inputs.
        ExcelExample.main(new String[] {DIR, dir.toString()});
        Workbook wb = ExcelUtil.readFile(dir.resolve("margin.xls").toFile());
        // Reg T 50% of the stock (the 130 call is out of the money and covered), projected plus 50% of 5900
        assertEquals("6000.0", cell(wb, "Balance", "RegTRequirement", 3).toString());
        // Projected Reg T is 6000 + 50% of 50 x 118 = 6000 + 2950 = 8950.
        assertEquals("8950.0", cell(wb, "Balance", "RegTRequirement", 4).toString());
        assertEquals("CoveredCall", cell(wb, "Current Strategy", "StrategyType:", 1).toString());
        assertNotNull(cell(wb, "Projected Strategy", "LongUnderlying", 1)); // the 50 shares of the order

        wb = ExcelUtil.readFile(dir.resolve("stock.xls").toFile());
        // buying 100 at 50 with 5 commission: cash -5005, Reg T +2500
        assertEquals(-5005, cell(wb, "Balance", "DeltaTotalCash", 1).getNumericCellValue());
        assertEquals(2500, cell(wb, "Balance", "DeltaRegT", 1).getNumericCellValue());

        wb = ExcelUtil.readFile(dir.resolve("pm.xls").toFile());
        for (String sheet : List.of("Current PM Effective", "TDAC Clearing PM", "TDAC Customer PM", "PNR"))
            assertNotNull(wb.getSheet(sheet), sheet);
        // 100 ABC at 100 down 15% and 50 DEF short at 40 up 15%, each price move a thousandth worse (previous day):
        // 100 x 15.001 + 50 x 6.001; the class groups of 00999 do not offset
        assertEquals(1800.15, Double.parseDouble(cell(wb, "Current PM Effective", "REQUIREMENT : ", 4).toString()), 1e-6);
        // 2 ES contracts, the shipped ES rule: the extreme moves (3 scan ranges, 35% covered) lose 2 x 12000 x 1.05
        wb = ExcelUtil.readFile(dir.resolve("futures.xls").toFile());
        // 2 x 12000 = 24000, and 24000 x 1.05 = 25200.
        assertEquals(25200, Double.parseDouble(cell(wb, "Current SPAN Margin", "REQUIREMENT : ", 4).toString()), 1e-6);
        assertNotNull(cell(wb, "Current SPAN Margin", "ADDITIONAL COMPONENT INFO", 2));
    }

    @Test
    void spanDatesGoIntoAReadWorkbookAfterAnotherWorkbookWasBuilt() {
        MarginResult futures = result("futures.xls");
        ExcelUtil.populateInputWorkbook(futures); // its date style belongs to that new workbook
        // The SPAN sheet with its dates is added to a workbook read from disk, not to the one just
        // built.
        Workbook wb = ExcelUtil.populateOutputWorkbookWithAdditionInfos(book("futures.xls"), futures);
        Calendar expiration = Calendar.getInstance();
        // The date is read from the row just below the header, in the header's column 12.
        int header = cell(wb, "Current SPAN Margin", "ExpirationDate", 12).getRowIndex(); // then the /ESH27 row
        expiration.setTime(wb.getSheet("Current SPAN Margin").getRow(header + 1).getCell(12).getDateCellValue());
        assertEquals(List.of(2027, Calendar.MARCH, 19), List.of(expiration.get(Calendar.YEAR),
                expiration.get(Calendar.MONTH), expiration.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Writes the result's input workbook to bytes and parses it again. expected may be null when
     * the test checks no expected values.
     */
    private static MarginRequest readBack(MarginResult result, Map<AssertValue, List<Double>> expected) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ExcelUtil.populateInputWorkbook(result).write(bytes);
        return (MarginRequest) ExcelUtil.populateRequest(ExcelUtil.readFile(bytes.toByteArray()), expected);
    }

    @Test
    void inputWorkbookOfAResultReadsBackToTheSameAccount() throws IOException {
        MarginResult result = result("margin.xls");
        Map<AssertValue, List<Double>> expected = new EnumMap<>(AssertValue.class);
        MarginRequest back = readBack(result, expected);
        assertEquals(describe(result.getCurrentAccount()), describe(back.getAccount()));
        // the result's balances come back as the expected values: equity = cash 10000 + 100 IBM at 120
        // (options carry no margin value), and the buy of 50 at 118 swaps 5900 cash for stock
        assertEquals(List.of(22000.0, 22000.0), expected.get(AssertValue.Equity));
        // a stock transaction's principal -5000 is written back, so it re-reads to the same net
        StockTransaction stock = (StockTransaction) ((MarginTransactionRequest) readBack(result("stock.xls"), null)).getTransaction();
        assertEquals(-5005, stock.getNetAmount());
    }

    @Test
    void ensembleAndAccountResultFilesGetTheirNames(@TempDir Path dir) {
        MarginResult result = result("margin.xls");
        // Both methods take a folder prefix, hence the trailing slash. The ensemble file is named
        // from its argument, and the account file from the account ID, ACCT-M.xls.
        new ExcelUtil().writeEnsembleFile(dir + "/", "ensemble", result);
        new ExcelUtil().generateResultFileFromAccount(result.getCurrentAccount(), dir + "/");
        assertEquals("22000.0", cell(ExcelUtil.readFile(dir.resolve("ensemble.xls").toFile()), "Balance", "Equity", 1).toString());
        assertEquals("ACCT-M", new ExcelUtil().getAccountFromFile(dir + "/ACCT-M.xls").getAccountID());
    }

    @Test
    void advisorRequestFromFilesCombinesAccountsProjectionAndPricing() {
        // The accounts come back in the order of the files passed.
        MarginAdvisorCalculationRequest request = (MarginAdvisorCalculationRequest) new ExcelUtil()
                .getAdvisorRequestFromFiles(List.of(DIR + "advisor1.xls", DIR + "advisor2.xls"));
        assertEquals(List.of("ACCT-A1", "ACCT-A2"),
                request.getAccounts().stream().map(Account::getAccountID).collect(Collectors.toList()));
        assertTrue(request.isIncludeProjected()); // the second account has open orders
        assertEquals(MarginRequest.Pricing.RealTime, request.getPricing()); // the first is priced in real time
        // A null first argument makes populateOutputWorkbook build a new workbook. It gains an
        // Advisor sheet with a row per account.
        Workbook wb = ExcelUtil.populateOutputWorkbook(null, MarginService.processRequest(request));
        // the cash account: 1000 cash + 100 XYZ at 40
        assertEquals("5000.0", cell(wb, "Advisor", "Equity", 1).toString());
        // Column 0 of an account's row holds its ID, so searching by ACCT-A2 finds that row.
        assertEquals("ACCT-A2", cell(wb, "Advisor", "ACCT-A2", 0).toString());
    }
}
