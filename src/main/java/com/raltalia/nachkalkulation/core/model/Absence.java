/*
 * Immutable record of one person's absence on one day. The constructor rejects a missing id, date
 * or kind and turns a null person into an empty string. creditedHours multiplies the daily target
 * from Hours by the fraction from days.
 */
package com.raltalia.nachkalkulation.core.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

/**
 * One absence (vacation/sick/...) of a person on a single calendar day, either a whole
 * or a half day.
 */
public record Absence(String id, String person, LocalDate date, AbsenceKind kind,
                      boolean halfDay) {

    private static final BigDecimal HALF = new BigDecimal("0.5");

    public Absence {
        Objects.requireNonNull(id, "id");
        person = person == null ? "" : person;
        Objects.requireNonNull(date, "date");
        Objects.requireNonNull(kind, "kind");
    }

    /** Fraction of the day that is covered by this absence: 0.5 or 1. */
    public BigDecimal days() {
        return halfDay ? HALF : BigDecimal.ONE;
    }

    /** Hours credited for this absence: the daily target times the covered fraction. */
    public BigDecimal creditedHours() {
        // A half day credits 8.25 × 0.5 = 4.125 hours, and the result is not rounded to any scale.
        return Hours.DAY_TARGET.multiply(days());
    }
}
