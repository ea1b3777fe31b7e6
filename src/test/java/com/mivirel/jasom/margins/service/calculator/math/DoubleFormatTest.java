/*
 * Pins the text each shared DoubleFormat style gives for sample values and checks that parse turns
 * formatted text back into the number.
 */
package com.mivirel.jasom.margins.service.calculator.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DoubleFormatTest {

    @Test
    void formatsAndParses() {
        assertEquals("($1,234.50)", DoubleFormat.MONEY.format(-1234.5));
        assertEquals(".00", DoubleFormat.PRICE.format(0));
        assertEquals("0.35", DoubleFormat.STRIKE.format(0.35));
        assertEquals("25.35%", DoubleFormat.PERCENT.format(0.25345));
        // 12.515625 is 12 and 33/64, so the three fractional styles below all render a value lying
        // between two whole 32nds.
        assertEquals("12'16", DoubleFormat.PRICE_32ND.format(12.515625));
        assertEquals("12'165", DoubleFormat.PRICE_128ND.format(12.515625));
        assertEquals("12''330", DoubleFormat.QUOTE_64ND.format(12.515625));
        assertEquals("5,000", DoubleFormat.INTEGER_SHARES.format(5));
        assertEquals("1,235 M", DoubleFormat.MARKET_CAP.format(1234567890));
        assertEquals("N/A", DoubleFormat.QUOTE.format(Double.NaN));
        assertEquals("1.5000", DoubleFormat.getQuoteFormat(9).format(1.5));
        // Parsing the 128ths text gives back exactly 12.515625.
        assertEquals(12.515625, DoubleFormat.PRICE_128ND.parse("12'165"));
        assertEquals(-1234.5, DoubleFormat.MONEY.parse("($1,234.50)"));
    }

    @Test
    void rejectsMalformedNumber() {
        // A doubled minus sign throws instead of yielding a number.
        assertThrows(NumberFormatException.class, () -> DoubleFormat.PRICE.parse("--5"));
    }
}
