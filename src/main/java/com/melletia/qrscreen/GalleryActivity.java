/*
 * Shows the saved QR entries as a two-column grid of cards and opens a bottom sheet with actions
 * for the one that is tapped. The layout is built in code once in onCreate, and reload() refills
 * the shared items list from QrStore.list and refreshes the count label, grid and empty state; it
 * runs on create and again on every resume, so entries added in CreateQrActivity appear on return.
 * Card thumbnails come from a small bitmap cache, while the detail, share and save paths render
 * larger images on demand. The detail dialog is kept in openDialog so rename and delete can close
 * it before reloading.
 */
package com.melletia.qrscreen;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends Activity {
    /**
     * Snapshot of the stored entries that the adapter reads by position; reload() is the only
     * place that replaces its contents.
     */
    private final List<QrStore.Entry> items = new ArrayList<>();
    /**
     * Because sizeOf returns 1, the cache limit of 12 counts bitmaps rather than bytes, so adding
     * a 13th thumbnail evicts the least recently used one.
     */
    private final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(12) {
        @Override protected int sizeOf(String key, Bitmap value) { return 1; }
    };
    private Adapter adapter;
    private GridView grid;
    private TextView countLabel;
    private View emptyState;
    private Dialog openDialog;

    /**
     * The layout must be built before reload(), because reload() returns early while grid is still
     * null.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b);
        // Both system bars take the same dark color as the bottom stop of the background gradient
        // built in build().
        getWindow().setStatusBarColor(Ui.BG); getWindow().setNavigationBarColor(Ui.BG);
        setContentView(build()); reload(); }
    @Override protected void onResume() { super.onResume(); reload(); }
    /**
     * Any open detail dialog is closed before the activity goes away, with errors swallowed; the
     * thumbnails are then dropped from the cache.
     */
    @Override protected void onDestroy() { if (openDialog != null) try { openDialog.dismiss(); } catch (Throwable ignore) {} bitmapCache.evictAll(); super.onDestroy(); }

    /**
     * Builds the tree root → column → (header row, weighted holder), where the holder stacks the
     * grid and the empty state so reload() can show exactly one of them.
     */
    private View build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF0A1220, Ui.BG}));
        LinearLayout col = Ui.column(this);
        col.setPadding(0, Ui.px(this, 10), 0, 0);
        root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.px(this, 18), 0, Ui.px(this, 18), 0);
        TextView back = Ui.bold(this, "‹", 22, Ui.TEXT); back.setGravity(Gravity.CENTER);
        back.setBackground(Ui.ripple(Ui.round(0xFF14203A, Ui.dp(this, 12)), 0x33FFFFFF));
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(Ui.px(this, 38), Ui.px(this, 38)));
        LinearLayout titles = Ui.column(this);
        titles.addView(Ui.bold(this, "Mis códigos", 18, Ui.TEXT));
        countLabel = Ui.text(this, "0 guardados", 11.5f, Ui.TEXT_DIM);
        LinearLayout.LayoutParams cl = Ui.matchWrap(); cl.topMargin = Ui.px(this, 1); titles.addView(countLabel, cl);
        // Width 0 with weight 1 lets the title column take all space left between the back button
        // and the "+ Nuevo" button.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); tp.setMarginStart(Ui.px(this, 12));
        top.addView(titles, tp);
        TextView add = Ui.ghostButton(this, "+ Nuevo", 12, Ui.ACCENT);
        add.setOnClickListener(v -> startActivity(new Intent(this, CreateQrActivity.class)));
        top.addView(add, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        col.addView(top, Ui.matchWrap());

        FrameLayout holder = new FrameLayout(this);
        // Height 0 with weight 1 makes the holder fill whatever vertical space remains below the
        // header.
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        hp.topMargin = Ui.px(this, 14);
        col.addView(holder, hp);

        grid = new GridView(this);
        grid.setNumColumns(2);
        grid.setHorizontalSpacing(Ui.px(this, 10));
        grid.setVerticalSpacing(Ui.px(this, 10));
        grid.setPadding(Ui.px(this, 18), 0, Ui.px(this, 18), Ui.px(this, 28));
        // With clipping off, cards scroll through the 28-unit bottom padding instead of being cut
        // off at its edge.
        grid.setClipToPadding(false);
        // A transparent selector hides the grid's own highlight, leaving each card's ripple
        // background as the only touch feedback.
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        grid.setVerticalScrollBarEnabled(false);
        adapter = new Adapter();
        grid.setAdapter(adapter);
        holder.addView(grid, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        emptyState = buildEmptyState();
        holder.addView(emptyState, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    /**
     * Centered placeholder for an empty list; its button opens CreateQrActivity, the same screen
     * as the header's "+ Nuevo".
     */
    private View buildEmptyState() {
        LinearLayout c = Ui.column(this);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(Ui.px(this, 30), Ui.px(this, 24), Ui.px(this, 30), Ui.px(this, 24));
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.ic_collection);
        c.addView(mark, new LinearLayout.LayoutParams(Ui.px(this, 40), Ui.px(this, 40)));
        TextView t = Ui.bold(this, "Todavía no hay códigos", 15, Ui.TEXT); t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = Ui.matchWrap(); tp.topMargin = Ui.px(this, 12); c.addView(t, tp);
        TextView hint = Ui.text(this, "Crea un QR con nombre y enlace, y quedará aquí con su información.", 12, Ui.TEXT_DIM);
        hint.setGravity(Gravity.CENTER); hint.setLineSpacing(Ui.dp(this, 2), 1f);
        LinearLayout.LayoutParams hp = Ui.matchWrap(); hp.topMargin = Ui.px(this, 6); c.addView(hint, hp);
        TextView go = Ui.button(this, "Crear el primero", 13.5f);
        go.setOnClickListener(v -> startActivity(new Intent(this, CreateQrActivity.class)));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); gp.topMargin = Ui.px(this, 16);
        c.addView(go, gp);
        return c;
    }

    /**
     * Reload order matters: the list is refilled before notifyDataSetChanged so the adapter never
     * reads stale positions. For one item the label reads "1 guardado", and for any other count,
     * zero included, it reads "N guardados".
     */
    private void reload() {
        if (grid == null) return;
        items.clear();
        items.addAll(QrStore.list(this));
        adapter.notifyDataSetChanged();
        countLabel.setText(items.size() == 1 ? "1 guardado" : items.size() + " guardados");
        // The empty state and the grid always get opposite visibilities, so only one is laid out
        // at a time.
        emptyState.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        grid.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /* ---------------- Adapter ---------------- */

    private final class Adapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int pos) { return items.get(pos); }
        /**
         * The stored entry id doubles as the stable row id.
         */
        @Override public long getItemId(int pos) { return items.get(pos).id; }

        @Override public View getView(int pos, View convert, ViewGroup parent) {
            Holder h; View v;
            // A new card carries its Holder as a tag from buildCard, and a recycled card reuses
            // that same Holder, so the findViewWithTag lookups run once per card, not once per
            // bind.
            if (convert == null) { v = buildCard(); h = (Holder) v.getTag(); }
            else { v = convert; h = (Holder) v.getTag(); }
            QrStore.Entry e = items.get(pos);
            h.name.setText(e.name);
            h.meta.setText(QrStore.typeLabel(e.type) + " · " + QrStore.when(e.createdAt));
            h.qr.setImageBitmap(thumb(e));
            // The listener is set again on every bind, so a recycled card always opens the entry
            // now at this position rather than the one it showed before.
            v.setOnClickListener(x -> showDetail(e));
            return v;
        }
    }

    /**
     * Looks up the child views by the string tags "qr", "name" and "meta" that buildCard assigns;
     * renaming a tag in one place without the other would leave a field null.
     */
    private static final class Holder {
        final ImageView qr; final TextView name; final TextView meta;
        Holder(View v) { qr = v.findViewWithTag("qr"); name = v.findViewWithTag("name"); meta = v.findViewWithTag("meta"); }
    }

    private View buildCard() {
        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.px(this, 10), Ui.px(this, 10), Ui.px(this, 10), Ui.px(this, 12));
        card.setBackground(Ui.ripple(Ui.round(0xFF101827, Ui.dp(this, 16),
                Ui.STROKE, Math.max(1, Ui.px(this, 1))), 0x33FFFFFF));
        // The card handles clicks itself, through the listener set in getView, instead of relying
        // on the grid's item-click handling.
        card.setClickable(true);

        ImageView qr = new ImageView(this);
        qr.setTag("qr");
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qr.setBackground(Ui.round(0xFFF6F2E9, Ui.dp(this, 11)));
        int p = Ui.px(this, 7);
        qr.setPadding(p, p, p, p);
        // A MATCH_PARENT width stretches the code across the card; the fixed height of 104 gives the
        // FIT_CENTER image a square-ish box to fit into.
        card.addView(qr, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.px(this, 104)));

        TextView name = Ui.bold(this, "", 12.5f, Ui.TEXT);
        name.setTag("name"); name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams np = Ui.matchWrap(); np.topMargin = Ui.px(this, 9);
        card.addView(name, np);

        TextView meta = Ui.text(this, "", 10.5f, Ui.TEXT_DIM);
        meta.setTag("meta"); meta.setMaxLines(1); meta.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams mp = Ui.matchWrap(); mp.topMargin = Ui.px(this, 2);
        card.addView(meta, mp);

        // The Holder is created only after all three tagged children are added, because its
        // constructor searches the finished card.
        card.setTag(new Holder(card));
        return card;
    }

    /**
     * The key combines id and content, so a rename does not stale the thumbnail, but different
     * content under the same id gets a fresh render. Null results from QrRenderer.create are not
     * cached, so a failed render is retried on the next bind. Thumbnails are rendered at 360; the
     * detail, share and save paths use larger sizes and bypass the cache.
     */
    private Bitmap thumb(QrStore.Entry e) {
        String key = e.id + "|" + e.content;
        Bitmap bmp = bitmapCache.get(key);
        if (bmp != null) return bmp;
        bmp = QrRenderer.create(e.content, 360);
        if (bmp != null) bitmapCache.put(key, bmp);
        return bmp;
    }

    /* ---------------- Detail ---------------- */

    private void showDetail(QrStore.Entry e) {
        LinearLayout c = Ui.column(this);
        c.setPadding(Ui.px(this, 18), Ui.px(this, 18), Ui.px(this, 18), Ui.px(this, 14));
        c.setBackground(Ui.round(0xFF101827, Ui.dp(this, 24), 0xFF26364F, Math.max(1, Ui.px(this, 1))));

        // Code on a light frame.
        FrameLayout qrFrame = new FrameLayout(this);
        qrFrame.setBackground(Ui.round(0xFFF6F2E9, Ui.dp(this, 18)));
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(Ui.px(this, 224), Ui.px(this, 224));
        qp.gravity = Gravity.CENTER_HORIZONTAL;
        ImageView qr = new ImageView(this);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int p = Ui.px(this, 12);
        qr.setPadding(p, p, p, p);
        // Rendered at 700 for this view only and not cached; if the renderer returns null the
        // frame simply shows no image.
        qr.setImageBitmap(QrRenderer.create(e.content, 700));
        qrFrame.addView(qr, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        c.addView(qrFrame, qp);

        TextView name = Ui.bold(this, e.name, 16, Ui.TEXT); name.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams np = Ui.matchWrap(); np.topMargin = Ui.px(this, 14); c.addView(name, np);
        TextView meta = Ui.text(this, QrStore.typeLabel(e.type) + " · " + QrStore.when(e.createdAt), 11, Ui.TEXT_DIM);
        meta.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams mp = Ui.matchWrap(); mp.topMargin = Ui.px(this, 3); c.addView(meta, mp);

        // Info is shown only when it is non-null and non-empty, so entries without it get no blank
        // gap.
        if (e.info != null && !e.info.isEmpty()) {
            TextView info = Ui.text(this, e.info, 12, 0xFFA8B6C9);
            info.setGravity(Gravity.CENTER); info.setLineSpacing(Ui.dp(this, 2), 1f);
            LinearLayout.LayoutParams ip = Ui.matchWrap(); ip.topMargin = Ui.px(this, 8);
            ip.leftMargin = Ui.px(this, 10); ip.rightMargin = Ui.px(this, 10);
            c.addView(info, ip);
        }

        // Scrollable, selectable content.
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        TextView content = Ui.text(this, e.content, 12.5f, 0xFFDCE6F2);
        content.setTextIsSelectable(true);
        content.setLineSpacing(Ui.dp(this, 2), 1f);
        content.setPadding(Ui.px(this, 12), Ui.px(this, 10), Ui.px(this, 12), Ui.px(this, 10));
        content.setBackground(Ui.round(0xFF0B1120, Ui.dp(this, 12), 0xFF1D2A42, Math.max(1, Ui.px(this, 1))));
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The content box gets the smaller of Ui.px(this, 96) and 14% of the display height; for
        // example, a 2000-pixel-tall display gives 280, so the first value wins whenever it is
        // under 280 pixels, and long content scrolls inside the box.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT,
                Math.min(Ui.px(this, 96), Math.round(getResources().getDisplayMetrics().heightPixels * 0.14f)));
        sp.topMargin = Ui.px(this, 12); c.addView(scroll, sp);

        LinearLayout row = Ui.row(this);
        LinearLayout.LayoutParams rp = Ui.matchWrap(); rp.topMargin = Ui.px(this, 12);
        // When the content can be opened, "Abrir" leads as the filled button and "Copiar" becomes
        // a ghost button with a start margin. Otherwise "Copiar" is the first, filled button and
        // has no margin.
        boolean openable = Actions.openable(e.content);
        if (openable) {
            TextView open = Ui.button(this, "Abrir", 12.5f);
            open.setOnClickListener(v -> Actions.open(this, e.content));
            row.addView(open, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        TextView copy = openable ? Ui.ghostButton(this, "Copiar", 12.5f, Ui.TEXT) : Ui.button(this, "Copiar", 12.5f);
        copy.setOnClickListener(v -> Actions.copy(this, e.content));
        LinearLayout.LayoutParams copyLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        if (openable) copyLp.setMarginStart(Ui.px(this, 8));
        row.addView(copy, copyLp);
        TextView shareBtn = Ui.ghostButton(this, "Compartir", 12.5f, Ui.TEXT);
        shareBtn.setOnClickListener(v -> sharePng(e));
        LinearLayout.LayoutParams shareLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        shareLp.setMarginStart(Ui.px(this, 8));
        row.addView(shareBtn, shareLp);
        c.addView(row, rp);

        LinearLayout r2 = Ui.row(this);
        LinearLayout.LayoutParams rp2 = Ui.matchWrap(); rp2.topMargin = Ui.px(this, 8);
        // The gallery button exists only on API 29 and above, matching the check inside
        // saveToGallery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TextView gallery = Ui.ghostButton(this, "A la galería", 12, Ui.TEXT);
            gallery.setOnClickListener(v -> saveToGallery(e));
            r2.addView(gallery, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        TextView ren = Ui.ghostButton(this, "Renombrar", 12, Ui.TEXT);
        ren.setOnClickListener(v -> renameDialog(e));
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        // "Renombrar" gets a start gap only when the gallery button sits before it, so the row
        // never opens with a stray margin.
        if (r2.getChildCount() > 0) rl.setMarginStart(Ui.px(this, 8));
        r2.addView(ren, rl);
        TextView del = Ui.ghostButton(this, "Eliminar", 12, Ui.DANGER);
        del.setOnClickListener(v -> deleteDialog(e));
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        dl.setMarginStart(Ui.px(this, 8));
        r2.addView(del, dl);
        c.addView(r2, rp2);

        // Storing the dialog lets rename, delete and onDestroy close it later.
        openDialog = showCardDialog(c);
    }

    /** Keeps the card anchored at the bottom and scrolls when it does not fit. */
    private Dialog showCardDialog(LinearLayout c) {
        Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout scrim = new FrameLayout(this);
        scrim.setPadding(Ui.px(this, 14), Ui.px(this, 24), Ui.px(this, 14), Ui.px(this, 26));
        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        sv.setClipToPadding(false);
        sv.addView(c, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        scrim.addView(sv, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        dlg.setContentView(scrim);
        // Window settings are applied once the dialog is showing: a transparent background so only
        // the rounded card is visible, a 0.62 dim behind it, and bottom gravity at full width with
        // wrap-content height.
        dlg.setOnShowListener(d -> {
            Window w = dlg.getWindow();
            if (w == null) return;
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.dimAmount = 0.62f; lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT; w.setAttributes(lp);
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        });
        // The reference is cleared only when it still points at this dialog, so closing an older
        // dialog cannot erase the field after a newer detail has replaced it.
        dlg.setOnDismissListener(d -> { if (openDialog == dlg) openDialog = null; });
        dlg.show();
        return dlg;
    }

    private void renameDialog(QrStore.Entry e) {
        EditText input = new EditText(this);
        // The cursor is placed at the end of the current name so typing appends to it.
        input.setText(e.name); input.setSelection(input.getText().length());
        input.setTextSize(15); input.setTextColor(Ui.TEXT); input.setHintTextColor(0xFF66758B);
        input.setHint("Nombre del código");
        int p = Ui.px(this, 16); input.setPadding(p, p, p, p);
        new android.app.AlertDialog.Builder(this).setTitle("Renombrar")
                .setView(input)
                .setPositiveButton("Guardar", (d, w) -> {
                    // After renaming, the detail is closed and the grid reloaded so the card shows
                    // the new name; the cached thumbnail stays valid because its key does not
                    // include the name.
                    QrStore.rename(this, e.id, input.getText().toString());
                    dismissDetail(); reload();
                })
                .setNegativeButton("Cancelar", null).show();
    }

    private void deleteDialog(QrStore.Entry e) {
        new android.app.AlertDialog.Builder(this).setTitle("¿Eliminar este QR?")
                .setMessage("Se borrará «" + e.name + "» de la galería. No se puede deshacer.")
                .setPositiveButton("Eliminar", (d, w) -> {
                    // Every thumbnail is evicted, not only this entry's, and reload() re-renders
                    // visible cards on demand.
                    QrStore.remove(this, e.id); bitmapCache.evictAll();
                    dismissDetail(); reload();
                    Actions.toast(this, "Código eliminado");
                })
                .setNegativeButton("Cancelar", null).show();
    }

    /**
     * Closes the current detail if there is one and clears the field, so repeated calls do
     * nothing.
     */
    private void dismissDetail() { if (openDialog != null) { try { openDialog.dismiss(); } catch (Throwable ignore) {} openDialog = null; } }

    /* ---------------- Export / Share ---------------- */

    private void sharePng(QrStore.Entry e) {
        // Shares a 1000-size PNG written to a "qr-share" folder under the cache directory; on any
        // failure a toast appears and the bitmap is recycled either way.
        Bitmap img = QrRenderer.create(e.content, 1000);
        if (img == null) { Actions.toast(this, "No se pudo generar la imagen"); return; }
        try {
            File dir = new File(getCacheDir(), "qr-share");
            if (!dir.exists() && !dir.mkdirs()) { Actions.toast(this, "No se pudo preparar la imagen"); return; }
            // The file is named by entry id, so sharing the same entry again overwrites the
            // earlier image.
            File f = new File(dir, "qr-" + e.id + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) { img.compress(Bitmap.CompressFormat.PNG, 100, out); }
            android.net.Uri uri = QrFileProvider.uriFor(this, f);
            Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TEXT, e.name)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "Compartir QR"));
        } catch (Throwable t) { Actions.toast(this, "No se pudo compartir la imagen"); }
        finally { img.recycle(); }
    }

    /**
     * Writes a PNG into Pictures/QR Screen through MediaStore. The row is inserted with IS_PENDING
     * set to 1, the bytes are written, and then the flag is cleared so the image becomes visible.
     * Any failure after insert deletes the row so no empty pending entry is left behind.
     */
    private void saveToGallery(QrStore.Entry e) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { Actions.toast(this, "Necesita Android 10 o superior"); return; }
        Bitmap img = QrRenderer.create(e.content, 1000);
        if (img == null) { Actions.toast(this, "No se pudo generar la imagen"); return; }
        android.net.Uri uri = null;
        try {
            ContentValues cv = new ContentValues();
            cv.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, safeFileName(e.name) + ".png");
            cv.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
            cv.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/QR Screen");
            cv.put(android.provider.MediaStore.Images.Media.IS_PENDING, 1);
            uri = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) { Actions.toast(this, "No se pudo guardar en la galería"); return; }
            try (java.io.OutputStream out = getContentResolver().openOutputStream(uri)) {
                // A null stream is turned into an exception so it reaches the catch block, which
                // removes the inserted row.
                if (out == null) throw new java.io.IOException("sin salida");
                img.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ContentValues done = new ContentValues(); done.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0);
            getContentResolver().update(uri, done, null, null);
            Actions.toast(this, "Guardado en Pictures/QR Screen");
        } catch (Throwable t) {
            if (uri != null) { try { getContentResolver().delete(uri, null, null); } catch (Throwable ignore) {} }
            Actions.toast(this, "No se pudo guardar en la galería");
        } finally { img.recycle(); }
    }

    /**
     * Replaces each of \ / : * ? " < > | with "-", trims, falls back to "qr" when the result is
     * empty, and keeps at most 48 characters; for example "a/b:c " becomes "a-b-c" and "   "
     * becomes "qr".
     */
    private String safeFileName(String name) {
        String n = (name == null ? "qr" : name).replaceAll("[\\\\/:*?\"<>|]", "-").trim();
        if (n.isEmpty()) n = "qr";
        return n.length() > 48 ? n.substring(0, 48) : n;
    }
}
