/*
 * Holds one priced post-calculation row and derives its hour difference.
 */
package com.raltalia.nachkalkulation.core.calc;

import java.math.BigDecimal;

/** One row of the post-calculation: a step with plan and actual, in hours and Rappen. */
public record StepLine(
        String stepCode,
        BigDecimal plannedHours,
        BigDecimal actualHours,
        long plannedRappen,
        long actualRappen) {

    /**
     * The result is positive when more hours were booked than planned; 6 actual against 4 planned
     * gives 2.
     */
    public BigDecimal hoursDifference() {
        return actualHours.subtract(plannedHours);
    }
}
