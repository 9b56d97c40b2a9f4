/*
 * Loads and saves the outbox queue as one whole list, in send order.
 */
package com.raltalia.nachkalkulation.core.client;

import java.util.List;

/**
 * Where the outbox persists itself.
 */
public interface OutboxStore {

    List<PendingChange> load() throws java.io.IOException;

    void save(List<PendingChange> changes) throws java.io.IOException;
}
