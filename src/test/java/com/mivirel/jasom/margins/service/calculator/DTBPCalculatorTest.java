/*
 * Checks how day trading buying power is charged for single order parts, and how a balance is then
 * adjusted by a reallocation and a fee. Order parts come from a shared helper that
 * SMACalculatorTest also calls.
 */
package com.mivirel.jasom.margins.service.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.SubAccount.SubAccountType;
import org.junit.jupiter.api.Test;
import util.MarginUtil;

/** Day trading buying power used by cash movements and order parts. */
class DTBPCalculatorTest {

    /**
     * Builds a Margin order part on an equity XYZ whose quoted and calculated prices are both the
     * given price; it is package-visible so other calculator tests can reuse it.
     */
    static OrderPart part(boolean marginable, double quantity, boolean isBuy, double price) {
        Security security = MarginUtil.buildSecurity(new Equity(), "XYZ", price);
        security.setMarginable(marginable);
        OrderPart part = MarginUtil.buildOrderPart(SubAccountType.Margin, security, quantity, isBuy);
        part.setCalculatedPrice(price);
        return part;
    }

    @Test
    void partsUseMarketValueTimesFactorWithoutLoanValueAndNothingWhenClosing() {
        Account account = MarginUtil.buildAccount();
        account.setDayTradeFactor(4);
        // 100 x 50 marginable; 100 x 10 without loan value x 4
        assertEquals(-5000, DTBPCalculator.calcNonCashEffect(part(true, 100, true, 50), account, null, null, false), 1e-9);
        assertEquals(-4000, DTBPCalculator.calcNonCashEffect(part(false, 100, true, 10), account, null, null, false), 1e-9);
        OrderPart closing = part(true, 100, false, 50);
        // A flattening sell closes a position, so it uses no buying power and gives 0.
        closing.setIsFlatten(true);
        assertEquals(0, DTBPCalculator.calcNonCashEffect(closing, account, null, null, false), 1e-9);
        // a credit/debit limit order counts its net amount itself
        assertEquals(0, DTBPCalculator.calcNonCashEffect(part(true, 100, true, 50), account, null, null, true), 1e-9);
    }

    @Test
    void reallocationIsAddedAndTheFeeTakenOff() {
        // -1000 + 200 - 5; a NaN reallocation or fee counts as nothing
        assertEquals(-805, DTBPCalculator.adjustDTBPByRRandFee(-1000, 200, 5, false, false), 1e-9);
        assertEquals(-1000, DTBPCalculator.adjustDTBPByRRandFee(-1000, Double.NaN, Double.NaN, false, false), 1e-9);
    }
}
