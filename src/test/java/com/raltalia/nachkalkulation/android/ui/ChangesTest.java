/*
 * Tests how Changes.save and Changes.delete treat a change that the service already refused.
 * refused() queues a change in the application's outbox and sends it through REFUSING, leaving it
 * as a rejected change. Each test then saves or deletes the same id and checks the outbox. Both
 * halves of a test use the same application object, so the second half starts with whatever the
 * first half left.
 */
package com.raltalia.nachkalkulation.android.ui;

import static org.junit.Assert.assertEquals;

import com.raltalia.nachkalkulation.android.NachkalkulationApp;
import com.raltalia.nachkalkulation.core.client.ApiClient;
import com.raltalia.nachkalkulation.core.client.ApiException;
import com.raltalia.nachkalkulation.core.client.PendingChange;
import com.raltalia.nachkalkulation.core.model.TimeEntry;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChangesTest {

    /**
     * Only insertTime and updateTime are overridden. Both throw a 422, which refused() relies on
     * to turn the queued change into a rejected one.
     */
    private static final ApiClient REFUSING = new ApiClient("https://unused", () -> "token") {
        @Override
        public TimeEntry insertTime(TimeEntry entry) throws ApiException {
            throw new ApiException(422, List.of("Nein."));
        }

        @Override
        public TimeEntry updateTime(TimeEntry entry) throws ApiException {
            throw new ApiException(422, List.of("Nein."));
        }
    };

    /**
     * Date, order and step are fixed, so two entries differ only in id and hours, and that is all
     * the equality checks compare.
     */
    private static TimeEntry entry(String id, String hours) {
        return new TimeEntry(id, "", LocalDate.of(2026, 3, 2), "AU-27001", "CNC", new BigDecimal(hours), "");
    }

    /** The app's outbox after the change was queued and refused. */
    private static NachkalkulationApp refused(PendingChange change) throws IOException {
        NachkalkulationApp app = (NachkalkulationApp) RuntimeEnvironment.getApplication();
        app.outbox().add(change);
        // send must follow add: only a change the outbox has tried and had refused counts as
        // rejected.
        app.outbox().send(REFUSING);
        return app;
    }

    @Test
    public void aNewSaveReplacesTheRejectedChangeAndResendsARejectedInsertAsAnInsert() throws IOException {
        NachkalkulationApp app = refused(PendingChange.insert(entry("a", "1")));
        // The rejected change was an insert, so the insert variant replaces it and nothing else
        // stays queued.
        Changes.save(app, PendingChange.insert(entry("a", "2")), PendingChange.update(entry("a", "2")), true);
        assertEquals(List.of(PendingChange.insert(entry("a", "2"))), app.outbox().changes());

        refused(PendingChange.update(entry("b", "1")));
        Changes.save(app, PendingChange.insert(entry("b", "2")), PendingChange.update(entry("b", "2")), true);
        // Index 1, because a's insert from the first half still sits at index 0. b's rejected
        // change was an update, so the update variant is kept.
        assertEquals(PendingChange.update(entry("b", "2")), app.outbox().changes().get(1));
    }

    @Test
    public void deletingAnEntryWhoseInsertWasRejectedOnlyDiscardsIt() throws IOException {
        NachkalkulationApp app = refused(PendingChange.insert(entry("a", "1")));
        // The service never stored a, so deleting it only drops the rejected insert and queues
        // nothing.
        Changes.delete(app, PendingChange.Kind.TIME_DELETE, "a");
        assertEquals(List.of(), app.outbox().changes());

        refused(PendingChange.update(entry("b", "1")));
        // b was a rejected update, so a delete for the service replaces it.
        Changes.delete(app, PendingChange.Kind.TIME_DELETE, "b");
        assertEquals(List.of(PendingChange.delete(PendingChange.Kind.TIME_DELETE, "b")), app.outbox().changes());
    }
}
