/*
 * Sums a month's DayLines on demand, re-streaming the days on every call instead of caching.
 * Overtime and vacation both chain from month to month: the before values are inputs, and the
 * after values add this month's balance or subtract the vacation taken. An empty day list yields
 * zero for every sum.
 */
package com.raltalia.nachkalkulation.core.calc;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.List;

/**
 * The monthly attendance sheet of one person.
 * Overtime is carried over: the hours before enter as a given and only the
 * worktime of this month adds to them. Holidays are credited hours, not
 * overtime.
 */
public record MonthReport(
        String person,
        YearMonth month,
        List<DayLine> days,
        BigDecimal overtimeBefore,
        BigDecimal vacationDaysLeftBefore) {

    public BigDecimal targetHours() {
        return days.stream().map(DayLine::targetHours).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public BigDecimal creditedHours() {
        return days.stream().map(DayLine::creditedHours).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public BigDecimal workedHours() {
        return days.stream().map(DayLine::workedHours).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** Of this month, more precisely: the credited hours against the target. */
    public BigDecimal overtime() {
        // A weekday holiday adds DAY_TARGET to both credited and target hours, so on its own it
        // nets to zero here.
        return creditedHours().subtract(targetHours());
    }

    /** Overtime carried into the next month. */
    public BigDecimal overtimeAfter() {
        // For example, 12.5 h before plus −3 h this month carries 9.5 h forward.
        return overtimeBefore.add(overtime());
    }

    public BigDecimal vacationDays() {
        return countDays(true);
    }

    public BigDecimal otherAbsenceDays() {
        return countDays(false);
    }

    public BigDecimal vacationDaysLeftAfter() {
        return vacationDaysLeftBefore.subtract(vacationDays());
    }

    private BigDecimal countDays(boolean vacation) {
        // Days without an absence count toward neither total; each day's absenceDays is already
        // capped at one by MonthReporter.
        return days.stream()
                .filter(d -> d.absence() != null && d.absence().isVacation() == vacation)
                .map(DayLine::absenceDays)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
