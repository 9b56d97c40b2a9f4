/*
 * Converts between franc amounts and whole Rappen held as long, and formats Rappen with apostrophe
 * thousands grouping. Rounding is always half-up, and longValueExact throws ArithmeticException
 * when a result does not fit in a long.
 */
package com.raltalia.nachkalkulation.core.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Monetary values are stored in Rappen (1/100 Franc) as {@code long}.
 */
public final class Money {

    private Money() {
    }

    /** Converts a franc amount to Rappen (rounded). */
    public static long rappen(BigDecimal francs) {
        // For example, 12.345 francs become 1234.5 and are rounded to 1235 Rappen.
        return francs.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    /** Converts a Rappen amount to a franc amount (scale 2). */
    public static BigDecimal francs(long rappen) {
        return BigDecimal.valueOf(rappen, 2);
    }

    /** Monetary value of a quantity times a Rappen amount (rounded to whole Rappen). */
    public static long times(BigDecimal quantity, long unitRappen) {
        return quantity.multiply(BigDecimal.valueOf(unitRappen))
                .setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    /** Formats Rappen as the Swiss amount "1'234.50" (apostrophe grouping). */
    public static String format(long rappen) {
        boolean negative = rappen < 0;
        BigDecimal abs = francs(Math.abs(rappen));
        String whole = abs.toBigInteger().toString();
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            // An apostrophe goes before each digit whose count of remaining digits is a multiple
            // of three, so 1234567 becomes 1'234'567.
            if (i > 0 && (whole.length() - i) % 3 == 0) {
                groups.append('\'');
            }
            groups.append(whole.charAt(i));
        }
        String cents = String.format(Locale.ROOT, "%02d",
                Math.abs(rappen) % 100);
        // The sign is handled separately so that grouping and cents work on the absolute value;
        // -150 formats as -1.50.
        return (negative ? "-" : "") + groups + "." + cents;
    }
}
