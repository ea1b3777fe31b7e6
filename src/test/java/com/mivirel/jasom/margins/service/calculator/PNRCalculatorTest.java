/*
 * Checks the price-move fractions that PNRCalculator stores in the account's PNRResult, per
 * underlying, per class group and for all positions moving together. Each case builds an account
 * with settled Margin cash, adds long or short positions at fixed calculated prices, runs the
 * calculator once and reads the result back from the account. The cases expect NaN for a direction
 * in which the positions can never lose the liquidation value.
 */
package com.mivirel.jasom.margins.service.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.MarginBalanceRequest.PNRType;
import com.mivirel.jasom.margins.service.domain.MarketQuote;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Option.OptionExerciseStyle;
import com.mivirel.jasom.margins.service.domain.Option.PutCallIndicator;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.SubAccount.SubAccountType;
import org.junit.jupiter.api.Test;
import util.MarginUtil;

/** PNR = the move (fraction of the price) at which the positions lose the liquidation value, market value + cash. */
class PNRCalculatorTest {

    /**
     * One fixed evaluation time for every case, passed to the calculator as the current time.
     */
    private static final long NOW = MarginUtil.buildCalendar(1);

    /**
     * Negative settled cash is a debit that reduces the liquidation value.
     */
    private static Account account(double cash) {
        Account account = MarginUtil.buildAccount();
        account.getSubAccountByType(SubAccountType.Margin).setSettledCashAmount(cash);
        return account;
    }

    /**
     * The sign of quantity chooses long or short and its absolute value is the size; the position
     * is returned so a caller can still add underlying prices to it.
     */
    private static Position add(Account account, Security security, double quantity, double price) {
        Position position = MarginUtil.buildPosition(SubAccountType.Margin, security, Math.abs(quantity), quantity > 0);
        position.setCalculatedPrice(price);
        account.addPosition(position);
        return position;
    }

    /**
     * The result is read from the account after execute has filled it; the last argument is NaN in
     * every case here.
     */
    private static PNRResult pnr(Account account, PNRType type) {
        PNRCalculator.execute(account, NOW, type, Double.NaN);
        return account.getPNRResult();
    }

    @Test
    void stocksGiveTheRatioOfLiquidationValueToMarketValue() {
        Account account = account(-4000);
        add(account, MarginUtil.buildSecurity(new Equity(), "XYZ", 50), 200, 50);
        add(account, MarginUtil.buildSecurity(new Equity(), "ABC", 20), 100, 20);
        PNRResult result = pnr(account, PNRType.UNCORRELATEDANDFULLYCORRELATED);
        // liquidation 12000 - 4000: XYZ alone loses it at -8000 / 10000, ABC (2000) never
        assertEquals("XYZ", result.getNegativePNRUnderlyingSymbol());
        assertEquals(-0.8, result.getNegativePNRUnderlyingPercentage(), 1e-12);
        assertEquals("XYZ", result.getNegativePNRClassGroupName());
        // both together: -8000 / 12000
        assertEquals(-8000 / 12000d, result.getNegativeFullyCorrelatedPNRPercentage(), 1e-12);
        // Every position is long, so a rise only adds value and no positive fraction exists.
        assertEquals(Double.NaN, result.getPositiveFullyCorrelatedPNRPercentage());

        // a short loses the liquidation value 8000 - 5000 on a rise of 3000 / 5000
        account = account(8000);
        add(account, MarginUtil.buildSecurity(new Equity(), "XYZ", 50), -100, 50);
        assertEquals(0.6, pnr(account, PNRType.FULLYCORRELATED).getPositiveFullyCorrelatedPNRPercentage(), 1e-12);

        // nothing left to lose
        account = account(-5000);
        add(account, MarginUtil.buildSecurity(new Equity(), "XYZ", 50), 100, 50);
        // A market value of 5000 against the 5000 debit leaves 0, so the fraction is 0 rather than
        // NaN.
        assertEquals(0, pnr(account, PNRType.UNCORRELATED).getNegativePNRUnderlyingPercentage());
    }

    @Test
    void leveragedEtfMovesItsClassGroupByTheMultiplier() {
        Account account = account(-3000);
        Equity etf = (Equity) MarginUtil.buildSecurity(new Equity(), "SXYZ", 50);
        // A multiplier of -2 makes the ETF move twice its class group's move, in the opposite
        // direction.
        etf.setLeveragedETFMultiplier(-2);
        add(account, etf, 100, 50);
        PNRResult result = pnr(account, PNRType.UNCORRELATED);
        // the ETF itself loses 2000 of 5000 at -0.40, which a -2x ETF makes when its index rises 0.20
        assertEquals(-0.4, result.getNegativePNRUnderlyingPercentage(), 1e-12);
        assertEquals(0.2, result.getPositivePNRClassGroupPercentage(), 1e-12);
        // A falling index raises a -2x ETF, so no negative class-group fraction exists.
        assertEquals(Double.NaN, result.getNegativePNRClassGroupPercentage());
    }

    @Test
    void optionsAreSolvedNumerically() {
        Account account = account(6000);
        Security xyz = MarginUtil.buildSecurity(new Equity(), "XYZ", 100);
        Option put = (Option) MarginUtil.buildOption("P110", 10, PutCallIndicator.PUT, OptionExerciseStyle.EUROPEAN, 110, 1, xyz);
        put.getUnderlyings().get(0).setSharesPerContract(100);
        MarketQuote quote = new MarketQuote();
        // Zero implied volatility with no time left reduces the put to its intrinsic value, so the
        // expected fraction is exact up to the solver's 1e-3 tolerance.
        quote.setImpliedVolatility(0);
        put.setQuote(quote);
        // The underlying price is set on the position, so the put is valued from XYZ at 100, which
        // puts it 10 in the money.
        add(account, put, -1, 10).addUnderlyingCalculatedPrice(xyz, 100);
        // expired, so the put is worth its intrinsic value: -(110 - 100(1 + x)) x 100 + 6000 = 0 at x = -0.5
        assertEquals(-0.5, pnr(account, PNRType.UNCORRELATED).getNegativePNRUnderlyingPercentage(), 1e-3);
    }
}
