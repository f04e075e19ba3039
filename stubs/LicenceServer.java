/*
 * Stand-in of the licence server (test scope; the app's real one is https://shop.example/apps/trial.php):
 * the POST endpoint Access.request speaks to, on 127.0.0.1, refusing every check with 403 and an
 * "error" field. It never signs a grant, so it can never open access.
 * Run alone: java stubs/LicenceServer.java [port]
 */
package ru.galnevik.pnstools.lite.stubs;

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

    public LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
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

    public static void main(String[] args) throws IOException {
        System.out.println(new LicenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).url);
    }

    @Override public void close() {
        server.stop(0);
    }
}
