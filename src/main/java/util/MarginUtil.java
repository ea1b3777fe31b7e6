/*
 * Static builders assemble margin-domain objects with fixed sample values: an account with three
 * zeroed sub-accounts, securities whose quotes come from one price, positions, order parts, orders
 * and transactions. Static printers render balances and matched strategies as tab-separated text.
 * The builders are layered. A general builder fills the fields a family shares and returns the
 * very object it was given, so a specific builder passes in a fresh instance, casts the result
 * back and adds its own fields. The printers build tables column by column: a table starts as
 * labelled rows, expandLines adds one cell per row for each item, and formLines joins the rows.
 */
package util;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Account.OptionLevel;
import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.CashTransaction;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.MarketQuote;
import com.mivirel.jasom.margins.service.domain.MutualFund;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Option.OptionExerciseStyle;
import com.mivirel.jasom.margins.service.domain.Option.OptionType;
import com.mivirel.jasom.margins.service.domain.Option.PutCallIndicator;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.Order.OrderType;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.OrderPart.BuySellIndicator;
import com.mivirel.jasom.margins.service.domain.OrderTransaction;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Position.LongShort;
import com.mivirel.jasom.margins.service.domain.PostableTransaction;
import com.mivirel.jasom.margins.service.domain.Requirement;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.StockTransaction;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.domain.SubAccount;
import com.mivirel.jasom.margins.service.domain.SubAccount.SubAccountType;
import com.mivirel.jasom.margins.service.domain.Transaction;
import com.mivirel.jasom.margins.service.domain.Transaction.TransactionType;
import com.mivirel.jasom.margins.service.domain.Underlying;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class MarginUtil {
    
    /**
     * The cast is valid because buildPostableTransaction returns the same CashTransaction instance
     * it receives. The transaction is set to the given sub-account type and carries the amount as
     * its principal.
     */
    public static CashTransaction buildCashTransaction(SubAccountType type, double amount) {
        CashTransaction transaction = (CashTransaction) buildPostableTransaction(new CashTransaction(), type);
        transaction.setPrincipalAmount(amount);
        transaction.setSubAccountType(type);
        return transaction;
    }
    
    /**
     * The transaction direction follows the position. It is outgoing only when the position is
     * Short; Long, or any other indicator, leaves it incoming. pos must not be null, since its
     * indicator is read directly.
     */
    public static StockTransaction buildStockTransaction(SubAccountType type, Position pos, Double price) {
        StockTransaction transaction = (StockTransaction) buildPostableTransaction(new StockTransaction(), type);
        transaction.setPosition(pos);
        transaction.setTransactionPrice(price);
        transaction.setIsOutGoing(false);
        if (pos.getLongShortIndicator() == LongShort.Short) {
            transaction.setIsOutGoing(true);
        }
        return transaction;
    }
    
    /**
     * Calls buildTransaction first so the transaction type is set, then clears the SMA-exempt,
     * cancelling and regulatory day-trade flags and zeroes commission fees. The value is
     * reassigned from the cast result, which is the same object that was passed in.
     */
    public static PostableTransaction buildPostableTransaction(PostableTransaction transaction, SubAccountType type) {
        transaction = (PostableTransaction) buildTransaction(transaction, type);
        transaction.setIsSMAExempt(false);
        transaction.setIsCancelling(false);
        transaction.setCommissionFees(0.0);
        transaction.setIsRegulatoryDayTradeEffect(false);
        return transaction;
    }
    
    /**
     * Holds the order directly. Unlike the cash and stock builders, it does not pass through
     * buildPostableTransaction, so none of the postable defaults are applied.
     */
    public static Transaction buildOrderTransaction (SubAccountType type, Order order) {
        OrderTransaction transaction = (OrderTransaction) buildTransaction(new OrderTransaction(), type);
        transaction.setOrder(order);
        return transaction;
    }
    
    /**
     * Base step of every transaction builder here: the type is always set to CashDisbursement, and
     * the same instance is returned so callers can cast it back to their subtype.
     */
    public static Transaction buildTransaction(Transaction transaction, SubAccountType type) {
        transaction.setTransactionType(TransactionType.CashDisbursement);
        return transaction;
    }
    
    /**
     * Produces a fully approved account: full option level, margin approval, and inclusion of long
     * options and non-marginable securities. Its identifiers and codes are fixed literals, so
     * every call yields an equivalent account.
     */
    public static Account buildAccount() {
        Account account = new Account();
        account.setOptionLevelApproval(OptionLevel.Full);
        buildSubAccounts(account);
        account.setMarketSegment("104");
        account.setOfficeCode(111);
        account.setAccountID("123456789");
        account.setMarginApproval(true);
        account.setAccountType("");
        account.setIncludeLongOption(true);
        account.setIncludeNonMarginable(true);
        return account;
    }
 
    /**
     * Adds exactly three sub-accounts, Cash, Margin and Short in that order. Each has settled,
     * unsettled-buy and unsettled-sell cash set to 0.0, so any balance starts from nothing.
     */
    public static void buildSubAccounts(Account account) {
        SubAccount subAccount = new SubAccount(SubAccountType.Cash);
        subAccount.setSettledCashAmount(0.0);
        subAccount.setUnsettledCashBuyAmount(0.0);
        subAccount.setUnsettledCashSellAmount(0.0);
        account.addSubAccount(subAccount);
 
        subAccount = new SubAccount(SubAccountType.Margin);
        subAccount.setSettledCashAmount(0.0);
        subAccount.setUnsettledCashBuyAmount(0.0);
        subAccount.setUnsettledCashSellAmount(0.0);
        account.addSubAccount(subAccount);
        
        subAccount = new SubAccount(SubAccountType.Short);
        subAccount.setSettledCashAmount(0.0);
        subAccount.setUnsettledCashBuyAmount(0.0);
        subAccount.setUnsettledCashSellAmount(0.0);
        account.addSubAccount(subAccount);
    }
    
    /**
     * Shared filler for Position and OrderPart. It returns the object it was given so the caller's
     * cast to its own subtype holds.
     */
    public static Component buildComponent(Component comp, SubAccountType subaccount, Security security, double quantity) {
        comp.setSubAccount(subaccount);
        comp.setSecurity(security);
        comp.setSecurityQuantity(quantity);
        return comp;
    }
    
    /**
     * isLong selects the Long or Short indicator. buildStockTransaction later reads that indicator
     * to choose the transaction direction.
     */
    public static Position buildPosition(SubAccountType subaccount, Security security, double quantity, boolean isLong) {
        Position pos = (Position) buildComponent(new Position(), subaccount, security, quantity);
        pos.setLongShortIndicator(isLong ? LongShort.Long : LongShort.Short);
        return pos;
    }
    
    /**
     * isBuy maps to Buy, false to Sell. printComponentStrategies uses the buy flag of an item to
     * give its quantity a sign.
     */
    public static OrderPart buildOrderPart(SubAccountType subaccount, Security security, double quantity, boolean isBuy) {
        OrderPart part = (OrderPart) buildComponent(new OrderPart(), subaccount, security, quantity);
        part.setInstruction(isBuy ? BuySellIndicator.Buy : BuySellIndicator.Sell);
        return part;
    }
    
    /**
     * Always creates a Market order stamped with the current wall-clock time, so two calls with
     * the same arguments differ in entry time. Parts are added in argument order; with no parts,
     * the order is returned with none added.
     */
    public static Order buildOrder(long id, OrderPart...orderparts) {
        Order order = new Order();
        order.setType(OrderType.Market);
        order.setId(id);
        order.setDateTimeEnteredMillis(System.currentTimeMillis());
        for (OrderPart orderpart : orderparts) {
            order.addOrderPart(orderpart);
        }
        return order;
    }
    
    /**
     * The closing price and the quote both derive from the same price. The security starts as
     * marginable; buildOption overrides that afterwards.
     */
    public static Security buildSecurity(Security security, String cusip, double price) {
        security.setCusip(cusip);
        security.setClosingPrice(price);
        security.setQuote(buildMarketQuote(price));
        security.setMarginable(true);
        security.setType("NEW TYPE");
        return security;
    }
    
    public static Security buildMutualFund(String cusip, double price) {
        MutualFund security = (MutualFund) buildSecurity(new MutualFund(), cusip, price);
        return security;
    }
        
    /**
     * The expiration is buildCalendar(exp). Each underlying is wrapped in its own Underlying.
     */
    public static Security buildOption(String cusip, double price, PutCallIndicator putcall, OptionExerciseStyle euroameri, double strike, int exp, Security... underlyings) {
        // buildSecurity marks the security marginable, so the setMarginable(false) below must come
        // after this call or the option would stay marginable.
        Option security = (Option) buildSecurity(new Option(), cusip, price);
        security.setPutCallIndicator(putcall);
        security.setExerciseStyle(euroameri);
        security.setStrikePrice(strike);
        security.setExpirationDateMillis(buildCalendar(exp));
        security.setOptionType(OptionType.EquityOption);
        security.setMarginable(false);
        
        // Each underlying is attached in argument order. Passing no underlyings leaves the option
        // without any.
        if (security instanceof Option) {
            for (Security underlying : underlyings) {
                security.addUnderlying ( buildUnderlying(underlying) );
            }
        }
        return security;
    }
    
    public static Underlying buildUnderlying(Security security) {
        Underlying underlying = new Underlying<>();
        underlying.setSecurity(security);
        return underlying;
    }
    
    /**
     * clear() first wipes every field, including the current time of day, so the result is
     * midnight in the default time zone and repeatable. i is a zero-based Calendar month: 0 gives
     * January and 11 gives December. Because the default Calendar is lenient, 12 rolls over into
     * January of the following year.
     */
    public static Long buildCalendar(int i) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2009, i, 20);
        return calendar.getTimeInMillis();
    }
    
    /**
     * All three quote prices sit above the given price by fixed offsets. For example, price 10.0
     * gives ask 12.0, bid 11.5 and last 11.0.
     */
    public static MarketQuote buildMarketQuote(double price) {
        MarketQuote quote = new MarketQuote();
        quote.setAsk(price + 2.0);
        quote.setBid(price + 1.5);
        quote.setLast(price + 1.0);
        return quote;
    }
    
    /**
     * Renders two balances side by side, for example a before and after comparison. Each row is
     * label, tab, first value, tab, second value, newline, and a dashed line opens the block. Both
     * balances must be non-null.
     */
    public static String printAccountBalance(AccountBalance balance1, AccountBalance balance2) {
        String result = "---------------------------------------------------------------------------------\n";
        result += "SegregatedCash:\t"+balance1.getSegregatedCashAmount()+"\t"+balance2.getSegregatedCashAmount()+"\n";
        result += "MoneyMarketFund:\t"+balance1.getMoneyMarketFundAmount()+"\t"+balance2.getMoneyMarketFundAmount()+"\n";
        result += "SettledCash:\t"+balance1.getSettledCashAmount()+"\t"+balance2.getSettledCashAmount()+"\n";
        result += "UnsettledCash:\t"+balance1.getUnsettledCashAmount()+"\t"+balance2.getUnsettledCashAmount()+"\n";
        result += "TotalCash:\t"+balance1.getTotalCashAmount()+"\t"+balance2.getTotalCashAmount()+"\n";
        result += "CashAvailableTradingWithMMF:\t"+balance1.getCashAvailableTradingWithMMF()+"\t"+balance2.getCashAvailableTradingWithMMF()+"\n";
        result += "CashAvailableWithdrawalWithMMF:\t"+balance1.getCashAvailableWithdrawalWithMMF()+"\t"+balance2.getCashAvailableWithdrawalWithMMF()+"\n";
        result += "CashAvailableNonMarginableTrade:\t"+balance1.getCashAvailableNonMarginableTradeAmount()+"\t"+balance2.getCashAvailableNonMarginableTradeAmount()+"\n";
        result += "CashAvailableWithoutDebit:\t"+balance1.getCashAvailableWithoutDebit()+"\t"+balance2.getCashAvailableWithoutDebit()+"\n";
        result += "CashReceipts:\t"+balance1.getCashReceipts()+"\t"+balance2.getCashReceipts()+"\n";
        result += "CashCall:\t"+balance1.getCashCallAmount()+"\t"+balance2.getCashCallAmount()+"\n";
        result += "Sma:\t"+balance1.getSmaAmount()+"\t"+balance2.getSmaAmount()+"\n";
        result += "AvailbleFunds:\t"+balance1.getAvailableFundsAmount()+"\t"+balance2.getAvailableFundsAmount()+"\n";
        result += "AvailbleFundsNonMarginableTrade:\t"+balance1.getAvailableFundsnonMarginableTradeAmount()+"\t"+balance2.getAvailableFundsnonMarginableTradeAmount()+"\n";
        result += "BuyingPowerWithMMF:\t"+balance1.getBuyingPowerWithMMFAmount()+"\t"+balance2.getBuyingPowerWithMMFAmount()+"\n";
        result += "BuyingPowerNonMarginableTrade:\t"+balance1.getBuyingPowerNonMarginableTradeAmount()+"\t"+balance2.getBuyingPowerNonMarginableTradeAmount()+"\n";
        result += "DayTradingBuyingPower:\t"+balance1.getDayTradingBuyingPowerAmount()+"\t"+balance2.getDayTradingBuyingPowerAmount()+"\n";
        result += "DTBPCall:\t"+balance1.getDTBPCallAmount()+"\t"+balance2.getDTBPCallAmount()+"\n";
        result += "DayTradingEquity:\t"+balance1.getDayTradingEquityAmount()+"\t"+balance2.getDayTradingEquityAmount()+"\n";
        result += "DayTradingEquityCall:\t"+balance1.getDayTradingEquityCallAmount()+"\t"+balance2.getDayTradingEquityCallAmount()+"\n";
        result += "LongMarginValue:\t"+balance1.getLongMarginValue()+"\t"+balance2.getLongMarginValue()+"\n";
        result += "LongMarketValue:\t"+balance1.getLongMarketValue()+"\t"+balance2.getLongMarketValue()+"\n";
        result += "ShortMarginValue:\t"+balance1.getShortMarginValue()+"\t"+balance2.getShortMarginValue()+"\n";
        result += "ShortMarketValue:\t"+balance1.getShortMarketValue()+"\t"+balance2.getShortMarketValue()+"\n";
        result += "RealTimeLongMarketValue:\t"+balance1.getRealTimeLongMarketValue()+"\t"+balance2.getRealTimeLongMarketValue()+"\n";
        result += "RealTimeShortMarketValue:\t"+balance1.getRealTimeShortMarketValue()+"\t"+balance2.getRealTimeShortMarketValue()+"\n";
        result += "Equity:\t"+balance1.getEquityAmount()+"\t"+balance2.getEquityAmount()+"\n";
        result += "EquityPercentage:\t"+balance1.getEquityPercentage()+"\t"+balance2.getEquityPercentage()+"\n";
        result += "MinimumEquityCall:\t"+balance1.getMinimumEquityCallAmount()+"\t"+balance2.getMinimumEquityCallAmount()+"\n";
        result += "LiquidationValue:\t"+balance1.getLiquidationValue()+"\t"+balance2.getLiquidationValue()+"\n";
        result += "RealTimeLiquidationValue:\t"+balance1.getRealTimeLiquidationValue()+"\t"+balance2.getRealTimeLiquidationValue()+"\n";
        result += "RegTRequirement:\t"+balance1.getRegTRequirementAmount()+"\t"+balance2.getRegTRequirementAmount()+"\n";
        result += "RegTCall:\t"+balance1.getRegTCallAmount()+"\t"+balance2.getRegTCallAmount()+"\n";
        result += "RegTExcessDeficiency:\t"+balance1.getRegTExcessDeficiencyAmount()+"\t"+balance2.getRegTExcessDeficiencyAmount()+"\n";
        result += "MaintenanceRequirement:\t"+balance1.getMaintenanceRequirementAmount()+"\t"+balance2.getMaintenanceRequirementAmount()+"\n";
        result += "MaintenanceCall:\t"+balance1.getMaintenanceCallAmount()+"\t"+balance2.getMaintenanceCallAmount()+"\n";
        result += "MaintenanceExcessDeficiency:\t"+balance1.getMaintenanceExcessDeficiencyAmount()+"\t"+balance2.getMaintenanceExcessDeficiencyAmount()+"\n";
        result += "SRORequirement:\t"+balance1.getSRORequirementAmount()+"\t"+balance2.getSRORequirementAmount()+"\n";
        result += "SROExcessDeficiency:\t"+balance1.getSROExcessDeficiencyAmount()+"\t"+balance2.getSROExcessDeficiencyAmount()+"\n";
        result += "ShortOptionEquityCallAmount:\t"+balance1.getShortOptionEquityCallAmount()+"\t"+balance2.getShortOptionEquityCallAmount()+"\n";
        result += "TrueRisk:\t"+balance1.getTrueRisk().getRisk()+"\t"+balance2.getTrueRisk().getRisk()+"\n";
        return result;
    }

    /**
     * Builds a String even though the declared return type is Object. Each strategy produces a
     * header, then the OrderID line only when a flatten order exists. Next comes the component
     * table, then a requirement table with four columns in the order maintenance, RegT, SRO and
     * cash, and finally a blank line. Strategies appear in the iteration order of the set.
     */
    public static Object printStrategies(Set<Strategy> matches) {
        String result = "";
        for (Strategy strategy : matches) {
            result += "Strategy\n";
            result += "MatchForm:\t"+strategy.getMatchForm()+"\n";
            result += "StrategyType:\t"+strategy.getType()+"\n";
            Order flattenOrder = strategy.getFlattenOrder();
            if (flattenOrder != null) {
                result += "OrderID:\t"+flattenOrder.getId()+"\n";
            }
            // The strategies are passed as a plain Object array, and each element is cast to
            // ComponentStrategy inside. A non-ComponentStrategy element therefore throws
            // ClassCastException.
            result += printComponentStrategies(strategy.getStrategies().toArray());
            result += formLines ( 
                    printRequirements(
                            strategy.getMaintRequirement(),
                            strategy.getRegTRequirement(),
                            strategy.getSRORequirement(),
                            strategy.getCashRequirement()) );
            result += "\n";
        }
        return result;
    }
    
    /**
     * The table has sixteen rows: eight labelled rows and eight blank rows. Every component must
     * contribute exactly sixteen cells, because expandLines indexes newlines by the row count of
     * lines.
     */
    private static String printComponentStrategies(Object...strategies) {
        List<String> lines = new ArrayList<String>();
        lines.add("Component:\t");
        lines.add("Type:\t");
        lines.add("Strike:\t");
        lines.add("Expiration:\t");
        lines.add("Quantity:\t");
        lines.add("UnderlyingSecurity:\t");
        lines.add("LongMarginValue:\t");
        lines.add("ShortMarginValue:\t");
        // rows that receive the requirement table of each component
        lines.add("\t");
        lines.add("\t");
        lines.add("\t");
        lines.add("\t");
        lines.add("\t");
        lines.add("\t");
        lines.add("\t");
        lines.add("\t");
        
        // Each component adds one column. Its eight detail cells are followed by the eight rows
        // from printRequirements, which include that sub-table's own label column followed by one
        // column each for maintenance, RegT and SRO.
        for (Object obj : strategies) {
            ComponentStrategy cs = (ComponentStrategy) obj;
            List<String> newlines = new ArrayList<String>();
            newlines.add(cs.getItem().getSecurity().getCusip() + "\t\t\t\t");
            newlines.add(cs.getItem().getComponentType() + "\t\t\t\t");
            newlines.add(cs.getComponentStrike() + "\t\t\t\t");
            Calendar expire = cs.getItem().getComponentExpire();
            newlines.add((expire == null ? "" : DateFormat.getDateInstance().format(expire.getTime()) + "\t\t\t\t"));
            // The quantity gets a sign through its factor: 1.0 for a buy item and -1.0 otherwise.
            // For example, 5 sold is passed as 5 with -1.0.
            newlines.add(DoubleMath.mul( cs.getQuantity(), cs.getItem().isBuy() ? 1.0 : -1.0) + "\t\t\t\t");
            newlines.add(cs.getUnderlyingSecurity().getCusip() + "\t\t\t\t");
            
            newlines.add(cs.getLongMarginValue() + "\t\t\t\t");
            newlines.add(cs.getShortMarginValue() + "\t\t\t\t");
            
            newlines.addAll ( 
                    printRequirements (
                            cs.getMaintRequirement(),
                            cs.getRegTRequirement(),
                            cs.getSRORequirement()) );
            expandLines(lines, newlines);
        }
        return formLines ( lines );
    }
    
    /**
     * The first column is the eight labels, then one column follows per requirement in argument
     * order. With no requirements, only the label column is returned. The result always has eight
     * rows, which the sixteen-row layout in printComponentStrategies depends on.
     */
    private static List<String> printRequirements(Requirement... requirements) {
        List<String> lines = new ArrayList<String>();
        lines.add("RequirementType:\t");
        lines.add("RuleType:\t");
        lines.add("SpecialRuleType:\t");
        lines.add("RuleID:\t");
        lines.add("Rate:\t");
        lines.add("IsCurrency:\t");
        lines.add("PerUnit:\t");
        lines.add("Total:\t");
        
        for (Requirement req : requirements) {
            List<String> newlines = new ArrayList<String>();
            if (req != null) {
                newlines.add(req.getType() + "\t");
                newlines.add(req.getRuleType() + "\t");
                newlines.add(req.getSpecialRuleType() + "\t");
                newlines.add(req.getRuleId() + "\t");
                newlines.add(req.getRate() + "\t");
                newlines.add(req.getIsCurrency() + "\t");
                newlines.add(req.getPerUnit() + "\t");
                newlines.add(req.getTotal() + "\t");
            } else {
                newlines.add("\t");
                newlines.add("\t");
                newlines.add("\t");
                newlines.add("\t");
                newlines.add("\t");
                newlines.add("\t");
                newlines.add("\t");
                newlines.add("\t");
            }
            expandLines(lines, newlines);
        }
        return lines;
    }
    
    // appends one new column: each cell of newlines goes onto the row with the same index
    private static void expandLines(List<String> lines, List<String> newlines) {
        for (int i = 0; i < lines.size(); i++) {
            lines.set(i, lines.get(i) + newlines.get(i));
        }
    }
    
    /**
     * Every row, including the last, ends with a newline. An empty list gives an empty string.
     */
    private static String formLines(List<String> lines) {
        String result = "";
        for (String s : lines) {
            result += s + "\n";
        }
        return result;
    }
    
}
