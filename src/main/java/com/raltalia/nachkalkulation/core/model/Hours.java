/*
 * Static helpers for booking hours: a validity check for single entries, scale normalization and
 * null-tolerant addition.
 */
package com.raltalia.nachkalkulation.core.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Rules for time-entry hours. */
public final class Hours {

    /** A day of regular work has 8 h 15 min. */
    public static final BigDecimal DAY_TARGET = new BigDecimal("8.25");

    public static final BigDecimal MAX_PER_ENTRY = new BigDecimal("24");
    private static final BigDecimal QUARTER = new BigDecimal("0.25");

    private Hours() {
    }

    /** Hours must be positive, a multiple of 15 minutes and at most {@link #MAX_PER_ENTRY}. */
    public static boolean isValidEntry(BigDecimal hours) {
        // Null, zero, negative values and anything above 24 fail before the remainder is computed,
        // so exactly 24 is still allowed.
        if (hours == null || hours.signum() <= 0 || hours.compareTo(MAX_PER_ENTRY) > 0) {
            return false;
        }
        // A zero remainder modulo 0.25 means a whole number of quarter hours: 1.75 passes, but
        // 1.80 leaves 0.05 and fails.
        return hours.remainder(QUARTER).signum() == 0;
    }

    /** Hours with a fixed scale of two decimals. */
    public static BigDecimal normalize(BigDecimal hours) {
        // Rounding is half-up, so 4.125 becomes 4.13 and 8 becomes 8.00.
        return hours.setScale(2, RoundingMode.HALF_UP);
    }

    /** Sum of two (possibly {@code null}) hour amounts. */
    public static BigDecimal plus(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).add(b == null ? BigDecimal.ZERO : b);
    }
}
