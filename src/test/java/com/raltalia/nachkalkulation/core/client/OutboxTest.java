/*
 * Tests Outbox.send against a stub ApiClient. The outbox is backed by a store whose load starts
 * empty and whose save copies the list it is given into the test's list. Each assertion on that
 * list therefore sees what the outbox last persisted.
 */
package com.raltalia.nachkalkulation.core.client;

import static org.junit.Assert.assertEquals;

import com.raltalia.nachkalkulation.core.model.TimeEntry;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class OutboxTest {

    /** A service that refuses the note "nein", has no entry "gone" and is out of reach for "offline". */
    private static final ApiClient API = new ApiClient("https://unused", () -> "token") {
        @Override
        public TimeEntry insertTime(TimeEntry entry) throws IOException, ApiException {
            if (entry.note().equals("nein")) throw new ApiException(422, List.of("Nein.", "Nie."));
            // An IOException stands for no network.
            if (entry.note().equals("offline")) throw new IOException("no network");
            return entry;
        }

        @Override
        public void deleteTime(String id) throws ApiException {
            // Every delete answers 404.
            throw new ApiException(404, List.of("Nicht gefunden."));
        }
    };

    private static PendingChange insert(String id, String note) {
        return PendingChange.insert(new TimeEntry(id, "", LocalDate.of(2026, 3, 2), "AU-1", "CNC", BigDecimal.ONE, note));
    }

    private static Outbox outbox(List<PendingChange> saved) throws IOException {
        return new Outbox(new OutboxStore() {
            @Override
            public List<PendingChange> load() {
                return new ArrayList<>();
            }

            @Override
            public void save(List<PendingChange> changes) {
                // Clearing first makes the list hold only the latest save, not every save made so
                // far.
                saved.clear();
                saved.addAll(changes);
            }
        });
    }

    @Test
    public void sendRemovesWhatWentOutMarksRejectionsAndCountsA404DeleteAsSent() throws IOException {
        List<PendingChange> saved = new ArrayList<>();
        Outbox outbox = outbox(saved);
        outbox.add(insert("a", "nein"));
        outbox.add(PendingChange.delete(PendingChange.Kind.TIME_DELETE, "gone"));
        outbox.add(insert("b", ""));

        // a is refused, so one is rejected. The 404 delete and b count as sent, giving two, and
        // false means sending did not stop offline.
        assertEquals(new Outbox.Result(2, 1, false), outbox.send(API));
        // Only the rejected insert is kept, with its two problems joined by a space.
        assertEquals(List.of(insert("a", "nein").rejected("Nein. Nie.")), saved);
        // A rejected change is not sent again, so the second send counts nothing.
        assertEquals(new Outbox.Result(0, 0, false), outbox.send(API));
    }

    @Test
    public void sendStopsOfflineAndKeepsTheRestInOrder() throws IOException {
        List<PendingChange> saved = new ArrayList<>();
        Outbox outbox = outbox(saved);
        outbox.add(insert("a", ""));
        outbox.add(insert("b", "offline"));
        outbox.add(insert("c", ""));

        // a goes out, b fails offline and stops the send, so c is never tried.
        assertEquals(new Outbox.Result(1, 0, true), outbox.send(API));
        assertEquals(List.of(insert("b", "offline"), insert("c", "")), saved);
    }
}
