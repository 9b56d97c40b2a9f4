/*
 * Lifecycle states of an order; Order uses OPEN when given null.
 */
package com.raltalia.nachkalkulation.core.model;

public enum OrderStatus {
    OPEN, CLOSED
}
