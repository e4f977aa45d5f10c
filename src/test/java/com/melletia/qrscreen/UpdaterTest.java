/*
 * Serves a version.json and a package from an HttpServer on the local port named by the
 * update.test.port system property, then presses "Buscar actualizaciones" on ToolsActivity. The
 * tests cover a newer version that is offered, downloaded, checked against its SHA-256 and handed
 * to the installer; a package whose digest differs and is deleted; an up-to-date answer; and a
 * server error. The server's handler thread reads the static status and versionJson, and each test
 * sets them before the click. Results arrive from other threads, so every step waits with
 * Screens.await.
 */
package com.melletia.qrscreen;

import static com.melletia.qrscreen.Screens.await;
import static com.melletia.qrscreen.Screens.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check against a server on this machine, where the build points qrscreen.update.url. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * The whole package body. Its SHA-256 is what a test publishes, and the installer's content
     * must equal these exact bytes.
     */
    private static final byte[] APK = "paquete de la version 1.6.0".getBytes(StandardCharsets.UTF_8);
    private static HttpServer server;
    /**
     * volatile because the test thread writes these fields and the server's handler thread reads
     * them.
     */
    private static volatile int status;
    private static volatile String versionJson;

    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Integer.parseInt throws NumberFormatException when the property is missing, so the class
        // fails before any test runs.
        int port = Integer.parseInt(System.getProperty("update.test.port"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The handler reads status and versionJson at request time, so a later publish or status
        // change applies to the next request without restarting the server.
        server.createContext("/version.json", ex -> reply(ex, status, versionJson.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/qr-screen.apk", ex -> reply(ex, 200, APK));
        server.start();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, int code, byte[] body) throws java.io.IOException {
        // The exact body length is sent before the body. Closing the stream in the try block ends
        // the exchange.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Before
    public void openTools() {
        // Reset on every test, since one test switches the server to 503.
        status = 200;
        activity = Robolectric.buildActivity(ToolsActivity.class).setup().get();
    }

    private static void publish(int versionCode, String sha256) {
        // Uses the port the server actually bound to. The versionName and notes here are the title
        // and message that offerDownload expects in the dialog.
        String apk = "http://127.0.0.1:" + server.getAddress().getPort() + "/qr-screen.apk";
        versionJson = "{\"versionCode\": " + versionCode + ", \"versionName\": \"1.6.0\", \"apk\": \"" + apk
                + "\", \"sha256\": \"" + sha256 + "\", \"notes\": \"Lee códigos más pequeños\"}";
    }

    /**
     * Waits for the offer, checks its title and message, and presses the positive button. The
     * dialog that is latest after the press is returned; the tests treat it as the download
     * progress.
     */
    private AlertDialog offerDownload() throws Exception {
        click(activity.getWindow().getDecorView(), "Buscar actualizaciones");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Versión 1.6.0 disponible", shadowOf(offer).getTitle().toString());
        assertEquals("Lee códigos más pequeños", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        // The digest is published in upper-case hex, so the checker has to accept it in that case.
        publish(9, UpdateChecker.hex(MessageDigest.getInstance("SHA-256").digest(APK)).toUpperCase());
        AlertDialog progress = offerDownload();
        // Waits until an activity start has been recorded; by then the progress dialog must be
        // closed. The install intent is ACTION_VIEW with the package-archive type and a read
        // grant, and its URI must open to the exact package bytes.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertFalse(progress.isShowing());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(APK, in.readAllBytes());
        }
    }

    @Test
    public void aPackageWithAnotherDigestIsDeleted() throws Exception {
        // "00ff" cannot match a 32-byte SHA-256, so the download is rejected. The test expects a
        // toast, no installer start, and an updates cache directory with no files, where a
        // directory that does not exist counts as zero.
        publish(9, "00ff");
        AlertDialog progress = offerDownload();
        await(() -> !progress.isShowing());
        assertEquals("La descarga no coincide con la publicada y se ha borrado", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        String[] left = new File(activity.getCacheDir(), "updates").list();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void sayingUpToDateOrThatTheCheckFailed() throws Exception {
        // Publishing the installed version code means nothing newer is offered, so the test
        // expects a toast and no dialog.
        publish(BuildConfig.VERSION_CODE, "");
        click(activity.getWindow().getDecorView(), "Buscar actualizaciones");
        await(() -> "Ya tienes la última versión (1.5.1)".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A 503 reply must end in the failure toast rather than an offer.
        status = 503;
        click(activity.getWindow().getDecorView(), "Buscar actualizaciones");
        await(() -> "No se pudo comprobar si hay actualizaciones".equals(ShadowToast.getTextOfLatestToast()));
    }
}
