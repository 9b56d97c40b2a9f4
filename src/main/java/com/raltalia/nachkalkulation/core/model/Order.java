/*
 * Immutable order holding planned steps and rates. The constructor requires a non-blank number,
 * turns missing texts into empty strings and a missing status into OPEN, and keeps an unmodifiable
 * copy of the step list. rateFor finds a step through planned and otherwise falls back to the
 * order's default rate, so every step code yields some rate.
 */
package com.raltalia.nachkalkulation.core.model;

import java.util.List;
import java.util.Objects;

/**
 * Ein Auftrag, identifiziert über die Auftragsnummer.
 *
 * Plan-Angaben je Schritt (erwartete Stunden + Stundensatz) sowie ein
 * Plan-Materialbetrag und ein Default-Stundensatz. {@code rateFor(step)} wählt den
 * Plansatz des passenden Schritts; Fallback ist {@code defaultRateRappen}.
 */
public record Order(String number, String customer, String title, OrderStatus status,
                    List<PlannedStep> plannedSteps, long plannedMaterialRappen,
                    long defaultRateRappen) {

    public Order {
        Objects.requireNonNull(number, "number");
        if (number.trim().isEmpty()) {
            throw new IllegalArgumentException("order number is blank");
        }
        customer = customer == null ? "" : customer;
        title = title == null ? "" : title;
        status = status == null ? OrderStatus.OPEN : status;
        // Copying detaches the list from the caller's, so later changes to the argument do not
        // alter the order; List.copyOf also rejects null elements.
        plannedSteps = plannedSteps == null ? List.of() : List.copyOf(plannedSteps);
    }

    /** Plan-Angaben für einen Schritt, oder {@code null}, wenn der Schritt nicht geplant ist. */
    public PlannedStep planned(String stepCode) {
        for (PlannedStep p : plannedSteps) {
            if (p.stepCode().equalsIgnoreCase(stepCode)) {
                return p;
            }
        }
        return null;
    }

    /** Stundensatz für einen Schritt: Plansatz des Schritts, sonst der Auftrags-Default. */
    public long rateFor(String stepCode) {
        PlannedStep p = planned(stepCode);
        return p != null ? p.rateRappen() : defaultRateRappen;
    }

    /** Anzeigename: Nummer, gefolgt vom Titel, falls vorhanden. */
    public String display() {
        return title.isEmpty() ? number : number + " " + title;
    }

}
