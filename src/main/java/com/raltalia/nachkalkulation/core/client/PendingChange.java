/*
 * Holds one queued backend change as its kind, the entity id, the entity serialized to JSON and,
 * once the server refuses it, the server's problem text. Factory methods build inserts and updates
 * from model objects, and deletes from a kind and id alone. The entity accessors parse the JSON
 * again on every call, so only the one fitting the kind is meaningful. A non-null problems value
 * marks the change as rejected.
 */
package com.raltalia.nachkalkulation.core.client;

import com.raltalia.nachkalkulation.core.json.Json;
import com.raltalia.nachkalkulation.core.model.Absence;
import com.raltalia.nachkalkulation.core.model.MaterialEntry;
import com.raltalia.nachkalkulation.core.model.TimeEntry;

import java.util.Objects;

/**
 * A change waiting to be sent to the backend.
 *
 * <p>Holds the entity as JSON, so one queue can carry time entries, materials
 * and absences together.
 */
public record PendingChange(Kind kind, String id, String json, String problems) {

    public enum Kind {
        TIME_INSERT,
        TIME_UPDATE,
        TIME_DELETE,
        MATERIAL_INSERT,
        MATERIAL_UPDATE,
        MATERIAL_DELETE,
        ABSENCE_INSERT,
        ABSENCE_DELETE;

        /**
         * Decided by the constant's name, so a new delete kind must end in _DELETE for delete()
         * and the outbox's 404 handling to accept it.
         */
        boolean isDelete() {
            return name().endsWith("_DELETE");
        }
    }

    /**
     * json and problems may be null: deletes carry no JSON, and unrejected changes have no
     * problems.
     */
    public PendingChange {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(id, "id");
    }

    public static PendingChange insert(TimeEntry e) {
        return new PendingChange(Kind.TIME_INSERT, e.id(), Json.gson().toJson(e), null);
    }

    public static PendingChange update(TimeEntry e) {
        return new PendingChange(Kind.TIME_UPDATE, e.id(), Json.gson().toJson(e), null);
    }

    public static PendingChange insert(MaterialEntry e) {
        return new PendingChange(Kind.MATERIAL_INSERT, e.id(), Json.gson().toJson(e), null);
    }

    public static PendingChange update(MaterialEntry e) {
        return new PendingChange(Kind.MATERIAL_UPDATE, e.id(), Json.gson().toJson(e), null);
    }

    public static PendingChange insert(Absence a) {
        return new PendingChange(Kind.ABSENCE_INSERT, a.id(), Json.gson().toJson(a), null);
    }

    public static PendingChange delete(Kind kind, String id) {
        if (!kind.isDelete()) {
            throw new IllegalArgumentException(kind + " is not a delete");
        }
        // A delete needs only the id, so it carries no entity JSON.
        return new PendingChange(kind, id, null, null);
    }

    public boolean isRejected() {
        return problems != null;
    }

    /** Marks the change rejected, with the problems the server gave. */
    PendingChange rejected(String why) {
        // Keeps kind, id and json so the change can still be shown. Being package-private, only
        // code in this package marks rejections.
        return new PendingChange(kind, id, json, why);
    }

    public TimeEntry timeEntry() {
        return Json.gson().fromJson(json, TimeEntry.class);
    }

    public MaterialEntry materialEntry() {
        return Json.gson().fromJson(json, MaterialEntry.class);
    }

    public Absence absence() {
        return Json.gson().fromJson(json, Absence.class);
    }
}
