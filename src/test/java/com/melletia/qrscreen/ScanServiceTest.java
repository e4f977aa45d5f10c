package com.melletia.qrscreen;

import static com.melletia.qrscreen.Screens.click;
import static com.melletia.qrscreen.Screens.idle;
import static com.melletia.qrscreen.Screens.settle;
import static com.melletia.qrscreen.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {
    private static final String URL = "https://ejemplo.es/pantalla";
    private final Context app = RuntimeEnvironment.getApplication();
    private final ScreenStandIn screen = new ScreenStandIn();
    private ServiceController<ScanService> controller;
    private ScanService service;
    private int width, height;
    private Bitmap code;

    @Before
    public void startScan() throws Exception {
        Intent start = new Intent(app, ScanService.class)
                .putExtra(ScanService.EXTRA_RESULT_CODE, Activity.RESULT_OK)
                .putExtra(ScanService.EXTRA_DATA, screen.consent());
        // The service is created and then given one start command, with flags 0 and start id 1, as
        // a real start would do.
        controller = Robolectric.buildService(ScanService.class, start).create().startCommand(0, 1);
        service = controller.get();
        idle();
        // Frames are built at the size ScreenCapture.measureScreen reports for the same context.
        int[] size = ScreenCapture.measureScreen(app);
        width = size[0];
        height = size[1];
        code = QrRenderer.create(URL, 120);
    }

    private static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Returns a copy of the shadow's view list, so callers loop over a snapshot while windows
        // are added or removed.
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
    }

    private static boolean windowShows(String text) {
        for (View w : windows()) if (shows(w, text)) return true;
        return false;
    }

    private static View windowWith(String text) {
        for (View w : windows()) if (shows(w, text)) return w;
        // Fails with the wanted text when no window shows it.
        throw new AssertionError("no window shows " + text);
    }

    private Rect square() {
        // A new ScanOverlay is built each time and asked for its region; after Listo it reports
        // the moved square, so the square outlives any one overlay.
        return new ScanOverlay(app, null).regionPx();
    }

    /** A frame with the code at (x, y), handed to the service as the capture does. */
    private void frameWithCodeAt(int x, int y) {
        service.onFrame(ScreenStandIn.frame(width, height, code, x, y), width, height);
        idle();
    }

    @Test
    public void goesForegroundAndShowsTheOverlay() {
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Escaneando la pantalla", shadowOf(n).getContentTitle().toString());
        assertEquals("Buscando códigos QR dentro del marco", shadowOf(n).getContentText().toString());
        assertEquals("Detener", n.actions[0].title.toString());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Escaneo de pantalla", nm.getNotificationChannel(n.getChannelId()).getName().toString());
        assertEquals("start", screen.calls.get(0));
        assertTrue(windowShows("Escaneando") && windowShows("Ajustar"));
    }

    @Test
    public void aCodeInsideTheSquareIsShownAndKept() {
        Rect r = square();
        // A code at the top-left corner of the screen lies outside the square.
        frameWithCodeAt(0, 0);
        assertFalse("a code outside the square is not read", windowShows("Código detectado"));
        // The code is placed 20 px in from the square's top-left corner.
        frameWithCodeAt(r.left + 20, r.top + 20);
        assertTrue(windowShows("Código detectado"));
        assertTrue(windowShows(URL));
        assertTrue(windowShows("Código QR · ya guardado en el historial"));
        assertFalse("the pill makes way for the card", windowShows("Escaneando"));
        List<HistoryStore.Entry> history = HistoryStore.list(app);
        assertEquals(1, history.size());
        assertEquals(URL, history.get(0).content);
    }

    @Test
    public void noDecodingWhileACardIsUpOrWhileAdjusting() {
        Rect r = square();
        frameWithCodeAt(r.left + 20, r.top + 20);
        // A second frame that arrives while the card is up is not stored.
        frameWithCodeAt(r.left + 30, r.top + 30);
        assertEquals("held while the card is up", 1, HistoryStore.list(app).size());

        click(windowWith("Seguir escaneando"), "Seguir escaneando");
        settle(200);
        assertTrue(windowShows("Escaneando"));
        frameWithCodeAt(r.left + 20, r.top + 20);
        assertEquals("read again once closed", 2, HistoryStore.list(app).size());
        click(windowWith("Seguir escaneando"), "Seguir escaneando");
        settle(200);

        // While adjusting, frames are ignored; Cancel then brings back reading, and a frame at the
        // old position is read, making three entries.
        click(windowWith("Ajustar"), "Ajustar");
        assertTrue(windowShows("Listo"));
        frameWithCodeAt(r.left + 20, r.top + 20);
        assertEquals("held while adjusting", 2, HistoryStore.list(app).size());
        click(windowWith("Cancelar"), "Cancelar");
        settle(200);
        frameWithCodeAt(r.left + 20, r.top + 20);
        assertEquals(3, HistoryStore.list(app).size());
    }

    @Test
    public void theSquareSavedWithListoIsTheOneReadNext() {
        Rect before = square();
        click(windowWith("Ajustar"), "Ajustar");
        View adjust = windowWith("Listo");
        View surface = ((android.view.ViewGroup) adjust).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // dy is the gap between the square's bottom and the screen's bottom, so dragging from the
        // square's centre down by dy should bring its bottom edge to the screen edge.
        int cx = before.centerX(), cy = before.centerY(), dy = height - before.bottom;
        // The touches go to the first child of the adjust window, not to the window itself.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, cx, cy + dy, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, cx, cy + dy, 0));
        click(adjust, "Listo");
        settle(200);

        Rect after = square();
        // After Listo, the square's bottom equals the screen height and its left edge is
        // unchanged.
        assertEquals(height, after.bottom);
        assertEquals(before.left, after.left);
        frameWithCodeAt(before.left + 20, before.top + 10);
        assertFalse("the old place is no longer read", windowShows("Código detectado"));
        // The code is placed 10 px above the new bottom edge.
        frameWithCodeAt(after.left + 20, after.bottom - code.getHeight() - 10);
        assertTrue(windowShows("Código detectado"));
    }

    private void assertEnded() {
        idle();
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(screen.calls.contains("stop"));
    }

    @Test
    public void theNotificationsStopEndsTheScan() {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The stop action's PendingIntent holds an intent, and that intent is sent again as a
        // second start command with id 2.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertNotNull(stop);
        controller.withIntent(stop).startCommand(0, 2);
        assertEnded();
    }

    @Test
    public void theProjectionsEndEndsTheScan() throws Exception {
        screen.endProjection();
        assertEnded();
    }

    @Test
    public void thePillsCloseEndsTheScan() {
        // The "✕" control on the "Escaneando" pill.
        click(windowWith("Escaneando"), "✕");
        assertEnded();
    }
}
