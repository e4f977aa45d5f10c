/*
 * Checks the stores directly against the Robolectric application, without any screen. It covers
 * HistoryStore's relative-time text, its format labels and its cap on history entries;
 * ProfileStore's person labels, details and vCard text, and the order and removal of contacts; and
 * QrStore's limit on saved codes. The counts asserted here assume that each test begins with empty
 * stores.
 */
package com.melletia.qrscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the screens: relative times and labels, people, the saved codes' limits. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    /**
     * Durations in milliseconds: HOUR is 3,600,000 and DAY is 86,400,000.
     */
    private static final long MIN = 60_000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void relativeTimeSteps() {
        // Each offset lies one second past a step, so the few milliseconds between now and the
        // call cannot push it below. For example, 5 min + 1 s must read "hace 5 min", and 59 s,
        // still under a minute, reads "ahora". Thirty hours reads "ayer". Forty days falls back to
        // a date made of the day, a month word and a four-digit year.
        long now = System.currentTimeMillis();
        assertEquals("ahora", HistoryStore.relativeTime(now - 59_000));
        assertEquals("hace 5 min", HistoryStore.relativeTime(now - 5 * MIN - 1000));
        assertEquals("hace 3 h", HistoryStore.relativeTime(now - 3 * HOUR - 1000));
        assertEquals("ayer", HistoryStore.relativeTime(now - 30 * HOUR));
        assertEquals("hace 4 días", HistoryStore.relativeTime(now - 4 * DAY - 1000));
        assertTrue(HistoryStore.relativeTime(now - 40 * DAY).matches("\\d{1,2} \\S+ \\d{4}"));
    }

    @Test
    public void formatLabels() {
        // Only "QR_CODE" has its own label. Null and every other format, such as EAN_13, share the
        // generic one.
        assertEquals("Código QR", HistoryStore.formatLabel("QR_CODE"));
        assertEquals("Código", HistoryStore.formatLabel(null));
        assertEquals("Código", HistoryStore.formatLabel("EAN_13"));
    }

    @Test
    public void historyKeepsTheNewestTwoHundred() {
        // The loop adds 201 entries, 0 to 200. The list keeps the newest 200 with the newest
        // first, so "lectura 0" is the one dropped. Adding empty content afterwards leaves the
        // head unchanged, so empty reads are not recorded.
        for (int i = 0; i <= 200; i++) HistoryStore.add(context, "lectura " + i, "QR_CODE");
        List<HistoryStore.Entry> all = HistoryStore.list(context);
        assertEquals(200, all.size());
        assertEquals("lectura 200", all.get(0).content);
        assertEquals("lectura 1", all.get(199).content);
        HistoryStore.add(context, "", "QR_CODE");
        assertEquals("lectura 200", HistoryStore.list(context).get(0).content);
    }

    @Test
    public void personLabelDetailsAndVcard() {
        // The fields are trimmed and blanks count as absent, so the label falls back to the phone
        // number. Details lists only email and phone, so a person with only a name has empty
        // details. The vCard holds a line only for each field that is present.
        ProfileStore.Person phoneOnly = new ProfileStore.Person(null, " ", " 600 1 ");
        assertEquals("600 1", phoneOnly.label());
        assertEquals("600 1", ProfileStore.details(phoneOnly));
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nTEL:600 1\nEND:VCARD", ProfileStore.vcard(phoneOnly));
        ProfileStore.Person emailOnly = new ProfileStore.Person("", "a@b.es", "");
        assertEquals("a@b.es", emailOnly.label());
        assertEquals("a@b.es", ProfileStore.details(emailOnly));
        assertEquals("", ProfileStore.details(new ProfileStore.Person("Ana", "", "")));
        // Whitespace and null both count as absent, so this person is empty.
        assertTrue(new ProfileStore.Person(" ", null, "").isEmpty());
        // The semicolon and comma in the name are escaped with backslashes in FN. detectType still
        // recognises the card as a contact.
        String card = ProfileStore.vcard(new ProfileStore.Person("Ruiz; Ana, Dra.", "", ""));
        assertTrue(card.contains("FN:Ruiz\\; Ana\\, Dra.\n"));
        assertEquals(QrStore.TYPE_CONTACT, QrStore.detectType(card));
    }

    @Test
    public void contactsKeepTheirOrderAndRemoveByIndex() {
        // Removing index 1 takes out the second contact added, "B", and the rest keep their
        // insertion order. Adding contacts leaves the owner unset.
        ProfileStore.addContact(context, "A", "", "");
        ProfileStore.addContact(context, "B", "", "");
        ProfileStore.addContact(context, "C", "", "");
        ProfileStore.removeContact(context, 1);
        List<ProfileStore.Person> left = ProfileStore.contacts(context);
        assertEquals(2, left.size());
        assertEquals("A", left.get(0).name);
        assertEquals("C", left.get(1).name);
        assertTrue("the owner is apart from the contacts", ProfileStore.owner(context).isEmpty());
    }

    @Test
    public void savedCodesStopAtTwoHundred() {
        // Each of the first 200 adds returns an entry. The 201st returns null and is refused
        // rather than evicting an old code. The list is newest first, and a code saved with an
        // empty name is named after its type and content, for example "Texto: nota 199".
        for (int i = 0; i < 200; i++) assertNotNull(QrStore.add(context, "", "nota " + i, QrStore.TYPE_TEXT, null));
        assertNull(QrStore.add(context, "", "una más", QrStore.TYPE_TEXT, null));
        List<QrStore.Entry> all = QrStore.list(context);
        assertEquals(200, all.size());
        assertEquals("nota 199", all.get(0).content);
        assertEquals("Texto: nota 199", all.get(0).name);
    }
}
