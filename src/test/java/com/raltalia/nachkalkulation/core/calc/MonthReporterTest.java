/*
 * Checks MonthReporter's single days, the hints DayCheck gives for them, the Zurich holiday
 * calendar and a whole April sheet, each with worked numbers. A weekday's target is 8.25 h in
 * every case here.
 */
package com.raltalia.nachkalkulation.core.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raltalia.nachkalkulation.core.model.Absence;
import com.raltalia.nachkalkulation.core.model.AbsenceKind;
import com.raltalia.nachkalkulation.core.model.TimeEntry;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import org.junit.Test;

/** MonthReporter's days with DayCheck.hints and the holidays, and its month sheet. */
public class MonthReporterTest {

    /**
     * The id joins person, date and hours, so equal arguments give equal entries.
     */
    private static TimeEntry time(String person, LocalDate date, String hours) {
        return new TimeEntry(person + date + hours, person, date, "AU-1", "CNC", new BigDecimal(hours), "");
    }

    private static Absence absence(LocalDate date, AbsenceKind kind, boolean half) {
        return new Absence(kind + "" + half, "p", date, kind, half);
    }

    @Test
    public void absencesAddToTheStampsAndAreCappedAtOneDay() {
        LocalDate monday = LocalDate.of(2026, 3, 2);
        // q's 5 h are left out because the day belongs to p. Of the half-day KRANK and the full
        // FERIEN, KRANK, which comes first, is reported, and the absence days are capped at one.
        DayLine day = MonthReporter.day("p", monday, List.of(time("p", monday, "6"), time("q", monday, "5")),
                List.of(absence(monday, AbsenceKind.KRANK, true), absence(monday, AbsenceKind.FERIEN, false)));

        assertEquals(new BigDecimal("6"), day.workedHours());
        assertEquals(AbsenceKind.KRANK, day.absence());
        assertEquals(BigDecimal.ONE, day.absenceDays());
        // Credited 14.25 = 6 worked + 8.25 for the capped day. compareTo ignores scale where
        // equals would not.
        assertEquals(0, new BigDecimal("14.25").compareTo(day.creditedHours()));
        assertEquals(List.of("14.25 h erfasst, 6.00 h mehr als das Soll."), DayCheck.hints(day));
    }

    @Test
    public void holidaysCreditTheTargetAndWeekendsHaveNone() {
        LocalDate goodFriday = LocalDate.of(2026, 4, 3);
        // Good Friday credits its 8.25 target on top of the 2 h worked, giving 10.25, and the
        // vacation booked that day is dropped, so absence is null.
        DayLine holiday = MonthReporter.day("p", goodFriday, List.of(time("p", goodFriday, "2")),
                List.of(absence(goodFriday, AbsenceKind.FERIEN, false)));
        assertEquals("Karfreitag", holiday.holiday());
        assertNull(holiday.absence());
        assertEquals(0, new BigDecimal("10.25").compareTo(holiday.creditedHours()));

        LocalDate saturday = LocalDate.of(2026, 8, 1); // Bundesfeier on a Saturday
        DayLine weekend = MonthReporter.day("p", saturday, List.of(time("p", saturday, "3")), List.of());
        assertNull(weekend.holiday());
        // The Saturday's target is zero, so its 3 h raise no hint.
        assertEquals(0, weekend.targetHours().signum());
        assertEquals(List.of(), DayCheck.hints(weekend));

        DayLine empty = MonthReporter.day("p", LocalDate.of(2026, 3, 3), List.of(), List.of());
        // An empty Tuesday produces the shortfall hint, with 0 formatted to two decimals.
        assertEquals(List.of("Erst 0.00 h von 8.25 h erfasst."), DayCheck.hints(empty));
    }

    @Test
    public void easterAndTheHolidaysThatMoveWithIt() {
        assertEquals(LocalDate.of(2024, 3, 31), ZurichHolidays.easterSunday(2024));
        assertEquals(LocalDate.of(2025, 4, 20), ZurichHolidays.easterSunday(2025));
        assertEquals(LocalDate.of(2038, 4, 25), ZurichHolidays.easterSunday(2038));
        // 22 March is the earliest date Easter can fall on, and it is checked here.
        assertEquals(LocalDate.of(2285, 3, 22), ZurichHolidays.easterSunday(2285));
        assertEquals("Auffahrt", ZurichHolidays.name(LocalDate.of(2026, 5, 14)));
        assertEquals("Pfingstmontag", ZurichHolidays.name(LocalDate.of(2026, 5, 25)));
        // In 2008 Ascension fell on 1 May, and the name returned is Auffahrt.
        assertEquals("Auffahrt", ZurichHolidays.name(LocalDate.of(2008, 5, 1)));
        assertEquals(10, ZurichHolidays.of(2026).size());
    }

    @Test
    public void theMonthSheetCreditsHolidaysAndCarriesOvertimeAndVacationOn() {
        LocalDate april = LocalDate.of(2026, 4, 1);
        // The trailing 20 and 10 are traced below as the overtime and vacation days carried in.
        MonthReport report = MonthReporter.of("p", YearMonth.of(2026, 4), List.of(time("p", april, "10")),
                List.of(new Absence("a", "p", april.plusDays(6), AbsenceKind.FERIEN, false),
                        new Absence("b", "p", april.plusDays(7), AbsenceKind.KRANK, false),
                        new Absence("c", "p", april.plusDays(5), AbsenceKind.FERIEN, false)),
                new BigDecimal("20"), new BigDecimal("10"));

        assertEquals(30, report.days().size());
        // April 2026 has 22 weekdays, including both Easter holidays: 22 × 8.25 = 181.5.
        assertEquals(0, new BigDecimal("181.5").compareTo(report.targetHours()));
        // Karfreitag and Ostermontag 16.5, worked 10, two absences 16.5; Ostermontag's vacation not.
        assertEquals(0, new BigDecimal("43").compareTo(report.creditedHours()));
        // -118.5 = 20 carried in + 43 credited − 181.5 target.
        assertEquals(0, new BigDecimal("-118.5").compareTo(report.overtimeAfter()));
        assertEquals(BigDecimal.ONE, report.vacationDays());
        assertEquals(BigDecimal.ONE, report.otherAbsenceDays());
        // 9 = 10 carried in − 1 vacation day, with the 6 April vacation falling on Ostermontag and
        // not counted.
        assertEquals(new BigDecimal("9"), report.vacationDaysLeftAfter());
    }
}
