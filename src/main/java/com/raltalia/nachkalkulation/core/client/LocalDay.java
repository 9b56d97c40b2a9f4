/*
 * Merges the service's view of one day with the local outbox to show what the user currently sees
 * for that day. Server rows start as `SAVED`. The outbox changes are then applied in list order,
 * keyed by entry id, so a later change overrides an earlier one; a delete that the service refused
 * is skipped, since the service still holds the entry. Time rows and absences that were
 * not rejected are handed to `MonthReporter.day` under the given person, and `DayCheck.hints`
 * turns the result into hints. Material rows are shown but do not go into the day totals.
 */
package com.raltalia.nachkalkulation.core.client;

import com.raltalia.nachkalkulation.core.api.DayView;
import com.raltalia.nachkalkulation.core.calc.DayCheck;
import com.raltalia.nachkalkulation.core.calc.DayLine;
import com.raltalia.nachkalkulation.core.calc.MonthReporter;
import com.raltalia.nachkalkulation.core.model.Absence;
import com.raltalia.nachkalkulation.core.model.MaterialEntry;
import com.raltalia.nachkalkulation.core.model.TimeEntry;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One working day as it stands on this device — the service's day view, corrected by every change
 * that has not reached the service yet.
 */
public record LocalDay(
        LocalDate date,
        List<Row<TimeEntry>> timeEntries,
        List<Row<MaterialEntry>> materialEntries,
        List<Row<Absence>> absences,
        DayLine day,
        List<String> hints) {

    public enum State {
        /** Confirmed by the service. */
        SAVED,
        /** On this device only, not yet delivered. */
        PENDING,
        /** The service refused it. */
        REJECTED
    }

    /** An entry with its sync state and the problems the service reported, if any. */
    public record Row<T>(T entry, State state, String problems) {}

    /**
     * `server` may be null, and then the rows come only from the outbox. The maps are keyed by id,
     * so replacing an existing entry keeps its original position.
     */
    public static LocalDay of(String person, LocalDate date, DayView server, List<PendingChange> outbox) {
        Map<String, Row<TimeEntry>> time = new LinkedHashMap<>();
        Map<String, Row<MaterialEntry>> material = new LinkedHashMap<>();
        Map<String, Row<Absence>> absences = new LinkedHashMap<>();

        if (server != null) {
            server.timeEntries().forEach(e -> time.put(e.id(), new Row<>(e, State.SAVED, null)));
            server.materialEntries().forEach(e -> material.put(e.id(), new Row<>(e, State.SAVED, null)));
            server.absences().forEach(a -> absences.put(a.id(), new Row<>(a, State.SAVED, null)));
        }

        for (PendingChange change : outbox) {
            // A change the service refused stays visible as `REJECTED`, together with its problem
            // text.
            State state = change.isRejected() ? State.REJECTED : State.PENDING;
            // A refused delete leaves the entry as it is, shown and counted: the service keeps it.
            if (change.isRejected() && change.kind().isDelete()) continue;
            switch (change.kind()) {
                case TIME_INSERT, TIME_UPDATE -> {
                    TimeEntry e = change.timeEntry();
                    // An entry whose date is another day is removed. For an insert dated
                    // elsewhere, the `remove` finds nothing and does nothing.
                    if (e.date().equals(date)) {
                        time.put(e.id(), new Row<>(e, state, change.problems()));
                    } else {
                        // The entry moved to another day.
                        time.remove(e.id());
                    }
                }
                case MATERIAL_INSERT, MATERIAL_UPDATE -> {
                    MaterialEntry e = change.materialEntry();
                    if (e.date().equals(date)) {
                        material.put(e.id(), new Row<>(e, state, change.problems()));
                    } else {
                        material.remove(e.id());
                    }
                }
                // An absence change dated elsewhere is ignored; no absence change kind here moves
                // an absence between days.
                case ABSENCE_INSERT -> {
                    Absence a = change.absence();
                    if (a.date().equals(date)) {
                        absences.put(a.id(), new Row<>(a, state, change.problems()));
                    }
                }
                // Deletions go only by id, whatever the entry's date.
                case TIME_DELETE -> time.remove(change.id());
                case MATERIAL_DELETE -> material.remove(change.id());
                case ABSENCE_DELETE -> absences.remove(change.id());
                // Any other kind of change leaves this day as it is.
                default -> {
                }
            }
        }

        // Rejected rows are shown but not counted.
        List<TimeEntry> counted = new ArrayList<>();
        time.values().forEach(r -> {
            if (r.state() != State.REJECTED) {
                // Each entry is rewritten to the requested person so that the day totals treat
                // every row as that person's.
                counted.add(withPerson(r.entry(), person));
            }
        });
        List<Absence> countedAbsences = new ArrayList<>();
        absences.values().forEach(r -> {
            if (r.state() != State.REJECTED) {
                Absence a = r.entry();
                // The absence is copied with every field kept except the person, which becomes the
                // requested one.
                countedAbsences.add(new Absence(a.id(), person, a.date(), a.kind(), a.halfDay()));
            }
        });

        DayLine day = MonthReporter.day(person, date, counted, countedAbsences);
        // The lists are copied from the maps' values, in the order the ids were first seen.
        return new LocalDay(
                date,
                new ArrayList<>(time.values()),
                new ArrayList<>(material.values()),
                new ArrayList<>(absences.values()),
                day,
                DayCheck.hints(day));
    }

    /**
     * Copies every field of the entry except the person, which is replaced.
     */
    private static TimeEntry withPerson(TimeEntry e, String person) {
        return new TimeEntry(
                e.id(), person, e.date(), e.orderNumber(), e.stepCode(), e.hours(), e.note());
    }

}
