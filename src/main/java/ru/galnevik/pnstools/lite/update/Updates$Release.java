/*
 * Holds one release: version name and numeric code, download url, byte size, sha256 and cert
 * strings, minimum SDK level and the note lines. Every field is final and set once in the
 * constructor.
 */
package ru.galnevik.pnstools.lite.update;

import java.util.ArrayList;

public final class Updates$Release {
    public final String version;
    public final long code;
    public final String url, sha256, cert;
    public final long size;
    public final int minSdk;
    public final ArrayList<String> notes;

    public Updates$Release(String version, long code, String url, long size, String sha256,
            String cert, int minSdk, ArrayList<String> notes) {
        this.version = version;
        this.code = code;
        this.url = url;
        this.size = size;
        this.sha256 = sha256;
        this.cert = cert;
        this.minSdk = minSdk;
        this.notes = notes;
    }
}
