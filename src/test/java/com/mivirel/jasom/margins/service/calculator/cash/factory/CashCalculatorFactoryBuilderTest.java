/*
 * Checks which cash calculator CashCalculatorFactoryBuilder picks for each trading funds type and
 * each transaction or order, and the cash, CAT and CAW effects those calculators produce. Each
 * test builds an account of one funds type, gets a calculator from getInstance, calls execute and
 * then reads the three effects, so execute must come before the getters. The cases cover cash
 * wires, stock and option trades with fees, given net amounts, non-trade transaction types and
 * multi-part orders.
 */
package com.mivirel.jasom.margins.service.calculator.cash.factory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mivirel.jasom.margins.service.calculator.cash.BaseCashCalculator;
import com.mivirel.jasom.margins.service.calculator.cash.trasaction.order.CRTCashCalculator;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Account.TradingFundsType;
import com.mivirel.jasom.margins.service.domain.CashTransaction;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.StockTransaction;
import com.mivirel.jasom.margins.service.domain.SubAccount.SubAccountType;
import com.mivirel.jasom.margins.service.domain.Transaction;
import com.mivirel.jasom.margins.service.domain.Transaction.TransactionType;
import org.junit.jupiter.api.Test;
import util.MarginUtil;

/** Calculator choice by funds type and transaction kind, and the cash/CAT/CAW rules per calculator. */
class CashCalculatorFactoryBuilderTest {

    /**
     * Package prefixes, spelled as the packages are, that the results of chosen start with once
     * the common cash package is removed.
     */
    private static final String CASH = "trasaction.cash.", STOCK = "trasaction.stock.", ORDER = "trasaction.order.";

    /**
     * The funds type set here decides both the calculator family and the CAT rules.
     */
    private static Account account(TradingFundsType type) {
        Account account = MarginUtil.buildAccount();
        account.setTradingFundsType(type);
        return account;
    }

    /** Cash, CAT and CAW effects of a transaction or an order. */
    private static double[] run(TradingFundsType type, Object t) {
        BaseCashCalculator calculator = t instanceof Order ? CashCalculatorFactoryBuilder.getInstance(account(type), (Order) t)
                : CashCalculatorFactoryBuilder.getInstance(account(type), (Transaction) t);
        calculator.execute();
        return new double[] { calculator.getCashEffect(), calculator.getCATEffect(), calculator.getCAWEffect() };
    }

    /**
     * Strips the shared package so a result reads like trasaction.cash.CRTCashCalculator.
     */
    private static String chosen(TradingFundsType type, Transaction transaction) {
        return CashCalculatorFactoryBuilder.getInstance(account(type), transaction).getClass().getName()
                .replace("com.mivirel.jasom.margins.service.calculator.cash.", "");
    }

    /**
     * Builds a Trade in the Cash sub-account; the position carries the transaction price and the
     * fees are set on the transaction.
     */
    private static StockTransaction stock(Security security, double quantity, boolean isBuy, double price, double fees) {
        Position position = MarginUtil.buildPosition(SubAccountType.Cash, security, quantity, isBuy);
        position.setTransactionPrice(price);
        StockTransaction transaction = MarginUtil.buildStockTransaction(SubAccountType.Cash, position, price);
        transaction.setTransactionType(TransactionType.Trade);
        transaction.setCommissionFees(fees);
        return transaction;
    }

    private static OrderPart part(Security security, double quantity, boolean isBuy, double price) {
        OrderPart part = MarginUtil.buildOrderPart(SubAccountType.Cash, security, quantity, isBuy);
        part.setTransactionPrice(price);
        return part;
    }

    /**
     * A call priced 1.5 on XYZ at 50; the tests count it at 100 shares a contract, so 2 contracts
     * at 1.5 come to 300.
     */
    private static Security call() {
        return MarginUtil.buildOption("C", 1.5, Option.PutCallIndicator.CALL, Option.OptionExerciseStyle.AMERICAN, 50, 1,
                MarginUtil.buildSecurity(new Equity(), "XYZ", 50));
    }

    @Test
    void factoriesChooseByFundsTypeAndTransactionKind() {
        CashTransaction cash = MarginUtil.buildCashTransaction(SubAccountType.Cash, 100);
        StockTransaction stock = stock(new Equity(), 1, true, 1, 0);
        Transaction order = MarginUtil.buildOrderTransaction(SubAccountType.Cash, new Order());
        assertEquals(CASH + "CRTCashCalculator", chosen(TradingFundsType.Cash, cash));
        assertEquals(CASH + "TwoXEquityCashCalculator", chosen(TradingFundsType.TwoXEquity, cash));
        // IRAMargin here, and DayTrade and PortfolioMargining below, get the default calculators.
        assertEquals(CASH + "DefaultCashCalculator", chosen(TradingFundsType.IRAMargin, cash));
        assertEquals(STOCK + "CRTCashCalculator", chosen(TradingFundsType.Cash, stock));
        assertEquals(STOCK + "TwoXEquityCashCalculator", chosen(TradingFundsType.TwoXEquity, stock));
        assertEquals(STOCK + "DefaultCashCalculator", chosen(TradingFundsType.DayTrade, stock));
        // TwoXEquity orders get the CRT order rules, for transactions and plain orders alike
        assertEquals(ORDER + "CRTCashCalculator", chosen(TradingFundsType.TwoXEquity, order));
        // The Order overload, given no transaction, returns the same CRT order calculator.
        assertEquals(CRTCashCalculator.class, CashCalculatorFactoryBuilder.getInstance(account(TradingFundsType.TwoXEquity), new Order()).getClass());
        assertEquals(ORDER + "DefaultCashCalculator", chosen(TradingFundsType.PortfolioMargining, order));
        // A null transaction gives a null calculator instead of an exception.
        assertNull(CashCalculatorFactoryBuilder.getInstance(account(TradingFundsType.Cash), (Transaction) null));
    }

    @Test
    void cashTransactionCawTakesWireInCredits() {
        CashTransaction transaction = MarginUtil.buildCashTransaction(SubAccountType.Margin, 1000);
        transaction.setCommissionFees(4.95);
        transaction.setTransactionType(TransactionType.WireIn);
        // 1000 wired in less 4.95 in fees is 995.05, which is credited to all three.
        assertArrayEquals(new double[] { 995.05, 995.05, 995.05 }, run(TradingFundsType.Margin, transaction), 1e-9);
    }

    @Test
    void stockSaleCatDependsOnTradeTypeAndHolding() {
        // no holding: an option sale counts in full (2 x 1.5 x 100), a stock sale not at all; fees 5 off both
        assertArrayEquals(new double[] { 295, 295, 0 }, run(TradingFundsType.Cash, stock(call(), 2, false, 1.5, 5)), 1e-9);
        // 10 x 10 = 100 in proceeds less 5 gives cash 95; the stock sale adds nothing to CAT,
        // which only loses the 5 fee.
        assertArrayEquals(new double[] { 95, -5, 0 }, run(TradingFundsType.Cash, stock(new Equity(), 10, false, 10, 5)), 1e-9);
        // only Trade sales free CAT
        StockTransaction delivery = stock(call(), 2, false, 1.5, 5);
        delivery.setTransactionType(TransactionType.CashDisbursement);
        // The same option sale booked as a CashDisbursement still moves cash by 295 but frees no
        // CAT.
        assertArrayEquals(new double[] { 295, -5, 0 }, run(TradingFundsType.Cash, delivery), 1e-9);
        // a sale whose fee exceeds the proceeds takes the shortfall from CAW
        assertArrayEquals(new double[] { -5, -15, -5 }, run(TradingFundsType.Margin, stock(new Equity(), 1, false, 10, 15)), 1e-9);
    }

    @Test
    void stockNetAmountAndDeliveries() {
        // a given net amount (principal - fees) is the cash effect; the fees come off CAT in a margin account
        StockTransaction transaction = stock(new Equity(), 10, true, 25, 5);
        transaction.setNetAmount(-1005);
        // The given -1005 replaces the computed -(10 x 25) - 5 = -255 as the cash effect.
        assertArrayEquals(new double[] { -1005, -5, -5 }, run(TradingFundsType.Margin, transaction), 1e-9);
        // receive and deliver moves no cash but the fees
        transaction = stock(new Equity(), 10, true, 25, 5);
        transaction.setTransactionType(TransactionType.ReceiveandDeliver);
        // The 10 shares at 25 move no cash; only the 5 fee reaches all three.
        assertArrayEquals(new double[] { -5, -5, -5 }, run(TradingFundsType.Cash, transaction), 1e-9);
    }

    @Test
    void orderPartsAreSummedAndTheSideFollowsTheTotal() {
        Security call = call();
        // buy 2 @ 1.50 and sell 1 @ 2.00, multiplier 100: -300 + 200
        Order order = MarginUtil.buildOrder(1, part(call, 2, true, 1.5), part(call, 1, false, 2));
        // In a Margin account the order moves cash by the net -100 and leaves CAT and CAW at 0.
        assertArrayEquals(new double[] { -100, 0, 0 }, run(TradingFundsType.Margin, order), 1e-9);
        // CRT: the buy's -300 reaches CAT and CAW, the option sale frees its 200 for trading only
        assertArrayEquals(new double[] { -100, -100, -300 }, run(TradingFundsType.Cash, order), 1e-9);
        // a known debit net amount, less the fees, reaches cash, CAT and CAW
        order = MarginUtil.buildOrder(2, part(call, 1, true, 1));
        order.setNetOrderAmount(-1000);
        order.setCommissionFeesAmount(10);
        // The part's own value, 1 x 100 = 100, is ignored once a net amount is set.
        assertArrayEquals(new double[] { -1010, -1010, -1010 }, run(TradingFundsType.Margin, order), 1e-9);
    }
}
