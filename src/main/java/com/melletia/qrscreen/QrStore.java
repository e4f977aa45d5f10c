/*
 * Keeps saved QR codes as one JSON array string in the preferences that HistoryStore.prefs
 * returns, and classifies and labels content for display. There is no cached state: each change
 * reads the whole list with list, builds a new list and writes all of it back with save. Entries
 * are immutable, so rename replaces the matching entry with a copy. detectType, typeLabel and
 * defaultName turn raw content into a category, a Spanish label and a fallback name.
 */
package com.melletia.qrscreen;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists a user collection of named QR codes (name + content + detected type)
 * under its own key in the preferences used by {@link HistoryStore}.
 */
final class QrStore {

    /**
     * All saved codes live under this single key; reading under any other key would start from an
     * empty list.
     */
    private static final String KEY = "saved_v1";
    /**
     * The cap is enforced twice: add refuses to grow past it, and save writes at most this many
     * entries.
     */
    private static final int MAX_ITEMS = 200;

    /** Content categories. */
    static final String TYPE_TEXT    = "text";
    static final String TYPE_LINK    = "link";
    static final String TYPE_CONTACT = "contact";
    static final String TYPE_WIFI    = "wifi";
    static final String TYPE_EMAIL   = "email";
    static final String TYPE_PHONE   = "phone";
    static final String TYPE_SMS     = "sms";
    static final String TYPE_GEO     = "geo";
    static final String TYPE_PAY     = "pay";
    static final String TYPE_OTP     = "otp";

    private QrStore() {}

    /** One saved code. */
    static final class Entry {
        /**
         * add sets id to the creation time in milliseconds, the same value as createdAt; rename
         * and remove act on every entry whose id matches.
         */
        final long id;
        final String name;
        final String content;
        final String type;
        final String info;   // human-readable parsed summary (or empty)
        final long createdAt;

        Entry(long id, String name, String content, String type,
              String info, long createdAt) {
            this.id = id;
            this.name = name;
            this.content = content;
            this.type = type;
            this.info = info;
            this.createdAt = createdAt;
        }
    }

    static List<Entry> list(Context context) {
        List<Entry> out = new ArrayList<>();
        SharedPreferences sp = HistoryStore.prefs(context);
        // A missing key reads as an empty array, and JSON that fails to parse yields an empty
        // list, because the JSONArray constructor throws before the loop runs.
        String raw = sp.getString(KEY, "[]");
        try {
            JSONArray arr = new JSONArray(raw != null ? raw : "[]");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Non-object elements and entries with empty content are skipped, so the next save
                // after list drops them from storage.
                if (o == null) continue;
                String content = o.optString("content", "");
                if (content.isEmpty()) continue;
                out.add(new Entry(o.optLong("id", 0L),
                        o.optString("name", ""), content,
                        o.optString("type", TYPE_TEXT),
                        o.optString("info", ""),
                        o.optLong("createdAt", 0L)));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Saves a new code, newest first. Returns the stored entry, or {@code null}
     * when the content is empty or the collection is full.
     */
    static Entry add(Context context,
                     String name, String content,
                     String type, String info) {
        if (content == null || content.trim().isEmpty()) return null;
        List<Entry> all = list(context);
        // A full collection also returns null and writes nothing, the same result as empty
        // content.
        if (all.size() >= MAX_ITEMS) return null;
        long now = System.currentTimeMillis();
        String finalName = name == null ? "" : name.trim();
        // A blank name falls back to defaultName; content is stored trimmed, and type is kept
        // exactly as the caller passed it.
        if (finalName.isEmpty()) finalName = defaultName(content, type);
        Entry e = new Entry(now, finalName, content.trim(), type,
                info == null ? "" : info.trim(), now);
        // Index 0 keeps the list newest-first, so the truncation in save drops the oldest entries.
        all.add(0, e);
        save(context, all);
        return e;
    }

    static void rename(Context context, long id, String newName) {
        List<Entry> all = list(context);
        List<Entry> updated = new ArrayList<>();
        for (Entry e : all) {
            if (e.id == id) {
                String n = newName == null ? "" : newName.trim();
                // Renaming to a blank name regenerates the default name from content and type
                // instead of keeping the old one.
                if (n.isEmpty()) n = defaultName(e.content, e.type);
                updated.add(new Entry(e.id, n, e.content, e.type, e.info, e.createdAt));
            } else {
                updated.add(e);
            }
        }
        // The list is rewritten even when no id matched.
        save(context, updated);
    }

    static void remove(Context context, long id) {
        List<Entry> all = list(context);
        List<Entry> updated = new ArrayList<>();
        for (Entry e : all) if (e.id != id) updated.add(e);
        save(context, updated);
    }

    static void clear(Context context) {
        // Only this key is removed; other values in the shared preferences stay untouched.
        HistoryStore.prefs(context).edit().remove(KEY).apply();
    }

    private static void save(Context context, List<Entry> entries) {
        JSONArray arr = new JSONArray();
        int n = 0;
        for (Entry e : entries) {
            // n counts every entry it visits, including any whose put throws, so the limit applies
            // to positions in the list rather than to objects written.
            if (n++ >= MAX_ITEMS) break;
            try {
                JSONObject o = new JSONObject();
                o.put("id", e.id);
                o.put("name", e.name);
                o.put("content", e.content);
                o.put("type", e.type);
                o.put("info", e.info);
                o.put("createdAt", e.createdAt);
                arr.put(o);
            } catch (Throwable ignored) {}
        }
        HistoryStore.prefs(context).edit().putString(KEY, arr.toString()).apply();
    }

    // -- Detection & labelling ---------------------------------------------

    /** Classifies {@code content} by scheme/format. */
    static String detectType(String content) {
        if (content == null) return TYPE_TEXT;
        // Prefixes are matched on the trimmed text, lower-cased with Locale.ROOT, so "WIFI:" and
        // "Wifi:" both count; checks run in order and the first match wins.
        String s = content.trim();
        String lower = s.toLowerCase(Locale.ROOT);
        if (lower.startsWith("wifi:")) return TYPE_WIFI;
        if (lower.startsWith("begin:vcard") || lower.startsWith("mecard:")) return TYPE_CONTACT;
        if (lower.startsWith("otpauth://")) return TYPE_OTP;
        if (lower.startsWith("mailto:")) return TYPE_EMAIL;
        if (lower.startsWith("tel:") || lower.startsWith("phone:")) return TYPE_PHONE;
        if (lower.startsWith("sms:") || lower.startsWith("smsto:")) return TYPE_SMS;
        if (lower.startsWith("geo:")) return TYPE_GEO;
        if (lower.startsWith("bitcoin:") || lower.startsWith("upi:") || lower.startsWith("ethereum:")) return TYPE_PAY;
        // A link without a scheme needs a dot, a slash, no spaces and more than four characters:
        // "a.b/c" is a link, while "example.com" (no slash) and "1.5 m/s" (spaces) are text.
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("www.") ||
                (lower.contains(".") && !lower.contains(" ") && lower.length() > 4 && lower.contains("/"))) return TYPE_LINK;
        return TYPE_TEXT;
    }

    static String typeLabel(String type) {
        // A null type maps to text, and any unrecognised string falls through to the default
        // label.
        switch (type == null ? TYPE_TEXT : type) {
            case TYPE_LINK:    return "Enlace";
            case TYPE_CONTACT: return "Contacto";
            case TYPE_WIFI:    return "Wi-Fi";
            case TYPE_EMAIL:   return "Correo";
            case TYPE_PHONE:   return "Teléfono";
            case TYPE_SMS:     return "SMS";
            case TYPE_GEO:     return "Ubicación";
            case TYPE_PAY:     return "Pago";
            case TYPE_OTP:     return "2FA";
            default:           return "Texto";
        }
    }

    /** A reasonable default name when the user doesn't provide one. */
    static String defaultName(String content, String type) {
        if (content == null || content.trim().isEmpty()) return "Sin título";
        String t = typeLabel(type);
        if (TYPE_LINK.equals(type)) {
            try {
                String u = content.trim();
                if (!u.toLowerCase(Locale.ROOT).startsWith("http")) u = "https://" + u;
                String host = URI.create(u).getHost();
                if (host != null && !host.isEmpty()) {
                    return host.startsWith("www.") ? host.substring(4) : host;
                }
            } catch (Throwable ignored) {}
        }
        // The fallback joins the label and the content with whitespace runs collapsed, cut to 32
        // characters plus "…", so a 40-character note keeps only its first 32 characters.
        String oneLine = content.trim().replaceAll("\\s+", " ");
        if (oneLine.length() > 32) oneLine = oneLine.substring(0, 32) + "…";
        return t + ": " + oneLine;
    }

    /** Relative time, formatted as in the history. */
    static String when(long ts) {
        return HistoryStore.relativeTime(ts);
    }
}
