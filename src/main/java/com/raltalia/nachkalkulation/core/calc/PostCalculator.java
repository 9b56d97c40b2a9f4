/*
 * Builds an order's post-calculation from raw bookings. Time and material entries are kept only
 * when their order number equals the order's number. Hours are summed per upper-cased step code
 * and per person, and material is summed in Rappen. `stepCodes` then fixes the row order, and each
 * row prices planned and actual hours at the order's rate for that step. The persons come out
 * sorted by name because they are collected in a `TreeMap`.
 */
package com.raltalia.nachkalkulation.core.calc;

import com.raltalia.nachkalkulation.core.model.MaterialEntry;
import com.raltalia.nachkalkulation.core.model.Money;
import com.raltalia.nachkalkulation.core.model.Order;
import com.raltalia.nachkalkulation.core.model.PlannedStep;
import com.raltalia.nachkalkulation.core.model.TimeEntry;
import com.raltalia.nachkalkulation.core.model.WorkStep;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Joins an order's planned steps with the actual time and material booked on it. */
public final class PostCalculator {

    /**
     * Only static methods are offered, so no instances are made.
     */
    private PostCalculator() {}

    public static PostCalculation of(
            Order order,
            List<TimeEntry> timeEntries,
            List<MaterialEntry> materialEntries) {
        // Insertion order is kept so that `stepCodes` can list unplanned booked steps in the order
        // they were first booked.
        Map<String, BigDecimal> actual = new LinkedHashMap<>();
        Map<String, BigDecimal> byPerson = new TreeMap<>();
        for (TimeEntry entry : timeEntries) {
            if (!entry.orderNumber().equals(order.number())) {
                continue;
            }
            // Upper-casing with `Locale.ROOT` puts differently cased codes in one bucket,
            // independent of the device locale; 2.5 h on "ab" and 1 h on "AB" give 3.5 h under
            // "AB".
            actual.merge(entry.stepCode().toUpperCase(Locale.ROOT), entry.hours(), BigDecimal::add);
            byPerson.merge(entry.person(), entry.hours(), BigDecimal::add);
        }

        // Material cost is summed as a whole number of Rappen in a `long`.
        long material = 0;
        for (MaterialEntry entry : materialEntries) {
            if (entry.orderNumber().equals(order.number())) {
                material += entry.totalRappen();
            }
        }

        List<StepLine> lines = new ArrayList<>();
        for (String code : stepCodes(order, actual)) {
            PlannedStep planned = order.planned(code);
            // A step that was booked but not planned gets zero planned hours, so its whole actual
            // time shows as the difference.
            BigDecimal plannedHours = planned == null ? BigDecimal.ZERO : planned.hours();
            BigDecimal actualHours = actual.getOrDefault(code, BigDecimal.ZERO);
            // The same rate prices both the planned and the actual hours, so the two Rappen values
            // differ only by the hours.
            long rate = order.rateFor(code);
            lines.add(new StepLine(
                    code,
                    plannedHours,
                    actualHours,
                    Money.times(plannedHours, rate),
                    Money.times(actualHours, rate)));
        }

        List<PostCalculation.PersonHours> persons = new ArrayList<>();
        // `byPerson` is a `TreeMap`, so `persons` is filled in ascending name order.
        byPerson.forEach((person, hours) -> persons.add(new PostCalculation.PersonHours(person, hours)));

        return new PostCalculation(
                order.number(), lines, order.plannedMaterialRappen(), material, persons);
    }

    /** Default steps that are planned or booked, then other planned steps, then booked steps that were not planned. */
    private static List<String> stepCodes(Order order, Map<String, BigDecimal> actual) {
        // Each code appears at most once, checked with `contains`, and each code keeps the
        // position where it was first added.
        List<String> codes = new ArrayList<>();
        for (WorkStep step : WorkStep.DEFAULTS) {
            // A default step that was neither planned nor booked is left out of the rows.
            if (order.planned(step.code()) != null || actual.containsKey(step.code())) {
                codes.add(step.code());
            }
        }
        for (PlannedStep planned : order.plannedSteps()) {
            // Planned codes are upper-cased in the same way as the booked keys, so a plan on "ab"
            // and bookings on "AB" form a single row.
            String code = planned.stepCode().toUpperCase(Locale.ROOT);
            if (!codes.contains(code)) {
                codes.add(code);
            }
        }
        // These are the booked codes left over after the two passes above, in the order they were
        // first booked.
        for (String code : actual.keySet()) {
            if (!codes.contains(code)) {
                codes.add(code);
            }
        }
        return codes;
    }
}
