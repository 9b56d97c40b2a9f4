/*
 * Immutable booked time entry: id, date, order number, step code and hours must be non-null, while
 * person and note default to empty strings.
 */
package com.raltalia.nachkalkulation.core.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

/** One booked time entry: a person worked {@code hours} on an order during a work step on a given day. */
public record TimeEntry(String id, String person, LocalDate date, String orderNumber,
                        String stepCode, BigDecimal hours, String note) {

    public TimeEntry {
        Objects.requireNonNull(id, "id");
        person = person == null ? "" : person;
        Objects.requireNonNull(date, "date");
        Objects.requireNonNull(orderNumber, "orderNumber");
        Objects.requireNonNull(stepCode, "stepCode");
        // Only nullness is checked here; the range and quarter-hour rule is applied by
        // Hours.isValidEntry.
        Objects.requireNonNull(hours, "hours");
        note = note == null ? "" : note;
    }
}
