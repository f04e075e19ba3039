// Stand-in of the licence server (the POST endpoint Access.request speaks to), for tests: an HTTP
// server on loopback that refuses every check with 403 and an "error" field. It never signs a
// grant, so it can never open access.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServer implements AutoCloseable {
    public static final String ERROR = "ключ не найден";

    private final HttpServer server;
    /** The address to pass to Access.request. */
    public final String url;

    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = ("{\"error\":\"" + ERROR + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/apps/trial.php";
    }

    @Override public void close() {
        server.stop(0);
    }
}
