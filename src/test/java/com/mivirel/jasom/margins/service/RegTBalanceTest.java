package com.mivirel.jasom.margins.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Account.OptionLevel;
import com.mivirel.jasom.margins.service.domain.Account.TradingFundsType;
import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.Effect;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.MarginBalanceRequest;
import com.mivirel.jasom.margins.service.domain.MarginRequest.Pricing;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Option.OptionExerciseStyle;
import com.mivirel.jasom.margins.service.domain.Option.PutCallIndicator;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.Relationship;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.domain.Strategy.StrategyType;
import com.mivirel.jasom.margins.service.domain.SubAccount.SubAccountType;
import com.mivirel.jasom.margins.service.exceptions.ErrorCode;
import com.mivirel.jasom.margins.service.matching.hierarchy.MarginHierarchy;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import util.MarginUtil;

/**
 * Balance requests through MarginService.processRequest. Prices: XYZ closes at 50, so a market
 * buy pays the ask 52 and a market sell gets the bid 51.5 (MarginUtil's quote); options carry 100
 * shares. Rates: Reg T 50%, maintenance 25% long, options 20% of the underlying.
 */
class RegTBalanceTest {

    private final Security xyz = MarginUtil.buildSecurity(new Equity(), "XYZ", 50);

    Option option(String cusip, double premium, PutCallIndicator putCall, double strike) {
        return option(cusip, premium, putCall, strike, xyz);
    }

    static Option option(String cusip, double premium, PutCallIndicator putCall, double strike, Security underlying) {
        Option option = (Option) MarginUtil.buildOption(cusip, premium, putCall, OptionExerciseStyle.AMERICAN, strike, 1, underlying);
        option.getUnderlyings().get(0).setSharesPerContract(100);
        return option;
    }

    static Account account(TradingFundsType type, OptionLevel level, double cash) {
        Account account = MarginUtil.buildAccount();
        account.setTradingFundsType(type);
        account.setMarginApproval(type != TradingFundsType.Cash);
        account.setOptionLevelApproval(level);
        account.getSubAccountByType(subAccount(account)).setSettledCashAmount(cash);
        return account;
    }

    /** A margin account with full option approval. */
    static Account margin(double cash, double sma) {
        Account account = account(TradingFundsType.Margin, OptionLevel.Full, cash);
        account.getAccountBalance().setSmaAmount(sma);
        return account;
    }

    /** Holds 100 XYZ and one short C55. */
    Account coveredCall(Account account) {
        hold(account, xyz, 100, true);
        hold(account, option("C55", 1, PutCallIndicator.CALL, 55), 1, false);
        return account;
    }

    static SubAccountType subAccount(Account account) {
        return account.isMarginAccount() ? SubAccountType.Margin : SubAccountType.Cash;
    }

    static void hold(Account account, Security security, double quantity, boolean isLong) {
        account.addPosition(MarginUtil.buildPosition(subAccount(account), security, quantity, isLong));
    }

    static Order order(Account account, long id, Security security, double quantity, boolean isBuy) {
        Order order = MarginUtil.buildOrder(id, MarginUtil.buildOrderPart(subAccount(account), security, quantity, isBuy));
        account.addOrder(order);
        return order;
    }

    static MarginResult process(Account account, MarginHierarchy hierarchy, boolean projected) {
        MarginBalanceRequest request = new MarginBalanceRequest(account, projected, Pricing.PreviousDay);
        request.setMarginHierarchy(hierarchy);
        return (MarginResult) MarginService.processRequest(request);
    }

    static Set<StrategyType> types(Set<Strategy> strategies) {
        return strategies.stream().map(Strategy::getType).collect(Collectors.toSet());
    }

    static boolean warned(MarginResult result, ErrorCode code) {
        return result.getWarnings().stream().anyMatch(w -> w.getErrorCode() == code);
    }

    @Test
    void marginAccountMatchesPositionsAndRollsUpTheBalance() {
        Account account = margin(10000, 3000);
        coveredCall(account);
        hold(account, option("C45", 6, PutCallIndicator.CALL, 45), 1, true);
        hold(account, option("C50", 3, PutCallIndicator.CALL, 50), 1, false);
        hold(account, option("P40", 0.5, PutCallIndicator.PUT, 40), 1, false);
        Security nonMarginable = MarginUtil.buildSecurity(new Equity(), "NM", 10);
        nonMarginable.setMarginable(false);
        hold(account, nonMarginable, 100, true);

        MarginResult result = process(account, null, false);

        assertEquals(Set.of(StrategyType.CoveredCall, StrategyType.DebitSpreadWithCalls, StrategyType.NakedPut,
                StrategyType.LongUnderlying),
                types(result.getCurrentMatches()));
        assertTrue(warned(result, ErrorCode.NAKED_POSITION));
        AccountBalance balance = result.getCurrentAccount().getAccountBalance();
        // stock 50% / 25% of 5000 (call out of the money, no cap); debit spread 0; naked put: 20% x 50
        // less 10 OTM is below the 10% x strike 40 floor: 400 + premium 50; the non-marginable stock
        // is paid in full and owes nothing
        assertEquals(2950, balance.getRegTRequirementAmount(), 1e-9);
        assertEquals(1700, balance.getMaintenanceRequirementAmount(), 1e-9);
        // equity = cash + marginable stock (options and NM have no loan value); liquidation value
        // adds NM 1000 and options 600 - 100 - 300 - 50
        assertEquals(15000, balance.getEquityAmount(), 1e-9);
        assertEquals(16150, balance.getLiquidationValue(), 1e-9);
        // available funds = min(SMA 3000, maintenance excess 13300); buying power twice that
        assertEquals(3000, balance.getAvailableFundsAmount(), 1e-9);
        assertEquals(6000, balance.getBuyingPowerWithMMFAmount(), 1e-9);
        assertEquals(0, balance.getRegTCallAmount() + balance.getMaintenanceCallAmount(), 1e-9);
    }

    @Test
    void marginAccountShortOfEquityGetsItsCalls() {
        Account account = margin(-4000, -500);
        hold(account, xyz, 100, true);

        AccountBalance balance = process(account, null, false).getCurrentAccount().getAccountBalance();

        // equity 5000 - 4000 = 1000: 250 under the maintenance 1250, 1000 under the 2000 minimum of a
        // debit account; the negative SMA is the Reg T call
        assertEquals(250, balance.getMaintenanceCallAmount(), 1e-9);
        assertEquals(1000, balance.getMinimumEquityCallAmount(), 1e-9);
        assertEquals(500, balance.getRegTCallAmount(), 1e-9);
        assertEquals(-1000, balance.getBuyingPowerWithMMFAmount(), 1e-9);
    }

    @Test
    void cashAccountCoversThePutWithCashAndTradesWithItsCashAvailable() {
        Account account = account(TradingFundsType.Cash, OptionLevel.CoveredCalls, 10000);
        account.getAccountBalance().setCashAvailableTradingWithMMF(6000);
        account.getAccountBalance().setCashAvailableWithdrawalWithMMF(5500);
        hold(account, option("P40", 0.5, PutCallIndicator.PUT, 40), 1, false);
        order(account, 1, xyz, 150, true);

        MarginResult result = process(account, null, true);

        assertEquals(Set.of(StrategyType.CashCoveredPut), types(result.getCurrentMatches()));
        assertFalse(warned(result, ErrorCode.NAKED_POSITION));
        AccountBalance current = result.getCurrentAccount().getAccountBalance();
        // the put is secured by strike x 100 in cash and owes no margin
        assertEquals(4000, current.getSegregatedCashAmount(), 1e-9);
        assertEquals(0, current.getRegTRequirementAmount(), 1e-9);
        assertEquals(6000, current.getCashAvailableTradingWithMMF(), 1e-9);
        assertEquals(5500, current.getCashAvailableWithdrawalWithMMF(), 1e-9);
        assertEquals(6000, current.getBuyingPowerWithMMFAmount(), 1e-9);
        // the open buy of 150 at the ask 52 is paid from the cash available: 6000 - 7800, 5500 - 7800,
        // and what is missing is called
        AccountBalance projected = result.getProjectedAccount().getAccountBalance();
        assertEquals(-1800, projected.getCashAvailableTradingWithMMF(), 1e-9);
        assertEquals(-2300, projected.getCashAvailableWithdrawalWithMMF(), 1e-9);
        assertEquals(-1800, projected.getBuyingPowerWithMMFAmount(), 1e-9);
        assertEquals(1800, projected.getCashCallAmount(), 1e-9);
    }

    @Test
    void dayTradeAccountLeavesLongOptionsAndNonMarginableStockOutOfItsEquity() {
        Account account = account(TradingFundsType.DayTrade, OptionLevel.Full, 20000);
        account.setIncludeLongOption(false);
        account.setIncludeNonMarginable(false);
        account.getAccountBalance().setDayTradingBuyingPowerAmount(-500);
        Security nonMarginable = MarginUtil.buildSecurity(new Equity(), "NM", 10);
        nonMarginable.setMarginable(false);
        hold(account, xyz, 100, true);
        hold(account, nonMarginable, 100, true);
        hold(account, option("C55", 1, PutCallIndicator.CALL, 55), 2, true);
        hold(account, option("P40", 0.5, PutCallIndicator.PUT, 40), 1, false);
        Order sell = order(account, 1, xyz, 100, false);

        MarginResult result = process(account, null, true);
        AccountBalance balance = result.getCurrentAccount().getAccountBalance();

        // liquidation value 20000 + 5000 + 1000 + 200 - 50; without the long calls and the
        // non-marginable stock: 24950, 50 short of the 25000 minimum
        assertEquals(26150, balance.getLiquidationValue(), 1e-9);
        assertEquals(24950, balance.getDayTradingEquityAmount(), 1e-9);
        assertEquals(50, balance.getDayTradingEquityCallAmount(), 1e-9);
        assertEquals(500, balance.getDTBPCallAmount(), 1e-9);
        // selling the stock frees day trading buying power, which is not given back the same day
        assertTrue(sell.getEffect().getDeltaDayTradeBuyingPower() > 0);
        assertEquals(-500, result.getProjectedAccount().getAccountBalance().getDayTradingBuyingPowerAmount(), 1e-9);
    }

    @Test
    void openSellOfTheCoveringStockLeavesTheCallNakedInTheProjection() {
        Account account = margin(10000, 3000);
        coveredCall(account);
        Order sell = order(account, 1, xyz, 100, false);

        MarginResult result = process(account, null, true);

        assertTrue(types(result.getProjectedMatches()).contains(StrategyType.NakedCall));
        Effect effect = sell.getEffect();
        // 100 x bid 51.5 in, the stock held at 50 out
        assertEquals(5150, effect.getDeltaTotalCash(), 1e-9);
        assertEquals(-5000, effect.getDeltaLongMarketValue(), 1e-9);
        assertEquals(150, effect.getDeltaEquity(), 1e-9);
        // the stock's 2500 / 1250 go; the naked call owes 20% x 50 less 5 OTM (= the 10% floor) x 100 + premium 100
        assertEquals(-1900, effect.getDeltaRegT(), 1e-9);
        assertEquals(-650, effect.getDeltaMaintenance(), 1e-9);
        AccountBalance current = result.getCurrentAccount().getAccountBalance();
        AccountBalance projected = result.getProjectedAccount().getAccountBalance();
        // the released Reg T goes to SMA: 3000 + 1900; available funds = min(4900, 15150 - 600)
        assertEquals(4900, projected.getSmaAmount(), 1e-9);
        assertEquals(4900, projected.getAvailableFundsAmount(), 1e-9);
        assertEquals(projected.getAvailableFundsAmount() - current.getAvailableFundsAmount(), effect.getDeltaAvailableFunds(), 1e-9);
        assertEquals(projected.getBuyingPowerWithMMFAmount() - current.getBuyingPowerWithMMFAmount(),
                effect.getDeltaBuyingPowerWithMMF(), 1e-9);
    }

    @Test
    void creditSpreadOrderOwesTheStrikeWidthAndBringsItsNetAmount() {
        Account account = margin(10000, 3000);
        Order spread = MarginUtil.buildOrder(1,
                MarginUtil.buildOrderPart(SubAccountType.Margin, option("C50", 3, PutCallIndicator.CALL, 50), 1, false),
                MarginUtil.buildOrderPart(SubAccountType.Margin, option("C55", 1, PutCallIndicator.CALL, 55), 1, true));
        spread.setType(Order.OrderType.CreditDebitLimit);
        spread.setCreditDebitType(Order.CreditDebitType.Credit);
        spread.setCreditDebitAmount(1.5);
        account.addOrder(spread);

        MarginResult result = process(account, null, true);

        Effect effect = spread.getEffect();
        // credit 1.5 x 100; the short call owes the width 5 x 100 (its naked 10 x 100 + premium is more)
        assertEquals(150, effect.getDeltaTotalCash(), 1e-9);
        assertEquals(500, effect.getDeltaRegT(), 1e-9);
        assertEquals(150 - 500, effect.getDeltaSMA() + effect.getRequirementReallocation(), 1e-9);
        // options have no loan value: the equity takes the credit, as the projected balance does
        assertEquals(150, effect.getDeltaEquity(), 1e-9);
        assertEquals(10150, result.getProjectedAccount().getAccountBalance().getEquityAmount(), 1e-9);
    }

    @Test
    void ocoOrdersFlattenOnceAndATriggeredCallIsCoveredByItsParentsShares() {
        Account account = account(TradingFundsType.Margin, OptionLevel.Full, 10000);
        Security abc = MarginUtil.buildSecurity(new Equity(), "ABC", 20);
        hold(account, abc, 100, true);
        Order first = order(account, 1, abc, 100, false);
        Order second = order(account, 2, abc, 100, false);
        Relationship oco = new Relationship(Relationship.Type.Cancel, first);
        first.setRelationship(oco);
        oco.addRelatedOrders(second);
        Order parent = order(account, 3, xyz, 100, true);
        Order child = MarginUtil.buildOrder(4, MarginUtil.buildOrderPart(SubAccountType.Margin, option("C55", 1, PutCallIndicator.CALL, 55), 1, false));
        Relationship trigger = new Relationship(Relationship.Type.Trigger, parent);
        parent.setRelationship(trigger);
        trigger.addRelatedOrders(child);

        MarginResult result = process(account, null, true);

        // either OCO order sells the 100 ABC (Reg T 50% x 2000 released); only the first counts
        assertFalse(warned(result, ErrorCode.OVER_FLATTEN));
        assertEquals(-1000, first.getEffect().getDeltaRegT(), 1e-9);
        assertEquals(0, second.isEffectApplicable());
        // the parent's 100 XYZ at 52 owe 2600; the child's call (out of the money) is covered by them
        assertEquals(2600, parent.getEffect().getDeltaRegT(), 1e-9);
        assertEquals(0, child.getEffect().getDeltaRegT(), 1e-9);
        assertEquals(2600, result.getProjectedAccount().getAccountBalance().getRegTRequirementAmount(), 1e-9);
    }

    @Test
    void nakedOptionsOweTwentyPercentLessOutOfTheMoneyWithFloors() {
        Account account = account(TradingFundsType.Margin, OptionLevel.Full, 0);
        // each on its own underlying at 50
        hold(account, option("C52", 1.5, PutCallIndicator.CALL, 52, MarginUtil.buildSecurity(new Equity(), "A", 50)), 1, false);
        hold(account, option("C60", 0.5, PutCallIndicator.CALL, 60, MarginUtil.buildSecurity(new Equity(), "B", 50)), 1, false);
        hold(account, option("P2", 0.01, PutCallIndicator.PUT, 2, MarginUtil.buildSecurity(new Equity(), "C", 50)), 1, false);

        MarginResult result = process(account, null, false);

        assertEquals(Set.of(StrategyType.NakedCall, StrategyType.NakedPut), types(result.getCurrentMatches()));
        AccountBalance balance = result.getCurrentAccount().getAccountBalance();
        // C52: (10 - 2 OTM) x 100 + 150 = 950; C60: 10 - 10 is under the 10% floor 5: 500 + 50 = 550;
        // P2: floor 10% x strike 2 = 20, the 50 minimum is maintenance only: 20 + 1 (Reg T), 50 + 1
        assertEquals(950 + 550 + 21, balance.getRegTRequirementAmount(), 1e-9);
        assertEquals(950 + 550 + 51, balance.getMaintenanceRequirementAmount(), 1e-9);
    }

    @Test
    void optionLevelAndHierarchyChooseTheStrategies() {
        // legacy, covered calls only: the call spread is not allowed and stays naked
        Account account = account(TradingFundsType.Margin, OptionLevel.CoveredCalls, 10000);
        hold(account, option("C45", 6, PutCallIndicator.CALL, 45), 1, true);
        hold(account, option("C50", 3, PutCallIndicator.CALL, 50), 1, false);
        assertEquals(Set.of(StrategyType.Unallocated, StrategyType.NakedCall), types(process(account, null, false).getCurrentMatches()));

        // stock and a short call: nothing matched in the legacy system code's empty hierarchy
        account = coveredCall(account(TradingFundsType.Margin, OptionLevel.CoveredCalls, 10000));
        assertEquals(Set.of(StrategyType.LongUnderlying, StrategyType.NakedCall),
                types(process(account, MarginHierarchy.LegacySystemCode, false).getCurrentMatches()));

        // a cash account approved for covered calls covers a call with its stock
        account = coveredCall(account(TradingFundsType.Cash, OptionLevel.CoveredCalls, 10000));
        assertEquals(Set.of(StrategyType.CoveredCall), types(process(account, null, false).getCurrentMatches()));
    }
}
