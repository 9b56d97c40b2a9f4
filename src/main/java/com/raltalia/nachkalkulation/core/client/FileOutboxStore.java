/*
 * Persists the list of pending changes as one JSON array. `load` returns an empty list when no
 * file exists yet. `save` writes a sibling ".tmp" file, syncs it to disk and renames it over the
 * target.
 */
package com.raltalia.nachkalkulation.core.client;

import com.raltalia.nachkalkulation.core.json.Json;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Keeps the outbox in a single JSON file, replaced as a whole on every change, never appended. */
public final class FileOutboxStore implements OutboxStore {

    private static final Type LIST = new TypeToken<List<PendingChange>>() {}.getType();

    private final File file;

    public FileOutboxStore(File file) {
        this.file = file;
    }

    @Override
    public List<PendingChange> load() throws IOException {
        // A missing file means an empty outbox, not an error.
        if (!file.exists()) {
            return new ArrayList<>();
        }
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            List<PendingChange> changes = Json.gson().fromJson(in, LIST);
            // Gson returns null for an empty file. The result is copied into an `ArrayList` so
            // callers can change it.
            return changes == null ? new ArrayList<>() : new ArrayList<>(changes);
        }
    }

    @Override
    public void save(List<PendingChange> changes) throws IOException {
        // Writing to a temporary file first means the target holds either the old list or the
        // complete new one.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temp);
                Writer out = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
            Json.gson().toJson(changes, LIST, out);
            out.flush();
            // Syncing the file descriptor forces the bytes onto storage before the rename makes
            // them visible.
            stream.getFD().sync();
        }
        // `renameTo` reports failure with false instead of throwing. That is turned into an
        // `IOException`, the temporary file stays behind, and the old outbox stays unchanged.
        if (!temp.renameTo(file)) {
            throw new IOException("cannot replace " + file);
        }
    }
}
