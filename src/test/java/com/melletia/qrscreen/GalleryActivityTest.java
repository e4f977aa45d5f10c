package com.melletia.qrscreen;

import static com.melletia.qrscreen.Screens.click;
import static com.melletia.qrscreen.Screens.dialog;
import static com.melletia.qrscreen.Screens.idle;
import static com.melletia.qrscreen.Screens.qrShown;
import static com.melletia.qrscreen.Screens.shows;
import static com.melletia.qrscreen.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {
    /**
     * Serves as the stored content and as the text expected back from every decoded image.
     */
    private static final String WIFI = "WIFI:S:Casa;T:WPA;P:clave;;";
    private GalleryActivity activity;
    private View root;

    @Before
    public void openWithOneCode() {
        // The code is stored through the application context before the activity exists, so the
        // first list load includes it; "Salón" is its info line.
        QrStore.add(RuntimeEnvironment.getApplication(), "Wi-Fi de casa", WIFI, QrStore.TYPE_WIFI, "Salón");
        activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        // The count label is checked only after idle(), so queued main-thread work has already
        // run.
        idle();
        assertTrue(shows(root, "1 guardado"));
        ((View) text(root, "Wi-Fi de casa").getParent()).performClick();
        idle();
    }

    @Test
    public void tappingACodeShowsItsDetail() {
        View detail = dialog();
        assertTrue(shows(detail, "Wi-Fi de casa"));
        // The detail line joins the type label and the age of the code; a code added just now
        // reads "ahora".
        assertTrue(shows(detail, "Wi-Fi · ahora"));
        assertTrue(shows(detail, "Salón"));
        assertTrue(shows(detail, WIFI));
        assertTrue("Wi-Fi content opens", shows(detail, "Abrir"));
        assertEquals(WIFI, qrShown(detail));
    }

    @Test
    public void renameChangesTheStoredAndShownName() {
        click(dialog(), "Renombrar");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Screens.all(ask.getWindow().getDecorView(), EditText.class).get(0)).setText("Router");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Router", QrStore.list(activity).get(0).name);
        assertTrue(shows(root, "Router"));
        // The old name is gone from the screen, so the row was redrawn and not added next to the
        // old one.
        assertFalse(shows(root, "Wi-Fi de casa"));
    }

    @Test
    public void deleteRemovesTheCode() {
        click(dialog(), "Eliminar");
        // Deleting asks for confirmation; only the positive button removes the code.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(QrStore.list(activity).isEmpty());
        assertTrue(shows(root, "0 guardados"));
        assertTrue(shows(root, "Todavía no hay códigos"));
        assertEquals("Código eliminado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsAPngThatReadsBackThroughTheProvider() throws Exception {
        click(dialog(), "Compartir");
        // Sharing starts a chooser, and the real share intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        // The read grant lets the receiving app open the content Uri.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("image/png", activity.getContentResolver().getType(uri));
        // The PNG is read back through the content resolver, so the provider must serve the same
        // bytes that decode to the Wi-Fi text.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(WIFI, Screens.decode(BitmapFactory.decodeStream(in)));
        }
    }

    @Test
    public void saveToGalleryWritesAVisiblePng() throws Exception {
        // Registering the fake under MediaStore.AUTHORITY makes the activity's media store calls
        // land in it.
        FakeMediaStore media = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        click(dialog(), "A la galería");
        assertEquals("Guardado en Pictures/QR Screen", ShadowToast.getTextOfLatestToast());
        assertEquals(1, media.rows.size());
        ContentValues row = media.rows.values().iterator().next();
        assertEquals("Wi-Fi de casa.png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Pictures/QR Screen", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // IS_PENDING must end at 0: the row is inserted and then updated, and the update merges
        // over the inserted values.
        assertEquals(0, (int) row.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        try (InputStream in = new FileInputStream(media.files.values().iterator().next())) {
            assertEquals(WIFI, Screens.decode(BitmapFactory.decodeStream(in)));
        }
    }

    /** The device's media store, stood in for: rows in memory, files in a temporary folder. */
    public static final class FakeMediaStore extends ContentProvider {
        /**
         * Rows are keyed by the Uri that insert returns, which is also the key used by update,
         * delete and openFile.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();
        final Map<Uri, File> files = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids count from the number of stored rows, so the first insert returns the collection
            // Uri with /1 appended.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            // Stores a copy of the values, so the caller's later changes to its own object do not
            // alter the row.
            rows.put(row, new ContentValues(values));
            return row;
        }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) {
            // Merges the new values over the stored row.
            rows.get(uri).putAll(values);
            return 1;
        }
        @Override public int delete(Uri uri, String s, String[] a) { return rows.remove(uri) == null ? 0 : 1; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Each Uri gets one cache file named after its last path segment, and the same
                // file is reused on later opens, so the bytes written through one descriptor can
                // be read back by the test.
                File f = files.computeIfAbsent(uri, u -> new File(getContext().getCacheDir(), "media-" + u.getLastPathSegment()));
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                // Any failure to open is rethrown as an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Every Uri reports the PNG type.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
    }
}
