/*
 * Bundles one day's time entries, material entries and absences with its DayLine and text hints,
 * so they travel together as one record.
 */
package com.raltalia.nachkalkulation.core.api;

import com.raltalia.nachkalkulation.core.calc.DayLine;
import com.raltalia.nachkalkulation.core.model.Absence;
import com.raltalia.nachkalkulation.core.model.MaterialEntry;
import com.raltalia.nachkalkulation.core.model.TimeEntry;

import java.util.List;

public record DayView(
    List<TimeEntry> timeEntries,
    List<MaterialEntry> materialEntries,
    List<Absence> absences,
    DayLine day,
    List<String> hints) {
}
