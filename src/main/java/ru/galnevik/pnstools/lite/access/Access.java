/*
 * Builds a signed access request and checks the server's reply. request makes a random nonce and
 * POSTs a JSON object with app, edition, optional key, machine, version and nonce. It turns
 * transport failures and error statuses into AccessException with the denied or offline flag set,
 * and on status 200 passes the body to verify. verify checks the Ed25519 signature over the
 * payload string, parses the payload, and requires app, machine, version, nonce and key to match
 * the request before returning a Grant.
 */
package ru.galnevik.pnstools.lite.access;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;
import ru.galnevik.pnstools.lite.core.MiniJson;
import ru.galnevik.pnstools.lite.update.Ed25519;
import ru.galnevik.pnstools.lite.vpn.Packets;

/** Доступ к приложению: сетевая часть (интернет) + проверка ответа Ed25519-подписью. */
public abstract class Access {

    /**
     * Shared across calls; request draws every nonce from it.
     */
    public static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Ключ из письма в виде XXXXX-XXXXX-XXXXX-XXXXX: 20 латинских букв и цифр в любом регистре,
     * между ними допустимы пробелы и дефисы. Иначе null.
     */
    public static String normalize(String raw) {
        // trim() runs inside the condition so the pattern and later steps see trimmed text; the
        // pattern allows alphanumeric groups joined by runs of spaces or hyphens but not at either
        // end, so " abc-def " passes while "-abc" or a blank string fail.
        if (raw == null || !(raw = raw.trim()).matches("[A-Za-z0-9]+([ -]+[A-Za-z0-9]+)*")) return null;
        // Dropping separators and upper-casing with Locale.ROOT gives the same key whatever the
        // case or device language, e.g. "abcde fghij-klmno pqrst" becomes ABCDEFGHIJKLMNOPQRST.
        String k = raw.replaceAll("[ -]", "").toUpperCase(java.util.Locale.ROOT);
        // Group sizes are free, so only the total matters: 19 or 21 characters are rejected here.
        if (k.length() != 20) return null;
        // Hyphens go back in every five characters, giving ABCDE-FGHIJ-KLMNO-PQRST for the example
        // above.
        return k.substring(0, 5) + "-" + k.substring(5, 10) + "-" + k.substring(10, 15) + "-" + k.substring(15);
    }

    /** Прочитать поток целиком (не больше 64 КиБ) и закрыть его. */
    public static byte[] read(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream in = stream) {
            int n;
            // Loops until read returns -1; try-with-resources closes the stream however the loop
            // ends.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                // The size is checked after each chunk, so the exception fires as soon as the
                // total passes 65536 bytes and the partial data is discarded.
                if (out.size() > 65536) throw new IOException("слишком большой ответ");
            }
        }
        return out.toByteArray();
    }

    /**
     * Спросить у сервера проверки и проверить подписанный ответ.
     *
     * @param edition {@code android_key} — доступ по ключу; иначе ключа в ответе быть не должно.
     * @param key     ключ (только для {@code android_key}).
     * @throws AccessException {@code offline} — нет связи или сервер ответил ошибкой;
     *         {@code denied} — ключ не принят.
     */
    public static Grant request(String url, String pubkey, String edition, String key,
                                String machine, String version, String userAgent) throws AccessException {
        // A fresh random nonce per call, sent hex-encoded, is echoed inside the signed payload, so
        // a signed reply to an earlier request fails verify for this one.
        byte[] nonceBytes = new byte[16];
        RANDOM.nextBytes(nonceBytes);
        String nonce = Packets.hexOf(nonceBytes);

        // LinkedHashMap keeps insertion order, so MiniJson writes the fields in this order; a null
        // key is left out entirely rather than sent as null.
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("v", 1L);
        request.put("app", "PNS Tools Lite");
        request.put("edition", edition);
        if (key != null) request.put("key", key);
        request.put("machine", machine);
        request.put("version", version);
        request.put("nonce", nonce); // равенство сверяется ниже по разобранному JSON

        int status;
        String body;
        // Any IOException while connecting, writing or reading, including the 64 KiB limit in
        // read, becomes an offline AccessException, meaning the check can be retried later.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent", userAgent);
            try (OutputStream out = connection.getOutputStream()) {
                StringBuilder json = new StringBuilder();
                MiniJson.write(json, request);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            // For statuses of 400 and above getInputStream would throw, so the error stream is
            // read instead; getErrorStream can return null, which gives an empty body.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            body = stream == null ? "" : new String(read(stream), StandardCharsets.UTF_8);
            connection.disconnect();
        } catch (IOException e) {
            throw new AccessException("нет связи с сервером проверки (" + e.getClass().getSimpleName() + ")",
                    false, true);
        }

        // Only a 403 for the android_key edition counts as a denial; the server's JSON error text
        // replaces the default message when present.
        if (status == 403 && "android_key".equals(edition)) {
            String error = "ключ не принят";
            try {
                // A body that fails to parse or is not a JSON object throws here, and the catch
                // keeps the default message.
                Object parsed = ((Map) MiniJson.parse(body)).get("error");
                if (parsed != null) error = String.valueOf(parsed);
            } catch (RuntimeException ignore) {
            }
            throw new AccessException(error, true, false);
        }
        // Every other non-200 status, including 403 for editions other than android_key, is
        // reported as offline and retryable.
        if (status != 200) {
            throw new AccessException("сервер проверки ответил ошибкой " + status, false, true);
        }
        // The nonce made above is passed along so verify compares it with the one in the signed
        // payload.
        return verify(body, pubkey, edition, key, machine, version, nonce);
    }

    /** Проверить подпись ответа и вынуть {@link Grant}. */
    @SneakyThrows
    public static Grant verify(String body, String pubkey, String edition, String key,
                               String machine, String version, String nonce) throws AccessException {
        Map<String, Object> envelope;
        try {
            // A body that does not parse, or parses to something other than an object, is reported
            // as offline, as the server is taken to be unavailable.
            envelope = (Map<String, Object>) MiniJson.parse(body);
        } catch (RuntimeException e) {
            throw new AccessException("сервер проверки недоступен (ответил не скрипт — обслуживание?)", false, true);
        }
        Object payloadValue = envelope.get("payload"), signatureValue = envelope.get("signature");
        // Both fields must be strings; when they are not, the envelope may carry an error field,
        // and only then is the failure flagged offline.
        if (!(payloadValue instanceof String) || !(signatureValue instanceof String)) {
            Object error = envelope.get("error");
            throw new AccessException(error != null ? "сервер проверки ответил ошибкой: " + error
                    : "ответ сервера без подписи", false, error != null);
        }
        byte[] signature;
        try {
            // Uses the standard Base64 alphabet; malformed input is reported as a damaged
            // signature, not as offline.
            signature = Base64.getDecoder().decode((String) signatureValue);
        } catch (IllegalArgumentException e) {
            throw new AccessException("подпись ответа сервера повреждена", false, false);
        }
        // The signature covers the exact UTF-8 bytes of the payload string as received, so the
        // payload is parsed into fields only after this check passes.
        if (!Ed25519.verify(Ed25519.hex(pubkey), ((String) payloadValue).getBytes(StandardCharsets.UTF_8), signature))
            throw new AccessException("подпись ответа сервера не сошлась", false, false);

        Map<String, Object> payload;
        long now, expires;
        try {
            // A payload that is not an object, or a missing or non-numeric first, now or expires,
            // throws a cast or null error that becomes the missing-fields exception; days is read
            // only when it is a number.
            payload = (Map<String, Object>) MiniJson.parse((String) payloadValue);
            // first и days не сохраняются, но first обязан быть числом
            ((Number) payload.get("first")).longValue();
            now = ((Number) payload.get("now")).longValue();
            expires = ((Number) payload.get("expires")).longValue();
            if (payload.get("days") instanceof Number) ((Number) payload.get("days")).intValue();
        } catch (RuntimeException e) {
            throw new AccessException("в ответе сервера не хватает полей", false, false);
        }
        // app, machine, version и nonce привязывают ответ к этому приложению, устройству и запросу.
        if (!"PNS Tools Lite".equals(payload.get("app")) || !machine.equals(payload.get("machine"))
                || !version.equals(payload.get("version"))
                || (nonce != null
                && !nonce.equals(payload.get("nonce")))) {
            // A null nonce skips only the nonce comparison; app, machine and version are compared
            // in every case.
            throw new AccessException("ответ сервера не к этому запросу (сервер не обновлён?)", false, false);
        }
        // Для ключа ответ должен содержать тот же ключ, иначе — никакого.
        if ("android_key".equals(edition)
                ? key == null || !key.equals(payload.get("key"))
                : payload.get("key") != null) {
            // For android_key a null key always fails; for any other edition a payload that
            // carries any non-null key fails.
            throw new AccessException("ответ сервера не к этому ключу", false, false);
        }

        // raw keeps the whole envelope, signature included, not just the payload, so the stored
        // body can be checked again with verify.
        return new Grant("android_key".equals(edition) ? key : null, now, expires, body);
    }
}
