/*
 * Compares one DayLine's credited hours with its target and returns at most one German hint,
 * either for too few hours or for too many.
 */
package com.raltalia.nachkalkulation.core.calc;

import com.raltalia.nachkalkulation.core.model.Hours;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The one day-level hint of the monthly sheet: the credited hours against the
 * daily target.
 */
public final class DayCheck {

    private DayCheck() {
    }

    /** Empty for a clean day, one hint otherwise. Days with a zero target are
     *  never flagged. */
    public static List<String> hints(DayLine day) {
        List<String> result = new ArrayList<>();
        // MonthReporter gives weekends a zero target, so weekend days never produce a hint even
        // when they have stamped hours.
        if (day.targetHours().signum() == 0) {
            return result;
        }
        // compareTo ignores scale, so 8.0 against 8.00 counts as equal and yields no hint.
        int comparison = day.creditedHours().compareTo(day.targetHours());
        if (comparison < 0) {
            result.add(String.format(Locale.ROOT,
                    "Erst %s h von %s h erfasst.",
                    Hours.normalize(day.creditedHours()).toPlainString(),
                    Hours.normalize(day.targetHours()).toPlainString()));
        } else if (comparison > 0) {
            // The excess comes from balance(): for example, 9.5 credited against a target of 8
            // reports 1.5 h more.
            result.add(String.format(Locale.ROOT,
                    "%s h erfasst, %s h mehr als das Soll.",
                    Hours.normalize(day.creditedHours()).toPlainString(),
                    Hours.normalize(day.balance()).toPlainString()));
        }
        return result;
    }
}
