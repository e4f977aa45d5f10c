/*
 * Checks decoding and version parsing without any screen. A code drawn by QrRenderer is read back
 * by QrDecoder, both as opaque ARGB pixels and with the alpha bits cleared. A flat grey image and
 * blank content both give null. UpdateChecker.parse must have a numeric version code, a name and
 * an APK link, and it leaves the digest and notes as empty strings when they are missing.
 */
package com.melletia.qrscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Decoding rendered codes, and reading the published version document. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    /**
     * Copies the whole bitmap into one array with the row stride equal to the width, so the pixel
     * at (x, y) sits at y * width + x, the layout QrDecoder.decode receives with the width and
     * height.
     */
    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    @Test
    public void decodesArgbAndZeroAlphaRgbAlike() {
        Bitmap b = QrRenderer.create("https://ejemplo.es/ñ", 200);
        int[] argb = pixels(b);
        QrDecoder.Hit hit = QrDecoder.decode(argb, b.getWidth(), b.getHeight(), false);
        assertEquals("https://ejemplo.es/ñ", hit.text);
        assertEquals("QR_CODE", hit.format);
        int[] rgb = new int[argb.length];
        // Masking with 0xFFFFFF keeps the colour and zeroes the alpha byte, so each pixel becomes
        // fully transparent; decoding with the last flag set to true must still find the same
        // text.
        for (int i = 0; i < rgb.length; i++) rgb[i] = argb[i] & 0xFFFFFF;
        assertEquals("https://ejemplo.es/ñ", QrDecoder.decode(rgb, b.getWidth(), b.getHeight(), true).text);
    }

    @Test
    public void noCodeGivesNull() {
        int[] grey = new int[120 * 120];
        java.util.Arrays.fill(grey, 0xFF808080);
        assertNull(QrDecoder.decode(grey, 120, 120, true));
        assertNull(QrRenderer.create("   ", 200));
    }

    @Test
    public void versionDocumentNeedsCodeNameAndPackage() {
        UpdateChecker.Info info = UpdateChecker.parse(
                "{\"versionCode\": \"12\", \"versionName\": \"2.0\", \"apk\": \"http://h/a.apk\"}");
        assertEquals(12, info.versionCode);
        assertEquals("", info.sha256);
        assertEquals("", info.notes);
        // Without versionCode the document is rejected, and a code of "12a" is rejected too, so
        // the whole value must parse as a number.
        assertNull(UpdateChecker.parse("{\"versionName\": \"2.0\", \"apk\": \"http://h/a.apk\"}"));
        assertNull(UpdateChecker.parse("{\"versionCode\": \"12a\", \"versionName\": \"2.0\", \"apk\": \"x\"}"));
    }
}
