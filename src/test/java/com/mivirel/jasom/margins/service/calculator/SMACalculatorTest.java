package com.mivirel.jasom.margins.service.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.SubAccount.SubAccountType;
import org.junit.jupiter.api.Test;

/** SMA effect of order parts and of the order's fee. */
class SMACalculatorTest {

    @Test
    void nonMarginableStockMovesSmaByItsValue() {
        // 100 x 10 without loan value is paid in full
        assertEquals(-1000, SMACalculator.calcSMAEffect(DTBPCalculatorTest.part(false, 100, true, 10), false), 1e-9);
    }

    @Test
    void feeComesOffTheSmaOutsideCashSubAccounts() {
        OrderPart part = DTBPCalculatorTest.part(true, 1, true, 1);
        assertEquals(100, SMACalculator.adjustSMAByFee(100, 5, SubAccountType.Cash, part), 1e-9);
        // without an order sub-account the part's own (Margin) decides
        assertEquals(95, SMACalculator.adjustSMAByFee(100, 5, null, part), 1e-9);
    }
}
