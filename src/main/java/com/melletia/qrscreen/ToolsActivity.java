/*
 * Builds a single settings screen entirely in code, with three cards: an editor for the owner's
 * name, email and phone, a contact list with an add form, and a button that starts an update
 * check. onCreate must call build() before loadOwner() and renderContacts(), because build()
 * creates the EditText fields and the contactsBox container that those two methods fill. Owner
 * data and contacts are read from and written to ProfileStore. Every change to the contact list is
 * followed by renderContacts(), which rebuilds the whole list from the store instead of patching
 * single rows.
 */
package com.melletia.qrscreen;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** Editor de "Mi información" (para crear QR de contacto), agenda de contactos y búsqueda de actualizaciones. */
public class ToolsActivity extends Activity {

    /**
     * Created by build() and read by loadOwner() and the save button, so they stay null until
     * build() has run.
     */
    private EditText ownerName, ownerEmail, ownerPhone;
    /**
     * Row container that renderContacts() empties and refills; it is null before build(), which
     * renderContacts() checks.
     */
    private LinearLayout contactsBox;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        setContentView(build());
        // Runs after setContentView(build()) because it writes into the EditTexts that build()
        // creates.
        loadOwner();
        renderContacts();
    }

    /**
     * Returns a full-screen FrameLayout holding a ScrollView whose only child is column c, and
     * every card is appended to that column in order.
     */
    private View build() {
        FrameLayout root = new FrameLayout(this);
        // The vertical gradient ends in Ui.BG, the same color given to the status and navigation
        // bars in onCreate.
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0xFF0A1220, Ui.BG }));

        ScrollView scroll = new ScrollView(this);
        // Stretches the column to at least the viewport height when the cards are shorter than the
        // screen.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        LinearLayout c = Ui.column(this);
        c.setPadding(Ui.px(this, 18), Ui.px(this, 10), Ui.px(this, 18), Ui.px(this, 32));
        // The column takes the full width and grows in height with its content, which is what
        // lets it scroll.
        scroll.addView(c, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Cabecera
        LinearLayout header = Ui.row(this);
        TextView back = Ui.bold(this, "‹", 22, Ui.TEXT);
        back.setGravity(Gravity.CENTER);
        back.setBackground(Ui.ripple(Ui.round(0xFF14203A, Ui.dp(this, 12)), 0x33FFFFFF));
        back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(Ui.px(this, 38), Ui.px(this, 38)));

        LinearLayout titles = Ui.column(this);
        titles.addView(Ui.bold(this, "Herramientas", 18, Ui.TEXT));
        LinearLayout.LayoutParams subP = Ui.matchWrap(); subP.topMargin = Ui.px(this, 1);
        titles.addView(Ui.text(this, "Tus datos, tus contactos y actualizaciones", 11.5f, Ui.TEXT_DIM), subP);
        // Width 0 with weight 1 gives the titles all the row width left over after the fixed 38dp
        // back button.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        tp.setMarginStart(Ui.px(this, 12));
        header.addView(titles, tp);
        c.addView(header, Ui.matchWrap());

        // ─── Mi información ───
        LinearLayout me = card();
        me.addView(Ui.bold(this, "Mi información", 14, Ui.TEXT));
        me.addView(Ui.text(this, "Se usa para crear tu tarjeta de contacto en un QR.", 10.5f, Ui.TEXT_DIM), smallTop(6));
        ownerName = field("Nombre y apellidos");
        ownerEmail = field("Correo electrónico");
        ownerPhone = field("Teléfono");
        addField(me, "Nombre", ownerName, 12);
        addField(me, "Email", ownerEmail, 10);
        addField(me, "Teléfono", ownerPhone, 10);
        TextView save = Ui.button(this, "Guardar mi información", 13);
        save.setOnClickListener(v -> {
            // Saves the trimmed text of all three fields without validation, so blank fields are
            // stored as empty strings.
            ProfileStore.setOwner(this, text(ownerName), text(ownerEmail), text(ownerPhone));
            Actions.toast(this, "Información guardada");
        });
        // WRAP_CONTENT on both axes keeps the button at its own size instead of stretching it to
        // the card width.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); sp.topMargin = Ui.px(this, 12);
        me.addView(save, sp);
        add(c, me, 16);

        // ─── Contactos ───
        LinearLayout contacts = card();
        contacts.addView(Ui.bold(this, "Contactos", 14, Ui.TEXT));
        contacts.addView(Ui.text(this, "Personas para las que creas códigos. Al crear un QR puedes rellenarlo con sus datos.", 10.5f, Ui.TEXT_DIM), smallTop(6));

        contactsBox = Ui.column(this);
        LinearLayout.LayoutParams cbp = Ui.matchWrap(); cbp.topMargin = Ui.px(this, 10);
        contacts.addView(contactsBox, cbp);

        // Añadir contacto
        LinearLayout add = Ui.column(this);
        LinearLayout.LayoutParams addP = Ui.matchWrap(); addP.topMargin = Ui.px(this, 12);
        EditText cn = field("Nombre");
        EditText ce = field("Email");
        EditText cp = field("Teléfono (opcional)");
        // With a null label, the last argument becomes the field's own top margin: 0 for the first
        // field and 8dp between the others.
        addField(add, null, cn, 0);
        addField(add, null, ce, 8);
        addField(add, null, cp, 8);
        TextView plus = Ui.button(this, "Añadir contacto", 13);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); pp.topMargin = Ui.px(this, 10);
        plus.setOnClickListener(v -> {
            // When addContact returns false, the inputs are left as typed so the user can complete
            // them; only on success are they cleared and the list redrawn.
            boolean ok = ProfileStore.addContact(this, text(cn), text(ce), text(cp));
            if (ok) {
                cn.setText(""); ce.setText(""); cp.setText("");
                renderContacts();
                Actions.toast(this, "Contacto añadido");
            } else {
                Actions.toast(this, "Escribe al menos nombre, email o teléfono");
            }
        });
        add.addView(plus, pp);
        contacts.addView(add, addP);
        add(c, contacts, 10);

        // ─── Actualizaciones ───
        LinearLayout upd = card();
        upd.addView(Ui.bold(this, "Actualizaciones", 14, Ui.TEXT));
        upd.addView(Ui.text(this, "Comprueba si hay una versión nueva en GitHub.", 10.5f, Ui.TEXT_DIM), smallTop(6));
        TextView check = Ui.button(this, "Buscar actualizaciones", 13);
        // Hands the update check to Updater.check, passing this activity and true.
        check.setOnClickListener(v -> Updater.check(this, true));
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); up.topMargin = Ui.px(this, 12);
        upd.addView(check, up);
        add(c, upd, 10);

        return root;
    }

    private void loadOwner() {
        ProfileStore.Person me = ProfileStore.owner(this);
        ownerName.setText(me.name);
        ownerEmail.setText(me.email);
        ownerPhone.setText(me.phone);
    }

    private void renderContacts() {
        // Guards against a call before build() has created the container.
        if (contactsBox == null) return;
        // Removes every row before reading the store again, so the rows shown always follow the
        // order of ProfileStore.contacts.
        contactsBox.removeAllViews();
        List<ProfileStore.Person> list = ProfileStore.contacts(this);
        // An empty list shows a single placeholder line instead of rows.
        if (list.isEmpty()) {
            TextView empty = Ui.text(this, "Todavía no hay contactos.", 12, Ui.TEXT_DIM);
            contactsBox.addView(empty, Ui.matchWrap());
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            ProfileStore.Person p = list.get(i);
            LinearLayout row = Ui.row(this);
            row.setPadding(Ui.px(this, 10), Ui.px(this, 9), Ui.px(this, 10), Ui.px(this, 9));
            // Math.max keeps the border at least 1 px even on a screen where 1dp would round down
            // to 0.
            row.setBackground(Ui.round(0xFF0B1120, Ui.dp(this, 12), 0xFF1D2A42, Math.max(1, Ui.px(this, 1))));

            LinearLayout info = Ui.column(this);
            info.addView(Ui.bold(this, p.label(), 12.5f, Ui.TEXT));
            // Contacts whose details string is empty get only their label line.
            String d = ProfileStore.details(p);
            if (!d.isEmpty()) {
                TextView detail = Ui.text(this, d, 10.5f, Ui.TEXT_DIM);
                LinearLayout.LayoutParams detailP = Ui.matchWrap(); detailP.topMargin = Ui.px(this, 1);
                info.addView(detail, detailP);
            }
            row.addView(info, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

            TextView del = Ui.bold(this, "✕", 13, Ui.DANGER);
            del.setGravity(Gravity.CENTER);
            del.setBackground(Ui.ripple(Ui.round(Color.TRANSPARENT, Ui.dp(this, 14)), 0x33FFFFFF));
            // The delete listener captures this row's position. Since the list is re-rendered
            // right after each removal, indices match the stored order again; with three contacts,
            // deleting index 1 leaves two rows rebuilt as indices 0 and 1.
            final int idx = i;
            del.setOnClickListener(v -> { ProfileStore.removeContact(this, idx); renderContacts(); });
            row.addView(del, new LinearLayout.LayoutParams(Ui.px(this, 30), Ui.px(this, 30)));

            LinearLayout.LayoutParams rp = Ui.matchWrap(); rp.topMargin = Ui.px(this, 6);
            contactsBox.addView(row, rp);
        }
    }

    // ───────── helpers de UI ─────────

    private LinearLayout card() {
        // Each card is a padded vertical column on a rounded, bordered background, and the
        // sections add their content to it.
        LinearLayout l = Ui.column(this);
        l.setPadding(Ui.px(this, 16), Ui.px(this, 14), Ui.px(this, 16), Ui.px(this, 14));
        l.setBackground(Ui.round(0xFF0D1524, Ui.dp(this, 18), 0xFF1B2740, Math.max(1, Ui.px(this, 1))));
        return l;
    }

    /**
     * Single-line input with a hint, so Enter does not insert line breaks into names, emails or
     * phones.
     */
    private EditText field(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextSize(14);
        e.setTextColor(Ui.TEXT);
        e.setHintTextColor(0xFF66758B);
        e.setBackground(Ui.round(0xFF0A1120, Ui.dp(this, 12), 0xFF223350, Math.max(1, Ui.px(this, 1))));
        e.setPadding(Ui.px(this, 12), Ui.px(this, 10), Ui.px(this, 12), Ui.px(this, 10));
        e.setSingleLine(true);
        return e;
    }

    /**
     * With a label, the caption gets topDpLabel as its top margin and the field sits 4dp below it;
     * for example addField(me, "Nombre", ownerName, 12) gives 12dp above the caption and 4dp above
     * the field.
     */
    private void addField(LinearLayout parent, String label, EditText e, float topDpLabel) {
        if (label != null) {
            TextView l = Ui.text(this, label, 10.5f, Ui.TEXT_DIM);
            LinearLayout.LayoutParams lp = Ui.matchWrap();
            // A topDpLabel of 0 or less falls back to 8dp above the caption.
            lp.topMargin = Ui.px(this, topDpLabel > 0 ? topDpLabel : 8);
            parent.addView(l, lp);
        }
        LinearLayout.LayoutParams ep = Ui.matchWrap();
        ep.topMargin = Ui.px(this, label != null ? 4 : topDpLabel);
        parent.addView(e, ep);
    }

    /**
     * Fresh full-width LayoutParams with the given top margin in dp.
     */
    private LinearLayout.LayoutParams smallTop(float dpTop) {
        LinearLayout.LayoutParams p = Ui.matchWrap(); p.topMargin = Ui.px(this, dpTop); return p;
    }
    /**
     * Appends v to column c with a full-width, wrap-height layout and a top margin of dpTop.
     */
    private void add(LinearLayout c, View v, float dpTop) {
        LinearLayout.LayoutParams p = Ui.matchWrap(); p.topMargin = Ui.px(this, dpTop); c.addView(v, p);
    }
    /**
     * Trims surrounding whitespace, so "  x  " becomes "x" and whitespace-only input becomes an
     * empty string.
     */
    private String text(EditText e) { return e.getText().toString().trim(); }
}
