/*
 * Tests the home screen, launched through the package's launcher intent. The tiles open their
 * screens. The scan button goes through overlay permission, notification permission and capture
 * consent before it starts ScanService. A picked image is decoded into a result dialog and a
 * history entry, a picture with no code gives a toast, and history lists the newest entry first.
 * The controller is kept so a test can pause and resume the activity after writing history
 * directly to the store.
 */
package com.melletia.qrscreen;

import static com.melletia.qrscreen.Screens.await;
import static com.melletia.qrscreen.Screens.dialog;
import static com.melletia.qrscreen.Screens.shows;
import static com.melletia.qrscreen.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View root;

    @Before
    public void launch() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Asking the package manager for the launcher intent checks that the manifest's launcher
        // entry is MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The activity is built from that same launcher intent.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        root = activity.getWindow().getDecorView();
    }

    /**
     * Like the tile taps, the click goes to the label's parent, and idle() runs the work it
     * queues.
     */
    private void tap(String label) {
        ((View) text(root, label).getParent()).performClick();
        Screens.idle();
    }

    @Test
    public void eachTileOpensItsScreen() {
        assertTrue(shows(root, "QR Screen"));
        // Each row pairs a tile label with the class name of the activity it must start.
        String[][] tiles = {{"Crear QR", CreateQrActivity.class.getName()},
                {"Mis códigos", GalleryActivity.class.getName()}, {"Herramientas", ToolsActivity.class.getName()}};
        for (String[] tile : tiles) {
            tap(tile[0]);
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the start caused by its own tile.
            assertEquals(tile[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void scanButtonAsksForEachPermissionThenStartsTheScan() throws Exception {
        // On the first press the overlay permission is off, so the press leads to the overlay
        // settings page for this package, with a toast explaining why.
        Screens.click(root, "Escanear pantalla");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.melletia.qrscreen", settings.getDataString());
        assertEquals("Permite «Mostrar sobre otras apps» para ver el marco de escaneo", ShadowToast.getTextOfLatestToast());

        // Once overlays are allowed, the next press asks for POST_NOTIFICATIONS.
        ShadowSettings.setCanDrawOverlays(true);
        Screens.click(root, "Escanear pantalla");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // The permission is denied, and the capture consent is still requested, so scanning does
        // not wait on the notification permission.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the capture consent is asked", consent);

        // ScreenStandIn.consent() supplies the data that a granted capture consent returns.
        Intent granted = new ScreenStandIn().consent();
        // Delivering RESULT_OK for the consent request starts ScanService, with the result code
        // and the data in its extras.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, granted);
        Intent scan = shadowOf(activity).getNextStartedService();
        assertEquals(ScanService.class.getName(), scan.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, scan.getIntExtra(ScanService.EXTRA_RESULT_CODE, 0));
        assertNotNull(scan.getParcelableExtra(ScanService.EXTRA_DATA));
    }

    /** Picks, through the image tile, a picture served by a content Uri. */
    private void pick(Bitmap picture) throws Exception {
        // The picture is written as a PNG into the cache dir and handed out through
        // QrFileProvider, as a gallery app would serve a picked image.
        File f = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = QrFileProvider.uriFor(activity, f);
        tap("Leer de una imagen");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The result is delivered against the chooser intent, since that is the intent the
        // activity started.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void aCodeInAnImageIsKeptInTheHistoryAndShown() throws Exception {
        Bitmap code = QrRenderer.create("https://ejemplo.es/carta", 300);
        Matrix turn = new Matrix();
        turn.postRotate(90);
        // Turns the code by 90 degrees so the decoder must cope with a rotated code.
        Bitmap turned = Bitmap.createBitmap(code, 0, 0, code.getWidth(), code.getHeight(), turn, true);
        // The canvas is 200 px wider and 80 px taller than the turned code, and the code is drawn
        // at (120, 30), which leaves margins of 120 px left, 80 px right, 30 px top and 50 px
        // bottom.
        Bitmap photo = Bitmap.createBitmap(turned.getWidth() + 200, turned.getHeight() + 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFFE8E2D6);
        new android.graphics.Canvas(photo).drawBitmap(turned, 120, 30, null);
        pick(photo);
        // The test waits for the result dialog instead of checking right after the pick.
        await(() -> ShadowDialog.getLatestDialog() != null);

        View result = dialog();
        assertTrue(shows(result, "https://ejemplo.es/carta"));
        assertTrue(shows(result, "Código QR"));
        assertTrue(shows(result, "Abrir") && shows(result, "Copiar") && shows(result, "Compartir"));
        List<HistoryStore.Entry> history = HistoryStore.list(activity);
        assertEquals(1, history.size());
        assertEquals("QR_CODE", history.get(0).format);
        // Besides the dialog, the home list itself shows the new entry with its type and age.
        assertTrue(shows(root, "https://ejemplo.es/carta"));
        assertTrue(shows(root, "Código QR · ahora"));
    }

    @Test
    public void aPictureWithNoCodeSaysSo() throws Exception {
        Bitmap blank = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        // A uniform fill with no code at all.
        blank.eraseColor(0xFF6B8E23);
        pick(blank);
        // The test waits for the no-code toast to appear as the latest toast.
        await(() -> "No se encontró ningún código QR en la imagen".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(HistoryStore.list(activity).isEmpty());
        assertTrue(shows(root, "Todavía no has leído ningún código."));
    }

    @Test
    public void historyIsNewestFirstAndAnEntryOpensItsResult() {
        HistoryStore.add(activity, "primera nota", "QR_CODE");
        HistoryStore.add(activity, "segunda nota", "QR_CODE");
        // The entries are written straight to HistoryStore, and the pause and resume is what
        // brings them onto the screen.
        controller.pause().resume();
        List<TextView> texts = Screens.all(root, TextView.class);
        // The later entry, "segunda nota", must come before "primera nota" in the view order.
        int first = texts.indexOf(text(root, "segunda nota")), second = texts.indexOf(text(root, "primera nota"));
        assertTrue(first >= 0 && first < second);

        ((View) text(root, "primera nota").getParent()).performClick();
        View result = dialog();
        assertTrue(shows(result, "primera nota"));
        assertFalse("plain text has nothing to open", shows(result, "Abrir"));
        assertTrue(shows(result, "Copiar"));
    }
}
