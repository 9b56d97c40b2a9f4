/*
 * Pairs an Order with its PostCalculation and copies the planned and actual hours, the totals in
 * Rappen and the deviation percentage into flat components.
 */
package com.raltalia.nachkalkulation.core.api;

import com.raltalia.nachkalkulation.core.calc.PostCalculation;
import com.raltalia.nachkalkulation.core.model.Order;

import java.math.BigDecimal;

public record PostCalculationView(
    Order order,
    PostCalculation calculation,
    BigDecimal plannedHours,
    BigDecimal actualHours,
    long plannedTotalRappen,
    long actualTotalRappen,
    BigDecimal deviationPercent) {
    /**
     * All figures come from calculation, not from order, and the order is stored exactly as
     * passed; a null calculation throws.
     */
    public static PostCalculationView of(Order order, PostCalculation calculation) {
        return new PostCalculationView(order,
            calculation,
            calculation.plannedHours(),
            calculation.actualHours(),
            calculation.plannedTotalRappen(),
            calculation.actualTotalRappen(),
            calculation.deviationPercent());
    }
}
