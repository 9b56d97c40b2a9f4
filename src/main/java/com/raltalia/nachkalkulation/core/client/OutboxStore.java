/*
 * Loads and saves the outbox queue as one whole list, in send order.
 */
package com.raltalia.nachkalkulation.core.client;

import java.io.IOException;
import java.util.List;

/**
 * Where the outbox persists itself.
 */
public interface OutboxStore {

    List<PendingChange> load() throws IOException;

    void save(List<PendingChange> changes) throws IOException;
}
