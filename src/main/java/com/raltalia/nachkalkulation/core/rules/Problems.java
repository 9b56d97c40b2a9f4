/*
 * Thrown by EntryRules with every rule an entry breaks, as German messages ready to show.
 */
package com.raltalia.nachkalkulation.core.rules;

import java.util.List;

/** An entry broke one or more rules; {@link #problems()} lists them all. */
public final class Problems extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient List<String> problems;

    public Problems(List<String> problems) {
        super(String.join(" ", problems));
        this.problems = List.copyOf(problems);
    }

    public List<String> problems() {
        return problems;
    }
}
