/*
 * Static helpers that turn hours, dates, francs and quantities into text and back the same way on
 * every screen. The parsers return a sentinel (-1 or null) instead of throwing, so callers must
 * check the result.
 */
package com.raltalia.nachkalkulation.android.ui;

import com.raltalia.nachkalkulation.core.model.Hours;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Formatting that is the same everywhere in the app. */
public final class Format {

    private static final Locale DE_CH = Locale.forLanguageTag("de-CH");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEEE, d. MMMM", DE_CH);
    private static final BigDecimal QUARTER = new BigDecimal("0.25");

    private Format() {
    }

    /** Hours as a plain number with an "h". */
    public static String hours(BigDecimal hours) {
        // stripTrailingZeros drops needless decimals, so 8.00 becomes "8 h" and 7.50 becomes "7.5
        // h"; toPlainString avoids the exponent form.
        return hours.stripTrailingZeros().toPlainString() + " h";
    }

    public static String day(LocalDate date, LocalDate today) {
        String formatted = DAY.format(date);
        if (date.equals(today)) {
            // Cuts after the first comma and its following space, replacing the weekday with
            // "Heute" and keeping day and month.
            return "Heute, " + formatted.substring(formatted.indexOf(',') + 2);
        }
        return formatted;
    }

    /** One quarter-hour step from the buttons, never below one quarter nor above 24. */
    public static BigDecimal step(BigDecimal hours, int quarters) {
        // For example 7.75 plus 2 quarters gives 8.25; results are then clamped to between 0.25
        // and 24.
        BigDecimal result = hours.add(QUARTER.multiply(BigDecimal.valueOf(quarters)));
        if (result.compareTo(QUARTER) < 0) return QUARTER;
        if (result.compareTo(Hours.MAX_PER_ENTRY) > 0) return Hours.MAX_PER_ENTRY;
        return result;
    }

    /** Francs as typed, into Rappen; -1 if not a number. A comma is as good as a point. */
    public static long rappen(String francs) {
        try {
            // Apostrophes used as thousands marks are removed and a comma becomes a point, so
            // "1'234,50" becomes 1234.50 and then 123450 Rappen.
            BigDecimal value = new BigDecimal(francs.trim().replace(',', '.').replace("'", ""));
            // HALF_UP rounds away fractions of a Rappen; a value too large for a long makes
            // longValueExact throw, which yields -1.
            return value.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            return -1;
        }
    }

    /**
     * A comma is accepted as the decimal point; null means the text is not a number.
     */
    public static BigDecimal quantity(String text) {
        try {
            return new BigDecimal(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
