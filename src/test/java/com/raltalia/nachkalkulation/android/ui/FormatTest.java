/*
 * Plain JUnit tests of Format's parsers, the quarter-hour stepper and the day label; no Android
 * runtime is needed.
 */
package com.raltalia.nachkalkulation.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.Test;

public class FormatTest {

    @Test
    public void parsersTakeACommaAndAnApostropheAndRefuseWhatIsNoNumber() {
        // Spaces are trimmed, the apostrophe separator is dropped and the comma is read as the
        // decimal point. The next case shows a third decimal rounded: 1234.5 rappen becomes 1235.
        assertEquals(123450, Format.rappen(" 1'234,50 "));
        assertEquals(1235, Format.rappen("12.345"));
        assertEquals(-1, Format.rappen("zwölf"));
        // A value too large to fit gives -1, the same result as text that is no number.
        assertEquals(-1, Format.rappen("99999999999999999999"));
        assertEquals(new BigDecimal("2.5"), Format.quantity("2,5"));
        // An empty quantity is null, not zero.
        assertNull(Format.quantity(""));
    }

    @Test
    public void hoursStepByQuartersBetweenAQuarterAnd24() {
        // Two steps from 7.75 give 8.25, so one step is a quarter hour. 0.25 and 24 stay put at
        // the lower and upper bounds.
        assertEquals(new BigDecimal("8.25"), Format.step(new BigDecimal("7.75"), 2));
        assertEquals(new BigDecimal("0.25"), Format.step(new BigDecimal("0.25"), -1));
        assertEquals(new BigDecimal("24"), Format.step(new BigDecimal("24"), 1));
        // Trailing zeros are dropped, but "80 h" shows a whole number is printed plainly.
        assertEquals("7.5 h", Format.hours(new BigDecimal("7.50")));
        assertEquals("80 h", Format.hours(new BigDecimal("80.00")));
    }

    @Test
    public void todayIsCalledSo() {
        LocalDate day = LocalDate.of(2026, 12, 18);
        assertEquals("Heute, 18. Dezember", Format.day(day, day));
        assertEquals("Donnerstag, 17. Dezember", Format.day(day.minusDays(1), day));
    }
}
