/*
 * Runs the update check from the Tools screen: UpdateChecker.fetch() off the main thread, a dialog
 * that offers a newer version with its notes, the download into the cache dir with its progress
 * shown, the digest check against Info.sha256, and the hand-over to the package installer through
 * QrFileProvider. A check the user asked for also says when the app is up to date or the check
 * failed.
 */
package com.melletia.qrscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;

/** Búsqueda, descarga e instalación de actualizaciones. */
final class Updater {

    static final String APK_TYPE = "application/vnd.android.package-archive";

    private Updater() {}

    static void check(Activity activity, boolean userAsked) {
        if (userAsked) Actions.toast(activity, "Buscando actualizaciones…");
        new Thread(() -> {
            UpdateChecker.Info info;
            try {
                info = UpdateChecker.fetch();
            } catch (Throwable t) {
                if (userAsked) activity.runOnUiThread(() ->
                        Actions.toast(activity, "No se pudo comprobar si hay actualizaciones"));
                return;
            }
            activity.runOnUiThread(() -> {
                if (activity.isFinishing()) return;
                if (info.versionCode > BuildConfig.VERSION_CODE) {
                    offer(activity, info);
                } else if (userAsked) {
                    Actions.toast(activity, "Ya tienes la última versión (" + BuildConfig.VERSION_NAME + ")");
                }
            });
        }, "qr-screen-update").start();
    }

    private static void offer(Activity activity, UpdateChecker.Info info) {
        new AlertDialog.Builder(activity)
                .setTitle("Versión " + info.versionName + " disponible")
                .setMessage(info.notes.isEmpty() ? "Hay una versión nueva de la app." : info.notes)
                .setPositiveButton("Descargar", (d, w) -> download(activity, info))
                .setNegativeButton("Ahora no", null)
                .show();
    }

    private static void download(Activity activity, UpdateChecker.Info info) {
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("Descargando " + info.versionName)
                .setMessage("0 %")
                .setCancelable(false)
                .show();
        File target = new File(new File(activity.getCacheDir(), "updates"), "qr-screen-" + info.versionCode + ".apk");
        new Thread(() -> {
            String error = null;
            try {
                String sha = UpdateChecker.download(info.apkUrl, target,
                        p -> activity.runOnUiThread(() -> progress.setMessage(p + " %")));
                if (!info.sha256.isEmpty() && !info.sha256.equalsIgnoreCase(sha)) {
                    target.delete();
                    error = "La descarga no coincide con la publicada y se ha borrado";
                }
            } catch (Throwable t) {
                target.delete();
                error = "No se pudo descargar la actualización";
            }
            final String message = error;
            activity.runOnUiThread(() -> {
                progress.dismiss();
                if (message != null) Actions.toast(activity, message);
                else install(activity, target);
            });
        }, "qr-screen-download").start();
    }

    private static void install(Activity activity, File apk) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(QrFileProvider.uriFor(activity, apk), APK_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Throwable t) {
            Actions.toast(activity, "No se pudo abrir el instalador");
        }
    }
}
