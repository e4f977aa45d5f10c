/*
 * Finds and decodes one QR code in a packed pixel array with ZXing: an RGB luminance source (the
 * alpha byte is ignored, so both ARGB bitmaps and ScreenCapture's zero-alpha RGB frames decode), a
 * hybrid binarizer and the QR reader. null means no code was found.
 */
package com.melletia.qrscreen;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/** Decodificador de QR sobre ZXing. */
final class QrDecoder {

    private QrDecoder() {}

    /** A decoded code: its text and the decoder's format name ("QR_CODE"). */
    static final class Hit {
        final String text;
        final String format;

        Hit(String text, String format) {
            this.text = text;
            this.format = format;
        }
    }

    static Hit decode(int[] pixels, int width, int height, boolean tryHarder) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (tryHarder) hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)));
            Result r = new QRCodeReader().decode(bitmap, hints);
            return new Hit(r.getText(), r.getBarcodeFormat().name());
        } catch (ReaderException e) {
            return null;
        }
    }
}
