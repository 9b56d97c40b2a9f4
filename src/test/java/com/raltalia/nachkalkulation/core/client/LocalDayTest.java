/*
 * Builds LocalDay for person p on Monday 2 March 2026 from a server DayView and a list of outbox
 * changes. The tests check which rows show, in which state, and what counts toward credited hours
 * and hints.
 */
package com.raltalia.nachkalkulation.core.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltalia.nachkalkulation.core.api.DayView;
import com.raltalia.nachkalkulation.core.model.Absence;
import com.raltalia.nachkalkulation.core.model.AbsenceKind;
import com.raltalia.nachkalkulation.core.model.TimeEntry;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

public class LocalDayTest {

    private static final LocalDate MONDAY = LocalDate.of(2026, 3, 2);

    private static TimeEntry time(String id, LocalDate date, String hours) {
        return new TimeEntry(id, "", date, "AU-1", "CNC", new BigDecimal(hours), "");
    }

    @Test
    public void outboxChangesOverrideServerRowsAndRejectedOnesAreShownButNotCounted() {
        DayView server = new DayView(List.of(time("a", MONDAY, "2"), time("b", MONDAY, "3")),
                List.of(), List.of(new Absence("x", "p", MONDAY, AbsenceKind.KRANK, true)), null, List.of());
        // rejected returns the change marked as refused with the given message.
        PendingChange rejected = PendingChange.insert(time("c", MONDAY, "4")).rejected("Nein.");

        LocalDay day = LocalDay.of("p", MONDAY, server, List.of(
                PendingChange.update(time("a", MONDAY, "1")), rejected));

        // The pending update for a replaces the server row and shows its 1 h.
        assertEquals(LocalDay.State.PENDING, day.timeEntries().get(0).state());
        assertEquals(new BigDecimal("1"), day.timeEntries().get(0).entry().hours());
        assertEquals(LocalDay.State.SAVED, day.timeEntries().get(1).state());
        // The rejected insert is appended after the server rows, with its message kept on the row.
        assertEquals(new LocalDay.Row<>(time("c", MONDAY, "4"), LocalDay.State.REJECTED, "Nein."),
                day.timeEntries().get(2));
        // 1 + 3 worked and a half day's 4.125 credited; the rejected 4 h are not.
        assertEquals(0, new BigDecimal("8.125").compareTo(day.day().creditedHours()));
        // 8.125 is shown to two decimals as 8.13.
        assertEquals(List.of("Erst 8.13 h von 8.25 h erfasst."), day.hints());
    }

    @Test
    public void anEntryMovedToAnotherDayOrDeletedLeavesThisDay() {
        DayView server = new DayView(List.of(time("a", MONDAY, "2"), time("b", MONDAY, "3")),
                List.of(), List.of(new Absence("x", "p", MONDAY, AbsenceKind.KRANK, false)), null, List.of());

        // a moves to Tuesday and b and absence x are deleted, so nothing remains. The full-day
        // KRANK would otherwise credit 8.25.
        LocalDay day = LocalDay.of("p", MONDAY, server, List.of(
                PendingChange.update(time("a", MONDAY.plusDays(1), "2")),
                PendingChange.delete(PendingChange.Kind.TIME_DELETE, "b"),
                PendingChange.delete(PendingChange.Kind.ABSENCE_DELETE, "x")));

        assertTrue(day.timeEntries().isEmpty());
        assertTrue(day.absences().isEmpty());
        assertEquals(0, day.day().creditedHours().signum());
    }

    @Test
    public void aDeleteTheServiceRefusedLeavesTheEntryShownAndCounted() {
        DayView server = new DayView(List.of(time("a", MONDAY, "2")), List.of(),
                List.of(new Absence("x", "p", MONDAY, AbsenceKind.KRANK, false)), null, List.of());

        // Refused deletes are not applied.
        LocalDay day = LocalDay.of("p", MONDAY, server, List.of(
                PendingChange.delete(PendingChange.Kind.TIME_DELETE, "a").rejected("Nein."),
                PendingChange.delete(PendingChange.Kind.ABSENCE_DELETE, "x").rejected("Nein.")));

        assertEquals(LocalDay.State.SAVED, day.timeEntries().get(0).state());
        assertEquals(1, day.absences().size());
        // 2 worked + 8.25 for the full-day absence.
        assertEquals(0, new BigDecimal("10.25").compareTo(day.day().creditedHours()));
    }
}
