/*
 * Checks that the generated R ids resolve in the packaged resources. Each colour resource must
 * equal its constant in Ui. Two strings must have their expected text, each listed drawable and
 * mipmap must load, and the application theme must be Theme_QRScreen.
 */
package com.melletia.qrscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packaged resources answer to the ids that R.java gives them. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void rJavaIdsResolve() {
        Context c = RuntimeEnvironment.getApplication();
        // Colours are read through the context and compared with hard-coded constants in Ui, so
        // the resource values and the Java constants must change together.
        assertEquals(Ui.BG, Ui.color(c, R.color.bg));
        assertEquals(Ui.BG_ELEV, Ui.color(c, R.color.bg_elev));
        assertEquals(Ui.ACCENT, Ui.color(c, R.color.accent));
        assertEquals(Ui.ACCENT_DARK, Ui.color(c, R.color.accent_dark));
        assertEquals(Ui.TEXT, Ui.color(c, R.color.text));
        assertEquals(Ui.TEXT_DIM, Ui.color(c, R.color.text_dim));
        assertEquals(Ui.DANGER, Ui.color(c, R.color.danger));
        assertEquals("QR Screen", c.getString(R.string.app_name));
        assertEquals("Mis códigos", c.getString(R.string.my_qr_title));
        for (int id : new int[]{R.drawable.ic_logo_mark, R.drawable.ic_stat_scan, R.drawable.ic_create,
                R.drawable.ic_tools, R.drawable.ic_collection, R.drawable.ic_history, R.drawable.ic_gallery,
                R.drawable.ic_launcher_background, R.drawable.ic_launcher_foreground, R.mipmap.ic_launcher,
                R.mipmap.ic_launcher_round}) {
            // A listed id that has no drawable fails the test here.
            assertNotNull(c.getDrawable(id));
        }
        // The theme is read from the application info, so it checks the theme set in the manifest.
        assertEquals(R.style.Theme_QRScreen, c.getApplicationInfo().theme);
    }
}
