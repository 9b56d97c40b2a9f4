/*
 * Holds one day's computed figures as MonthReporter fills them: absence is null and absenceDays is
 * zero when no absence counted, and holiday is null on ordinary days.
 */
package com.raltalia.nachkalkulation.core.calc;

import com.raltalia.nachkalkulation.core.model.AbsenceKind;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Everything of one calendar day: hours worked, absence, holiday, target.
 * The stamped hours and the absence entry stay separate facts; the credited
 * hours fold both together.
 */
public record DayLine(
        LocalDate date,
        BigDecimal workedHours,
        AbsenceKind absence,
        BigDecimal absenceDays,
        String holiday,
        BigDecimal creditedHours,
        BigDecimal targetHours) {

    /**
     * A positive value means over target; for example, 9 credited against 8.5 gives 0.5.
     */
    public BigDecimal balance() {
        return creditedHours.subtract(targetHours);
    }
}
