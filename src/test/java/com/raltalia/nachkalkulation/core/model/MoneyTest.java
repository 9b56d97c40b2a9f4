/*
 * Checks Money's conversions between francs and whole rappen, with halves rounded away from zero
 * (-0.005 gives -1), and its display with apostrophes between thousands and two decimals.
 */
package com.raltalia.nachkalkulation.core.model;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

public class MoneyTest {

    @Test
    public void rappenAreRoundedHalfUp() {
        assertEquals(1235, Money.rappen(new BigDecimal("12.345")));
        assertEquals(-1, Money.rappen(new BigDecimal("-0.005")));
        // 2.5 times 1999 is 4997.5 rappen, which rounds up to 4998.
        assertEquals(4998, Money.times(new BigDecimal("2.5"), 1999));
        assertEquals(new BigDecimal("12.34"), Money.francs(1234));
    }

    @Test
    public void amountsAreWrittenWithApostrophesAndTwoDecimals() {
        assertEquals("1'234'567.89", Money.format(123456789));
        assertEquals("123.00", Money.format(12300));
        assertEquals("-1.50", Money.format(-150));
        assertEquals("0.05", Money.format(5));
    }
}
