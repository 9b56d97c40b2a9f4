/*
 * Names a pinned order number and work step code, resolved against live data on each call instead
 * of holding objects. order succeeds only when the step code still exists and the first order with
 * that number is open. label falls back to the raw step code.
 */
package com.raltalia.nachkalkulation.core.client;

import com.raltalia.nachkalkulation.core.model.Order;
import com.raltalia.nachkalkulation.core.model.OrderStatus;
import com.raltalia.nachkalkulation.core.model.WorkStep;

import java.util.List;
import java.util.Objects;

/**
 * A pinned order + step.
 */
public record Pin(String orderNumber, String stepCode) {

    public Pin {
        Objects.requireNonNull(orderNumber, "orderNumber");
        Objects.requireNonNull(stepCode, "stepCode");
    }

    /**
     * The pinned order, looked up in the given list. Null when the step code is
     * no longer defined, the order is missing, or the first order with that
     * number is not open.
     */
    public Order order(List<Order> open) {
        WorkStep live = WorkStep.byCode(stepCode);
        if (live == null) {
            return null;
        }
        for (Order o : open) {
            if (o.number().equals(orderNumber)) {
                // Only the first match by number is checked; an open duplicate later in the list
                // is never returned.
                return o.status() == OrderStatus.OPEN ? o : null;
            }
        }
        return null;
    }

    /** Order number and step label, or the raw step code when it is unknown. */
    public String label() {
        WorkStep live = WorkStep.byCode(stepCode);
        return orderNumber + " · " + (live == null ? stepCode : live.label());
    }
}
