/*
 * Stand-in for Keycloak, the sign-in service that KeycloakAuth reaches through AppAuth: at
 * /realms/{realm} the discovery document, an authorization endpoint whose page asks for a person's
 * id and signs in the person named by login_hint (redirecting to redirect_uri with a code and the
 * state, or with error=access_denied for an unknown person), and a token endpoint for that code
 * and for refresh_token. Its access tokens name the person to the calculation service's stand-in.
 * No passwords, no signed tokens: a plain stand-in, not a rebuilt Keycloak.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class SignInService implements HttpHandler {

    private static final String AUTH = "/protocol/openid-connect/auth";
    private static final String TOKEN = "/protocol/openid-connect/token";

    private final Set<String> persons;
    private final String origin;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    SignInService(int port, Set<String> persons) {
        this.persons = persons;
        this.origin = "https://localhost:" + port;
    }

    /** The person an access token was issued to, or null. */
    String person(String accessToken) {
        return accessToken == null ? null : accessTokens.get(accessToken);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/", 4); // "", "realms", realm, rest
        String realm = origin + "/realms/" + parts[2];
        String rest = parts.length > 3 ? "/" + parts[3] : "";
        if (rest.equals("/.well-known/openid-configuration")) {
            Map<String, Object> discovery = new LinkedHashMap<>();
            discovery.put("issuer", realm);
            discovery.put("authorization_endpoint", realm + AUTH);
            discovery.put("token_endpoint", realm + TOKEN);
            discovery.put("jwks_uri", realm + "/protocol/openid-connect/certs");
            discovery.put("response_types_supported", new String[] {"code"});
            discovery.put("subject_types_supported", new String[] {"public"});
            discovery.put("id_token_signing_alg_values_supported", new String[] {"RS256"});
            Http.json(exchange, 200, discovery);
        } else if (rest.equals(AUTH)) {
            authorize(exchange, Http.form(exchange.getRequestURI().getRawQuery()));
        } else if (rest.equals(TOKEN) && exchange.getRequestMethod().equals("POST")) {
            token(exchange, Http.form(Http.body(exchange)));
        } else {
            Http.json(exchange, 404, Map.of("error", "not_found"));
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> request) throws IOException {
        String person = request.get("login_hint");
        if (person == null) {
            // The sign-in page: the person's id, sent back here as login_hint with the request.
            StringBuilder page = new StringBuilder("<!doctype html><title>Anmelden</title>"
                    + "<form method=\"get\"><label>Person <input name=\"login_hint\"></label>");
            request.forEach((name, value) -> page.append("<input type=\"hidden\" name=\"")
                    .append(escape(name)).append("\" value=\"").append(escape(value)).append("\">"));
            Http.send(exchange, 200, "text/html; charset=utf-8",
                    page.append("<button>Anmelden</button></form>").toString());
            return;
        }
        String answer;
        if (persons.contains(person)) {
            String code = UUID.randomUUID().toString();
            codes.put(code, person);
            answer = "code=" + code;
        } else {
            answer = "error=access_denied&error_description=Unbekannte%20Person";
        }
        String redirect = request.get("redirect_uri");
        String state = request.get("state");
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?")
                + answer + (state == null ? "" : "&state=" + java.net.URLEncoder.encode(state, "UTF-8")));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange, Map<String, String> request) throws IOException {
        String person = switch (request.getOrDefault("grant_type", "")) {
            case "authorization_code" -> codes.remove(request.getOrDefault("code", ""));
            case "refresh_token" -> refreshTokens.get(request.getOrDefault("refresh_token", ""));
            default -> null;
        };
        if (person == null) {
            Http.json(exchange, 400, Map.of("error", "invalid_grant"));
            return;
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, person);
        refreshTokens.put(refresh, person);
        Map<String, Object> tokens = new LinkedHashMap<>();
        tokens.put("access_token", access);
        tokens.put("token_type", "Bearer");
        tokens.put("expires_in", 3600);
        tokens.put("refresh_token", refresh);
        Http.json(exchange, 200, tokens);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
