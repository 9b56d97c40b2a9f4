/*
 * Carries a person identifier, display name, chef flag and assigned work steps.
 */
package com.raltalia.nachkalkulation.core.api;

import com.raltalia.nachkalkulation.core.model.WorkStep;

import java.util.List;

public record Me(String person, String name, boolean chef, List<WorkStep> workSteps) {
}
