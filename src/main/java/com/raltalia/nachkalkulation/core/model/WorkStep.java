/*
 * Immutable work step with a non-blank code and a label, plus a fixed list of default steps and a
 * lookup that searches only that list.
 */
package com.raltalia.nachkalkulation.core.model;

import java.util.List;
import java.util.Objects;

/**
 * A work step for the time book. Hours are booked per work step.
 */
public record WorkStep(String code, String label) {

    public WorkStep {
        Objects.requireNonNull(code, "code");
        Objects.requireNonNull(label, "label");
        // A code made only of whitespace is rejected, but the code is stored untrimmed, so leading
        // or trailing blanks remain part of it.
        if (code.trim().isEmpty()) {
            throw new IllegalArgumentException("work step code is blank");
        }
    }

    /** Standard-Schrittsatz, als Vorlage nutzbar. */
    public static final List<WorkStep> DEFAULTS = List.of(
            new WorkStep("AVOR", "Arbeitsvorbereitung"),
            new WorkStep("BANK", "Bankraum"),
            new WorkStep("STR", "Stationäre Maschinen"),
            new WorkStep("KLM", "Kantenleimmaschine"),
            new WorkStep("CNC", "CNC-Bearbeitung"),
            new WorkStep("MAS", "Maschinensaal"),
            new WorkStep("OBERFLAECHE", "Oberfläche"),
            new WorkStep("MONTAGE", "Montage"));

    /** Finds a default step by its code, or {@code null} if it is unknown. */
    public static WorkStep byCode(String code) {
        if (code == null) {
            return null;
        }
        // Trimming the query and ignoring case lets " cnc " match CNC; steps created outside
        // DEFAULTS are never found and give null.
        String wanted = code.trim();
        for (WorkStep s : DEFAULTS) {
            if (s.code().equalsIgnoreCase(wanted)) {
                return s;
            }
        }
        return null;
    }
}
