/*
 * Checks that EntryRules reports every broken rule of a time entry, a material entry or an absence
 * at once, as the list carried by the thrown Problems and in a fixed order. Each case fixes
 * "today", builds an entry that breaks chosen rules and compares the exact German messages.
 */
package com.raltalia.nachkalkulation.core.rules;

import static org.junit.Assert.assertEquals;

import com.raltalia.nachkalkulation.core.bexio.DemoOrders;
import com.raltalia.nachkalkulation.core.model.Absence;
import com.raltalia.nachkalkulation.core.model.AbsenceKind;
import com.raltalia.nachkalkulation.core.model.MaterialEntry;
import com.raltalia.nachkalkulation.core.model.Order;
import com.raltalia.nachkalkulation.core.model.TimeEntry;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

public class EntryRulesTest {

    /**
     * A fixed day is passed to the rules as today, so the checks for "in advance" and "a year
     * ahead" give the same result whenever the tests run.
     */
    private static final LocalDate TODAY = LocalDate.of(2026, 3, 4);
    /**
     * The tests treat the first demo order as open and the fourth as closed, as their expected
     * messages require.
     */
    private static final Order OPEN = DemoOrders.all().get(0);
    private static final Order CLOSED = DemoOrders.all().get(3);

    /**
     * Runs one check and returns the messages of the Problems it throws, or an empty list when it
     * returns normally; any other exception escapes and fails the test.
     */
    private static List<String> problems(Runnable check) {
        try {
            check.run();
        } catch (Problems p) {
            return p.problems();
        }
        return List.of();
    }

    /**
     * The note is noteLength 'x' characters, so the 200-character limit can be probed at exactly
     * 200 and at 201.
     */
    private static TimeEntry time(LocalDate date, String step, String hours, int noteLength) {
        return new TimeEntry("t", "", date, "AU-27001", step, new BigDecimal(hours), "x".repeat(noteLength));
    }

    @Test
    public void timeGathersEveryBrokenRule() {
        // The lower-case "cnc" is accepted here and "CNC" below, so the step lookup ignores case
        // for this code; 24 hours and a 200-character note are still allowed.
        assertEquals(List.of(), problems(() -> EntryRules.checkTime(time(TODAY, "cnc", "24", 200), OPEN, TODAY)));
        // A missing order, an unknown step, 1.1 hours (not a quarter hour), tomorrow and 201
        // characters each add a message, in this order, so the check does not stop at the first
        // failure.
        assertEquals(List.of("Den Auftrag «AU-27001» gibt es nicht.", "Unbekannter Arbeitsgang «SÄGEN».",
                "Stunden müssen in Viertelstunden erfasst werden, mehr als 0 und höchstens 24.",
                "Arbeit kann nicht im Voraus erfasst werden.", "Die Notiz ist länger als 200 Zeichen."),
                problems(() -> EntryRules.checkTime(time(TODAY.plusDays(1), "SÄGEN", "1.1", 201), null, TODAY)));
        // 24.25 is a whole number of quarter hours but over the limit of 24, so only the hours
        // rule fails.
        assertEquals(List.of("Stunden müssen in Viertelstunden erfasst werden, mehr als 0 und höchstens 24."),
                problems(() -> EntryRules.checkTime(time(TODAY, "CNC", "24.25", 0), OPEN, TODAY)));
        // Zero hours fails the same rule, since hours must be more than 0.
        assertEquals(List.of("Stunden müssen in Viertelstunden erfasst werden, mehr als 0 und höchstens 24."),
                problems(() -> EntryRules.checkTime(time(TODAY, "CNC", "0", 0), OPEN, TODAY)));
    }

    @Test
    public void materialGathersEveryBrokenRule() {
        // Half a kilogram at a price of 0 rappen passes, so a zero price is allowed.
        MaterialEntry fine = new MaterialEntry("m", "", TODAY, "AU-26188", "Leim", new BigDecimal("0.5"), "kg", 0);
        assertEquals(List.of(), problems(() -> EntryRules.checkMaterial(fine, OPEN, TODAY)));
        // A blank article counts as missing; zero quantity, a price of -1 and a date of tomorrow
        // add their messages after the one for the closed order, with the date last.
        MaterialEntry bad = new MaterialEntry("m", "", TODAY.plusDays(1), "AU-26188", " ", BigDecimal.ZERO, "", -1);
        assertEquals(List.of("Der Auftrag «AU-26188» ist abgeschlossen.", "Der Artikel fehlt.",
                "Die Menge muss grösser als 0 sein.", "Der Preis darf nicht negativ sein.",
                "Arbeit kann nicht im Voraus erfasst werden."),
                problems(() -> EntryRules.checkMaterial(bad, CLOSED, TODAY)));
    }

    @Test
    public void anAbsenceIsOnAWorkingDayAtMostADayAndAYearAhead() {
        LocalDate yearAhead = TODAY.plusYears(1);
        Absence half = new Absence("a", "", yearAhead, AbsenceKind.FERIEN, true);
        Absence other = new Absence("b", "", yearAhead, AbsenceKind.KRANK, true);
        // An absence exactly one year ahead passes, and a half day beside another half day on the
        // same date is allowed.
        assertEquals(List.of(), problems(() -> EntryRules.checkAbsence(half, List.of(other), TODAY)));
        // A full day on a date that already has a half-day absence is refused.
        assertEquals(List.of("Für diesen Tag ist schon eine Abwesenheit erfasst."), problems(() ->
                EntryRules.checkAbsence(new Absence("c", "", yearAhead, AbsenceKind.KRANK, false), List.of(other), TODAY)));
        // One day beyond a year ahead is refused.
        assertEquals(List.of("Abwesenheiten können höchstens ein Jahr im Voraus erfasst werden."), problems(() ->
                EntryRules.checkAbsence(new Absence("d", "", yearAhead.plusDays(1), AbsenceKind.KRANK, false), List.of(), TODAY)));
        // 2026-08-01, Bundesfeier, is a Saturday.
        assertEquals(List.of("Abwesenheiten gibt es nur von Montag bis Freitag.",
                "Der 2026-08-01 ist ein Feiertag (Bundesfeier)."), problems(() -> EntryRules.checkAbsence(
                new Absence("e", "", LocalDate.of(2026, 8, 1), AbsenceKind.FERIEN, false), List.of(), TODAY)));
    }
}
