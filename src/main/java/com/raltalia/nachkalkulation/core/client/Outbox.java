/*
 * Keeps an ordered queue of pending changes in memory, loaded from the OutboxStore when
 * constructed and written back in full after every add, discard and send. send walks the queue
 * front to back and passes each change to the matching ApiClient call. It removes accepted
 * changes, marks rejected ones in place, and stops at the first network failure so that later
 * changes keep their order. Every public method is synchronized on the outbox, so a send and an
 * add never interleave on the shared list.
 * An add that cannot be written is taken back out of the queue.
 */
package com.raltalia.nachkalkulation.core.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The offline outbox: changes queued to be pushed to the backend, in order,
 * saved to the {@link OutboxStore} after every change.
 */
public final class Outbox {

    private final OutboxStore store;
    /**
     * The queue itself, whose order is the send order. It must stay mutable because add, discard
     * and send change it.
     */
    private final List<PendingChange> changes;

    public Outbox(OutboxStore store) throws IOException {
        this.store = store;
        this.changes = store.load();
    }

    public synchronized void add(PendingChange change) throws IOException {
        changes.add(change);
        try {
            store.save(changes);
        } catch (IOException e) {
            // Not stored, so not queued: the caller reports it as not saved.
            changes.remove(changes.size() - 1);
            throw e;
        }
    }

    public synchronized List<PendingChange> changes() {
        // Hands out an unmodifiable snapshot, so callers cannot alter the queue outside the lock.
        return List.copyOf(changes);
    }

    public synchronized List<PendingChange> rejected() {
        List<PendingChange> out = new ArrayList<>();
        for (PendingChange c : changes) {
            if (c.isRejected()) {
                out.add(c);
            }
        }
        return out;
    }

    /** Drop a change from the outbox. */
    public synchronized void discard(PendingChange change) throws IOException {
        // Record equality compares kind, id, json and problems, so this removes the first equal
        // change; a copy taken from changes() or rejected() matches.
        changes.remove(change);
        store.save(changes);
    }

    /**
     * Push every change in order. A change the server accepts leaves the
     * outbox; one it rejects stays, marked with the server's problems. When the
     * network fails the outbox is saved as it stands and {@link Result#offline}
     * is set.
     */
    public synchronized Result send(ApiClient api) throws IOException {
        int sent = 0;
        int rejected = 0;
        boolean offline = false;

        // The index advances only past changes that stay; after a remove, the next change has slid
        // into slot i.
        int i = 0;
        while (i < changes.size()) {
            PendingChange change = changes.get(i);
            // Rejected changes are never resent; they stay until discarded.
            if (change.isRejected()) {
                i++;
                continue;
            }
            try {
                sendOne(api, change);
                changes.remove(i);
                sent++;
            } catch (ApiException e) {
                if (e.status() == 404 && change.kind().isDelete()) {
                    // Already gone on the server: the delete counts as sent.
                    changes.remove(i);
                    sent++;
                } else if (e.isRejection() || e.status() == 404) {
                    // A 404 on an insert or update counts as a rejection. The server's problems
                    // are joined with spaces, and the marked copy replaces the original at the
                    // same position.
                    changes.set(i, change.rejected(String.join(" ", e.problems())));
                    rejected++;
                    i++;
                } else {
                    // Any other API failure, like an IOException below, ends the pass: this change
                    // and all after it stay unsent, in order, for the next send.
                    offline = true;
                    break;
                }
            } catch (IOException e) {
                offline = true;
                break;
            }
        }

        // Saved once at the end, also after a break, so removals and markings made before the
        // failure persist.
        store.save(changes);
        return new Result(sent, rejected, offline);
    }

    private static void sendOne(ApiClient api, PendingChange change)
            throws IOException, ApiException {
        switch (change.kind()) {
            case TIME_INSERT -> api.insertTime(change.timeEntry());
            case TIME_UPDATE -> api.updateTime(change.timeEntry());
            case TIME_DELETE -> api.deleteTime(change.id());
            case MATERIAL_INSERT -> api.insertMaterial(change.materialEntry());
            case MATERIAL_UPDATE -> api.updateMaterial(change.materialEntry());
            case MATERIAL_DELETE -> api.deleteMaterial(change.id());
            case ABSENCE_INSERT -> api.insertAbsence(change.absence());
            case ABSENCE_DELETE -> api.deleteAbsence(change.id());
        }
    }

    /** How a {@link #send} went. */
    public record Result(int sent, int rejected, boolean offline) {}
}
