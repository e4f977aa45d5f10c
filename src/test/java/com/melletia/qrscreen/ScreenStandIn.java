// Tests only: stand-in for the system's screen capture consent and for the device's screen.
package com.melletia.qrscreen;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.os.Binder;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Tests only: the system's screen capture consent (a MediaProjection binder in the result data,
 * recording what is called on it) and the device's screen (an RGBA_8888 frame with a picture).
 */
final class ScreenStandIn {
    static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

    /** Names of the IMediaProjection methods called, in order. */
    final List<String> calls = new ArrayList<>();
    /** The callback the platform's MediaProjection started with, to report the projection's end. */
    Object projectionCallback;

    /** The system ends the projection, as when the user revokes it. */
    void endProjection() throws Exception {
        projectionCallback.getClass().getMethod("onStop").invoke(projectionCallback);
    }

    android.content.Intent consent() throws Exception {
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        Binder binder = new Binder();
        Object impl = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            calls.add(m.getName());
            if (m.getName().equals("start")) projectionCallback = args[0];
            if (m.getName().equals("asBinder")) return binder;
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return true;
            if (r == int.class) return args != null && args.length > 0 && args[0] instanceof Integer ? args[0] : 0;
            if (r == long.class) return 0L;
            return null;
        });
        binder.attachInterface((android.os.IInterface) impl, type.getName());
        return new android.content.Intent().putExtra(EXTRA_MEDIA_PROJECTION, binder);
    }

    /** A light screen of the given size with the picture drawn at (x, y). */
    static Image frame(int width, int height, Bitmap picture, int x, int y) {
        ByteBuffer buf = ByteBuffer.allocate(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                int c = 0xFFE8E2D6;
                if (picture != null && px >= x && py >= y && px < x + picture.getWidth() && py < y + picture.getHeight()) {
                    c = picture.getPixel(px - x, py - y);
                }
                buf.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
            }
        }
        buf.rewind();
        Image.Plane plane = new Image.Plane() {
            @Override public int getRowStride() { return width * 4; }
            @Override public int getPixelStride() { return 4; }
            @Override public ByteBuffer getBuffer() { return buf; }
        };
        return new Image() {
            @Override public int getFormat() { return PixelFormat.RGBA_8888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[]{plane}; }
            @Override public void close() {}
        };
    }
}
