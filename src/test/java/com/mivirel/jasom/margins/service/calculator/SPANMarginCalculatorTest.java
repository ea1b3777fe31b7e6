/*
 * Checks the SPAN calculator on ES and NQ futures and on an ES futures option: the short option
 * minimum, an intra-commodity calendar spread charge with its initial margin ratio, and an
 * inter-commodity spread credit. Each position gets a SPANRequirement in commodity group EQ with a
 * combined commodity, a price range and a zero volatility range. execute returns a
 * SPANMarginingResult that is read per commodity group and per combined commodity. The performance
 * bond adds the option value to the risk, as the short call case shows.
 */
package com.mivirel.jasom.margins.service.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivirel.jasom.margins.service.domain.Futures;
import com.mivirel.jasom.margins.service.domain.FuturesOption;
import com.mivirel.jasom.margins.service.domain.Option.PutCallIndicator;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.SPANRequirement;
import com.mivirel.jasom.margins.service.domain.SubAccount.SubAccountType;
import com.mivirel.jasom.margins.service.spanmargin.CombinedCommodity;
import com.mivirel.jasom.margins.service.spanmargin.FuturesSymbolUtil;
import com.mivirel.jasom.margins.service.spanmargin.SPANMarginingResult;
import com.mivirel.jasom.margins.service.spanmargin.SpreadChargeParameters;
import com.mivirel.jasom.margins.service.spanmargin.SpreadChargeParameters.ChargeSpread;
import com.mivirel.jasom.margins.service.spanmargin.SpreadChargeParameters.Leg;
import com.mivirel.jasom.margins.service.spanmargin.SpreadChargeParameters.SpreadChargeMethod;
import com.mivirel.jasom.margins.service.spanmargin.SpreadChargeParameters.SpreadCreditMethod;
import com.mivirel.jasom.margins.service.spanmargin.SpreadChargeParameters.Tier;
import com.mivirel.jasom.margins.service.domain.Underlying;
import java.util.List;
import org.junit.jupiter.api.Test;
import util.MarginUtil;

/** SPAN over the 16 standard scenarios; a price range of $12000 a contract makes the extreme move 3 x 12000 x 0.35 = 12600. */
class SPANMarginCalculatorTest {

    private static final long NOW = MarginUtil.buildCalendar(1);

    /**
     * Every future is priced 4000; month goes to buildCalendar to set the expiry, and the
     * multiplier becomes the contract units.
     */
    private static Futures futures(String symbol, int month, double multiplier) {
        Futures futures = (Futures) MarginUtil.buildSecurity(new Futures(), symbol, 4000);
        futures.setSymbol(symbol);
        futures.setContractUnits(multiplier);
        futures.setExpirationDateMillis(MarginUtil.buildCalendar(month));
        return futures;
    }

    /**
     * The security arrives as Object and is cast to Security, so anything else throws
     * ClassCastException; a zero volatility range leaves only price moves in the scenarios.
     */
    private static Position position(Object security, int quantity, double price, String cc, double priceRange) {
        Position position = MarginUtil.buildPosition(SubAccountType.Margin, (com.mivirel.jasom.margins.service.domain.Security) security,
                Math.abs(quantity), quantity > 0);
        position.setCalculatedPrice(price);
        SPANRequirement requirement = new SPANRequirement();
        requirement.setCommodityGroup("EQ");
        requirement.setCombinedCommodity(cc);
        requirement.setPriceRange(priceRange);
        requirement.setVolatilityRange(0);
        position.setSPANRequirement(requirement);
        return position;
    }

    /**
     * Each run uses a fresh account and the shared evaluation time.
     */
    private static SPANMarginingResult span(Position... positions) {
        return SPANMarginCalculator.execute(MarginUtil.buildAccount(), List.of(positions), NOW, null);
    }

    @Test
    void shortOptionMinimumGovernsAFarOutOfTheMoneyCall() {
        Futures es = futures("/ESH5", 2, 50);
        FuturesOption call = new FuturesOption();
        MarginUtil.buildSecurity(call, "ESC5000", 1);
        call.setPutCallIndicator(PutCallIndicator.CALL);
        call.setStrikePrice(5000);
        call.setExpirationDateMillis(MarginUtil.buildCalendar(2));
        call.setOptionPremiumMultiplier(50);
        call.addUnderlying(MarginUtil.buildUnderlying(es));
        call.getUnderlyings().get(0).setSharesPerContract(1);
        Position position = position(call, -1, 1, "ES", 12000);
        position.addUnderlyingCalculatedPrice(es, 4000);
        // Zero implied volatility values the call at its intrinsic value in every scenario, and
        // that value is 0 while the future stays below the 5000 strike.
        position.setCalculatedIV(0);
        position.getSPANRequirement().setShortOptionMinimum(300);
        SPANMarginingResult result = span(position);
        // even the extreme move to 4720 leaves the 5000 call worthless: no loss, so the minimum 300;
        // the bond adds back the premium received (option value -50)
        assertEquals(300, result.getCommodityGroup("EQ").getMaintenanceMargin(), 1e-9);
        // The bond is the 300 maintenance margin plus 50 for the short premium, 1 x 50 premium
        // multiplier.
        assertEquals(350, result.getPerformanceBond(), 1e-9);
    }

    @Test
    void intraCommoditySpreadIsChargedAndInitialMarginRatioApplies() {
        Futures march = futures("/ESH5", 2, 50);
        Futures june = futures("/ESM5", 5, 50);
        long marchMonth = FuturesSymbolUtil.getContractMonth("/ESH5", march.getExpirationDateMillis());
        // The contract months key the tiers, so the spread finds each leg's tier through them.
        long juneMonth = FuturesSymbolUtil.getContractMonth("/ESM5", june.getExpirationDateMillis());
        // TABLE charges 200 per spread, with legs of one contract each in tiers 1 and 2; 1.1 is
        // the ratio that turns the 200 maintenance into 220 initial.
        SpreadChargeParameters charge = new SpreadChargeParameters(SpreadChargeMethod.TABLE, 1.1,
                List.of(new Tier(1, marchMonth, 0), new Tier(2, juneMonth, 0)),
                List.of(new ChargeSpread(1, 200, List.of(new Leg(1, 1, 1), new Leg(2, 2, 1)))));
        Position longMarch = position(march, 1, 4000, "ES", 12000);
        Position shortJune = position(june, -1, 4000, "ES", 12000);
        longMarch.getSPANRequirement().setIntraCommoditySpreadCharge(charge);
        shortJune.getSPANRequirement().setIntraCommoditySpreadCharge(charge);
        // Both futures have the same price and price range, so the long March and short June risks
        // cancel in every scenario.
        SPANMarginingResult result = span(longMarch, shortJune);
        // the scenario risks cancel; one spread at 200, initial 1.1 x 200
        CombinedCommodity es = result.getCommodityGroup("EQ").getCombinedCommodity("ES");
        assertEquals(200, es.getCharge(), 1e-9);
        assertEquals(200, result.getPerformanceBond(), 1e-9);
        assertEquals(220, result.getInitialPerformanceBond(), 1e-9);
        // The long March delta of 1 is fully used by the one spread.
        assertEquals(1, es.getDeltaValue(marchMonth).getAllocated(), 1e-9);
    }

    @Test
    void interCommoditySpreadGivesACredit() {
        // NONE applies no intra-commodity charge; the single ChargeSpread gives a 50% delta-based
        // credit between one ES and one NQ contract.
        SpreadChargeParameters credit = new SpreadChargeParameters(SpreadChargeMethod.NONE, 1, null,
                List.of(new ChargeSpread(1, 50, SpreadCreditMethod.DELTA_BASED, List.of(new Leg(0, "ES", 1, 1), new Leg(0, "NQ", 2, 1)))));
        Position es = position(futures("/ESH5", 2, 50), 1, 4000, "ES", 12000);
        // NQ uses a 6000 price range, so its extreme move is half of ES's 12600 even though its
        // multiplier is 20.
        Position nq = position(futures("/NQH5", 2, 20), -1, 4000, "NQ", 6000);
        es.getSPANRequirement().setInterCommoditySpreadCredit(credit);
        nq.getSPANRequirement().setInterCommoditySpreadCredit(credit);
        SPANMarginingResult result = span(es, nq);
        // 50% of each leg's risk: ES 12600 - 6300, NQ (3 x 6000 x 0.35 = 6300) - 3150
        assertEquals(6300, result.getCommodityGroup("EQ").getCombinedCommodity("ES").getFinalRisk(), 1e-9);
        assertEquals(3150, result.getCommodityGroup("EQ").getCombinedCommodity("NQ").getFinalRisk(), 1e-9);
        // After the credit the total is 6300 + 3150 = 9450; without it the group would need 12600
        // + 6300 = 18900.
        assertEquals(9450, result.getCommodityGroup("EQ").getMaintenanceMargin(), 1e-9);
    }
}
