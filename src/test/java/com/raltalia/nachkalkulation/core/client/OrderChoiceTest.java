/*
 * Tests how RecentOrders moves and sorts order numbers and how a Pin finds its open order. The
 * orders built here carry only a number and a status.
 */
package com.raltalia.nachkalkulation.core.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raltalia.nachkalkulation.core.model.Order;
import com.raltalia.nachkalkulation.core.model.OrderStatus;

import java.util.List;

import org.junit.Test;

/** RecentOrders and Pin: which order the forms offer first. */
public class OrderChoiceTest {

    private static Order order(String number, OrderStatus status) {
        return new Order(number, "", "", status, List.of(), 0, 0);
    }

    @Test
    public void theOrderUsedLeadsAndAtMostFiveAreKept() {
        List<String> recent = List.of("A", "B", "C", "D", "E");
        // The used order moves to the front. A new one goes in front and the last is dropped,
        // keeping five.
        assertEquals(List.of("C", "A", "B", "D", "E"), RecentOrders.use(recent, "C"));
        assertEquals(List.of("F", "A", "B", "C", "D"), RecentOrders.use(recent, "F"));
    }

    @Test
    public void recentOrdersComeFirstThenTheRestByNumberDescending() {
        Order a = order("10", OrderStatus.OPEN);
        Order b = order("9", OrderStatus.OPEN);
        Order c = order("11", OrderStatus.OPEN);
        Order d = order("8", OrderStatus.OPEN);
        // 10 and 8 lead in recent order, and "gone" matches nothing and is skipped. The rest are
        // compared as text, so "9" comes before "11".
        assertEquals(List.of(a, d, b, c), RecentOrders.sort(List.of(a, b, c, d), List.of("10", "8", "gone")));
    }

    @Test
    public void aPinFindsItsOrderOnlyWhileOpenAndItsStepKnown() {
        Order open = order("AU-1", OrderStatus.OPEN);
        // The padded lower-case step " cnc " still matches, and the order is found past AU-2.
        assertEquals(open, new Pin("AU-1", " cnc ").order(List.of(order("AU-2", OrderStatus.OPEN), open)));
        assertNull(new Pin("AU-1", "SÄGEN").order(List.of(open)));
        // The first AU-1 is closed, and the result is null even though an open AU-1 follows.
        assertNull(new Pin("AU-1", "CNC").order(List.of(order("AU-1", OrderStatus.CLOSED), open)));
        assertNull(new Pin("AU-3", "CNC").order(List.of(open)));
        // The label joins number and step with " · ", keeping the step as given.
        assertEquals("AU-1 · SÄGEN", new Pin("AU-1", "SÄGEN").label());
    }
}
