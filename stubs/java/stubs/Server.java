/*
 * Stand-in plumbing: one stand-in's HTTPS server on localhost (JDK's HttpsServer with the key in
 * stubs/tls/server.p12), which can stop, as a server out of reach, and start again.
 */
package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.file.Path;

public final class Server {

    private final Path tls;
    private final int port;
    private final String context;
    private final HttpHandler handler;
    private HttpsServer server;

    Server(Path tls, int port, String context, HttpHandler handler) {
        this.tls = tls;
        this.port = port;
        this.context = context;
        this.handler = handler;
    }

    public synchronized void start() throws IOException {
        server = Http.server(tls, port);
        server.createContext(context, handler);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }
}
