/*
 * Builds a MonthReport by calling day for every calendar date of the month. day scans the full
 * entry and absence lists each time, filtering by person and date, so the cost grows with days
 * times entries. List order affects only which absence kind a day shows.
 */
package com.raltalia.nachkalkulation.core.calc;

import com.raltalia.nachkalkulation.core.model.Absence;
import com.raltalia.nachkalkulation.core.model.AbsenceKind;
import com.raltalia.nachkalkulation.core.model.Hours;
import com.raltalia.nachkalkulation.core.model.TimeEntry;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the monthly attendance sheet. The daily target is derived, never
 * read: the day target on weekdays, zero on weekends. Absence fills the day
 * next to the stamped hours without eating the stamps; a holiday credits the
 * target as well, which is why it never counts as overtime on its own.
 */
public final class MonthReporter {

    private MonthReporter() {
    }

    public static MonthReport of(String person, YearMonth month, List<TimeEntry> entries,
            List<Absence> absences, BigDecimal overtimeBefore, BigDecimal vacationDaysLeftBefore) {
        List<DayLine> days = new ArrayList<>();
        // Runs from 1 to lengthOfMonth, so February of a leap year gets 29 lines.
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            days.add(day(person, month.atDay(day), entries, absences));
        }
        return new MonthReport(person, month, days, overtimeBefore, vacationDaysLeftBefore);
    }

    public static DayLine day(String person, LocalDate date, List<TimeEntry> entries,
            List<Absence> absences) {
        BigDecimal worked = BigDecimal.ZERO;
        for (TimeEntry entry : entries) {
            // Hours are summed without any cap, and entries belonging to other persons are
            // ignored.
            if (entry.person().equals(person) && entry.date().equals(date)) {
                worked = worked.add(entry.hours());
            }
        }
        boolean workingDay = date.getDayOfWeek() != DayOfWeek.SATURDAY
                && date.getDayOfWeek() != DayOfWeek.SUNDAY;
        BigDecimal target = workingDay ? Hours.DAY_TARGET : BigDecimal.ZERO;
        // Holidays are looked up only on weekdays, so a holiday falling on a weekend stays null
        // and gives no credit.
        String holiday = workingDay ? ZurichHolidays.name(date) : null;

        // Absence counts only on working days that are not holidays, capped at one full day
        AbsenceKind absenceKind = null;
        BigDecimal absenceDays = BigDecimal.ZERO;
        BigDecimal absenceCredits = BigDecimal.ZERO;
        if (workingDay && holiday == null) {
            for (Absence absence : absences) {
                if (absence.person().equals(person) && absence.date().equals(date)) {
                    // The first matching absence sets the kind; later absences on the same day add
                    // only days and credits.
                    absenceKind = absenceKind == null ? absence.kind() : absenceKind;
                    absenceDays = absenceDays.add(absence.days());
                    absenceCredits = absenceCredits.add(absence.creditedHours());
                }
            }
            // For example, three half-day absences sum to 1.5, which is capped to one day credited
            // at DAY_TARGET; a sum of exactly 1 keeps its summed credits.
            if (absenceDays.compareTo(BigDecimal.ONE) > 0) {
                absenceDays = BigDecimal.ONE;
                absenceCredits = Hours.DAY_TARGET;
            }
        }

        // Absence never reduces the worked hours, so stamps plus absence can exceed the target and
        // show up as overtime.
        BigDecimal credited = worked.add(absenceCredits);
        if (holiday != null) {
            // The holiday credit comes on top of any stamped hours, so work done on a holiday
            // counts fully as overtime.
            credited = credited.add(Hours.DAY_TARGET);
        }
        return new DayLine(date, worked, absenceKind, absenceDays, holiday, credited, target);
    }
}
