/*
 * Starts a JDK HttpServer on a free localhost port. It answers paths ending in /me with a bare
 * 401, /orders with a 422 carrying JSON problems, and everything else with a 503 HTML page. The
 * test checks the problems and the rejection flag of the ApiException that ApiClient throws for
 * each.
 */
package com.raltalia.nachkalkulation.core.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class ApiClientTest {

    /**
     * Returns the ApiException from one call. Any other exception becomes an AssertionError, and a
     * call that succeeds fails the test. The default branch covers "persons".
     */
    private static ApiException failure(ApiClient api, String path) {
        try {
            switch (path) {
                case "me" -> api.me();
                case "orders" -> api.orders();
                default -> api.persons();
            }
        } catch (ApiException e) {
            return e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("no ApiException");
        return null;
    }

    @Test
    public void problemsComeFromTheErrorBodyElseFromTheStatus() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the client is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = path.endsWith("/me") ? 401 : path.endsWith("/orders") ? 422 : 503;
            byte[] body = (status == 422 ? "{\"problems\":[\"Zu spät.\",\"Zu viel.\"]}"
                    : status == 503 ? "<html>down</html>" : "").getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpExchange that no body follows, whereas 0 would mean a chunked body.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            ApiClient api = new ApiClient("http://localhost:" + server.getAddress().getPort() + "/", () -> "t");
            // An empty 401 becomes a fixed request to sign in again.
            assertEquals(List.of("Bitte neu anmelden."), failure(api, "me").problems());
            ApiException rejected = failure(api, "orders");
            assertEquals(List.of("Zu spät.", "Zu viel."), rejected.problems());
            assertEquals(true, rejected.isRejection());
            ApiException down = failure(api, "persons");
            // The HTML body is not read, so the message comes from the status, and a 503 is no
            // rejection, unlike the 422.
            assertEquals(List.of("Der Server antwortet mit Fehler 503."), down.problems());
            assertEquals(false, down.isRejection());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
