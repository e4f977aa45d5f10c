/*
 * Owns the app's single SharedPreferences file, which QrStore, ProfileStore and ScanOverlay share
 * under their own keys, and the history of codes read: a JSON array of content, format and time,
 * newest first. relativeTime and formatLabel turn a timestamp and a decoder format name into the
 * Spanish texts shown under each code.
 */
package com.melletia.qrscreen;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Preferencias de la app e historial de códigos leídos. */
final class HistoryStore {

    private static final String PREFS = "qr_screen";
    private static final String KEY = "history_v1";
    /** Bounded like QrStore: the oldest reads fall off past this many. */
    private static final int MAX_ITEMS = 200;

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private HistoryStore() {}

    /** One code read. */
    static final class Entry {
        final String content;
        final String format;
        final long time;

        Entry(String content, String format, long time) {
            this.content = content;
            this.format = format;
            this.time = time;
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void add(Context context, String content, String format) {
        if (content == null || content.isEmpty()) return;
        List<Entry> all = list(context);
        all.add(0, new Entry(content, format == null ? "" : format, System.currentTimeMillis()));
        JSONArray arr = new JSONArray();
        for (int i = 0; i < all.size() && i < MAX_ITEMS; i++) {
            Entry e = all.get(i);
            try {
                arr.put(new JSONObject().put("content", e.content).put("format", e.format).put("time", e.time));
            } catch (Throwable ignored) {}
        }
        prefs(context).edit().putString(KEY, arr.toString()).apply();
    }

    static List<Entry> list(Context context) {
        List<Entry> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs(context).getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null || o.optString("content", "").isEmpty()) continue;
                out.add(new Entry(o.optString("content"), o.optString("format", ""), o.optLong("time", 0L)));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** "ahora", "hace 5 min", "hace 3 h", "ayer", "hace 4 días", then the date. */
    static String relativeTime(long ts) {
        long diff = System.currentTimeMillis() - ts;
        if (diff < MINUTE) return "ahora";
        if (diff < HOUR) return "hace " + (diff / MINUTE) + " min";
        if (diff < DAY) return "hace " + (diff / HOUR) + " h";
        if (diff < 2 * DAY) return "ayer";
        if (diff < 7 * DAY) return "hace " + (diff / DAY) + " días";
        return new SimpleDateFormat("d MMM yyyy", new Locale("es")).format(new Date(ts));
    }

    /** Label of a decoder format name, e.g. "QR_CODE" gives "Código QR". */
    static String formatLabel(String format) {
        return "QR_CODE".equals(format) ? "Código QR" : "Código";
    }
}
