/*
 * Encodes a string as a QR matrix with ZXing's QRCodeWriter, using medium error correction, a
 * two-module margin and UTF-8. Each module is then painted into an ARGB_8888 bitmap, dark where it
 * is set and light elsewhere; the two-argument form fixes black on white.
 */
package com.melletia.qrscreen;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/** Renders a QR code string to a clean, code-only {@link Bitmap} via ZXing's writer. */
final class QrRenderer {

    private QrRenderer() {}

    /** Black on white. */
    static Bitmap create(String content, int size) {
        return create(content, size, 0xFF000000, 0xFFFFFFFF);
    }

    /**
     * Renders with custom colors (alpha included). Returns {@code null} for empty
     * content, invalid bounds or an encoding failure.
     */
    static Bitmap create(String content, int size, int dark, int light) {
        // Whitespace-only content returns null, and because content is trimmed again for encoding,
        // leading and trailing spaces never reach the code.
        if (content == null || content.trim().isEmpty() || size <= 0) return null;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 2);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            // At least 64 px per side.
            BitMatrix m = new QRCodeWriter().encode(content.trim(), BarcodeFormat.QR_CODE,
                    Math.max(64, size), Math.max(64, size), hints);
            // The bitmap takes the matrix's own size, which can exceed the requested one; a
            // request for 10 px is raised to 64 first.
            int w = m.getWidth(), h = m.getHeight();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                int row = y * w;
                for (int x = 0; x < w; x++) {
                    px[row + x] = m.get(x, y) ? dark : light;
                }
            }
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.setPixels(px, 0, w, 0, 0, w, h);
            return bmp;
        } catch (Throwable t) {
            return null;
        }
    }
}
