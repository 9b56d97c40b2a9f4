/*
 * Keeps a short most-recent-first list of order numbers. use moves a number to the front and trims
 * the list to KEEP. sort puts the matching orders first.
 */
package com.raltalia.nachkalkulation.core.client;

import com.raltalia.nachkalkulation.core.model.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * Which orders a technician touched last, most recent first.
 */
public final class RecentOrders {

    private RecentOrders() {
        // static helpers only
    }

    /** How many recent order numbers are kept. */
    public static final int KEEP = 5;

    /** The order just used leading, then the earlier ones, up to {@link #KEEP}. */
    public static List<String> use(List<String> recent, String order) {
        // Example: recent [A, B, C, D, E] with order C gives [C, A, B, D, E]; a new order F gives
        // [F, A, B, C, D], dropping E.
        List<String> placed = new ArrayList<>();
        placed.add(order);
        for (String r : recent) {
            if (!r.equals(order) && placed.size() < KEEP) {
                placed.add(r);
            }
        }
        return placed;
    }

    /**
     * Recent orders first, then the rest by number, descending.
     */
    public static List<Order> sort(List<Order> orders, List<String> recent) {
        List<Order> out = new ArrayList<>();
        // Looping over recent on the outside keeps its order; every order with a matching number
        // is added, duplicates included.
        for (String r : recent) {
            for (Order o : orders) {
                if (o.number().equals(r)) {
                    out.add(o);
                }
            }
        }
        List<Order> rest = new ArrayList<>();
        for (Order o : orders) {
            if (!out.contains(o)) {
                rest.add(o);
            }
        }
        // Numbers compare as strings, so in this descending sort "9" comes before "10".
        rest.sort((a, b) -> b.number().compareTo(a.number()));
        out.addAll(rest);
        return out;
    }
}
