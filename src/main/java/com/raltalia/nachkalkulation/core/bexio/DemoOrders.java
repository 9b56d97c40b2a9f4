/*
 * Supplies four fixed orders, three open and one closed, for runs without a live order source.
 * order gives every order a default rate of 95_00 rappen, and step gives CNC positions 130_00 and
 * every other step 95_00. The underscore sits before the last two digits, so 1800_00 reads as
 * units and hundredths.
 */
package com.raltalia.nachkalkulation.core.bexio;

import com.raltalia.nachkalkulation.core.model.Order;
import com.raltalia.nachkalkulation.core.model.OrderStatus;
import com.raltalia.nachkalkulation.core.model.PlannedStep;

import java.math.BigDecimal;
import java.util.List;

/**
 * Fixture orders for demo runs.
 */
public final class DemoOrders {

    private DemoOrders() {
    }

    public static List<Order> all() {
        // The order of this list is the order in which the fixtures are returned.
        return List.of(
                order("AU-27001", "Muster AG", "Einbauschrank Korridor", OrderStatus.OPEN, 1800_00,
                        step("AVOR", "4"), step("BANK", "10"), step("CNC", "6"), step("KLM", "2"),
                        step("OBERFLAECHE", "5"), step("MONTAGE", "8")),
                order("AU-27002", "Beispiel GmbH", "Küchenfronten neu", OrderStatus.OPEN, 950_00,
                        step("AVOR", "3"), step("CNC", "8"), step("KLM", "3"), step("MONTAGE", "6")),
                order("AU-27003", "Privathaushalt Beispiel", "Haustüre ersetzen", OrderStatus.OPEN, 2400_00,
                        step("AVOR", "6"), step("BANK", "18"), step("STR", "6"),
                        step("OBERFLAECHE", "6"), step("MONTAGE", "5")),
                order("AU-26188", "Muster AG", "Sitzbank Empfang", OrderStatus.CLOSED, 600_00,
                        step("BANK", "12"), step("MONTAGE", "3")));
    }

    private static Order order(String number, String customer, String title, OrderStatus status,
            long materialRappen, PlannedStep... steps) {
        // List.of turns the varargs steps into an immutable list, in the order they were passed.
        return new Order(number, customer, title, status, List.of(steps), materialRappen, 95_00);
    }

    private static PlannedStep step(String code, String hours) {
        // CNC hours carry a higher rate than the other steps
        return new PlannedStep(code, new BigDecimal(hours), code.equals("CNC") ? 130_00 : 95_00);
    }
}
