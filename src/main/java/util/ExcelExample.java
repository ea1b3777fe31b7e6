/*
 * Runs each input workbook through the margin service and compares the results with the workbook's
 * own expectations. ExcelUtil turns the workbook into a request and fills the expected-values map,
 * and MarginService.processRequest computes the result. ExcelUtil then writes that result back
 * into the workbook, and the workbook is saved to the output folder. Only a MarginResult carries
 * current and projected accounts, so the comparison table is printed only for that kind of result.
 */
package util;

import com.mivirel.jasom.margins.service.MarginService;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.MarginProcessRequest;
import com.mivirel.jasom.margins.service.domain.MarginProcessResult;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.exceptions.MarginsError;

import java.io.File;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Runs the test case of an .xls workbook, or of each .xls workbook in a folder, through the margin
 * service, writes each result workbook under the input's name into the output folder and prints the
 * expected and computed values of the BALANCES rows.
 * <p>
 * Usage: ExcelExample &lt;workbook or folder&gt; &lt;output folder&gt;
 */
public class ExcelExample {

    public static void main(String[] args) {
        // Expects two arguments: args[0] is the input and args[1] is the output folder. mkdirs
        // creates any missing parent folders and does nothing if the folder already exists.
        File outDir = new File(args[1]);
        outDir.mkdirs();
        // The String overload of readFile gives the list of files to run. The File overload parses
        // one file and gives null when it yields no test case.
        for (File file : ExcelUtil.readFile(args[0])) {
            Workbook wb = ExcelUtil.readFile(file);
            if (wb == null) {
                System.out.println(file + ": no test case (unreadable or without a Security sheet)");
                continue;
            }
            // EnumMap keeps its rows in AssertValue declaration order, so the printed table
            // follows the enum. populateRequest fills it with lists that hold the expected current
            // value at index 0 and the expected projected value at index 1.
            Map<AssertValue, List<Double>> expected = new EnumMap<>(AssertValue.class);
            MarginProcessRequest request = ExcelUtil.populateRequest(wb, expected);
            MarginProcessResult result = MarginService.processRequest(request);
            System.out.println(file.getName() + ": " + request.getClass().getSimpleName());
            for (MarginsError error : result.getErrors())
                System.out.println("  error " + error.getMessage());
            if (result instanceof MarginResult) {
                MarginResult marginResult = (MarginResult) result;
                Account current = marginResult.getCurrentAccount();
                Account projected = marginResult.getProjectedAccount();
                // A current SPAN result selects the richer output layout.
                wb = current.getAccountBalance().getSPANResult() != null
                        ? ExcelUtil.populateOutputWorkbookWithAdditionInfos(wb, result)
                        : ExcelUtil.populateOutputWorkbook(wb, result);
                if (current.getTradingFundsType() == Account.TradingFundsType.PortfolioMargining)
                    ExcelUtil.addPortfolioInfo(wb, marginResult, null);
                System.out.printf("  %-32s %14s %14s %14s %14s%n", "BALANCES", "exp. current", "current",
                        "exp. projected", "projected");
                for (Map.Entry<AssertValue, List<Double>> row : expected.entrySet()) {
                    AssertValue value = row.getKey();
                    // An account without projection has a null projected account, so its projected
                    // column prints NaN.
                    System.out.printf("  %-32s %14.2f %14.2f %14.2f %14.2f%n", value, row.getValue().get(0),
                            value.get(current.getAccountBalance()), row.getValue().get(1),
                            projected == null ? Double.NaN : value.get(projected.getAccountBalance()));
                }
            } else {
                wb = ExcelUtil.populateOutputWorkbook(wb, result);
            }
            File out = new File(outDir, file.getName());
            ExcelUtil.writeFile(wb, out);
            System.out.println("  written to " + out);
        }
    }
}
