/*
 * Tests PostCalculator.of, which sets an order's planned steps, rates and material against the
 * time and material booked on it, and the rounding of PostCalculation.deviationPercent.
 */
package com.raltalia.nachkalkulation.core.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raltalia.nachkalkulation.core.model.MaterialEntry;
import com.raltalia.nachkalkulation.core.model.Order;
import com.raltalia.nachkalkulation.core.model.OrderStatus;
import com.raltalia.nachkalkulation.core.model.PlannedStep;
import com.raltalia.nachkalkulation.core.model.TimeEntry;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

public class PostCalculatorTest {

    private static final LocalDate DAY = LocalDate.of(2026, 3, 2);

    private static TimeEntry time(String order, String person, String step, String hours) {
        // The id joins person, step and hours, which keeps the five entries below distinct.
        return new TimeEntry(person + step + hours, person, DAY, order, step, new BigDecimal(hours), "");
    }

    private static StepLine line(String step, String planned, String actual, long plannedRappen, long actualRappen) {
        return new StepLine(step, new BigDecimal(planned), new BigDecimal(actual), plannedRappen, actualRappen);
    }

    @Test
    public void stepsComeInOrderWithCaseFoldedAndUnplannedOnesPricedAtTheirRates() {
        // The plan is montage 4 h at 100_00, CNC 2 h at 130_00 and ZUSCHNITT 1 h at 80_00. Planned
        // material is 500_00 and the default rate is 90_00.
        Order order = new Order("A", "", "", OrderStatus.OPEN, List.of(new PlannedStep("montage", new BigDecimal("4"), 100_00),
                new PlannedStep("CNC", new BigDecimal("2"), 130_00), new PlannedStep("ZUSCHNITT", BigDecimal.ONE, 80_00)),
                500_00, 90_00);
        // Entries for order B are ignored. "cnc" and "CNC" merge, so CNC counts 2.5 h.
        PostCalculation calc = PostCalculator.of(order,
                List.of(time("A", "beat", "MONTAGE", "5"), time("A", "anna", "cnc", "1.5"), time("A", "anna", "CNC", "1"),
                        time("A", "beat", "LACK", "2"), time("B", "anna", "CNC", "7")),
                List.of(new MaterialEntry("m1", "", DAY, "A", "Platte", new BigDecimal("2.5"), "", 19_99),
                        new MaterialEntry("m2", "", DAY, "B", "Platte", BigDecimal.ONE, "", 50_00)));

        // Step names are upper-cased, and here the planned steps come out sorted by name and not
        // in plan order. The unplanned LACK follows at the default rate: 2 × 90_00 = 180_00.
        assertEquals(List.of(line("CNC", "2", "2.5", 260_00, 325_00), line("MONTAGE", "4", "5", 400_00, 500_00),
                line("ZUSCHNITT", "1", "0", 80_00, 0), line("LACK", "0", "2", 0, 180_00)), calc.steps());
        // Only order A's hours count: anna 1.5 + 1, beat 5 + 2.
        assertEquals(List.of(new PostCalculation.PersonHours("anna", new BigDecimal("2.5")),
                new PostCalculation.PersonHours("beat", new BigDecimal("7"))), calc.hoursByPerson());
        // 2.5 × 19_99 = 4997.5 rappen, rounded to 49_98.
        assertEquals(49_98, calc.actualMaterialRappen());
        // 740_00 for steps plus 500_00 planned material.
        assertEquals(1240_00, calc.plannedTotalRappen());
        // 325_00 + 500_00 + 0 + 180_00 + 49_98.
        assertEquals(1054_98, calc.actualTotalRappen());
        // (1054_98 − 1240_00) / 1240_00 = −14.92%, shown to one decimal.
        assertEquals(new BigDecimal("-14.9"), calc.deviationPercent());
    }

    @Test
    public void theDeviationIsRoundedHalfUpAndUndefinedWithoutAPlan() {
        // The third and fourth arguments are compared. 1 on 2000 is 0.05%, rounded up to 0.1. 1 on
        // 8000 is 0.0125%, which gives 0.0. A zero plan has no deviation and gives null.
        assertEquals(new BigDecimal("0.1"), new PostCalculation("A", List.of(), 2000, 2001, List.of()).deviationPercent());
        assertEquals(new BigDecimal("0.0"), new PostCalculation("A", List.of(), 8000, 8001, List.of()).deviationPercent());
        assertNull(new PostCalculation("A", List.of(), 0, 500, List.of()).deviationPercent());
    }
}
