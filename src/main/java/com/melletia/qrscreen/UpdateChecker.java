/*
 * Fetches a small JSON document describing the latest release, turns it into an Info, and
 * downloads an APK file while computing its SHA-256 in the same pass. fetch() and download() both
 * open blocking HttpURLConnections with timeouts, treat any status other than 200 as an
 * IOException, and always disconnect in finally, so both must run off the main thread. parse()
 * extracts fields with a regular expression instead of a JSON library. hex() formats the download
 * digest as lowercase hexadecimal.
 */
package com.melletia.qrscreen;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Consulta la versión publicada y descarga el APK de actualización. */
final class UpdateChecker {
    private UpdateChecker() {}

    /** The system property qrscreen.update.url points the check at another server. */
    static final String VERSION_URL = System.getProperty("qrscreen.update.url",
            "https://updates.example/qr-screen/version.json");

    /**
     * Immutable result of parse(); sha256 and notes are "" rather than null when the JSON lacks
     * them.
     */
    static final class Info {
        final int versionCode;
        final String versionName;
        final String apkUrl;
        final String sha256;
        final String notes;
        Info(int versionCode, String versionName, String apkUrl, String sha256, String notes) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            this.sha256 = sha256;
            this.notes = notes;
        }
    }

    /** Descarga y parsea el version.json. Bloqueante: llamar desde un hilo en segundo plano. */
    static Info fetch() throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(VERSION_URL);
            conn = (HttpURLConnection) url.openConnection();
            // Timeouts are in milliseconds; going past them raises a SocketTimeoutException, which
            // is an IOException.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "QR-Screen-Updater");
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code);
            // An unparseable body becomes an IOException as well, so fetch either returns a
            // complete Info or throws and never returns null.
            Info info = parse(readAll(conn.getInputStream()));
            if (info == null) throw new IOException("version.json inválido");
            return info;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Parsing sin dependencias de un JSON plano y pequeño. */
    static Info parse(String json) {
        if (json == null) return null;
        String code = field(json, "versionCode");
        String name = field(json, "versionName");
        String apk = field(json, "apk");
        String sha = field(json, "sha256");
        String notes = field(json, "notes");
        // versionCode, versionName and apk are required, and any one missing rejects the whole
        // document; sha256 and notes are optional.
        if (code == null || name == null || apk == null) return null;
        try {
            // The code may be a bare number or a quoted string: "versionCode": 12 and
            // "versionCode": "12" both give 12, while "12a" fails to parse and yields null.
            int vc = Integer.parseInt(code);
            return new Info(vc, name, apk, sha == null ? "" : sha, notes == null ? "" : notes);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String field(String json, String key) {
        // Matches the quoted key, a colon with optional spaces, and then either a quoted string
        // without inner quotes (group 2) or an optionally negative integer (group 3). The first
        // match anywhere in the text wins, and values such as true, null or 1.5 do not match, so
        // the field reads as absent.
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"([^\"]*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(3);
    }

    /**
     * Receives whole percentages from 0 to 100.
     */
    interface Progress { void onProgress(int percent); }

    /**
     * Descarga el APK al fichero indicado y devuelve su SHA-256
     * en hex minúscula, calculado mientras se escribe el fichero (un único paso).
     * Bloqueante: ejecutar fuera del hilo principal.
     *
     * @param targetFile fichero de destino; se crea su carpeta si no existe.
     */
    static String download(String apkUrl, File targetFile, Progress progress) throws IOException {
        HttpURLConnection conn = null;
        try {
            // Creates missing parent folders first and fails with an IOException if mkdirs cannot
            // create them.
            File parent = targetFile.getParentFile();
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) throw new IOException("No se pudo crear la carpeta");
            }
            conn = (HttpURLConnection) new URL(apkUrl).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "QR-Screen-Updater");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code);
            // This is -1 when the server sends no length, and then no progress is reported at all.
            int total = conn.getContentLength();

            MessageDigest sha;
            try {
                sha = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new IOException("SHA-256 no disponible");
            }
            // Try-with-resources closes both streams, flushing the file, before the digest is
            // returned and the connection is disconnected.
            try (InputStream in = new BufferedInputStream(conn.getInputStream());
                 OutputStream out = new FileOutputStream(targetFile)) {
                byte[] buf = new byte[16384];
                long received = 0;
                int last = -1;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    // The digest is fed exactly the bytes written, so the returned hash describes
                    // the file's content without reading it a second time.
                    sha.update(buf, 0, n);
                    received += n;
                    if (total > 0) {
                        // received is a long, so received * 100 cannot overflow on large files;
                        // 5,000,000 of 20,000,000 bytes gives 25. The callback only fires when the
                        // percent changes, so it runs at most 101 times.
                        int p = (int) (received * 100 / total);
                        if (p != last) {
                            last = p;
                            if (progress != null) progress.onProgress(p);
                        }
                    }
                }
            }
            return hex(sha.digest());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Writes the high nibble and then the low nibble of each byte; masking with 0xF removes sign
     * extension, so byte 0x0A gives "0a" and byte -1 gives "ff".
     */
    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Decodes the whole stream as UTF-8 into one string and closes the stream when done.
     */
    private static String readAll(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (Reader r = new InputStreamReader(in, "UTF-8")) {
            char[] buf = new char[4096];
            int n;
            while ((n = r.read(buf)) != -1) sb.append(buf, 0, n);
        }
        return sb.toString();
    }
}
