/*
 * Drives MarginService.processRequest with transaction, transaction-update, advisor and balance
 * requests, then checks the Effect deltas left on each transaction or order and the current and
 * projected AccountBalance in the returned result. Accounts, securities, positions and orders come
 * from MarginUtil; the static helpers wrap a transaction in a MarginTransactionRequest priced at
 * the previous day and compare the three cash deltas in one call. The update test depends on call
 * order: a transaction request must run first, because MarginTransactionUpdateRequest is built
 * from its MarginResult, and only then are the trade committed and the open orders rerun. The last
 * tests show that bad input and thrown exceptions end up as warnings or errors in the result, not
 * as exceptions reaching the test.
 */
package com.mivirel.jasom.margins.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.AdvisorAccount;
import com.mivirel.jasom.margins.service.domain.CashTransaction;
import com.mivirel.jasom.margins.service.domain.Effect;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.MarginAdvisorCalculationRequest;
import com.mivirel.jasom.margins.service.domain.MarginAdvisorResult;
import com.mivirel.jasom.margins.service.domain.MarginBalanceRequest;
import com.mivirel.jasom.margins.service.domain.MarginRequest.Pricing;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.MarginTransactionRequest;
import com.mivirel.jasom.margins.service.domain.MarginTransactionRequest.MarginProcessingLevel;
import com.mivirel.jasom.margins.service.domain.MarginTransactionUpdateRequest;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.StockTransaction;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.domain.SubAccount.SubAccountType;
import com.mivirel.jasom.margins.service.domain.Transaction;
import com.mivirel.jasom.margins.service.domain.Transaction.TransactionType;
import com.mivirel.jasom.margins.service.exceptions.ErrorCode;
import com.mivirel.jasom.margins.service.exceptions.MarginUncaughtExceptionHandler;
import com.mivirel.jasom.margins.service.exceptions.MarginsError;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import util.MarginUtil;

/** Transactions, order what-ifs, updates, advisor roll-ups and error paths through MarginService. */
class TransactionRequestTest {

    /**
     * Tolerance for every double comparison, since values such as 1000 - 4.95 are not exact in
     * binary floating point.
     */
    private static final double E = 1e-9;

    /**
     * Starts from the MarginUtil default account and turns off margin approval; the tests using it
     * book everything in the Cash sub-account.
     */
    private static Account cashAccount() {
        Account account = MarginUtil.buildAccount();
        account.setMarginApproval(false);
        return account;
    }

    /**
     * Every stock built here has the symbol XYZ; the price is the close that the tests' arithmetic
     * uses, for example 10 x 25 = 250 for a buy of 10.
     */
    private static Security stock(double price) {
        return MarginUtil.buildSecurity(new Equity(), "XYZ", price);
    }

    /** A margin account with the given SMA holding 100 of the security. */
    private static Account holding(Security security, double sma) {
        // Margin approval is left at the MarginUtil default, and the tests treat the account as a
        // margin account: 100 long at 25 gives the 2500 market value and 1250 Reg T seen in later
        // assertions.
        Account account = MarginUtil.buildAccount();
        account.getAccountBalance().setSmaAmount(sma);
        account.addPosition(MarginUtil.buildPosition(SubAccountType.Margin, security, 100, true));
        return account;
    }

    private static MarginResult process(Account account, Transaction transaction) {
        // No processing level or hierarchy is set here, so the request runs with its defaults; the
        // cast holds because a transaction request yields a MarginResult.
        return (MarginResult) MarginService.processRequest(new MarginTransactionRequest(account, transaction, Pricing.PreviousDay));
    }

    private static StockTransaction trade(SubAccountType type, Security security, double quantity, boolean isBuy, double price, double fees) {
        // The side is carried by the position: isBuy is passed as its long flag, so a sale is a
        // transaction on a short-side position of the given quantity.
        StockTransaction transaction = MarginUtil.buildStockTransaction(type, MarginUtil.buildPosition(type, security, quantity, isBuy), price);
        transaction.setTransactionType(TransactionType.Trade);
        transaction.setCommissionFees(fees);
        return transaction;
    }

    /**
     * Checks, in this order, the total cash delta, the trading-available cash delta and the
     * withdrawal-available cash delta, matching the CAT and CAW figures in the tests' comments.
     */
    private static void assertCash(Effect effect, double cash, double cat, double caw) {
        assertEquals(cash, effect.getDeltaTotalCash(), E);
        assertEquals(cat, effect.getDeltaCashAvailableForTradingWithMMF(), E);
        assertEquals(caw, effect.getDeltaCashAvailableForWithdrawalWithMMF(), E);
    }

    /**
     * Keeps the order and any duplicates of the errors, so callers can test membership or apply
     * distinct themselves.
     */
    private static List<ErrorCode> codes(List<MarginsError> errors) {
        return errors.stream().map(MarginsError::getErrorCode).collect(Collectors.toList());
    }

    // cash transactions

    @Test
    void cashReceiptOnMarginAccountMovesCashSmaAndReceipts() {
        // No cash is set on this account, so the projected settled cash is exactly the net receipt
        // while the current account stays at 0.
        Account account = MarginUtil.buildAccount();
        CashTransaction transaction = MarginUtil.buildCashTransaction(SubAccountType.Margin, 1000);
        transaction.setTransactionType(TransactionType.CashReceipt);
        // The fee comes off the 1000 principal: 1000 - 4.95 = 995.05 for cash, CAT and SMA, while
        // receipts still record the full 1000.
        transaction.setCommissionFees(4.95);

        MarginResult result = process(account, transaction);

        // net 1000 - 4.95; a receipt is no wire-in/journal/dividend, so CAW stays 0; SMA takes the net in a margin sub-account
        Effect effect = transaction.getEffect();
        assertCash(effect, 995.05, 995.05, 0);
        assertEquals(995.05, effect.getDeltaSMA(), E);
        assertEquals(0, effect.getRequirementReallocation(), E);
        AccountBalance projected = result.getProjectedAccount().getAccountBalance();
        assertEquals(995.05, projected.getSettledCashAmount(), E);
        assertEquals(995.05, projected.getSmaAmount(), E);
        assertEquals(995.05, projected.getCashAvailableTradingWithMMF(), E);
        // receipts count the principal, from a missing (defaulted) 0
        assertEquals(1000, projected.getCashReceipts(), E);
        assertEquals(0, result.getCurrentAccount().getAccountBalance().getSettledCashAmount(), E);
    }

    @Test
    void disbursementOnCashAccountTakesCatAndCawWithoutSma() {
        Account account = cashAccount();
        // CAT starts at 2000, so the 500 disbursement leaves 1500, which is also the projected
        // available funds of this cash account.
        account.getAccountBalance().setCashAvailableTradingWithMMF(2000);
        // A negative amount with no transaction type set is the disbursement case.
        CashTransaction transaction = MarginUtil.buildCashTransaction(SubAccountType.Cash, -500);

        MarginResult result = process(account, transaction);

        // a debit reaches cash, CAT and CAW; a cash account's available funds are its CAT (2000 - 500)
        assertCash(transaction.getEffect(), -500, -500, -500);
        // A cash account gets no SMA effect: the delta stays NaN instead of 0.
        assertTrue(Double.isNaN(transaction.getEffect().getDeltaSMA()));
        assertEquals(1500, result.getProjectedAccount().getAccountBalance().getAvailableFundsAmount(), E);
        assertEquals(-500, transaction.getEffect().getDeltaAvailableFunds(), E);
    }

    @Test
    void regulatoryWireOutOnDayTradeAccountUsesFactorTimesDtbp() {
        Account account = MarginUtil.buildAccount();
        account.setTradingFundsType(Account.TradingFundsType.DayTrade);
        // DTBP starts at 10000; the 1000 outgoing times the factor 4 takes 4000, leaving 6000.
        account.getAccountBalance().setDayTradingBuyingPowerAmount(10000);
        CashTransaction transaction = MarginUtil.buildCashTransaction(SubAccountType.Margin, -1000);
        transaction.setTransactionType(TransactionType.WireOut);
        // Marks the wire-out as a regulatory day-trade effect, the case whose factor of 4 the
        // assertions check; compare the unflagged -1000 in the error test below.
        transaction.setIsRegulatoryDayTradeEffect(true);

        MarginResult result = process(account, transaction);

        // outgoing 1000 x default day trade factor 4
        assertEquals(-4000, transaction.getEffect().getDeltaDayTradeBuyingPower(), E);
        assertEquals(6000, result.getProjectedAccount().getAccountBalance().getDayTradingBuyingPowerAmount(), E);
    }

    @Test
    void workflowLevelAndAccountKindChooseTheStations() {
        // cash effect only: no rollup, so no equity effect
        CashTransaction transaction = MarginUtil.buildCashTransaction(SubAccountType.Margin, 100);
        MarginTransactionRequest request = new MarginTransactionRequest(MarginUtil.buildAccount(), transaction, Pricing.PreviousDay);
        // CashEffectOnly stops after the cash station, so the cash delta is 100 while the equity
        // delta is never set and stays NaN.
        request.setMarginProcessingLevel(MarginProcessingLevel.CashEffectOnly);
        MarginService.processRequest(request);
        assertEquals(100, transaction.getEffect().getDeltaTotalCash(), E);
        assertTrue(Double.isNaN(transaction.getEffect().getDeltaEquity()));
        // a margin account that is no day-trade account has no DTBP station
        transaction = MarginUtil.buildCashTransaction(SubAccountType.Margin, -100);
        // The default account is a margin account but not a day-trade one: equity moves by -100,
        // DTBP delta stays NaN.
        process(MarginUtil.buildAccount(), transaction);
        assertEquals(-100, transaction.getEffect().getDeltaEquity(), E);
        assertTrue(Double.isNaN(transaction.getEffect().getDeltaDayTradeBuyingPower()));
    }

    // stock transactions

    @Test
    void cashAccountBuyPaysCatAndCawInFullAndAddsThePosition() {
        Account account = cashAccount();
        // Buying 10 at 25 with a 5 fee costs 255, taken in full from cash, CAT and CAW in a cash
        // account.
        StockTransaction transaction = trade(SubAccountType.Cash, stock(25), 10, true, 25, 5);

        MarginResult result = process(account, transaction);

        // 10 x 25 + 5 fee
        assertCash(transaction.getEffect(), -255, -255, -255);
        assertEquals(-255, result.getProjectedAccount().getSubAccountByType(SubAccountType.Cash).getUnsettledCashBuyAmount(), E);
        assertEquals(10, result.getProjectedAccount().getPositionInSubAccount(SubAccountType.Cash, transaction.getPosition().getSecurity())
                .getSecurityQuantity(), E);
        // The current account still has no positions; the bought 10 appear only in the projected
        // account.
        assertTrue(result.getCurrentAccount().getPositions().isEmpty());
    }

    @Test
    void marginAccountBuyTakesOnlyTheFeeFromCatAndRegTFromSma() {
        Security xyz = stock(25);
        // Holds 100 XYZ at 25 with SMA 1000, the starting point for 1000 - 5 - 125 = 870.
        Account account = holding(xyz, 1000);
        StockTransaction transaction = trade(SubAccountType.Margin, xyz, 10, true, 25, 5);

        MarginResult result = process(account, transaction);

        Effect effect = transaction.getEffect();
        // Total cash falls by the full 255, but CAT and CAW lose only the 5 fee in a margin
        // sub-account.
        assertCash(effect, -255, -5, -5);
        // equity moves by the fee only; Reg T 50% of 250 is reallocated: SMA 1000 - 5 - 125
        assertEquals(-5, effect.getDeltaSMA(), E);
        assertEquals(-125, effect.getRequirementReallocation(), E);
        assertEquals(870, result.getProjectedAccount().getAccountBalance().getSmaAmount(), E);
        assertEquals(110, result.getProjectedAccount().getPositions().get(0).getSecurityQuantity(), E);
        assertEquals(100, result.getCurrentAccount().getPositions().get(0).getSecurityQuantity(), E);
    }

    @Test
    void cashAccountSaleCreditsCatForSettledSharesOnly() {
        Account account = cashAccount();
        Security xyz = stock(10);
        // Of the 100 held only 40 are settled, so the sale's CAT credit is 40 x 10 - 5 = 395 while
        // the total cash delta is 1000 - 5 = 995.
        Position held = MarginUtil.buildPosition(SubAccountType.Cash, xyz, 100, true);
        held.setSettledQuantity(40);
        held.setUnsettledSellQuantity(0);
        account.addPosition(held);
        // Selling all 100 held marks the position as flattened and leaves a projected quantity of
        // 0.
        StockTransaction transaction = trade(SubAccountType.Cash, xyz, 100, false, 10, 5);

        MarginResult result = process(account, transaction);

        // proceeds 1000 - 5; CAT only for the 40 settled shares (400 - 5); a sale gives no CAW
        assertCash(transaction.getEffect(), 995, 395, 0);
        Position projected = result.getProjectedAccount().getPositions().get(0);
        assertEquals(0, projected.getSecurityQuantity(), E);
        assertTrue(transaction.getPosition().isFlatten());
    }

    @Test
    void marginAccountSaleReleasesRegTToSma() {
        Security xyz = stock(25);
        Account account = holding(xyz, 0);
        // Sells 30 of 100 at 25: proceeds 750 - 5 = 745, half of 750 (375) released, so SMA goes
        // from 0 to 375 - 5 = 370.
        StockTransaction transaction = trade(SubAccountType.Margin, xyz, 30, false, 25, 5);

        MarginResult result = process(account, transaction);

        // proceeds 750 - 5; CAT takes the fee only; 50% of 750 released
        assertCash(transaction.getEffect(), 745, -5, 0);
        assertEquals(375, transaction.getEffect().getRequirementReallocation(), E);
        assertEquals(370, result.getProjectedAccount().getAccountBalance().getSmaAmount(), E);
        assertEquals(70, result.getProjectedAccount().getPositions().get(0).getSecurityQuantity(), E);
    }

    // order what-if

    @Test
    void orderTransactionGivesTheNewOrdersEffect() {
        Account account = MarginUtil.buildAccount();
        // Settled cash 10000 and SMA 5000; the asserted SMA 4295 is 5000 - 705.
        account.getSubAccountByType(SubAccountType.Margin).setSettledCashAmount(10000);
        account.getAccountBalance().setSmaAmount(5000);
        Option call = (Option) MarginUtil.buildOption("XYZ-C55", 1.5, Option.PutCallIndicator.CALL, Option.OptionExerciseStyle.AMERICAN,
                55, 1, stock(50));
        // 100 shares per contract scale the price: ask (1.5 + 2) x 2 contracts x 100 = 700, plus
        // the 5 fee gives 705.
        call.getUnderlyings().get(0).setSharesPerContract(100);
        Order order = MarginUtil.buildOrder(1, MarginUtil.buildOrderPart(SubAccountType.Margin, call, 2, true));
        order.setCommissionFeesAmount(5);
        // The order travels inside a transaction; the assertion below shows it still sits among
        // the current account's open orders afterwards.
        Transaction transaction = MarginUtil.buildOrderTransaction(SubAccountType.Margin, order);

        MarginResult result = process(account, transaction);

        // a market buy pays the ask (1.5 + 2) x 2 x 100 + 5; a margin account's CAT and CAW lose the fee
        Effect effect = transaction.getEffect();
        assertCash(effect, -705, -5, -5);
        // an option has no loan value: its whole price and the fee come off the SMA, no Reg T is reallocated
        assertEquals(-705, effect.getDeltaSMA(), E);
        assertEquals(0, effect.getRequirementReallocation(), E);
        assertEquals(4295, result.getProjectedAccount().getAccountBalance().getSmaAmount(), E);
        assertTrue(result.getCurrentAccount().getOpenOrders().contains(order));
    }

    // update

    @Test
    void updateCommitsTheTransactionAndRerunsTheOpenOrders() {
        Security xyz = stock(25);
        Account account = holding(xyz, 1000);
        // With cash 10000 and a buy of 10 at 25 without fee, the committed cash is 9750 and SMA
        // 1000 - 125 = 875.
        account.getSubAccountByType(SubAccountType.Margin).setSettledCashAmount(10000);
        // An open sell of 50 XYZ, then an open buy of 20 ABC at 10 that the trade does not touch;
        // both are projected after the update.
        Order order = MarginUtil.buildOrder(2, MarginUtil.buildOrderPart(SubAccountType.Margin, xyz, 50, false));
        account.addOrder(order);
        Order other = MarginUtil.buildOrder(3, MarginUtil.buildOrderPart(SubAccountType.Margin,
                MarginUtil.buildSecurity(new Equity(), "ABC", 10), 20, true));
        account.addOrder(other);
        StockTransaction transaction = trade(SubAccountType.Margin, xyz, 10, true, 25, 0);
        MarginResult result = process(account, transaction);

        // Must come after process, since the update request is built from that call's result; it
        // commits the trade into the current account and reruns the open orders.
        MarginService.processRequest(new MarginTransactionUpdateRequest(result));

        // the bought 10 and their cash and SMA (-50% of 250) are now current
        Account current = result.getCurrentAccount();
        assertEquals(110, current.getPositions().get(0).getSecurityQuantity(), E);
        assertEquals(9750, current.getAccountBalance().getTotalCashAmount(), E);
        assertEquals(875, current.getAccountBalance().getSmaAmount(), E);
        // the sell order flattens 50 of the 110 at the close of 25
        assertEquals(-1250, order.getEffect().getDeltaLongMarketValue(), E);
        // the buy of 20 ABC, which the trade leaves alone, is projected too: 20 at the ask of 12, Reg T 50%
        assertEquals(List.of(20.0, 60.0), result.getProjectedMatches().stream().map(s -> s.getStrategies().get(0).getQuantity())
                .collect(Collectors.toList()));
        // 20 ABC at the ask 12 is 240 of long market value, and Reg T 50% of it is 120.
        assertEquals(240, other.getEffect().getDeltaLongMarketValue(), E);
        assertEquals(120, other.getEffect().getDeltaRegT(), E);

        // after a cash receipt of 1000 the sell of 50 of 100 held releases what a balance request gives it: 50% of 50 x 25
        Account held = holding(stock(25), 1000);
        Order sell = MarginUtil.buildOrder(4, MarginUtil.buildOrderPart(SubAccountType.Margin,
                held.getPositions().get(0).getSecurity(), 50, false));
        held.addOrder(sell);
        CashTransaction receipt = MarginUtil.buildCashTransaction(SubAccountType.Margin, 1000);
        receipt.setTransactionType(TransactionType.CashReceipt);
        result = process(held, receipt);
        MarginService.processRequest(new MarginTransactionUpdateRequest(result));
        assertEquals(-625, sell.getEffect().getDeltaRegT(), E);
        AccountBalance projected = result.getProjectedAccount().getAccountBalance();
        assertEquals(1250 - 625, projected.getRegTRequirementAmount(), E);
        assertEquals(1000 + 1000 + 625, projected.getSmaAmount(), E);
        // so does a cash account's sell of 10 of 100 at 10
        held = cashAccount();
        held.addPosition(MarginUtil.buildPosition(SubAccountType.Cash, stock(10), 100, true));
        sell = MarginUtil.buildOrder(5, MarginUtil.buildOrderPart(SubAccountType.Cash, held.getPositions().get(0).getSecurity(), 10, false));
        held.addOrder(sell);
        receipt = MarginUtil.buildCashTransaction(SubAccountType.Cash, 1000);
        receipt.setTransactionType(TransactionType.CashReceipt);
        MarginService.processRequest(new MarginTransactionUpdateRequest(process(held, receipt)));
        assertEquals(-50, sell.getEffect().getDeltaRegT(), E);
    }

    // advisor

    @Test
    void advisorRollsAccountsUpByFundsType() {
        // 100 shares at 25 give the margin roll-up its 2500 long market value and 1250 Reg T.
        Account margin = MarginUtil.buildAccount();
        margin.addPosition(MarginUtil.buildPosition(SubAccountType.Margin, stock(25), 100, true));
        MarginAdvisorCalculationRequest request = new MarginAdvisorCalculationRequest();
        request.addAccount(margin);
        // Adds cash accounts C1 and C2 with 500 x i settled cash and CAT, so the cash roll-up
        // totals 500 + 1000 = 1500.
        for (int i = 1; i <= 2; i++) {
            Account cash = cashAccount();
            cash.setAccountID("C" + i);
            cash.getSubAccountByType(SubAccountType.Cash).setSettledCashAmount(500 * i);
            cash.getAccountBalance().setCashAvailableTradingWithMMF(500 * i);
            request.addAccount(cash);
        }

        MarginAdvisorResult result = (MarginAdvisorResult) MarginService.processRequest(request);

        AdvisorAccount advisor = result.getAdvisorAccount();
        // 500 + 1000 in the two cash accounts; the margin account alone in margin
        assertEquals(1500, advisor.getCashAccountBalance().getSettledCashAmount(), E);
        assertEquals(1500, advisor.getCashAccountBalance().getCashAvailableTradingWithMMFAmount(), E);
        assertEquals(2500, advisor.getMarginAccountBalance().getLongMarketValue(), E);
        assertEquals(1250, advisor.getMarginAccountBalance().getRegTRequirementAmount(), E);
        assertEquals(0, value(advisor.getMarginAccountBalance().getSettledCashAmount()), E);
        // Account IDs follow the order the accounts were added; the first is the default ID of the
        // MarginUtil account.
        assertEquals(List.of("123456789", "C1", "C2"), result.getAccountIDs());
    }

    /**
     * Maps NaN to 0, since no margin account here sets settled cash and its rolled-up value may be
     * NaN.
     */
    private static double value(double d) {
        return Double.isNaN(d) ? 0 : d;
    }

    // validation and errors

    @Test
    void invalidSecurityAndMissingFieldAreWarnedAndLeftOut() {
        Account account = MarginUtil.buildAccount();
        Security xyz = stock(25);
        account.addPosition(MarginUtil.buildPosition(SubAccountType.Margin, xyz, 100, true));
        // A strike of NaN makes this option invalid; it is reported as a REQUIRED_FIELD warning of
        // type SECURITY.
        Security noStrike = MarginUtil.buildOption("XYZ-C", 1, Option.PutCallIndicator.CALL, Option.OptionExerciseStyle.AMERICAN,
                Double.NaN, 1, xyz);
        account.addPosition(MarginUtil.buildPosition(SubAccountType.Margin, noStrike, 1, false));
        Position noSide = MarginUtil.buildPosition(SubAccountType.Margin, MarginUtil.buildSecurity(new Equity(), "ABC", 10), 5, true);
        // A null long/short indicator on the ABC position is reported as a REQUIRED_FIELD warning
        // of type POSITION.
        noSide.setLongShortIndicator(null);
        account.addPosition(noSide);

        // Runs without a hierarchy; only the valid XYZ stock is matched, giving 100 x 25 x 50% =
        // 1250 Reg T.
        MarginResult result = (MarginResult) MarginService.processRequest(new MarginBalanceRequest(account, false, Pricing.PreviousDay));

        List<MarginsError> required = result.getWarnings().stream().filter(w -> w.getErrorCode() == ErrorCode.REQUIRED_FIELD)
                .collect(Collectors.toList());
        assertEquals(List.of(MarginsError.Type.SECURITY, MarginsError.Type.POSITION, MarginsError.Type.POSITION),
                required.stream().map(MarginsError::getType).collect(Collectors.toList()));
        // The invalid inputs produce warnings only: the error list stays empty and processing
        // continues.
        assertTrue(result.getErrors().isEmpty());
        // the stock alone goes on: 100 x 25, Reg T 50%
        assertEquals(List.of(Strategy.StrategyType.LongUnderlying),
                result.getCurrentMatches().stream().map(Strategy::getType).collect(Collectors.toList()));
        assertEquals(1250, result.getCurrentAccount().getAccountBalance().getRegTRequirementAmount(), E);
    }

    @Test
    void throwingStationIsRecordedAndTheChainGoesOn() {
        Account account = MarginUtil.buildAccount();
        account.setTradingFundsType(Account.TradingFundsType.DayTrade);
        // A null sub-account type raises a REQUIRED_FIELD warning and makes the SMA station throw;
        // the day-trade station after it still runs and sets -1000, with no regulatory flag and so
        // no factor.
        CashTransaction transaction = MarginUtil.buildCashTransaction(null, -1000);

        MarginResult result = process(account, transaction);

        assertTrue(codes(result.getWarnings()).contains(ErrorCode.REQUIRED_FIELD));
        // the SMA station needs the sub-account type; the DTBP station after it still runs
        List<MarginsError> errors = result.getErrors();
        // Every recorded error carries SERVICE_EXCEPTION, and the messages name the failing
        // station, which is SMAEffect and not DayTradeBuyingPowerEffect.
        assertEquals(List.of(ErrorCode.SERVICE_EXCEPTION), codes(errors).stream().distinct().collect(Collectors.toList()));
        assertTrue(errors.stream().anyMatch(e -> e.getMessage().contains("SMAEffect")));
        assertFalse(errors.stream().anyMatch(e -> e.getMessage().contains("DayTradeBuyingPowerEffect")));
        assertEquals(-1000, transaction.getEffect().getDeltaDayTradeBuyingPower(), E);
    }

    @Test
    void uncaughtExceptionHandlerRecordsTheEscapedException() throws InterruptedException {
        MarginResult result = new MarginResult();
        // The thread throws, and the handler, given an account ID and a result, records the
        // exception into that result.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.setUncaughtExceptionHandler(new MarginUncaughtExceptionHandler("ACC1", result));
        // join waits for the thread to end, and Java runs the uncaught exception handler before
        // that, so the error is already in the result when it is read.
        thread.start();
        thread.join();

        MarginsError error = result.getErrors().get(0);
        assertEquals(ErrorCode.SERVICE_EXCEPTION, error.getErrorCode());
        assertEquals(MarginsError.ErrorLevel.Error, error.getErrorLevel());
        // The whole message is matched exactly, so any change to its format or to the account ID
        // or exception text fails this test.
        assertEquals("ErrorCode#200[Internal service error:],Source Type#OTHER: ACC1    boom", error.getMessage());
    }
}
