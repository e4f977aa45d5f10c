/*
 * Reads an image from a content Uri, shrinks it and turns it upright from its EXIF orientation,
 * then searches it for a QR code with QrDecoder.decode. decode tries four rotations in turn. For
 * each one, tryScales tries full, half and, for narrow images, double size, and tryBitmap turns
 * each candidate into an ARGB int array. Every intermediate bitmap is recycled once it has been
 * tried, and the loaded source is recycled in a finally block. The first hit wins, and null means
 * nothing decoded.
 */
package com.melletia.qrscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.InputStream;

/**
 * Decodes a QR code from a still image (e.g. a gallery screenshot), trying
 * several scale/orientation variants.
 */
final class QrImage {

    private QrImage() {}

    /**
     * Decodes a QR from the given image Uri, or returns {@code null}.
     */
    static QrDecoder.Hit decode(Context context, Uri uri) {
        // 2000 is the target for the longest side; load samples down to no more than twice that,
        // then rescales exactly.
        Bitmap src = load(context, uri, 2000);
        if (src == null) return null;
        try {
            // Original, then 90/180/270 rotations.
            QrDecoder.Hit hit = tryScales(src);
            if (hit != null) return hit;
            for (int rot : new int[]{90, 180, 270}) {
                Bitmap r = rotate(src, rot);
                QrDecoder.Hit h = tryScales(r);
                // rotate could in principle return src itself, so only a distinct bitmap is
                // recycled; recycling src here would break the later passes and the finally block.
                if (r != src) r.recycle();
                if (h != null) return h;
            }
            return null;
        } finally {
            src.recycle();
        }
    }

    private static QrDecoder.Hit tryScales(Bitmap b) {
        QrDecoder.Hit hit = tryBitmap(b);
        if (hit != null) return hit;
        // Retry at half size, then (for small images) at double size.
        Bitmap half = Bitmap.createScaledBitmap(b, Math.max(1, b.getWidth() / 2),
                Math.max(1, b.getHeight() / 2), true);
        try {
            hit = tryBitmap(half);
        } finally {
            // createScaledBitmap can return b unchanged, for example a 1×1 input that Math.max
            // keeps at 1×1, so only a separate copy is recycled.
            if (half != b) half.recycle();
        }
        if (hit != null) return hit;
        // Width alone gates upscaling: a 600×900 image is also tried at 1200×1800, but 800×300 is
        // not.
        if (b.getWidth() < 700) {
            Bitmap u = Bitmap.createScaledBitmap(b, b.getWidth() * 2, b.getHeight() * 2, true);
            try {
                hit = tryBitmap(u);
            } finally {
                u.recycle();
            }
        }
        return hit;
    }

    private static QrDecoder.Hit tryBitmap(Bitmap b) {
        // Tiny candidates are rejected before any allocation; the half-size pass of a 14×14 image
        // (7×7) stops here.
        if (b == null || b.getWidth() < 8 || b.getHeight() < 8) return null;
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        return QrDecoder.decode(px, w, h, true);
    }

    private static Bitmap rotate(Bitmap src, int deg) {
        Matrix m = new Matrix();
        m.postRotate(deg);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
    }

    /** Loads, smart-samples and EXIF-orients the bitmap. */
    private static Bitmap load(Context context, Uri uri, int target) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(is, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            // sample doubles while the sampled longest side exceeds twice target: for a 9000 px
            // side, 9000 and 4500 are above 4000, so sample ends at 4 (2250 px).
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > target * 2) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp;
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(is, null, opts);
            }
            if (bmp == null) return null;

            // EXIF is read through a third, fresh stream because the first two were consumed by
            // decoding.
            int deg = readExifRotation(context, uri);
            if (deg != 0) {
                Bitmap r = rotate(bmp, deg);
                if (r != bmp) bmp.recycle();
                bmp = r;
            }
            int cap = Math.max(bmp.getWidth(), bmp.getHeight());
            // Exact rescale to target: 2250×1500 scales by 2000/2250 ≈ 0.889 to 2000×1333.
            if (cap > target) {
                float s = (float) target / cap;
                Bitmap small = Bitmap.createScaledBitmap(bmp,
                        Math.max(1, Math.round(bmp.getWidth() * s)),
                        Math.max(1, Math.round(bmp.getHeight() * s)), true);
                if (small != bmp) bmp.recycle();
                bmp = small;
            }
            return bmp;
        } catch (Throwable t) {
            return null;
        }
    }

    private static int readExifRotation(Context context, Uri uri) {
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is == null) return 0;
            int o = new ExifInterface(is).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations map to degrees; mirrored and transposed orientations
            // fall to 0, so the image is used as stored.
            switch (o) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Throwable t) {
            return 0;
        }
    }
}
