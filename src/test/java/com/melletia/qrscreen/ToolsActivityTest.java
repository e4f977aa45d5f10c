/*
 * Drives ToolsActivity through its fields, found by hint, and its buttons, found by their text.
 * The tests save the owner's details, add a contact, refuse a blank one and remove a contact with
 * its ✕ button. Opening a second activity in the same test shows what was kept in storage rather
 * than what the first view still holds.
 */
package com.melletia.qrscreen;

import static com.melletia.qrscreen.Screens.click;
import static com.melletia.qrscreen.Screens.input;
import static com.melletia.qrscreen.Screens.shows;
import static com.melletia.qrscreen.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {

    private View open() {
        // setup drives the activity to resumed and visible. The decor view is returned so that
        // Screens searches the whole window.
        return Robolectric.buildActivity(ToolsActivity.class).setup().get().getWindow().getDecorView();
    }

    @Test
    public void ownerIsSavedAndShownAgainOnANewStart() {
        View root = open();
        // The name is padded with spaces and must come back trimmed. The phone field was never
        // filled, so it reads back empty.
        input(root, "Nombre y apellidos").setText("  Lucía Gómez ");
        input(root, "Correo electrónico").setText("lucia@ejemplo.es");
        click(root, "Guardar mi información");
        assertEquals("Información guardada", ShadowToast.getTextOfLatestToast());

        View again = open();
        assertEquals("Lucía Gómez", input(again, "Nombre y apellidos").getText().toString());
        assertEquals("lucia@ejemplo.es", input(again, "Correo electrónico").getText().toString());
        assertEquals("", input(again, "Teléfono").getText().toString());
    }

    @Test
    public void contactIsAddedRefusedWhenBlankAndRemoved() {
        View root = open();
        assertTrue(shows(root, "Todavía no hay contactos."));

        // A name made only of spaces, with email and phone empty, counts as blank. The add is
        // refused with a toast and the list keeps its empty-state text.
        input(root, "Nombre").setText("   ");
        click(root, "Añadir contacto");
        assertEquals("Escribe al menos nombre, email o teléfono", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(root, "Todavía no hay contactos."));

        // The name field still holds only spaces, but with an email the contact is accepted and
        // labelled by its email. Its details row joins email and phone with " · ", and the fields
        // are cleared after adding.
        input(root, "Email").setText("pablo@ejemplo.es");
        input(root, "Teléfono (opcional)").setText("600 222 333");
        click(root, "Añadir contacto");
        assertEquals("Contacto añadido", ShadowToast.getTextOfLatestToast());
        assertTrue("labelled by email when nameless", shows(root, "pablo@ejemplo.es"));
        assertTrue(shows(root, "pablo@ejemplo.es · 600 222 333"));
        assertEquals("", input(root, "Email").getText().toString());
        assertTrue(shows(open(), "pablo@ejemplo.es"));

        ((View) text(root, "✕")).performClick();
        assertFalse(shows(root, "pablo@ejemplo.es"));
        assertTrue(shows(root, "Todavía no hay contactos."));
        assertTrue(ProfileStore.contacts(root.getContext()).isEmpty());
    }
}
