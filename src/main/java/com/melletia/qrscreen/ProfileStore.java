/*
 * Keeps the owner's card and the saved contacts as JSON in the preferences that HistoryStore.prefs
 * returns, each under its own key, and turns a Person into the texts the screens show and the
 * vCard that fills a contact QR code. Like QrStore it caches nothing: each call reads the stored
 * JSON again.
 */
package com.melletia.qrscreen;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** "Mi información" y la agenda de contactos. */
final class ProfileStore {

    private static final String KEY_OWNER = "owner_v1";
    private static final String KEY_CONTACTS = "contacts_v1";

    private ProfileStore() {}

    /** A name, email and phone, each trimmed and never null. */
    static final class Person {
        final String name;
        final String email;
        final String phone;

        Person(String name, String email, String phone) {
            this.name = clean(name);
            this.email = clean(email);
            this.phone = clean(phone);
        }

        /** The name, else the email, else the phone. */
        String label() {
            if (!name.isEmpty()) return name;
            return !email.isEmpty() ? email : phone;
        }

        boolean isEmpty() {
            return name.isEmpty() && email.isEmpty() && phone.isEmpty();
        }

        private JSONObject toJson() throws Exception {
            return new JSONObject().put("name", name).put("email", email).put("phone", phone);
        }

        private static Person fromJson(JSONObject o) {
            return new Person(o.optString("name", ""), o.optString("email", ""), o.optString("phone", ""));
        }
    }

    static Person owner(Context context) {
        try {
            return Person.fromJson(new JSONObject(HistoryStore.prefs(context).getString(KEY_OWNER, "{}")));
        } catch (Throwable t) {
            return new Person("", "", "");
        }
    }

    static void setOwner(Context context, String name, String email, String phone) {
        try {
            HistoryStore.prefs(context).edit()
                    .putString(KEY_OWNER, new Person(name, email, phone).toJson().toString()).apply();
        } catch (Throwable ignored) {}
    }

    static List<Person> contacts(Context context) {
        List<Person> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(HistoryStore.prefs(context).getString(KEY_CONTACTS, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(Person.fromJson(o));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** Appends a contact; false, and nothing stored, when all three fields are blank. */
    static boolean addContact(Context context, String name, String email, String phone) {
        Person p = new Person(name, email, phone);
        if (p.isEmpty()) return false;
        List<Person> all = contacts(context);
        all.add(p);
        saveContacts(context, all);
        return true;
    }

    static void removeContact(Context context, int index) {
        List<Person> all = contacts(context);
        if (index < 0 || index >= all.size()) return;
        all.remove(index);
        saveContacts(context, all);
    }

    private static void saveContacts(Context context, List<Person> all) {
        JSONArray arr = new JSONArray();
        try {
            for (Person p : all) arr.put(p.toJson());
        } catch (Throwable ignored) {}
        HistoryStore.prefs(context).edit().putString(KEY_CONTACTS, arr.toString()).apply();
    }

    /** The non-blank email and phone joined, "" when there are none. */
    static String details(Person p) {
        if (p.email.isEmpty()) return p.phone;
        return p.phone.isEmpty() ? p.email : p.email + " · " + p.phone;
    }

    /** A vCard 3.0 with FN, EMAIL and TEL for the fields present. */
    static String vcard(Person p) {
        StringBuilder sb = new StringBuilder("BEGIN:VCARD\nVERSION:3.0\n");
        if (!p.name.isEmpty()) sb.append("FN:").append(escape(p.name)).append('\n');
        if (!p.email.isEmpty()) sb.append("EMAIL:").append(escape(p.email)).append('\n');
        if (!p.phone.isEmpty()) sb.append("TEL:").append(escape(p.phone)).append('\n');
        return sb.append("END:VCARD").toString();
    }

    /** vCard text values escape backslashes, commas and semicolons. */
    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;");
    }

    private static String clean(String s) {
        return s == null ? "" : s.trim();
    }
}
