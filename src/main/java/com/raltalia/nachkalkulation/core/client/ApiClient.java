/*
 * Sends synchronous HTTP requests to the service's REST paths and maps the JSON answers to model
 * types. Every public method builds a path and delegates to `call`. `call` opens a connection,
 * adds the bearer token and an optional JSON body, and then either parses the 2xx response or
 * throws `ApiException`. Problem messages come from the error body when it holds them, otherwise
 * from a fixed German text. Path segments taken from ids, order numbers or person names go through
 * `path` first.
 */
package com.raltalia.nachkalkulation.core.client;

import com.raltalia.nachkalkulation.core.api.DayView;
import com.raltalia.nachkalkulation.core.api.ImportResult;
import com.raltalia.nachkalkulation.core.api.Me;
import com.raltalia.nachkalkulation.core.api.MonthReportView;
import com.raltalia.nachkalkulation.core.api.PostCalculationView;
import com.raltalia.nachkalkulation.core.api.ProblemsView;
import com.raltalia.nachkalkulation.core.json.Json;
import com.raltalia.nachkalkulation.core.model.Absence;
import com.raltalia.nachkalkulation.core.model.MaterialEntry;
import com.raltalia.nachkalkulation.core.model.Order;
import com.raltalia.nachkalkulation.core.model.TimeEntry;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

/** Blocking JSON client for the calculation service. */
public class ApiClient {

    /**
     * The same limit applies both to opening the connection and to each read.
     */
    private static final int TIMEOUT_MS = 15_000;

    /**
     * `TypeToken` keeps the element type, so Gson builds `Order` and `String` objects rather than
     * untyped maps.
     */
    private static final Type ORDERS = new TypeToken<List<Order>>() {}.getType();
    private static final Type STRINGS = new TypeToken<List<String>>() {}.getType();

    private final String baseUrl;
    private final AccessTokenProvider tokens;

    public ApiClient(String baseUrl, AccessTokenProvider tokens) {
        // One trailing slash is stripped so that appending "/api/..." does not produce "//".
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.tokens = tokens;
    }

    public Me me() throws IOException, ApiException {
        return call("GET", "/api/me", null, Me.class);
    }

    public List<Order> orders() throws IOException, ApiException {
        return orders(false);
    }

    public List<Order> orders(boolean all) throws IOException, ApiException {
        // When `all` is false, no query parameter is sent at all.
        return call("GET", "/api/orders" + (all ? "?all=true" : ""), null, ORDERS);
    }

    public DayView day(LocalDate date) throws IOException, ApiException {
        // `LocalDate` prints as ISO yyyy-MM-dd, for example 2024-03-31.
        return call("GET", "/api/days/" + date, null, DayView.class);
    }

    public TimeEntry insertTime(TimeEntry entry) throws IOException, ApiException {
        return call("POST", "/api/time-entries", entry, TimeEntry.class);
    }

    public TimeEntry updateTime(TimeEntry entry) throws IOException, ApiException {
        return call("PUT", "/api/time-entries/" + path(entry.id()), entry, TimeEntry.class);
    }

    public void deleteTime(String id) throws IOException, ApiException {
        // Passing `Void.class` makes `call` skip parsing the body and return null.
        call("DELETE", "/api/time-entries/" + path(id), null, Void.class);
    }

    public MaterialEntry insertMaterial(MaterialEntry entry) throws IOException, ApiException {
        return call("POST", "/api/material-entries", entry, MaterialEntry.class);
    }

    public MaterialEntry updateMaterial(MaterialEntry entry) throws IOException, ApiException {
        return call("PUT", "/api/material-entries/" + path(entry.id()), entry, MaterialEntry.class);
    }

    public void deleteMaterial(String id) throws IOException, ApiException {
        call("DELETE", "/api/material-entries/" + path(id), null, Void.class);
    }

    public Absence insertAbsence(Absence absence) throws IOException, ApiException {
        return call("POST", "/api/absences", absence, Absence.class);
    }

    public void deleteAbsence(String id) throws IOException, ApiException {
        call("DELETE", "/api/absences/" + path(id), null, Void.class);
    }

    public ImportResult importOrders() throws IOException, ApiException {
        return call("POST", "/api/orders/import", null, ImportResult.class);
    }

    public PostCalculationView postCalculation(String orderNumber)
            throws IOException, ApiException {
        return call("GET", "/api/orders/" + path(orderNumber) + "/post-calculation",
                null, PostCalculationView.class);
    }

    public List<String> persons() throws IOException, ApiException {
        return call("GET", "/api/persons", null, STRINGS);
    }

    public MonthReportView monthReport(String person, YearMonth month)
            throws IOException, ApiException {
        // `YearMonth` prints as yyyy-MM.
        return call("GET", "/api/reports/" + path(person) + "/" + month, null,
                MonthReportView.class);
    }

    private <T> T call(String method, String path, Object body, Type type)
            throws IOException, ApiException {
        HttpURLConnection http = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            http.setRequestMethod(method);
            http.setConnectTimeout(TIMEOUT_MS);
            http.setReadTimeout(TIMEOUT_MS);
            // The token is requested anew for every call, so the provider can hand out a refreshed
            // one. An `IOException` from the provider aborts the call before anything is sent.
            http.setRequestProperty("Authorization", "Bearer " + tokens.accessToken());
            http.setRequestProperty("Accept", "application/json");

            if (body != null) {
                // The body is serialized first so its byte length is known for fixed-length
                // streaming.
                byte[] payload = Json.gson().toJson(body).getBytes(StandardCharsets.UTF_8);
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                http.setFixedLengthStreamingMode(payload.length);
                // The output stream is closed before the response code is read.
                try (OutputStream out = http.getOutputStream()) {
                    out.write(payload);
                }
            }

            int status = http.getResponseCode();
            if (status < 200 || status >= 300) {
                // Every status outside 200–299 becomes an `ApiException` that carries the problems
                // read from the error body.
                throw new ApiException(status, problems(status, http.getErrorStream()));
            }
            // A 204 answer has no body to parse, and callers that passed `Void.class` get null
            // even when a body was returned.
            if (type == Void.class || status == 204) {
                return null;
            }
            // Gson returns null for an empty body, so callers may receive null even on a 200.
            return Json.gson().fromJson(read(http.getInputStream()), type);
        } finally {
            // The connection is released in every case, including after `ApiException`.
            http.disconnect();
        }
    }

    /**
     * The service's own list of problems wins when the error body parses and contains at least one
     * entry. Otherwise a generic German message is used. A null stream simply means there was no
     * error body. Read failures are still thrown as `IOException`.
     */
    private static List<String> problems(int status, InputStream error) throws IOException {
        if (error != null) {
            try {
                ProblemsView body = Json.gson().fromJson(read(error), ProblemsView.class);
                if (body != null && body.problems() != null && !body.problems().isEmpty()) {
                    return body.problems();
                }
            } catch (JsonParseException notJson) {
                // The error body is not JSON; fall back to a generic message below.
            }
        }
        // Status 401 is turned into a request to sign in again.
        if (status == 401) {
            return List.of("Bitte neu anmelden.");
        }
        return List.of("Der Server antwortet mit Fehler " + status + ".");
    }

    private static String read(InputStream in) throws IOException {
        // The stream passed in is closed here, so callers must not reuse it.
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            // The bytes are decoded only once all chunks are in, so a multi-byte character split
            // across two chunks is not corrupted.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Encodes one URL path segment, with spaces as {@code %20}. */
    private static String path(String segment) {
        try {
            // `URLEncoder` writes spaces as "+", and those are replaced with "%20". Any literal
            // "+" was already encoded as "%2B", so it is not changed. "Müller Hans" becomes
            // "M%C3%BCller%20Hans".
            return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException unreachable) {
            // The Java platform always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(unreachable);
        }
    }
}
