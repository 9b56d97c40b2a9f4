/*
 * Sets an order's plan against its actuals: step lines plus material give the planned and actual
 * totals in rappen, hours are summed over the steps, and deviationPercent expresses the gap
 * between the two totals as a percentage of the plan.
 */
package com.raltalia.nachkalkulation.core.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public record PostCalculation(
        String orderNumber,
        List<StepLine> steps,
        long plannedMaterialRappen,
        long actualMaterialRappen,
        List<PersonHours> hoursByPerson) {

    public BigDecimal plannedHours() {
        return steps.stream().map(StepLine::plannedHours).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public BigDecimal actualHours() {
        return steps.stream().map(StepLine::actualHours).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public long plannedTotalRappen() {
        long sum = plannedMaterialRappen;
        for (StepLine step : steps) {
            // Material is the starting value, so an order without steps totals its material alone.
            sum += step.plannedRappen();
        }
        return sum;
    }

    public long actualTotalRappen() {
        long sum = actualMaterialRappen;
        for (StepLine step : steps) {
            sum += step.actualRappen();
        }
        return sum;
    }

    /** Null when nothing was planned — the deviation is undefined then. */
    public BigDecimal deviationPercent() {
        long planned = plannedTotalRappen();
        if (planned == 0) {
            return null;
        }
        // For example, planned 100000 and actual 112345 give 12345 × 100 / 100000 = 12.345, which
        // rounds to 12.3; a negative result means under plan.
        return BigDecimal.valueOf(actualTotalRappen() - planned)
                .multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(planned), 1, RoundingMode.HALF_UP);
    }

    public record PersonHours(String person, BigDecimal hours) {
    }
}
