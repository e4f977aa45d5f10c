/*
 * Test helpers that find the views a screen built in code, drive them as a user would, and run
 * Robolectric's main looper. Every lookup goes through all, which keeps only views that are shown,
 * so a hidden view never matches. After a click or while waiting, the helpers idle the looper so
 * that posted work has run before the test checks the result. qrShown passes an image's pixels to
 * QrDecoder to read the code the screen displays.
 */
package com.melletia.qrscreen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Finds and drives the views that the screens build in code, as a user would see them. */
final class Screens {
    private Screens() {}

    /**
     * Walks the tree depth first with each parent before its children, so callers that take the
     * first match get the topmost one in tree order. A view is kept only if isShown is true, which
     * is false when it or any ancestor is not visible. Children of a hidden group are still
     * visited, but each of them fails its own check.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root) && root.isShown()) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(all(g.getChildAt(i), type));
        }
        return out;
    }

    /**
     * Compares the whole text exactly, not a substring, and returns the first match in tree order,
     * or null when none is shown.
     */
    static TextView text(View root, String s) {
        for (TextView t : all(root, TextView.class)) if (s.equals(t.getText().toString())) return t;
        return null;
    }

    static boolean shows(View root, String s) {
        return text(root, s) != null;
    }

    /**
     * Fields without a hint are skipped. When no shown field has this hint, the test fails here,
     * so the return below it is never reached.
     */
    static EditText input(View root, String hint) {
        for (EditText e : all(root, EditText.class)) {
            if (e.getHint() != null && hint.equals(e.getHint().toString())) return e;
        }
        fail("no field " + hint);
        return null;
    }

    static void click(View root, String s) {
        TextView t = text(root, s);
        // Fails with the missing text instead of throwing a NullPointerException on the click.
        assertNotNull("no view shows " + s, t);
        // Idling after the click lets listeners' posted work, such as toasts and list redraws, run
        // before the caller asserts.
        t.performClick();
        idle();
    }

    /** The text of the first image shown under root, decoded as a QR code. */
    static String qrShown(View root) {
        // Only a BitmapDrawable can be read back as pixels, so other images are passed over. The
        // first decodable image decides the result even when it holds no code, and then the result
        // is null.
        for (ImageView i : all(root, ImageView.class)) {
            if (i.getDrawable() instanceof BitmapDrawable) return decode(((BitmapDrawable) i.getDrawable()).getBitmap());
        }
        return null;
    }

    static String decode(Bitmap b) {
        // getPixels fills the array row by row with a stride equal to the width. For example, a
        // 3x2 bitmap gives 6 ints, and pixel (x, y) lands at index y*3+x.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        QrDecoder.Hit hit = QrDecoder.decode(px, b.getWidth(), b.getHeight(), true);
        return hit == null ? null : hit.text;
    }

    static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d.getWindow().getDecorView();
    }

    static void idle() {
        // idle runs the tasks already due on the main looper without moving its clock. settle
        // advances the clock by ms, so delayed tasks that fall due in that span also run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void settle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 15 seconds of wall-clock time and idles the main looper
        // before each check, so results posted back from worker threads are delivered. If the time
        // runs out, the test fails.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (done.getAsBoolean()) return;
        }
        fail("timed out");
    }
}
