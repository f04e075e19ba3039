/*
 * Tests Access.verify and Access.request. Helpers make fresh Ed25519 key pairs, a JSON payload
 * with edition, key, machine, version, nonce and times, and an envelope holding the payload text
 * and its Base64 signature, all written with MiniJson. verify must return a Grant only when the
 * signature matches the given public key and every field matches the request; refused() checks
 * that each mismatch raises an AccessException that is neither denied nor offline. request runs
 * against a LicenceServer that refuses every request.
 */
package ru.galnevik.pnstools.lite.access;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import ru.galnevik.pnstools.lite.core.MiniJson;
import ru.galnevik.pnstools.lite.vpn.Packets;
import ru.galnevik.pnstools.lite.stubs.LicenceServer;

/** The signed grant (verify) and the server exchange (request) against the refusing stand-in. */
public class AccessTest {
    static final String KEY = "ABCDE-FGHIJ-KLMNO-PQRST", MID = "m1", VER = "1.0", NONCE = "00ff";

    /** A test key pair (never the app's): its raw 32-byte public key as hex, and a signer. */
    static KeyPair pair() throws Exception { return KeyPairGenerator.getInstance("Ed25519").generateKeyPair(); }

    /**
     * An X.509 Ed25519 public key is a 12-byte header followed by the 32 raw key bytes, so the
     * last 32 bytes are taken.
     */
    static String hex(KeyPair kp) {
        byte[] x509 = kp.getPublic().getEncoded();
        return Packets.hexOf(Arrays.copyOfRange(x509, x509.length - 32, x509.length));
    }

    static Map<String, Object> payload() {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("app", "PNS Tools Lite"); p.put("edition", "android_key"); p.put("key", KEY);
        p.put("machine", MID); p.put("version", VER); p.put("nonce", NONCE);
        p.put("first", 1700000000L); p.put("now", 1700000100L); p.put("expires", 1702592100L); p.put("days", 30L);
        return p;
    }

    /**
     * The signature covers the exact UTF-8 bytes of the payload string, so any change to its text
     * breaks it.
     */
    static String envelope(KeyPair kp, String payload) throws Exception {
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(kp.getPrivate());
        s.update(payload.getBytes(StandardCharsets.UTF_8));
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("payload", payload); e.put("signature", Base64.getEncoder().encodeToString(s.sign()));
        StringBuilder sb = new StringBuilder(); MiniJson.write(sb, e); return sb.toString();
    }

    static String json(Map<String, Object> m) { StringBuilder sb = new StringBuilder(); MiniJson.write(sb, m); return sb.toString(); }

    /**
     * A refusal caused by the grant itself must be neither denied nor offline; a returned Grant
     * fails the test.
     */
    static void refused(String body, String pub, String key, String mid, String ver, String nonce, String why) {
        try {
            Access.verify(body, pub, "android_key", key, mid, ver, nonce);
            fail("accepted: " + why);
        } catch (AccessException e) {
            assertFalse(why, e.denied || e.offline);
        }
    }

    @Test public void verifyTakesOnlyTheSignedGrantOfThisRequest() throws Exception {
        KeyPair kp = pair();
        String pub = hex(kp), body = envelope(kp, json(payload()));
        Grant g = Access.verify(body, pub, "android_key", KEY, MID, VER, NONCE);
        assertEquals(KEY, g.key);
        assertEquals(1700000100L, g.now);
        assertEquals(1702592100L, g.expires);
        assertEquals(body, g.raw);
        // a stored grant is checked again without a nonce
        assertEquals(1702592100L, Access.verify(body, pub, "android_key", KEY, MID, VER, null).expires);

        // The expiry is changed in the signed text without signing it again.
        String tampered = body.replace("1702592100", "1902592100");
        assertNotEquals(body, tampered);
        refused(tampered, pub, KEY, MID, VER, NONCE, "tampered");
        refused(body, pub, KEY, MID, VER, "0100", "other nonce");
        refused(body, pub, KEY, "m2", VER, NONCE, "other machine");
        refused(body, pub, KEY, MID, "1.1", NONCE, "other version");
        refused(body, pub, "ZZZZZ-FGHIJ-KLMNO-PQRST", MID, VER, NONCE, "other licence key");
        // A fresh pair gives a public key that did not sign the body.
        refused(body, hex(pair()), KEY, MID, VER, NONCE, "other signing key");
        try {   // a trial grant must not carry a key
            // The same body asked for as a trial with no key must be refused.
            Access.verify(body, pub, "android_trial", null, MID, VER, NONCE);
            fail("trial took a key grant");
        } catch (AccessException expected) { }
        Map<String, Object> p = payload();
        // The payload is signed properly but lacks "now", so that field is required.
        p.remove("now");
        refused(envelope(kp, json(p)), pub, KEY, MID, VER, NONCE, "no now");
    }

    @Test public void refusalIsDeniedForAKeyAndOfflineForTheTrial() throws Exception {
        // Port 0 lets the system choose a free port; the server is closed when the block ends.
        try (LicenceServer server = new LicenceServer(0)) {
            String pub = hex(pair());
            try {
                // A refused key is denied, not offline, and carries the server's error text as its
                // message.
                Access.request(server.url, pub, "android_key", KEY, MID, VER, "test");
                fail("key accepted");
            } catch (AccessException e) {
                assertTrue(e.denied);
                assertFalse(e.offline);
                assertEquals(LicenceServer.ERROR, e.getMessage());
            }
            try {
                // The same refusal for the trial is reported as offline instead of denied.
                Access.request(server.url, pub, "android_trial", null, MID, VER, "test");
                fail("trial accepted");
            } catch (AccessException e) {
                assertTrue(e.offline);
                assertFalse(e.denied);
            }
        }
    }
}
