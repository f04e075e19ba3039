package ru.galnevik.pnstools.lite.vpn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.galnevik.pnstools.lite.AppUpdater$$ExternalSyntheticLambda5;
import ru.galnevik.pnstools.lite.core.MiniJson;
import ru.galnevik.pnstools.lite.update.Updates$Release;
import ru.galnevik.pnstools.lite.update.Updates$UpdateException;

/** Разбор и сборка IP-пакетов, шестнадцатеричный вид байтов и обмен с сервером обновлений. */
public abstract class Packets {

    public static String hexOf(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return sb.toString();
    }

    // --- Updates ---

    /** Where the release description lies; tests point it at the stand-in. */
    public static String UPDATES = "https://updates.example/apps/android/latest.json";

    /** Fetches the description of the latest release; the installed version goes along as a query. */
    public static Updates$Release check(String version, String userAgent) throws Updates$UpdateException {
        int status;
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(UPDATES + "?version="
                    + URLEncoder.encode(version, "UTF-8")).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", userAgent);
            status = connection.getResponseCode();
            if (status != 200) {
                connection.disconnect();
                throw new Updates$UpdateException("сервер обновлений ответил ошибкой " + status);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            }
            connection.disconnect();
            body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new Updates$UpdateException("нет связи с сервером обновлений: " + e.getClass().getSimpleName());
        }
        // version, code, url, size and sha256 are required; cert, minSdk and notes may be absent.
        try {
            Map<?, ?> m = (Map<?, ?>) MiniJson.parse(body);
            Object name = m.get("version"), code = m.get("code"), url = m.get("url"), size = m.get("size"),
                    sha256 = m.get("sha256"), cert = m.get("cert"), minSdk = m.get("minSdk"), notes = m.get("notes");
            if (!(name instanceof String) || !(code instanceof Long) || !(url instanceof String)
                    || !(size instanceof Long) || !(sha256 instanceof String))
                throw new IllegalArgumentException("missing field");
            ArrayList<String> lines = new ArrayList<>();
            if (notes instanceof List) for (Object n : (List<?>) notes) lines.add(String.valueOf(n));
            return new Updates$Release((String) name, (Long) code, (String) url, (Long) size, (String) sha256,
                    cert instanceof String ? (String) cert : null,
                    minSdk instanceof Long ? ((Long) minSdk).intValue() : 0, lines);
        } catch (RuntimeException e) {
            throw new Updates$UpdateException("сервер обновлений прислал непонятный ответ");
        }
    }

    /** Fetches the release into file; a size or SHA-256 other than the release's deletes it. */
    public static void download(Updates$Release release, File file, String userAgent,
            AppUpdater$$ExternalSyntheticLambda5 progress) throws Updates$UpdateException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(release.url).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", userAgent);
            int status = connection.getResponseCode();
            if (status != 200) throw new Updates$UpdateException("сервер обновлений ответил ошибкой " + status);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    done += n;
                    // More bytes than announced already fail the size test below.
                    if (done > release.size) break;
                    progress.on(done, release.size);
                }
            }
            if (done != release.size)
                throw new Updates$UpdateException("файл обновления не того размера: " + done + " байт вместо " + release.size);
            if (!hexOf(digest.digest()).equalsIgnoreCase(release.sha256))
                throw new Updates$UpdateException("файл обновления повреждён: SHA-256 не совпал");
        } catch (Updates$UpdateException e) {
            file.delete();
            throw e;
        } catch (IOException | NoSuchAlgorithmException e) {
            file.delete();
            throw new Updates$UpdateException("обновление не скачалось: " + e.getClass().getSimpleName());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // --- IPv4, TCP and UDP packets ---
}
