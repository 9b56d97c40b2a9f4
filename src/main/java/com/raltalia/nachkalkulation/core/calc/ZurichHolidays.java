/*
 * Lists one year's Zurich public holidays. Fixed dates are combined with days offset from Easter
 * Sunday, which `easterSunday` computes, and `name` looks up a single date in that year's list.
 */
package com.raltalia.nachkalkulation.core.calc;

import java.time.LocalDate;
import java.time.Month;
import java.util.Map;
import java.util.TreeMap;

/** Public holidays valid in the canton of Zurich. */
public final class ZurichHolidays {

    private ZurichHolidays() {}

    /** Holidays of one year with their German names, ordered by date. */
    public static Map<LocalDate, String> of(int year) {
        // A `TreeMap` keeps the dates in order. When two holidays fall on the same date, the later
        // `put` wins; in 2008 Easter fell on March 23, so Auffahrt replaced Tag der Arbeit on May
        // 1.
        Map<LocalDate, String> days = new TreeMap<>();
        LocalDate easter = easterSunday(year);
        days.put(LocalDate.of(year, Month.JANUARY, 1), "Neujahr");
        days.put(LocalDate.of(year, Month.JANUARY, 2), "Berchtoldstag");
        days.put(easter.minusDays(2), "Karfreitag");
        days.put(easter.plusDays(1), "Ostermontag");
        days.put(LocalDate.of(year, Month.MAY, 1), "Tag der Arbeit");
        days.put(easter.plusDays(39), "Auffahrt");
        days.put(easter.plusDays(50), "Pfingstmontag");
        days.put(LocalDate.of(year, Month.AUGUST, 1), "Bundesfeier");
        days.put(LocalDate.of(year, Month.DECEMBER, 25), "Weihnachtstag");
        days.put(LocalDate.of(year, Month.DECEMBER, 26), "Stephanstag");
        return days;
    }

    /** The holiday's name when the date is a Zurich holiday, otherwise {@code null}. */
    public static String name(LocalDate date) {
        // Each lookup rebuilds the whole year's list.
        return of(date.getYear()).get(date);
    }

    /** Easter Sunday by the Meeus/Jones/Butcher algorithm, Gregorian calendar. */
    static LocalDate easterSunday(int year) {
        int a = year % 19;
        int b = year / 100;
        int c = year % 100;
        int d = b / 4;
        int e = b % 4;
        int f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4;
        int k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        // Here the month and day come out of the same sum. For 2024, h is 4 and l is 5 with m at
        // 0, which gives 123, so month 123/31 = 3 and day 123%31+1 = 31, March 31.
        int month = (h + l - 7 * m + 114) / 31;
        int day = ((h + l - 7 * m + 114) % 31) + 1;
        return LocalDate.of(year, month, day);
    }
}
