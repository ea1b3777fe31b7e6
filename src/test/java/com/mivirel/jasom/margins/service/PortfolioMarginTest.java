/*
 * Builds small accounts, runs them through MarginService.processRequest as balance requests, and
 * checks the requirements, order effects and PNR values against hand-worked numbers. The helpers
 * share one pattern: build an account, optionally add orders, then call balance and read the
 * result from the current account. Futures tests that need extra rules swap the singleton rules
 * cache only while they run. Because the cache is a process-wide singleton, the restore in
 * withFuturesRules keeps later tests on the shipped rules.
 */
package com.mivirel.jasom.margins.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivirel.jasom.margins.service.calculator.PNRResult;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Account.TradingFundsType;
import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.Futures;
import com.mivirel.jasom.margins.service.domain.MarginBalanceRequest;
import com.mivirel.jasom.margins.service.domain.MarginBalanceRequest.PNRType;
import com.mivirel.jasom.margins.service.domain.MarginRequest.Pricing;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.SubAccount.SubAccountType;
import com.mivirel.jasom.margins.service.rate.caching.FuturesSpecialRule;
import com.mivirel.jasom.margins.service.rate.caching.FuturesSpecialRule.FuturesSpecialRuleType;
import com.mivirel.jasom.margins.service.rate.caching.MarginsProcessingRule;
import com.mivirel.jasom.margins.service.rate.caching.MarginsProcessingRule.MarginsProcessingRuleType;
import com.mivirel.jasom.margins.service.rate.caching.RulesCache;
import com.mivirel.jasom.margins.service.rate.caching.RulesCacheManager;
import com.mivirel.jasom.margins.service.rate.caching.SpecialRule.SpecialRuleType;
import com.mivirel.jasom.margins.service.rate.caching.SwitchingRulesCache;
import com.mivirel.jasom.margins.service.riskbasedmargin.RiskBasedMarginingResult;
import com.mivirel.jasom.margins.service.spanmargin.SPANMarginingResult;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import util.MarginUtil;

/**
 * Portfolio margin, EPR, PNR and SPAN through MarginService.processRequest, with the default PM rule
 * (product group 00999, class group = underlying, ±3..±15% scenarios) and the shipped ES futures rule.
 */
class PortfolioMarginTest {

    /**
     * Holdings come in pairs of a Security and a signed Integer quantity. The absolute value gives
     * the position size and the sign gives long (positive) or short (zero or negative). An odd
     * count of varargs throws ArrayIndexOutOfBoundsException, and a non-Integer quantity throws
     * ClassCastException. The cash becomes the settled cash of the Margin sub-account.
     */
    private static Account account(TradingFundsType type, double cash, Object... holdings) {
        Account account = MarginUtil.buildAccount();
        account.setTradingFundsType(type);
        account.getSubAccountByType(SubAccountType.Margin).setSettledCashAmount(cash);
        for (int i = 0; i < holdings.length; i += 2)
            account.addPosition(MarginUtil.buildPosition(SubAccountType.Margin, (Security) holdings[i],
                    Math.abs((Integer) holdings[i + 1]), (Integer) holdings[i + 1] > 0));
        return account;
    }

    /**
     * Builds a single-part buy order with id 1 and adds it to the account's orders. The order's
     * effect is only filled in by a later balance call with projection.
     */
    private static Order buy(Account account, Security security, int quantity) {
        Order order = MarginUtil.buildOrder(1, MarginUtil.buildOrderPart(SubAccountType.Margin, security, quantity, true));
        account.addOrder(order);
        return order;
    }

    /**
     * A null PNR type makes PNRStation return without work. A NaN threshold skips the EPR stress,
     * and any other threshold runs it before PNRCalculator. With projected false, BalanceRequest
     * adds neither the projected rollup nor OrderEffect.
     */
    private static MarginResult balance(Account account, boolean projected, Pricing pricing, PNRType pnr, double eprThreshold) {
        MarginBalanceRequest request = new MarginBalanceRequest(account, projected, pricing);
        request.setIncludeTIMSCalculation(true);
        request.setPNRType(pnr);
        request.setEPRLossThreshold(eprThreshold);
        return (MarginResult) MarginService.processRequest(request);
    }

    @Test
    void pmAccountGetsTimsTdacAndOrderEffect() {
        Account account = account(TradingFundsType.PortfolioMargining, 0, MarginUtil.buildSecurity(new Equity(), "XYZ", 50), 100);
        // the order is priced at the PM real-time price, the mid of bid 19.75 and ask 20.25
        Order order = buy(account, MarginUtil.buildSecurity(new Equity(), "ABC", 18.25), 100);

        // Projection is on, so OrderEffect computes the ABC order's effect on the projected copy.
        AccountBalance balance = balance(account, true, Pricing.PreviousDay, null, Double.NaN).getCurrentAccount().getAccountBalance();

        // -15% of 50 = -7.5, moved 0.001 against the long on previous-day pricing: 100 x 7.501
        RiskBasedMarginingResult tdac = balance.getTDACPMResult();
        assertEquals(750.1, tdac.getRequirement(), 1e-9);
        assertEquals(750.1, tdac.getStickyStrikeGroup().getRequirement(), 1e-9);
        assertEquals(750.1, tdac.getStickyDeltaGroup().getRequirement(), 1e-9);
        // ABC is only an order, not a position, so the current account's effective group holds XYZ
        // alone.
        assertEquals(Set.of("XYZ"), tdac.getEffectiveGroup().getProductGroup("00999").getClassGroups());
        assertEquals(750.1, balance.getTIMSPMResult().getRequirement(), 1e-9);
        // 00999 adds class group requirements: ABC -15% of 20 = -3.001 x 100
        assertEquals(300.1, order.getEffect().getDeltaPMRequirement(), 1e-9);
        assertEquals(-300.1, order.getEffect().getDeltaAvailableFunds(), 1e-9);
        // an order in two class groups takes both groups' requirements from its available funds
        Order pair = MarginUtil.buildOrder(2, MarginUtil.buildOrderPart(SubAccountType.Margin, MarginUtil.buildSecurity(new Equity(), "DEF", 18.25), 100, true),
                MarginUtil.buildOrderPart(SubAccountType.Margin, MarginUtil.buildSecurity(new Equity(), "GHI", 18.25), 100, true));
        // The earlier order stays on the account, so the second run projects both orders. The
        // pair's requirement is two class groups at 300.1 each.
        account.addOrder(pair);
        balance(account, true, Pricing.PreviousDay, null, Double.NaN);
        assertEquals(600.2, pair.getEffect().getDeltaPMRequirement(), 1e-9);
        assertEquals(-600.2, pair.getEffect().getDeltaAvailableFunds(), 1e-9);
    }

    @Test
    void eprStressGivesTheSlopePoints() {
        Equity xyz = (Equity) MarginUtil.buildSecurity(new Equity(), "XYZ", 100);
        xyz.setNegativeEpr(-0.15);
        xyz.setPositiveEpr(0.15);
        // Worked example: 1000 shares at 100 give a market value of 100000, and against -90000 of
        // cash that leaves 10000 of liquidation value. The EPR range is ±15%.
        Account account = account(TradingFundsType.PortfolioMargining, -90000, xyz, 1000);

        // Projection is off, so only the current account is stressed. The 1.25 threshold turns on
        // the EPR stress in PNRStation.
        MarginResult result = balance(account, false, Pricing.PreviousDay, PNRType.UNCORRELATED, 1.25);

        // EPR moves ±3..±15%: worst -15.001 x 1000 at 85; liquidation 100000 - 90000, minimum loss 10000 / 1.25
        assertEquals(15001, result.getCurrentAccount().getAccountBalance().getEPRResult().getRequirement(), 1e-9);
        PNRResult pnr = result.getCurrentAccount().getPNRResult();
        assertEquals("XYZ", pnr.getWorstEPRLossUnderlyingSymbol());
        // nearest to 8000 is -9001 at 91: slope -1000; start 85 + 7.001, end 85 + 5.001, both / (1 - 0.15)
        assertEquals(92.001 / 0.85, pnr.getWorstEPRLossUnderlyingStartPoint(), 1e-9);
        assertEquals(90.001 / 0.85, pnr.getWorstEPRLossUnderlyingEndPoint(), 1e-9);
    }

    @Test
    void pnrIsTheMoveThatWipesOutTheLiquidationValue() {
        Account account = account(TradingFundsType.PortfolioMargining, -3000, MarginUtil.buildSecurity(new Equity(), "XYZ", 50), 100);

        // This PNR type fills the underlying, class-group and fully correlated percentages. All
        // three come to 2000 / 5000 = 0.40 for the single long holding.
        PNRResult pnr = balance(account, false, Pricing.PreviousDay, PNRType.UNCORRELATEDANDFULLYCORRELATED, Double.NaN)
                .getCurrentAccount().getPNRResult();

        // liquidation 5000 - 3000 = 2000 is lost when 5000 falls by 40%
        assertEquals(-0.40, pnr.getNegativePNRUnderlyingPercentage(), 1e-12);
        assertEquals(-0.40, pnr.getNegativePNRClassGroupPercentage(), 1e-12);
        assertEquals(-0.40, pnr.getNegativeFullyCorrelatedPNRPercentage(), 1e-12);
        // The holding is long only, so no upward move loses money and the positive percentage
        // stays NaN. JUnit's assertEquals for doubles counts two NaN values as equal.
        assertEquals(Double.NaN, pnr.getPositivePNRUnderlyingPercentage());
    }

    /** Runs the test with an ES intraday rule and the given processing rates beside the shipped rules. */
    private static void withFuturesRules(double intradayRate, double iraRate, double intradayThreshold, Runnable test) {
        FuturesSpecialRule intraday = new FuturesSpecialRule();
        intraday.setRate(intradayRate);
        Map<MarginsProcessingRuleType, Double> rates = Map.of(MarginsProcessingRuleType.IRASPANMARGINRATE, iraRate,
                MarginsProcessingRuleType.INTRADAYSPANTHRESHOLD, intradayThreshold);
        RulesCache rules = RulesCacheManager.getInstance().getCache();
        RulesCacheManager.getInstance().setCache(new SwitchingRulesCache() {
            @Override
            public FuturesSpecialRule getFuturesSpecialRule(FuturesSpecialRuleType type, SpecialRuleType t, String id, String symbol) {
                // Only an INTRADAY lookup for the symbol "ES" finds the test rule. Every other
                // futures special rule lookup finds none.
                return type == FuturesSpecialRuleType.INTRADAY && "ES".equals(symbol) ? intraday : null;
            }

            @Override
            public MarginsProcessingRule getMarginsProcessingRule(MarginsProcessingRuleType type, String id) {
                MarginsProcessingRule processing = new MarginsProcessingRule();
                // Each processing-rule lookup gets a new rule. Its rate comes from the map, and
                // any type not in the map gets a NaN rate.
                processing.setRate(rates.getOrDefault(type, Double.NaN));
                return processing;
            }
        });
        try {
            test.run();
        } finally {
            RulesCacheManager.getInstance().setCache(rules);
        }
    }

    /**
     * Gives a new ES contract on each call, with price 4000, 50 contract units and an expiration
     * built by buildCalendar(2). Separate orders and positions therefore never share one Security
     * instance.
     */
    private static Futures es() {
        Futures es = (Futures) MarginUtil.buildSecurity(new Futures(), "ESH5", 4000);
        es.setSymbol("/ESH5");
        es.setContractUnits(50);
        es.setExpirationDateMillis(MarginUtil.buildCalendar(2));
        return es;
    }

    /**
     * A current-only balance of a single ES holding, where a negative quantity makes the holding
     * short.
     */
    private static SPANMarginingResult span(TradingFundsType type, int quantity) {
        return balance(account(type, 0, es(), quantity), false, Pricing.PreviousDay, null, Double.NaN)
                .getCurrentAccount().getAccountBalance().getSPANResult();
    }

    @Test
    void futuresAccountGetsItsPerformanceBondAndOrderEffect() {
        // The account holds one long ES contract, and the order buys one more. The order's delta
        // requirement, 12600, matches the bond of a single contract.
        Account account = account(TradingFundsType.Margin, 0, es(), 1);
        Order order = buy(account, es(), 1);

        SPANMarginingResult span = balance(account, true, Pricing.PreviousDay, null, Double.NaN)
                .getCurrentAccount().getAccountBalance().getSPANResult();

        // the shipped ES rule, 16 scenarios of a $12000 range: worst is the extreme down move, 3 x 12000 x 0.35 covered
        assertEquals(12600, span.getPerformanceBond(), 1e-9);
        assertEquals(12600, span.getMargin(), 1e-9);
        assertEquals(12600, order.getEffect().getDeltaSPANRequirement(), 1e-9);
        // an order in two combined commodities takes both requirements from its available funds
        Futures nq = (Futures) MarginUtil.buildSecurity(new Futures(), "NQH5", 15000);
        nq.setSymbol("/NQH5");
        nq.setContractUnits(20);
        nq.setExpirationDateMillis(MarginUtil.buildCalendar(2));
        Order pair = MarginUtil.buildOrder(2, MarginUtil.buildOrderPart(SubAccountType.Margin, es(), 1, true),
                MarginUtil.buildOrderPart(SubAccountType.Margin, nq, 1, true));
        account.addOrder(pair);
        // Rerun with both orders open. The pair's legs fall in two combined commodities, so their
        // requirements add: 12600 + 16800 = 29400. Available funds fall by the same amount.
        balance(account, true, Pricing.PreviousDay, null, Double.NaN);
        // NQ: 3 x 16000 x 0.35
        assertEquals(12600 + 16800, pair.getEffect().getDeltaSPANRequirement(), 1e-9);
        assertEquals(-29400, pair.getEffect().getDeltaAvailableFunds(), 1e-9);
        // a short contract loses as much on the extreme up move
        assertEquals(12600, span(TradingFundsType.Margin, -1).getMargin(), 1e-9);
    }

    @Test
    void iraAccountAboveTheIntradayThresholdTakesBothRates() {
        // A threshold of 0 puts any requirement above the intraday threshold, so the 0.25 intraday
        // rate applies: 0.25 × 12600 = 3150. The IRA rate then multiplies it: 1.5 × 3150 = 4725.
        withFuturesRules(0.25, 1.5, 0, () -> {
            SPANMarginingResult span = span(TradingFundsType.IRAMargin, 1);

            // intraday: 25% of 12600; IRA: 1.5 times the bond
            assertEquals(3150, span.getPerformanceBond(), 1e-9);
            assertEquals(4725, span.getMargin(), 1e-9);
            // the IRA rate is not for a margin account
            assertEquals(3150, span(TradingFundsType.Margin, 1).getMargin(), 1e-9);
        });
    }
}
