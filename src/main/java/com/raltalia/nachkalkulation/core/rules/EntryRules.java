/*
 * Validates time, material and absence entries before they are accepted. Each public check gathers
 * every violated rule into a list of German messages instead of stopping at the first, then throws
 * one Problems with all of them, so a caller can show the user everything to correct at once. The
 * order and date checks are shared by time and material entries.
 */
package com.raltalia.nachkalkulation.core.rules;

import com.raltalia.nachkalkulation.core.calc.ZurichHolidays;
import com.raltalia.nachkalkulation.core.model.Absence;
import com.raltalia.nachkalkulation.core.model.Hours;
import com.raltalia.nachkalkulation.core.model.MaterialEntry;
import com.raltalia.nachkalkulation.core.model.Order;
import com.raltalia.nachkalkulation.core.model.OrderStatus;
import com.raltalia.nachkalkulation.core.model.TimeEntry;
import com.raltalia.nachkalkulation.core.model.WorkStep;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules every entry must satisfy before it is accepted.
 *
 * <p>{@code today} is always passed in rather than read from the clock.
 */
public final class EntryRules {

    /** How long a note may be. */
    public static final int MAX_NOTE = 200;

    /**
     * Only static checks live here, so no instance is ever created.
     */
    private EntryRules() {
    }

    /** Checks a time entry. */
    public static void checkTime(TimeEntry entry, Order order, LocalDate today) {
        List<String> problems = new ArrayList<>();
        // A missing order and a closed order give different messages; the remaining checks still
        // run either way.
        checkOrder(entry.orderNumber(), order, problems);
        if (WorkStep.byCode(entry.stepCode()) == null) {
            problems.add("Unbekannter Arbeitsgang «" + entry.stepCode() + "».");
        }
        if (!Hours.isValidEntry(entry.hours())) {
            problems.add("Stunden müssen in Viertelstunden erfasst werden, mehr "
                    + "als 0 und höchstens 24.");
        }
        // Dates up to and including today pass; only a later date is rejected.
        checkDate(entry.date(), today, problems);
        // A note of exactly MAX_NOTE characters still passes.
        if (entry.note().length() > MAX_NOTE) {
            problems.add("Die Notiz ist länger als " + MAX_NOTE + " Zeichen.");
        }
        throwIfAny(problems);
    }

    /** Checks a material entry. */
    public static void checkMaterial(MaterialEntry entry, Order order, LocalDate today) {
        List<String> problems = new ArrayList<>();
        checkOrder(entry.orderNumber(), order, problems);
        if (entry.article().trim().isEmpty()) {
            problems.add("Der Artikel fehlt.");
        }
        // signum is used so that a quantity of 0 fails too, not only negatives.
        if (entry.quantity().signum() <= 0) {
            problems.add("Die Menge muss grösser als 0 sein.");
        }
        // A price of 0 Rappen is allowed.
        if (entry.unitPriceRappen() < 0) {
            problems.add("Der Preis darf nicht negativ sein.");
        }
        checkDate(entry.date(), today, problems);
        throwIfAny(problems);
    }

    /**
     * Checks an absence.
     *
     * @param sameDay this person's other absences on the same day, already on
     *                file; together with the new one there may be at most a day
     */
    public static void checkAbsence(Absence absence, List<Absence> sameDay,
                                    LocalDate today) {
        List<String> problems = new ArrayList<>();
        var day = absence.date().getDayOfWeek();
        if (day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY) {
            problems.add("Abwesenheiten gibt es nur von Montag bis Freitag.");
        }
        // A non-null name marks the date as a holiday. A holiday on a weekend adds both messages.
        String holiday = ZurichHolidays.name(absence.date());
        if (holiday != null) {
            problems.add("Der " + absence.date() + " ist ein Feiertag "
                    + "(" + holiday + ").");
        }
        // Half days count 0.5 and full days 1.0. A new half day plus one existing half day totals
        // 1.0 and passes, while a full day plus a half day totals 1.5 and is rejected.
        double total = absence.halfDay() ? 0.5 : 1.0;
        for (Absence other : sameDay) {
            total += other.halfDay() ? 0.5 : 1.0;
        }
        if (total > 1.0) {
            problems.add("Für diesen Tag ist schon eine Abwesenheit erfasst.");
        }
        // The limit day itself, today plus one year, is still allowed.
        if (absence.date().isAfter(today.plusYears(1))) {
            problems.add("Abwesenheiten können höchstens ein Jahr im Voraus "
                    + "erfasst werden.");
        }
        throwIfAny(problems);
    }

    private static void checkOrder(String number, Order order, List<String> problems) {
        if (order == null) {
            problems.add("Den Auftrag «" + number + "» gibt es nicht.");
        } else if (order.status() == OrderStatus.CLOSED) {
            problems.add("Der Auftrag «" + number + "» ist abgeschlossen.");
        }
    }

    private static void checkDate(LocalDate date, LocalDate today,
                                  List<String> problems) {
        if (date.isAfter(today)) {
            problems.add("Arbeit kann nicht im Voraus erfasst werden.");
        }
    }

    private static void throwIfAny(List<String> problems) {
        // Throws only when at least one rule failed. With an empty list the check returns
        // normally.
        if (!problems.isEmpty()) throw new Problems(problems);
    }
}
