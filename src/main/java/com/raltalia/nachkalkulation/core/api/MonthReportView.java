/*
 * Wraps a MonthReport and copies its key figures (target, credited and overtime hours, and
 * vacation days) into separate components, so callers read them without going through the report.
 */
package com.raltalia.nachkalkulation.core.api;

import com.raltalia.nachkalkulation.core.calc.MonthReport;

import java.math.BigDecimal;

public record MonthReportView(
    MonthReport report,
    BigDecimal targetHours,
    BigDecimal creditedHours,
    BigDecimal overtime,
    BigDecimal overtimeAfter,
    BigDecimal vacationDays,
    BigDecimal vacationDaysLeftAfter) {
    /**
     * Each figure is read from the report once, when the view is built; a null report throws.
     */
    public static MonthReportView of(MonthReport report) {
        return new MonthReportView(report,
            report.targetHours(),
            report.creditedHours(),
            report.overtime(),
            report.overtimeAfter(),
            report.vacationDays(),
            report.vacationDaysLeftAfter());
    }
}
