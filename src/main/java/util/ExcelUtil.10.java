package util;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.MarginAdvisorCalculationRequest;
import com.mivirel.jasom.margins.service.domain.MarginAdvisorRequest;
import com.mivirel.jasom.margins.service.domain.MarginProcessRequest;
import com.mivirel.jasom.margins.service.domain.MarginProcessResult;
import com.mivirel.jasom.margins.service.domain.MarginRateRequest;
import com.mivirel.jasom.margins.service.domain.MarginRequest;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.domain.SubAccount;
import com.mivirel.jasom.margins.service.matching.StrategyGroupSet;
import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import util.common.appsecurity.SanitizationUtil;

public class ExcelUtil {

    public enum AdditionalInfo {
        FUTURE_COMPONENT_ADDITIONAL_INFOS,
        INTRA_COMMODITY_RULES,
        INTER_COMMODITY_RULES,
        DELIVERY_CHARGE_RULES
    }

    /**
     * The stock leg and the option leg share one underlying security object. The order has 5
     * option contracts and 500 shares, both in the Margin sub-account.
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
     * Returns true if any one of the wanted infos is listed. A null list, or no wanted infos,
     * gives false.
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

    static class XLSFilter implements FileFilter {

        @Override
        public boolean accept(File name) {
            // The suffix match ignores case, so ".XLS" is accepted but ".xlsx" is not.
            return name.getName().toLowerCase().endsWith(".xls");
        }
    }

    // Reads the request from the given file and returns its account, or null
    // if the request doesn't have an account.
    public Account getAccountFromFile(String path) {
        return getAccountFromRequest(getRequestFromFile(path));
    }

    public Account getAccountFromRequest(MarginProcessRequest request) {

        Account account = null;

        if (request instanceof MarginRequest) {
            account = ((MarginRequest) request).getAccount();
        } else if (request instanceof MarginRateRequest) {
            account = ((MarginRateRequest) request).getAccount();
        } else if (request instanceof MarginAdvisorRequest) {
            List<Account> accounts = ((MarginAdvisorRequest) request).getAccounts();
            // Only the first account is used. A null or empty list gives null.
            account = accounts != null && accounts.size() > 0 ? accounts.get(0) : null;
        }

        return account;
    }

    // Gets the set of matches from the given MarginProcessResult.
    public Set<Strategy> getMatches(MarginProcessResult result) {
        // Results that are not MarginResult give this empty set instead of null.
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

    public MarginProcessRequest getAdvisorRequestFromFiles(List<String> names) {

        MarginAdvisorCalculationRequest request = new MarginAdvisorCalculationRequest();
        boolean isProjected = false;
        boolean isRealTime = false;

        for (String name : names) {
            MarginProcessRequest theRequest = getRequestFromFile(name);

            // Requests that are not MarginRequest add no account and do not affect either flag.
            if (theRequest instanceof MarginRequest) {
                MarginRequest mRequest = (MarginRequest) theRequest;

                // Accounts are added in the order of the names list.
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
        // One real-time request is enough to switch the whole batch to real time. An empty names
        // list gives PreviousDay pricing with projections off.
        request.setPricing(isRealTime ?
            MarginRequest.Pricing.RealTime : MarginRequest.Pricing.PreviousDay);

        return request;
    }

    // Generates a result file for the given account with empty matches
    // and stores the file at the given path.
    public void generateResultFileFromAccount(Account account, String path) {
        MarginResult result = new MarginResult();
        result.setCurrentAccount(account);
        result.setCurrentMatches(new StrategyGroupSet());

        // The path is joined to the file name without a separator, so it must end with one. For
        // example, "out/" and account "123" give "out/123.xls", while "out" gives "out123.xls".
        writeFile(populateOutputWorkbook(null, result, Collections.emptyList()),
                new File(SanitizationUtil.sanitizePath(path + account.getAccountID() + ".xls")));
    }

    public void writeEnsembleFile(String path, String name, MarginProcessResult result) {
        // As above, the path must end with a separator because it is joined directly to the name.
        writeFile(populateOutputWorkbook(null, result, Collections.emptyList()),
                new File(SanitizationUtil.sanitizePath(path + name + ".xls")));
    }

}
