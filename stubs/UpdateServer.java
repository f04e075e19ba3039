/*
 * Stand-in of the update server (test scope; the app's real one is Packets.UPDATES on updates.example).
 * Listens on 127.0.0.1 and serves two paths: /latest.json, the release description the app's
 * Packets.check reads, and /app.apk, the file it is given. Size and SHA-256 in the description are
 * computed from that file when the stand-in starts; version, code, minSdk and notes are given.
 * Any other path answers 404. Run alone: java stubs/UpdateServer.java <apk> <version> <code> [note ...]
 */
package ru.galnevik.pnstools.lite.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class UpdateServer implements AutoCloseable {
    public final String base;
    public final long size;
    public final String sha256;
    public volatile String version;
    public volatile long code;
    public volatile int minSdk = 26;
    public volatile String[] notes;
    /** User-Agent and query of the last request for the description. */
    public volatile String agent, query;
    private final HttpServer server;

    public UpdateServer(File apk, String version, long code, String... notes)
            throws IOException, NoSuchAlgorithmException {
        this.version = version;
        this.code = code;
        this.notes = notes;
        byte[] bytes = Files.readAllBytes(apk.toPath());
        size = bytes.length;
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        sha256 = hex.toString();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/latest.json", ex -> {
            agent = ex.getRequestHeaders().getFirst("User-Agent");
            query = ex.getRequestURI().getRawQuery();
            send(ex, description().getBytes(StandardCharsets.UTF_8));
        });
        // The file is read again on every request: a test may change it after the start.
        server.createContext("/app.apk", ex -> send(ex, Files.readAllBytes(apk.toPath())));
        server.start();
    }

    /** Address of the description, for Packets.UPDATES. */
    public String url() {
        return base + "/latest.json";
    }

    private String description() {
        StringBuilder json = new StringBuilder("{\"version\":\"").append(version).append("\",\"code\":").append(code)
                .append(",\"url\":\"").append(base).append("/app.apk\",\"size\":").append(size)
                .append(",\"sha256\":\"").append(sha256).append("\",\"cert\":null,\"minSdk\":").append(minSdk)
                .append(",\"notes\":[");
        for (int i = 0; i < notes.length; i++)
            json.append(i == 0 ? "\"" : ",\"").append(notes[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        return json.append("]}").toString();
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        String[] notes = java.util.Arrays.copyOfRange(args, 3, args.length);
        UpdateServer s = new UpdateServer(new File(args[0]), args[1], Long.parseLong(args[2]), notes);
        System.out.println("описание обновления: " + s.url());
    }
}
