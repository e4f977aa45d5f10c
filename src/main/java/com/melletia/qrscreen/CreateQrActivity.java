/*
 * Builds a QR code from typed content, an optional name and notes, shows a live preview, and saves
 * it through QrStore before returning to GalleryActivity. The whole layout is made in code by
 * build(), which keeps references to the inputs, preview and buttons that updatePreview and save
 * read later. Edits to the content and name fields go through Watcher to scheduleUpdate, which
 * debounces rendering on the activity's handler. onDestroy empties that handler so no pending
 * render runs after the screen is gone. The owner profile and saved contacts from ProfileStore can
 * prefill the form with a vCard.
 */
package com.melletia.qrscreen;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Creador de QR con nombre, contenido, vista previa en vivo y guardado en la galería. */
public class CreateQrActivity extends Activity {

    /**
     * Carries only the debounced preview render, which is why scheduleUpdate and onDestroy can
     * clear every callback and message on it with a null token.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private EditText nameInput;
    private EditText infoInput;
    private EditText contentInput;
    private ImageView preview;
    private TextView previewHint;
    private TextView typeChip;
    private TextView saveButton;
    private TextView copyButton;
    private ScrollView scroll;
    /**
     * Set after a successful save so that a second tap before finish() takes effect cannot store a
     * duplicate code.
     */
    private boolean saved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        // Redimensiona la ventana al abrir el teclado.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(build());
        // Runs once after build() has assigned every field, so the empty starting form shows the
        // hint and dimmed buttons.
        updatePreview();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending 160 ms preview render so it cannot run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private View build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.rgb(10, 18, 32), Ui.BG}));

        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);

        LinearLayout column = Ui.column(this);
        column.setPadding(Ui.px(this, 18), Ui.px(this, 10), Ui.px(this, 18), Ui.px(this, 30));
        scroll.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        column.addView(buildHeader(), Ui.matchWrap());

        LinearLayout contentCard = card();
        contentCard.addView(label("Contenido o enlace"));
        // Four minimum lines make this a multi-line field (up to seven lines) in input().
        contentInput = input("https://… o WIFI:S:…;T:WPA;P:…;;", 4);
        LinearLayout.LayoutParams textParams = Ui.matchWrap();
        textParams.topMargin = Ui.px(this, 8);
        contentCard.addView(contentInput, textParams);
        typeChip = Ui.bold(this, "Texto", 10.5f, Ui.ACCENT);
        typeChip.setPadding(Ui.px(this, 9), Ui.px(this, 4), Ui.px(this, 9), Ui.px(this, 4));
        typeChip.setBackground(Ui.round(0x1f34d399, Ui.dp(this, 20)));
        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        chipParams.topMargin = Ui.px(this, 10);
        contentCard.addView(typeChip, chipParams);
        add(column, contentCard, 16);

        // May return a hidden placeholder when there is no one to fill from, so it can be added
        // unconditionally.
        View fillFrom = buildFillFromCard();
        add(column, fillFrom, 10);

        LinearLayout nameCard = card();
        nameCard.addView(label("Nombre (opcional)"));
        nameInput = input("Mi enlace, Wi-Fi de casa, tarjeta…", 1);
        LinearLayout.LayoutParams nameParams = Ui.matchWrap();
        nameParams.topMargin = Ui.px(this, 8);
        nameCard.addView(nameInput, nameParams);
        TextView nameHint = Ui.text(this, "Si lo dejas vacío se usa el dominio o el propio texto.", 10.5f, Ui.TEXT_DIM);
        LinearLayout.LayoutParams hintParams = Ui.matchWrap();
        hintParams.topMargin = Ui.px(this, 8);
        nameCard.addView(nameHint, hintParams);
        TextView infoLabel = label("Información (opcional)");
        LinearLayout.LayoutParams infoLabelParams = Ui.matchWrap();
        infoLabelParams.topMargin = Ui.px(this, 14);
        nameCard.addView(infoLabel, infoLabelParams);
        infoInput = input("Para qué es, dónde va, notas…", 2);
        LinearLayout.LayoutParams infoParams = Ui.matchWrap();
        infoParams.topMargin = Ui.px(this, 8);
        nameCard.addView(infoInput, infoParams);
        add(column, nameCard, 10);

        LinearLayout previewCard = card();
        previewCard.addView(label("Vista previa"));
        FrameLayout previewFrame = new FrameLayout(this);
        previewFrame.setBackground(Ui.round(0xfff6f2e9, Ui.dp(this, 18)));
        int box = Ui.px(this, 236);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(box, box);
        previewParams.topMargin = Ui.px(this, 10);
        previewParams.gravity = Gravity.CENTER_HORIZONTAL;
        preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = Ui.px(this, 12);
        preview.setPadding(pad, pad, pad, pad);
        previewFrame.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        previewHint = Ui.text(this, "Escribe algo y el código aparece aquí.", 11.5f, Color.rgb(122, 135, 152));
        previewHint.setGravity(Gravity.CENTER);
        previewHint.setLineSpacing(Ui.dp(this, 2), 1f);
        FrameLayout.LayoutParams hintOver = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
        hintOver.setMargins(Ui.px(this, 18), 0, Ui.px(this, 18), 0);
        previewFrame.addView(previewHint, hintOver);
        previewCard.addView(previewFrame, previewParams);
        TextView pngNote = Ui.text(this, "Este QR es un PNG limpio, listo para imprimir o compartir.", 10.5f, Ui.TEXT_DIM);
        pngNote.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams noteParams = Ui.matchWrap();
        noteParams.topMargin = Ui.px(this, 10);
        previewCard.addView(pngNote, noteParams);
        add(column, previewCard, 10);

        saveButton = Ui.button(this, "Guardar en mis QR", 15f);
        // Only save() stores anything; the dimmed alpha set by updatePreview does not disable this
        // button, so save re-checks the content itself.
        saveButton.setOnClickListener(v -> save());
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.px(this, 52));
        saveParams.topMargin = Ui.px(this, 16);
        column.addView(saveButton, saveParams);

        copyButton = Ui.ghostButton(this, "Copiar contenido", 13f, Ui.TEXT);
        copyButton.setOnClickListener(v -> {
            // The copy action uses the same trimmed content as the preview and refuses empty text
            // with a toast.
            String data = contentInput.getText().toString().trim();
            if (data.isEmpty()) {
                Actions.toast(this, "Escribe el contenido del QR");
            } else {
                Actions.copy(this, data);
            }
        });
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        copyParams.topMargin = Ui.px(this, 8);
        column.addView(copyButton, copyParams);

        TextView privacy = Ui.text(this, "Se guarda solo en este teléfono. Sin cuenta.", 10.5f, Ui.TEXT_DIM);
        privacy.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams privacyParams = Ui.matchWrap();
        privacyParams.topMargin = Ui.px(this, 14);
        column.addView(privacy, privacyParams);

        // Only the content and name fields schedule a re-render; edits to the info field never do.
        contentInput.addTextChangedListener(new Watcher(this::scheduleUpdate));
        nameInput.addTextChangedListener(new Watcher(this::scheduleUpdate));
        return root;
    }

    /** Plantilla de persona antes de escribir: tú y los contactos que ya tengas. */
    private View buildFillFromCard() {
        List<ProfileStore.Person> people = new ArrayList<>();
        // The owner goes first when not empty, which is what lets the loop below label index 0 as
        // "Mi tarjeta".
        ProfileStore.Person owner = ProfileStore.owner(this);
        if (!owner.isEmpty()) {
            people.add(owner);
        }
        people.addAll(ProfileStore.contacts(this));
        // With neither owner nor contacts, a GONE view takes the card's place so the column layout
        // stays unchanged.
        if (people.isEmpty()) {
            View empty = new View(this);
            empty.setVisibility(View.GONE);
            return empty;
        }
        LinearLayout card = card();
        card.addView(label("Rellenar con"));
        TextView tip = Ui.text(this, "Crea un contacto con nombre, email y teléfono.", 10.5f, Ui.TEXT_DIM);
        LinearLayout.LayoutParams tipParams = Ui.matchWrap();
        tipParams.topMargin = Ui.px(this, 4);
        card.addView(tip, tipParams);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        LinearLayout row = Ui.row(this);
        for (int i = 0; i < people.size(); i++) {
            ProfileStore.Person person = people.get(i);
            // With a non-empty owner, the first chip reads "Mi tarjeta" and the rest use
            // person.label(). Without one, index 0 is a contact and keeps its own label.
            TextView chip = Ui.bold(this, i == 0 && !owner.isEmpty() ? "Mi tarjeta" : person.label(),
                    11f, Ui.ACCENT);
            chip.setPadding(Ui.px(this, 12), Ui.px(this, 7), Ui.px(this, 12), Ui.px(this, 7));
            chip.setBackground(Ui.ripple(Ui.round(0x1f34d399, Ui.dp(this, 20)), 0x44ffffff));
            // Each listener captures the person from its own iteration, so every chip fills from
            // its own entry.
            chip.setOnClickListener(v -> fillFrom(person));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            params.setMarginEnd(Ui.px(this, 8));
            row.addView(chip, params);
        }
        scroll.addView(row, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        LinearLayout.LayoutParams scrollParams = Ui.matchWrap();
        scrollParams.topMargin = Ui.px(this, 10);
        card.addView(scroll, scrollParams);
        return card;
    }

    private void fillFrom(ProfileStore.Person person) {
        // setText on the content and name fields fires their watchers, so the vCard preview
        // renders through the normal debounce.
        contentInput.setText(ProfileStore.vcard(person));
        // An empty stored name falls back to the person's label so the saved code still gets a
        // title.
        nameInput.setText(person.name.isEmpty() ? person.label() : person.name);
        infoInput.setText("Contacto: " + ProfileStore.details(person));
        Actions.toast(this, "Datos copiados al formulario");
    }

    private View buildHeader() {
        LinearLayout row = Ui.row(this);
        TextView back = Ui.bold(this, "‹", 22f, Ui.TEXT);
        back.setGravity(Gravity.CENTER);
        back.setBackground(Ui.ripple(Ui.round(0xff14203a, Ui.dp(this, 12)), 0x33ffffff));
        back.setOnClickListener(v -> finish());
        row.addView(back, new LinearLayout.LayoutParams(Ui.px(this, 38), Ui.px(this, 38)));

        LinearLayout titles = Ui.column(this);
        titles.addView(Ui.bold(this, "Crear QR", 18f, Ui.TEXT));
        LinearLayout.LayoutParams subtitleParams = Ui.matchWrap();
        subtitleParams.topMargin = Ui.px(this, 1);
        titles.addView(Ui.text(this, "Nombre, contenido y vista previa", 11.5f, Ui.TEXT_DIM), subtitleParams);
        LinearLayout.LayoutParams titlesParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        titlesParams.setMarginStart(Ui.px(this, 12));
        row.addView(titles, titlesParams);
        return row;
    }

    private LinearLayout card() {
        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.px(this, 16), Ui.px(this, 14), Ui.px(this, 16), Ui.px(this, 14));
        // The border width is at least 1 so it stays visible on low-density screens.
        card.setBackground(Ui.round(0xff0d1524, Ui.dp(this, 18), 0xff1b2740, Math.max(1, Ui.px(this, 1))));
        return card;
    }

    private TextView label(String text) {
        return Ui.bold(this, text, 11.5f, Color.rgb(168, 182, 201));
    }

    private EditText input(String hint, int minLines) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setTextSize(14);
        edit.setTextColor(Ui.TEXT);
        edit.setHintTextColor(Color.rgb(102, 117, 139));
        edit.setBackground(Ui.round(0xff0a1120, Ui.dp(this, 12), 0xff223350, Math.max(1, Ui.px(this, 1))));
        edit.setPadding(Ui.px(this, 12), Ui.px(this, 10), Ui.px(this, 12), Ui.px(this, 10));
        edit.setMinLines(minLines);
        // Single-line fields are capped at one line, multi-line fields at seven. The multi-line
        // input type with sentence capitalisation is applied only to fields of two or more lines.
        edit.setMaxLines(minLines > 1 ? 7 : 1);
        edit.setGravity(Gravity.TOP | Gravity.START);
        if (minLines > 1) {
            edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        return edit;
    }

    private void add(LinearLayout column, View view, float topDp) {
        LinearLayout.LayoutParams params = Ui.matchWrap();
        // topDp is converted the same way as every other margin, so callers pass
        // density-independent values such as 10 or 16.
        params.topMargin = Ui.px(this, topDp);
        column.addView(view, params);
    }

    /** Recalcula el QR con un pequeño retardo para no generar en cada tecla. */
    private void scheduleUpdate() {
        // Each keystroke cancels the previous pending render, so typing keys 100 ms apart renders
        // only once, 160 ms after the last one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::updatePreview, 160);
    }

    private void updatePreview() {
        // Skips work if a late callback arrives while finishing or before build() has created the
        // inputs.
        if (isFinishing() || contentInput == null) {
            return;
        }
        String data = contentInput.getText().toString().trim();
        String type = QrStore.detectType(data);
        // detectType runs on the trimmed text; empty content always shows "Texto" whatever
        // detectType returns.
        typeChip.setText(data.isEmpty() ? "Texto" : QrStore.typeLabel(type));
        if (data.isEmpty()) {
            // Empty content clears the image, restores the hint and dims both buttons.
            preview.setImageDrawable(null);
            previewHint.setVisibility(View.VISIBLE);
            previewHint.setText("Escribe algo y el código aparece aquí.");
            saveButton.setAlpha(0.55f);
            copyButton.setAlpha(0.55f);
            return;
        }
        // The argument 620 matches the one save uses, so a code that previews also passes save's
        // check; null is treated as content too long for a QR.
        Bitmap bitmap = QrRenderer.create(data, 620);
        if (bitmap == null) {
            preview.setImageDrawable(null);
            previewHint.setVisibility(View.VISIBLE);
            previewHint.setText("El contenido es demasiado largo para un QR. Acórtalo un poco.");
            saveButton.setAlpha(0.55f);
        } else {
            preview.setImageBitmap(bitmap);
            previewHint.setVisibility(View.GONE);
            saveButton.setAlpha(1f);
        }
        // Copying stays fully visible even when the text is too long for a QR, since the raw text
        // can still be copied.
        copyButton.setAlpha(1f);
    }

    private void save() {
        // A second tap after a successful save does nothing.
        if (saved) {
            return;
        }
        String data = contentInput.getText().toString().trim();
        if (data.isEmpty()) {
            Actions.toast(this, "Escribe el contenido del QR");
            contentInput.requestFocus();
            return;
        }
        // Renders again instead of trusting the preview, because the preview may lag the text by
        // the debounce delay.
        if (QrRenderer.create(data, 620) == null) {
            Actions.toast(this, "El contenido es demasiado largo");
            return;
        }
        String name = nameInput.getText().toString().trim();
        String info = infoInput.getText().toString().trim();
        // A null result from QrStore.add is reported to the user as the 200-code limit, and the
        // form stays open.
        if (QrStore.add(this, name, data, QrStore.detectType(data), info) == null) {
            Actions.toast(this, "Límite de 200 códigos: borra alguno en Mis códigos");
            return;
        }
        saved = true;
        Actions.toast(this, "Guardado en Mis códigos");
        // CLEAR_TOP with SINGLE_TOP reuses a GalleryActivity already on the back stack and removes
        // the screens above it, instead of stacking a new gallery.
        startActivity(new Intent(this, GalleryActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /** Watcher mínimo: sólo reacciona a afterTextChanged. */
    private static final class Watcher implements TextWatcher {
        /**
         * Runs once per edit, from afterTextChanged only, after the Editable already holds the new
         * text.
         */
        private final Runnable action;

        Watcher(Runnable action) {
            this.action = action;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            action.run();
        }
    }
}
