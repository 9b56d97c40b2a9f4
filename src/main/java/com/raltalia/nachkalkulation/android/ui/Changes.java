/*
 * Queues an edit or a delete while first clearing every rejected outbox change for the same entry
 * id, so a resend starts from what the server has actually accepted.
 */
package com.raltalia.nachkalkulation.android.ui;

import com.raltalia.nachkalkulation.android.NachkalkulationApp;
import com.raltalia.nachkalkulation.core.client.PendingChange;

import java.io.IOException;

/**
 * Saving one change so that it replaces any rejected change for the same id
 * instead of stacking a second pending change on top of it.
 */
final class Changes {
    private Changes() {
    }

    /** Queues {@code update} when {@code sent}, unless the rejected change for
     * this id was of the insert's kind; then {@code insert} is queued again. */
    static void save(NachkalkulationApp app, PendingChange insert, PendingChange update, boolean sent)
            throws IOException {
        boolean wasInsert = false;
        for (PendingChange rejected : app.outbox().rejected()) {
            if (rejected.id().equals(insert.id())) {
                // If a change with the same id and the insert's kind was rejected, wasInsert
                // becomes true. The full insert is then queued again even when sent is true,
                // because the server never stored the entry.
                wasInsert |= rejected.kind() == insert.kind();
                app.outbox().discard(rejected);
            }
        }
        app.outbox().add(sent && !wasInsert ? update : insert);
        app.send(result -> {});
    }

    /** Queues a delete, unless the entry's insert was rejected and so only
     * ever existed locally. */
    static void delete(NachkalkulationApp app, PendingChange.Kind kind, String id)
            throws IOException {
        boolean wasInsert = false;
        for (PendingChange rejected : app.outbox().rejected()) {
            if (rejected.id().equals(id)) {
                // Any rejected kind ending in _INSERT marks the entry as local only, so it is just
                // discarded and no delete is queued.
                wasInsert |= rejected.kind().name().endsWith("_INSERT");
                app.outbox().discard(rejected);
            }
        }
        if (!wasInsert) {
            app.outbox().add(PendingChange.delete(kind, id));
            app.send(result -> {});
        }
    }
}
