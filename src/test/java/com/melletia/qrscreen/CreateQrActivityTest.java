/*
 * Drives CreateQrActivity under Robolectric, finding fields by their hint text and buttons by
 * their label through the Screens helpers. Typing shows the detected type and a preview whose
 * decoded content matches the text. Saving trims the content, derives a name, stores one entry and
 * moves on to GalleryActivity. Blank content is refused with a toast, and tapping a stored contact
 * fills content, name and info. Each test builds a fresh activity with open().
 */
package com.melletia.qrscreen;

import static com.melletia.qrscreen.Screens.click;
import static com.melletia.qrscreen.Screens.input;
import static com.melletia.qrscreen.Screens.qrShown;
import static com.melletia.qrscreen.Screens.settle;
import static com.melletia.qrscreen.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateQrActivityTest {
    /**
     * The hint of the content field, which is how every test finds that field.
     */
    private static final String CONTENT_HINT = "https://… o WIFI:S:…;T:WPA;P:…;;";

    private CreateQrActivity open() {
        // setup() runs create, start and resume, so the view tree exists before the test looks for
        // views.
        return Robolectric.buildActivity(CreateQrActivity.class).setup().get();
    }

    @Test
    public void typingShowsTheTypeAndALivePreview() {
        CreateQrActivity a = open();
        View root = a.getWindow().getDecorView();
        assertTrue(shows(root, "Escribe algo y el código aparece aquí."));
        input(root, CONTENT_HINT).setText("WIFI:S:Casa;T:WPA;P:clave;;");
        // The preview is read only after settle(200), not right after setText.
        settle(200);
        assertTrue(shows(root, "Wi-Fi"));
        assertEquals("WIFI:S:Casa;T:WPA;P:clave;;", qrShown(root));
    }

    @Test
    public void savingPutsTheCodeInMisCodigos() {
        CreateQrActivity a = open();
        View root = a.getWindow().getDecorView();
        // The surrounding spaces check that the stored content is trimmed.
        input(root, CONTENT_HINT).setText("  https://www.ejemplo.es/menu ");
        input(root, "Para qué es, dónde va, notas…").setText("Carta del bar");
        click(root, "Guardar en mis QR");
        List<QrStore.Entry> saved = QrStore.list(a);
        assertEquals(1, saved.size());
        assertEquals("https://www.ejemplo.es/menu", saved.get(0).content);
        assertEquals("ejemplo.es", saved.get(0).name);
        assertEquals(QrStore.TYPE_LINK, saved.get(0).type);
        assertEquals("Carta del bar", saved.get(0).info);
        // A save starts the gallery and finishes this screen; both are checked before the second
        // tap.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // A tap after the activity is finishing adds nothing, so the list stays at one entry.
        click(root, "Guardar en mis QR");
        assertEquals("a second tap stores nothing", 1, QrStore.list(a).size());
    }

    @Test
    public void emptyContentIsRefused() {
        CreateQrActivity a = open();
        View root = a.getWindow().getDecorView();
        // Whitespace alone counts as empty content.
        input(root, CONTENT_HINT).setText("   ");
        click(root, "Guardar en mis QR");
        assertEquals("Escribe el contenido del QR", ShadowToast.getTextOfLatestToast());
        assertTrue(QrStore.list(a).isEmpty());
        assertFalse(a.isFinishing());
        // qrShown returns null, so no code preview is drawn for blank content.
        assertNull(qrShown(root));
    }

    @Test
    public void fillsTheFormFromAContact() {
        // The contact is added through the application context before the activity is built, so it
        // is already listed when the screen opens and can be tapped by name.
        ProfileStore.addContact(RuntimeEnvironment.getApplication(), "Ana Ruiz", "ana@ejemplo.es", "+34 600 111 222");
        CreateQrActivity a = open();
        View root = a.getWindow().getDecorView();
        click(root, "Ana Ruiz");
        settle(200);
        String vcard = input(root, CONTENT_HINT).getText().toString();
        // The filled text must be classified by detectType as a contact, and it must carry the FN
        // and TEL lines.
        assertEquals(QrStore.TYPE_CONTACT, QrStore.detectType(vcard));
        assertTrue(vcard.contains("FN:Ana Ruiz") && vcard.contains("TEL:+34 600 111 222"));
        assertEquals("Ana Ruiz", input(root, "Mi enlace, Wi-Fi de casa, tarjeta…").getText().toString());
        // The info line joins the email and the phone with " · " after "Contacto: ".
        assertEquals("Contacto: ana@ejemplo.es · +34 600 111 222",
                input(root, "Para qué es, dónde va, notas…").getText().toString());
        assertTrue(shows(root, "Contacto"));
        assertEquals(vcard, qrShown(root));
    }
}
