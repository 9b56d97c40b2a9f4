/*
 * Carries an HTTP status and an immutable list of problem messages, which are also joined into the
 * exception message.
 */
package com.raltalia.nachkalkulation.core.client;

import java.util.List;

/** The service answered with a non-success status; carries the problems it reported. */
public final class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int status;
    /**
     * Being `transient`, the problems are not written when the exception is serialized and read
     * back as null.
     */
    private final transient List<String> problems;

    public ApiException(int status, List<String> problems) {
        super(status + " " + String.join(" ", problems));
        this.status = status;
        // `List.copyOf` makes the list immutable and throws `NullPointerException` on a null
        // element.
        this.problems = List.copyOf(problems);
    }

    public int status() {
        return status;
    }

    public List<String> problems() {
        return problems;
    }

    /** Whether the service refused the request itself (400, 403, 409 or 422). */
    public boolean isRejection() {
        // Statuses such as 401 or 5xx are not counted as rejections.
        return status == 400 || status == 403 || status == 409 || status == 422;
    }
}
