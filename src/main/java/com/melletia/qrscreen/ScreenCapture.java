/*
 * Mirrors the screen into an ImageReader through a virtual display made from a MediaProjection,
 * and passes the newest frame to a Listener on a dedicated HandlerThread. The constructor only
 * starts that thread. start measures the screen, registers a stop callback and calls open, which
 * creates the reader and the display. reconfigure re-measures and posts applySize to swap in a new
 * reader when the size changes, and release tears everything down and quits the thread. The
 * volatile released flag, checked at every entry point, is shared by callers, the projection
 * callback and the capture thread.
 */
package com.melletia.qrscreen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Captures the device screen through a {@link MediaProjection} and delivers
 * frames to a {@link Listener} on a background thread.
 *
 * <p>Uses the maximum usable resolution ({@code WindowMetrics} on Android 11+).
 */
final class ScreenCapture implements ImageReader.OnImageAvailableListener {

    interface Listener {
        /**
         * Called on the capture thread for each frame. {@code image} is owned by
         * the callee for the duration of the call only.
         */
        void onFrame(Image image, int width, int height);
    }

    private final MediaProjection projection;
    private final Listener listener;
    /**
     * Reader, projection and display callbacks, as well as posted resizes, all run on this
     * thread's looper, so frame delivery and resizing never overlap.
     */
    private final HandlerThread thread;
    private final Handler handler;
    private final Context appContext;

    /**
     * applySize replaces display and reader on the capture thread, and release sets them to null.
     */
    private VirtualDisplay display;
    private MediaProjection.Callback projectionCallback;
    private ImageReader reader;

    private int width;
    private int height;
    private int densityDpi;
    /**
     * volatile because it is written by onStop, by release and by failure paths, and read both on
     * the capture thread and by callers.
     */
    private volatile boolean released;

    ScreenCapture(Context context, MediaProjection projection,
                  Listener listener) {
        this.appContext = context.getApplicationContext();
        this.projection = projection;
        this.listener = listener;
        this.thread = new HandlerThread("qr-screen-capture");
        // The thread has to be started before getLooper is called, since an unstarted
        // HandlerThread has no looper to return.
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    /** Starts the virtual display at the maximum usable resolution. */
    void start() {
        // open sizes the reader and the display from these fields, so they must be set before it
        // runs.
        int[] metrics = measureScreen(appContext);
        width = metrics[0];
        height = metrics[1];
        densityDpi = metrics[2];

        // Registered before the virtual display is created.
        projectionCallback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // The projection was stopped; stop touching it.
                released = true;
            }
        };
        // onStop runs on the capture thread and only sets released; the display and reader stay
        // allocated until release is called.
        projection.registerCallback(projectionCallback, handler);

        open();
    }

    /**
     * Reads the current display's fullest usable size in the context's
     * configuration. Returns {width, height, dpi}.
     * Used at start and re-used to detect orientation changes.
     */
    static int[] measureScreen(Context app) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        int w = 0;
        int h = 0;
        try {
            // On Android 11 and later the maximum window bounds cover the system bar areas. Older
            // releases, or a zero result, fall back to getRealSize and then to the resource
            // display metrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Whole-screen, un-cropped window size.
                Rect bounds = wm.getMaximumWindowMetrics().getBounds();
                w = bounds.width();
                h = bounds.height();
            }
            if (w <= 0 || h <= 0) {
                Point size = new Point();
                wm.getDefaultDisplay().getRealSize(size);
                w = size.x;
                h = size.y;
            }
        } catch (Throwable ignored) {
        }
        if (w <= 0 || h <= 0) {
            DisplayMetrics dm = app.getResources().getDisplayMetrics();
            w = dm.widthPixels;
            h = dm.heightPixels;
        }
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // A zero density is replaced by DENSITY_DEFAULT so the virtual display is never created at
        // 0 dpi.
        int dpi = dm.densityDpi > 0 ? dm.densityDpi : DisplayMetrics.DENSITY_DEFAULT;
        return new int[]{w, h, dpi};
    }

    private void open() {
        try {
            // A reader that applySize installed before the display existed is closed, not leaked.
            if (reader != null) reader.close();
            // With up to 3 images, the reader can hold a few frames while one is being processed.
            reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
            reader.setOnImageAvailableListener(this, handler);
            // AUTO_MIRROR makes the virtual display copy the default display's content into the
            // reader's surface at width×height.
            display = projection.createVirtualDisplay(
                    "qr-screen", width, height, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    reader.getSurface(), null, handler);
        } catch (Throwable ignored) {
            // Could not set up the capture — tear down.
            release();
        }
    }

    /**
     * Re-measures the display size and, if it changed, recreates the
     * ImageReader at the new size and resizes the VirtualDisplay on the
     * capture thread.
     */
    void reconfigure() {
        if (released) return;
        int[] metrics = measureScreen(appContext);
        final int w = metrics[0], h = metrics[1], dpi = metrics[2];
        // Only a size change triggers work, and a density-only change is ignored; a 1080×2400
        // screen turned to landscape measures 2400×1080 and gets posted.
        if (w == width && h == height) return; // same orientation, nothing to do
        // Posting runs the swap on the capture thread, in sequence with onImageAvailable, so no
        // frame is handled while the reader is half replaced.
        handler.post(() -> applySize(w, h, dpi));
    }

    private synchronized void applySize(int w, int h, int dpi) {
        // Checked again because release may run between the post and this call.
        if (released) return;
        try {
            ImageReader newReader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 3);
            newReader.setOnImageAvailableListener(this, handler);
            // Move the display onto the new surface/size.
            if (display != null) {
                // The display moves to the new surface before the old reader is closed, so it
                // never draws into a closed surface.
                display.resize(w, h, dpi);
                display.setSurface(newReader.getSurface());
            }
            // Swap, then retire the old reader.
            ImageReader old = reader;
            reader = newReader;
            width = w;
            height = h;
            densityDpi = dpi;
            if (old != null) {
                // The old reader is detached from this listener before it is closed.
                old.setOnImageAvailableListener(null, null);
                old.close();
            }
            // If the virtual display doesn't exist yet, create it now.
            if (display == null) {
                open();
            }
        } catch (Throwable ignored) {
            // Any failure during the swap releases the whole capture.
            release();
        }
    }

    /**
     * Reports the current capture size, which only changes once the posted applySize has run.
     */
    int getWidth() { return width; }

    int getHeight() { return height; }

    boolean isReleased() { return released; }

    @Override
    public synchronized void onImageAvailable(ImageReader r) {
        if (released) return;
        Image image = null;
        try {
            // acquireLatestImage drops older queued frames, so a slow listener only sees the
            // newest one; it returns null when no frame is pending.
            image = r.acquireLatestImage();
            if (image == null) return;
            try {
                // Exceptions from the listener are swallowed, so frame delivery continues and the
                // image is still closed.
                if (listener != null) listener.onFrame(image, image.getWidth(), image.getHeight());
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
            // A torn-down display/projection throws on acquire — just bail.
        } finally {
            if (image != null) {
                try {
                    // Closing hands the buffer back to the reader; once three images are held
                    // open, it can deliver no new frames.
                    image.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    synchronized void release() {
        // Synchronized with onImageAvailable and applySize, so teardown waits for a frame or resize
        // in flight, and released makes later ones do nothing; each step is guarded so one failure
        // does not skip the rest.
        released = true;

        if (projectionCallback != null) {
            try {
                projection.unregisterCallback(projectionCallback);
            } catch (Throwable ignored) {
            }
            projectionCallback = null;
        }
        if (display != null) {
            try {
                // The surface is detached before the display is released and the reader closed, so
                // nothing is drawn into a closing surface.
                display.setSurface(null);
            } catch (Throwable ignored) {
            }
            try {
                display.release();
            } catch (Throwable ignored) {
            }
            display = null;
        }
        if (reader != null) {
            try {
                reader.setOnImageAvailableListener(null, null);
            } catch (Throwable ignored) {
            }
            try {
                reader.close();
            } catch (Throwable ignored) {
            }
            reader = null;
        }
        try {
            // quitSafely still runs messages already queued; a pending applySize sees released and
            // does nothing.
            thread.quitSafely();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies the RGBA rect out of {@code image} into a downsampled RGB buffer
     * (alpha bits left zero). Runs synchronously on the caller thread while the
     * image is still owned. Returns {@code null} on failure.
     */
    static Frame extract(Image image, Rect rect, int scale) {
        if (image == null || rect == null) return null;
        Image.Plane[] planes = image.getPlanes();
        if (planes == null || planes.length == 0) return null;
        Image.Plane plane = planes[0];
        Rect r = new Rect(rect);
        // The rect is copied and clipped to the image, and null is returned when it lies outside
        // the image or is 2 px or less on a side after clipping.
        if (!r.intersect(0, 0, image.getWidth(), image.getHeight())) return null;
        if (r.width() <= 2 || r.height() <= 2) return null;

        int s = Math.max(1, scale);
        // Downscaling takes every s-th pixel in each direction: a 400×300 rect at scale 4 gives
        // 100×75, and a scale below 1 counts as 1.
        int outW = Math.max(1, r.width() / s);
        int outH = Math.max(1, r.height() / s);
        int[] px = new int[outW * outH];

        ByteBuffer bb = plane.getBuffer();
        // Indices are absolute, based on the buffer's position; getInt(index) does not move that
        // position.
        int base = bb.position();
        int limit = bb.limit();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // Rows are located by rowStride rather than by width, because rows can carry padding
        // beyond width×pixelStride.
        int startOffset = r.top * rowStride + r.left * pixelStride;
        int k = 0;
        for (int y = 0; y < outH; y++) {
            int rowStart = base + startOffset + (y * s) * rowStride;
            for (int x = 0; x < outW; x++) {
                int i = rowStart + (x * s) * pixelStride;
                // Checked before the 4-byte read, so a buffer smaller than its geometry implies
                // gives null rather than a partial frame.
                if (i + 3 >= limit) return null; // stale/invalid frame
                try {
                    int rgba = bb.getInt(i); // little-endian: bytes R,G,B,A
                    int rr = rgba & 0xFF;
                    int gg = (rgba >>> 8) & 0xFF;
                    int bl = (rgba >>> 16) & 0xFF;
                    // Bytes 10, 20, 30, 255 read as 0xFF1E140A and are packed to 0x000A141E.
                    px[k++] = (rr << 16) | (gg << 8) | bl;
                } catch (Throwable t) {
                    return null;
                }
            }
        }
        return new Frame(px, outW, outH);
    }

    /** Pixel buffer ready to be handed to the decoder. */
    static final class Frame {
        final int[] pixels;
        final int width;
        final int height;

        Frame(int[] pixels, int width, int height) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * elapsedRealtime is monotonic and keeps counting through deep sleep, so intervals measured
     * with it ignore changes to the wall clock.
     */
    static long now() {
        return SystemClock.elapsedRealtime();
    }
}
