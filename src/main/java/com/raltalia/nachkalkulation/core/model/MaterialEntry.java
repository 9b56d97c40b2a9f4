/*
 * Immutable record of one material booking. Required fields are checked for null, person and unit
 * default to empty strings, and totalRappen leaves the price calculation to Money.times.
 */
package com.raltalia.nachkalkulation.core.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

/** Material consumption of one order on one day (quantity × unit price). */
public record MaterialEntry(String id, String person, LocalDate date, String orderNumber,
                            String article, BigDecimal quantity, String unit,
                            long unitPriceRappen) {

    public MaterialEntry {
        Objects.requireNonNull(id, "id");
        person = person == null ? "" : person;
        Objects.requireNonNull(date, "date");
        Objects.requireNonNull(orderNumber, "orderNumber");
        Objects.requireNonNull(article, "article");
        Objects.requireNonNull(quantity, "quantity");
        unit = unit == null ? "" : unit;
    }

    /**
     * For example, 2.5 units at 1999 Rappen give 4997.5, which is rounded half-up to 4998 Rappen.
     */
    public long totalRappen() {
        return Money.times(quantity, unitPriceRappen);
    }
}
