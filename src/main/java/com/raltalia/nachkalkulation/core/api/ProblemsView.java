/*
 * Holds a list of problem messages as plain strings.
 */
package com.raltalia.nachkalkulation.core.api;

import java.util.List;

public record ProblemsView(List<String> problems) {
}
