/*
 * Static helpers that act on decoded QR text: copying it to the clipboard, sharing it through the
 * system chooser, deciding whether it can be opened, and launching a matching app, plus toasts and
 * the "read" feedback. open relies on openable and looksLikeWeb to classify the text, and it falls
 * back to copy whenever an intent cannot be built or started. Every helper catches Throwable and
 * at most shows a toast, so none of them throws into the calling UI. feedback reuses one static
 * ToneGenerator across calls, and a main-looper callback releases it shortly after the latest tone.
 */
package com.melletia.qrscreen;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.Locale;

/** Helpers compartidos: copiar, compartir, abrir y avisos. */
final class Actions {

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private Actions() {
    }

    static void copy(Context context, String text) {
        try {
            // A null manager skips the copy silently with no toast, while any exception thrown
            // here or by setPrimaryClip ends in the failure toast.
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("QR", text));
                toast(context, "Copiado al portapapeles");
            }
        } catch (Throwable t) {
            toast(context, "No se pudo copiar");
        }
    }

    static void share(Context context, String text) {
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);
            // NEW_TASK is set on both the inner and the chooser intent because the context may not
            // be an Activity, and starting from a non-Activity context requires that flag.
            send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Intent.createChooser(send, "Compartir").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            toast(context, "No se pudo compartir");
        }
    }

    /** Indica si el contenido es un enlace o dato que se puede abrir. */
    static boolean openable(String data) {
        if (data == null) {
            return false;
        }
        String text = data.trim();
        if (text.isEmpty()) {
            return false;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("www.")
                || lower.startsWith("mailto:") || lower.startsWith("tel:") || lower.startsWith("sms:")
                || lower.startsWith("geo:") || lower.startsWith("market://") || lower.startsWith("otpauth://")
                || lower.startsWith("wifi:") || lower.startsWith("begin:vcard") || lower.startsWith("bitcoin:")
                || lower.startsWith("upi://") || lower.startsWith("intent://")
                || looksLikeWeb(text);
    }

    /**
     * Heurística para enlaces web sin esquema: "google.com", "mail.google.com", "bit.ly/xyz:80",
     * "192.168.0.1". Al tocarlos se intenta https:// antes de caer a copiar. Rechaza texto con
     * espacios o "dominios" cuyo TLD no sea de al menos dos letras.
     */
    static boolean looksLikeWeb(String text) {
        if (text == null) {
            return false;
        }
        String host = text.trim();
        if (host.isEmpty()) {
            return false;
        }
        // Cualquier espacio, salto o tab descarta.
        for (int i = 0; i < host.length(); i++) {
            char ch = host.charAt(i);
            if (ch == ' ' || ch == '\n' || ch == '\t') {
                return false;
            }
        }
        // Cotejar sólo el host (antes de la primera / ? o #): ignora ruta, query y fragmento.
        int end = host.length();
        int slash = host.indexOf('/');
        if (slash >= 0) end = Math.min(end, slash);
        int question = host.indexOf('?');
        if (question >= 0) end = Math.min(end, question);
        int hash = host.indexOf('#');
        if (hash >= 0) end = Math.min(end, hash);
        host = host.substring(0, end);
        int colon = host.indexOf(':');
        if (colon >= 0) host = host.substring(0, colon);
        // Inputs like "/path" or ":80" leave nothing before the cut and are rejected.
        if (host.isEmpty()) {
            return false;
        }
        // IP suelta: cuatro grupos numéricos separados por puntos.
        int dots = 0;
        int digitsRun = 0;
        boolean allNumeric = true;
        for (int i = 0; i < host.length(); i++) {
            char ch = host.charAt(i);
            if (ch == '.') {
                dots++;
                digitsRun = 0;
            } else if (ch >= '0' && ch <= '9') {
                digitsRun++;
                if (digitsRun > 3) {
                    allNumeric = false;
                }
            } else {
                allNumeric = false;
                break;
            }
        }
        if (allNumeric && dots == 3) {
            return true;
        }
        int lastDot = host.lastIndexOf('.');
        // A last dot at index 0 (".com"), no dot at all, or a trailing dot ("example.") are all
        // rejected.
        if (lastDot <= 0 || lastDot == host.length() - 1) {
            return false;
        }
        String tld = host.substring(lastDot + 1);
        // The TLD must be two or more ASCII letters: "example.c" and "site.123" fail, "example.co"
        // passes.
        if (tld.length() < 2) {
            return false;
        }
        for (int i = 0; i < tld.length(); i++) {
            char ch = tld.charAt(i);
            boolean letter = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
            if (!letter) {
                return false;
            }
        }
        // The host may hold only ASCII letters, digits, dots and hyphens, so "ex_ample.com" or
        // non-ASCII names fail.
        for (int i = 0; i < host.length(); i++) {
            char ch = host.charAt(i);
            boolean ok = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9') || ch == '.' || ch == '-';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Abre el contenido en una app adecuada; si no hay quien lo abra, lo copia. */
    static boolean open(Context context, String data) {
        // open returns false only for non-openable text; every other path, including failures,
        // returns true.
        if (!openable(data)) {
            return false;
        }
        String text = data.trim();
        String lower = text.toLowerCase(Locale.ROOT);
        try {
            // Enlaces web sin esquema ("google.com"): se abren como https. Si falla, el catch copia.
            if (!lower.startsWith("http://") && !lower.startsWith("https://") && looksLikeWeb(text)) {
                text = "https://" + text;
                lower = text.toLowerCase(Locale.ROOT);
            }
            Intent intent;
            if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("market://")
                    || lower.startsWith("geo:") || lower.startsWith("otpauth://")
                    || lower.startsWith("upi://") || lower.startsWith("bitcoin:") || lower.startsWith("intent://")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
            } else if (lower.startsWith("www.")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + text));
            } else if (lower.startsWith("mailto:")) {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(text));
            } else if (lower.startsWith("tel:")) {
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(text));
            } else if (lower.startsWith("sms:")) {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(text));
            } else if (lower.startsWith("wifi:")) {
                copy(context, text);
                return true;
            } else if (lower.startsWith("begin:vcard")) {
                // Las vCards se copian en lugar de abrirse.
                copy(context, text);
                return true;
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
            }
            // NEW_TASK lets this start from a non-Activity context, as in share.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable t) {
            copy(context, text);
            return true;
        }
    }

    static void toast(Context context, String message) {
        try {
            // The application context keeps the toast from holding a reference to the caller; show
            // failures are ignored.
            Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
            // Sin toast no se rompe nada.
        }
    }

    /** "Leído": vibración corta + pitido breve. */
    static void feedback(Context context) {
        vibrate(context);
        beep();
    }

    private static void vibrate(Context context) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Both branches vibrate for 45 ms. VibrationEffect exists only from API 26, so
                    // older devices use the deprecated duration overload.
                    vibrator.vibrate(VibrationEffect.createOneShot(45, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(45);
                }
            }
        } catch (Throwable ignored) {
            // Sin vibración queda el pitido.
        }
    }

    // El pitido reutiliza un único generador y se libera tras sonar.
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Shared across beep calls and set back to null once its own release callback has run.
     */
    private static ToneGenerator tone;
    /** The release scheduled after the latest tone; a new tone on the same generator cancels it. */
    private static Runnable pendingRelease;

    private static void beep() {
        try {
            if (tone == null) {
                // Created lazily on the notification stream at volume 55, on ToneGenerator's 0–100
                // scale.
                tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 55);
            }
            final ToneGenerator local = tone;
            // A release still pending from an earlier tone would cut this one short on the shared
            // generator, so it is cancelled and scheduled again after this tone.
            if (pendingRelease != null) MAIN.removeCallbacks(pendingRelease);
            // The acknowledgment tone plays for 110 ms, and the stop and release below are
            // scheduled 300 ms later, after it has finished.
            local.startTone(ToneGenerator.TONE_PROP_ACK, 110);
            pendingRelease = () -> {
                try {
                    local.stopTone();
                } catch (Throwable ignored) {
                    // Idem: si el sistema ya lo liberó, no pasa nada.
                }
                try {
                    local.release();
                } catch (Throwable ignored) {
                    // Liberación best-effort.
                }
                // The field is cleared only if it still holds this generator, so a generator
                // created later is not dropped.
                if (tone == local) {
                    tone = null;
                }
            };
            MAIN.postDelayed(pendingRelease, 300);
        } catch (Throwable ignored) {
            // Sin audio disponible la vibración ya confirmó la lectura.
        }
    }
}
