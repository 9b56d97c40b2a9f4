/*
 * Immutable plan values for one step. A null step code or null hours is rejected, and so are
 * negative hours or a negative rate, while zero is allowed.
 */
package com.raltalia.nachkalkulation.core.model;

import java.math.BigDecimal;
import java.util.Objects;

/** Plan-Angaben eines Schritts auf einem Auftrag: erwartete Stunden und Stundensatz. */
public record PlannedStep(String stepCode, BigDecimal hours, long rateRappen) {
    public PlannedStep {
        Objects.requireNonNull(stepCode, "stepCode");
        Objects.requireNonNull(hours, "hours");
        if (hours.signum() < 0 || rateRappen < 0) {
            throw new IllegalArgumentException("planned hours and rate must not be negative");
        }
    }
}
