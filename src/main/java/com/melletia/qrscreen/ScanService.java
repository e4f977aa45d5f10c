/*
 * The screen scan. Started in the foreground by the launcher with the screen capture consent, it
 * shows its notification first and only then takes the MediaProjection, starts a ScreenCapture
 * with itself as the Listener and a ScanOverlay with itself as the Callback. Each frame, on the
 * capture thread, the overlay's square is cut out and decoded unless the user is adjusting the
 * square or a result card is up; a hit gives the read feedback, goes to the history and to the
 * card. Stopping, by the pill's ✕, by the notification or because the projection ended, hides the
 * overlay, releases the capture, stops the projection and ends the service.
 */
package com.melletia.qrscreen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.media.Image;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** Servicio en primer plano que escanea la pantalla. */
public class ScanService extends Service implements ScreenCapture.Listener, ScanOverlay.Callback {

    static final String EXTRA_RESULT_CODE = "result_code";
    static final String EXTRA_DATA = "data";
    static final String ACTION_STOP = BuildConfig.APPLICATION_ID + ".STOP_SCAN";
    private static final String CHANNEL = "scan";
    private static final int NOTIFICATION_ID = 1;

    private final Handler main = new Handler(Looper.getMainLooper());
    private MediaProjection projection;
    private MediaProjection.Callback projectionEnded;
    private ScreenCapture capture;
    private ScanOverlay overlay;
    /** Set from the main thread by onAdjustingChanged, read by the capture thread. */
    private volatile boolean adjusting;
    private boolean stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopScan();
            return START_NOT_STICKY;
        }
        if (projection != null) return START_NOT_STICKY;
        goForeground();
        Intent data = intent.getParcelableExtra(EXTRA_DATA);
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        projection = data == null ? null
                : mpm.getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), data);
        if (projection == null) {
            stopScan();
            return START_NOT_STICKY;
        }
        projectionEnded = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopScan();
            }
        };
        projection.registerCallback(projectionEnded, main);
        capture = new ScreenCapture(this, projection, this);
        overlay = new ScanOverlay(this, this);
        capture.start();
        if (capture.isReleased()) {
            stopScan();
            return START_NOT_STICKY;
        }
        overlay.show();
        return START_NOT_STICKY;
    }

    private void goForeground() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.channel_desc));
            nm.createNotificationChannel(channel);
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, ScanService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = b.setSmallIcon(R.drawable.ic_stat_scan)
                .setContentTitle(getString(R.string.notif_title))
                .setContentText(getString(R.string.notif_text))
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_stat_scan),
                        getString(R.string.notif_stop), stop).build())
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }
    }

    @Override
    public void onFrame(Image image, int width, int height) {
        if (adjusting || overlay.isResultVisible()) return;
        ScreenCapture.Frame frame = ScreenCapture.extract(image, overlay.regionPx(), 1);
        if (frame == null) return;
        QrDecoder.Hit hit = QrDecoder.decode(frame.pixels, frame.width, frame.height, false);
        if (hit == null) return;
        Actions.feedback(this);
        HistoryStore.add(this, hit.text, hit.format);
        overlay.showResult(hit.text, hit.format);
    }

    @Override
    public void onStopRequested() {
        stopScan();
    }

    @Override
    public void onAdjustingChanged(boolean adjusting) {
        this.adjusting = adjusting;
    }

    @Override
    public void onRegionChanged() {
        // regionPx() reads the saved square on every frame.
    }

    @Override
    public void onResultDismissed() {
        // Decoding resumes on the next frame now that no card is up.
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (overlay != null) overlay.refreshScreenMetrics();
        if (capture != null) capture.reconfigure();
    }

    private void stopScan() {
        if (stopped) return;
        stopped = true;
        if (overlay != null) overlay.hide();
        if (capture != null) capture.release();
        if (projection != null) {
            projection.unregisterCallback(projectionEnded);
            projection.stop();
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopScan();
        super.onDestroy();
    }
}
