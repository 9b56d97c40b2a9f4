/*
 * Counts of items inserted, updated and left unchanged by an import.
 */
package com.raltalia.nachkalkulation.core.api;

public record ImportResult(int inserted, int updated, int unchanged) {
}
