/*
 * Stand-in plumbing: one stand-in's HTTPS server on localhost (JDK's HttpsServer with the key in
 * stubs/tls/server.p12), which can stop, as a server out of reach, and start again.
 */
package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {

    private static final char[] PASSWORD = "localstubs".toCharArray();

    private final Path tls;
    private final int port;
    private final String context;
    private final HttpHandler handler;
    /** Kept across a stop and a start, as HttpServer.stop leaves its executor running. */
    private final ExecutorService threads = Executors.newFixedThreadPool(4);
    private HttpsServer server;

    Server(Path tls, int port, String context, HttpHandler handler) {
        this.tls = tls;
        this.port = port;
        this.context = context;
        this.handler = handler;
    }

    public synchronized void start() throws IOException {
        try (InputStream in = Files.newInputStream(tls.resolve("server.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(factory.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS key in " + tls + " unusable", e);
        }
        server.setExecutor(threads);
        server.createContext(context, handler);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }
}
