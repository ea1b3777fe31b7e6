/*
 * Checks the scenario risk arrays and the requirements of the risk-based margin calculator for
 * stocks and options. Each position carries a PMRequirement that names a product group, a class
 * group taken from the main underlying's symbol, and an offset. calcRiskArray gives the ten
 * scenario values of one position, while execute combines positions into a requirement. For a long
 * of 100 XYZ at 50 the base scenarios run -750, -600, -450, -300, -150, 150, 300, 450, 600, 750.
 */
package com.mivirel.jasom.margins.service.calculator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.MarginRequest.Pricing;
import com.mivirel.jasom.margins.service.domain.MarketQuote;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Option.OptionExerciseStyle;
import com.mivirel.jasom.margins.service.domain.Option.PutCallIndicator;
import com.mivirel.jasom.margins.service.domain.PMRequirement;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.SubAccount.SubAccountType;
import com.mivirel.jasom.margins.service.riskbasedmargin.RiskArray;
import java.util.List;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import util.MarginUtil;

/** Scenario arrays of the default ±3..±15% moves on real-time prices (no previous-day rounding). */
class RiskBasedMarginCalculatorTest {

    private static final long NOW = MarginUtil.buildCalendar(1);

    /**
     * The sign of quantity picks long or short; because the class group is the underlying's
     * symbol, a stock forms its own class group.
     */
    private static Position position(Security security, double quantity, double price, String productGroup, double offset) {
        Position position = MarginUtil.buildPosition(SubAccountType.Margin, security, Math.abs(quantity), quantity > 0);
        position.setCalculatedPrice(price);
        PMRequirement requirement = new PMRequirement();
        requirement.setProductGroup(productGroup);
        requirement.setClassGroup(security.getMainUnderlyingSecurity().getNonBlankSymbol());
        requirement.setOffset(false, offset);
        position.setPmRequirement(requirement);
        return position;
    }

    /**
     * Each contract covers 100 shares, so one deep in-the-money call moves like 100 shares.
     */
    private static Option option(PutCallIndicator putCall, double strike, Security underlying) {
        Option option = (Option) MarginUtil.buildOption("OPT", 0, putCall, OptionExerciseStyle.EUROPEAN, strike, 1, underlying);
        option.getUnderlyings().get(0).setSharesPerContract(100);
        return option;
    }

    /**
     * Copies the risks in scenario order, with index 0 being the largest fall.
     */
    private static double[] risks(RiskArray array) {
        return IntStream.range(0, array.getArraySize()).mapToDouble(array::getRisk).toArray();
    }

    /**
     * Each call uses a fresh account and real-time prices; isForClearing switches to the
     * profit-loss values used in the clearing test.
     */
    private static double requirement(boolean isForClearing, Position... positions) {
        return RiskBasedMarginCalculator.execute(MarginUtil.buildAccount(), List.of(positions), NOW, null, isForClearing,
                true, Pricing.RealTime).getRequirement();
    }

    @Test
    void productGroupOffsetsGainsButDefaultGroupAddsClassGroups() {
        Security xyz = MarginUtil.buildSecurity(new Equity(), "XYZ", 50);
        Security abc = MarginUtil.buildSecurity(new Equity(), "ABC", 50);
        // long XYZ -750..750 and short ABC 750..-750: each class group needs 750
        assertEquals(1500, requirement(false, position(xyz, 100, 50, "00999", 1), position(abc, -100, 50, "00999", 1)), 1e-9);
        // in one product group the other's gain counts at half: -750 + 750 / 2
        assertEquals(375, requirement(false, position(xyz, 100, 50, "P1", 0.5), position(abc, -100, 50, "P1", 0.5)), 1e-9);
    }

    @Test
    void addOnsLowerEveryScenario() {
        Position position = position(MarginUtil.buildSecurity(new Equity(), "XYZ", 50), 100, 50, "00999", 1);
        // 10% of each scenario's move: -750 - 75, 750 - 75
        position.getPmRequirement().setReqPerc(0.10);
        RiskArray array = RiskBasedMarginCalculator.calcRiskArray(null, position, NOW, null, false, null, 0, Pricing.RealTime);
        assertEquals(-825, array.getRisk(0), 1e-9);
        assertEquals(675, array.getRisk(9), 1e-9);
        // plus 0.50 a share: the larger of 50 and 10% of the move
        position.getPmRequirement().setReqPerUnit(0.5);
        array = RiskBasedMarginCalculator.calcRiskArray(null, position, NOW, null, false, null, 0, Pricing.RealTime);
        // Index 2 is the -9% scenario: -450 - max(50, 45) = -500; index 5 is +3%: 150 - max(50,
        // 15) = 100.
        assertArrayEquals(new double[] { -825, -660, -500, -350, -200, 100, 250, 400, 540, 675 }, risks(array), 1e-9);
    }

    @Test
    void optionWithTimsVolatilityIsRepricedByTheModel() {
        Security xyz = MarginUtil.buildSecurity(new Equity(), "XYZ", 50);
        Option call = option(PutCallIndicator.CALL, 40, xyz);
        MarketQuote quote = new MarketQuote();
        quote.setImpliedVolatility(0.3);
        call.setQuote(quote);
        Position position = position(call, 1, 12, "00999", 1);
        position.addUnderlyingCalculatedPrice(xyz, 50);
        // expired: half an hour left, so the model gives the intrinsic 10 instead of the market 12,
        // and every scenario moves the call as much as 100 shares
        RiskArray array = RiskBasedMarginCalculator.calcRiskArray(null, position, NOW + 86400000L, null, false, true, 0,
                Pricing.RealTime);
        // At +15% the call is worth 57.5 - 40 = 17.5, which is 7.5 above the modelled 10, times
        // 100 shares = 750; at -15% the underlying at 42.5 is still above the strike, giving -750.
        assertArrayEquals(new double[] { -750, -600, -450, -300, -150, 150, 300, 450, 600, 750 }, risks(array), 1e-6);
    }

    @Test
    void clearingTakesTheProfitLossValuesAndTheOptionMinimum() {
        Security xyz = MarginUtil.buildSecurity(new Equity(), "XYZ", 50);
        Option put = option(PutCallIndicator.PUT, 45, xyz);
        // The closing price 0.20 times 100 shares gives the 20 market value that caps the long
        // position's minimum.
        put.setClosingPrice(0.20);
        // There is one profit-loss value per scenario, ten in all; the short counts them with the
        // opposite sign, so its worst case is the first scenario.
        put.setProfitLossValues(new double[] { 30, 20, 10, 5, 2, -1, -1.5, -2, -2, -2 });
        Position shortPut = position(put, -1, 0.20, "00999", 1);
        // The minimum applies per contract, so one contract needs 50.
        shortPut.getPmRequirement().setMinimumValue(50);
        // short: worst loss 30, but 50 a contract at least
        assertEquals(50, requirement(true, shortPut), 1e-9);
        // long: loses 2 at worst; its minimum is capped at its market value of 20
        Position longPut = position(put, 1, 0.20, "00999", 1);
        longPut.getPmRequirement().setMinimumValue(50);
        assertEquals(20, requirement(true, longPut), 1e-9);
    }
}
