/*
 * Starts the stand-ins of stubs/ on this machine: the sign-in service (for Keycloak) at
 * https://localhost:8443/realms/{realm} and the calculation service at https://localhost:8444,
 * the addresses that the build's profile "stubs" gives BuildConfig. From the project's root:
 * mvn -B -Pstubs test-compile exec:java. Tests start them in their own JVM with running().
 */
package stubs;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public final class Stubs {

    public static final int SIGN_IN_PORT = 8443;
    public static final int SERVICE_PORT = 8444;

    private static Stubs running;

    public final Server signIn;
    public final Server service;

    private Stubs(Path root) throws IOException {
        Path tls = root.resolve("tls");
        Path data = root.resolve("data");
        List<CalculationService.Person> persons = CalculationService.persons(data);
        SignInService keycloak = new SignInService(SIGN_IN_PORT,
                persons.stream().map(CalculationService.Person::id).collect(Collectors.toSet()));
        signIn = new Server(tls, SIGN_IN_PORT, "/realms/", keycloak);
        service = new Server(tls, SERVICE_PORT, "/api/", new CalculationService(data, persons, keycloak));
        signIn.start();
        service.start();
    }

    /** The stand-ins of this JVM, started on the first call. */
    public static synchronized Stubs running() throws IOException {
        if (running == null) running = new Stubs(Path.of("stubs"));
        return running;
    }

    public static void main(String[] args) throws IOException {
        running();
        System.out.println("Sign-in: https://localhost:" + SIGN_IN_PORT + "/realms/main, "
                + "service: https://localhost:" + SERVICE_PORT + " (Ctrl-C ends both)");
    }
}
