/*
 * Static helpers shared by the screens for building views in code: color constants, dp-to-pixel
 * conversion, rounded, gradient and ripple backgrounds, styled TextViews and buttons, and
 * LinearLayouts with their LayoutParams. Sizes given in dp are converted with the display density,
 * while drawable radii and stroke widths take pixels, so callers convert first, as in Ui.dp(this,
 * 12). Buttons are plain TextViews styled with a ripple over a background drawable.
 */
package com.melletia.qrscreen;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Helpers de UI programática compartidos. */
final class Ui {
    /**
     * The private constructor prevents instances; the class is only used through its static
     * members.
     */
    private Ui() {}

    static final int BG = 0xFF070A12;
    static final int BG_ELEV = 0xFF121826;
    static final int CARD = 0xFF0F1626;
    static final int STROKE = 0xFF1E2A3D;
    static final int TEXT = 0xFFF4F7FB;
    static final int TEXT_DIM = 0xFF9AA6B8;
    static final int ACCENT = 0xFF34D399;
    static final int ACCENT_DARK = 0xFF059669;
    static final int DANGER = 0xFFF87171;

    /**
     * dp multiplies by the display density and px rounds the result; at density 1.5, px(c, 15)
     * turns 22.5 into 23.
     */
    static float dp(Context c, float v) { return v * c.getResources().getDisplayMetrics().density; }
    static int px(Context c, float v) { return Math.round(dp(c, v)); }

    static GradientDrawable round(int color, float radiusPx) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE); g.setColor(color); g.setCornerRadius(radiusPx);
        return g;
    }
    /**
     * The stroke width is rounded and clamped to at least 1 px, so a requested 0.4 px still draws
     * a visible border.
     */
    static GradientDrawable round(int color, float radiusPx, int strokeColor, float strokeWidthPx) {
        GradientDrawable g = round(color, radiusPx);
        g.setStroke(Math.max(1, Math.round(strokeWidthPx)), strokeColor);
        return g;
    }
    /**
     * Fills the rectangle with a gradient from top to bottom instead of a single color.
     */
    static GradientDrawable gradient(int top, int bottom, float radiusPx) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        g.setShape(GradientDrawable.RECTANGLE); g.setCornerRadius(radiusPx);
        return g;
    }
    /**
     * Transparent fill with only a border.
     */
    static GradientDrawable strokeOnly(int strokeColor, float radiusPx, float strokeWidthPx) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE); g.setColor(Color.TRANSPARENT);
        g.setStroke(Math.max(1, Math.round(strokeWidthPx)), strokeColor); g.setCornerRadius(radiusPx);
        return g;
    }
    static Drawable ripple(Drawable content, int rippleColor) {
        // With a null mask, the ripple is limited to the shape of the content drawable, so rounded
        // corners stay rounded while it is pressed.
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), content, null);
    }

    static TextView text(Context c, CharSequence s, float sp, int color) {
        // Sizes are in sp, so text follows the user's font scale; turning off font padding removes
        // the extra space above and below the glyphs, so the margins callers set are the visible
        // spacing.
        TextView t = new TextView(c); t.setText(s); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color); t.setIncludeFontPadding(false); return t;
    }
    static TextView bold(Context c, CharSequence s, float sp, int color) {
        TextView t = text(c, s, sp, color); t.setTypeface(Typeface.DEFAULT_BOLD); return t;
    }

    /** Botón primario (degradado). */
    static TextView button(Context c, CharSequence label, float sp) {
        TextView b = bold(c, label, sp, 0xFF07130F);
        b.setGravity(Gravity.CENTER);
        b.setPadding(px(c, 20), px(c, 14), px(c, 20), px(c, 14));
        // The primary style is an ACCENT to ACCENT_DARK gradient with 16dp corners and a
        // translucent dark ripple.
        b.setBackground(ripple(gradient(ACCENT, ACCENT_DARK, dp(c, 16)), 0x55000000));
        // Clickable and focusable before any listener is attached, so the ripple responds to touch
        // and keyboard focus.
        b.setClickable(true); b.setFocusable(true);
        return b;
    }

    /** Botón secundario neutro. */
    static TextView ghostButton(Context c, CharSequence label, float sp, int textColor) {
        TextView b = bold(c, label, sp, textColor);
        b.setGravity(Gravity.CENTER);
        b.setPadding(px(c, 18), px(c, 13), px(c, 18), px(c, 13));
        b.setBackground(ripple(round(0xFF14203A, dp(c, 16), 0xFF233350, Math.max(1, px(c, 1))), 0x33FFFFFF));
        b.setClickable(true); b.setFocusable(true);
        return b;
    }

    static View dot(Context c, float sizeDp, int color) {
        View v = new View(c);
        GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(color);
        v.setBackground(d);
        // Sets its own square LinearLayout params, so adding it with plain addView(v) keeps the
        // size.
        v.setLayoutParams(new LinearLayout.LayoutParams(px(c, sizeDp), px(c, sizeDp)));
        return v;
    }

    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l;
    }
    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        // Rows center their children vertically, so the mixed text sizes and fixed-size buttons
        // line up.
        l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l;
    }

    static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }
    static LinearLayout.LayoutParams lp(Context c, float wDp, float hDp) {
        return new LinearLayout.LayoutParams(px(c, wDp), px(c, hDp));
    }
    /**
     * Returns a new MATCH_PARENT × WRAP_CONTENT instance on each call, so callers can change
     * margins without affecting other views.
     */
    static LinearLayout.LayoutParams matchWrap() { return new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); }
    /**
     * Width 0 with a weight shares the row's leftover horizontal space in proportion to w.
     */
    static LinearLayout.LayoutParams weight(float w) { return new LinearLayout.LayoutParams(0, WRAP_CONTENT, w); }

    static int color(Context c, int resId) { return c.getColor(resId); }

    /** Aplica los cuatro márgenes (en dp) si el view tiene LinearLayout.LayoutParams. */
    static void margin(View v, Context c, float l, float t, float r, float b) {
        ViewGroup.LayoutParams p = v.getLayoutParams();
        // Views without params, or with params of another type, are left unchanged.
        if (p instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) p;
            lp.setMargins(px(c, l), px(c, t), px(c, r), px(c, b));
            // Setting the params again makes the view request a new layout with the new margins.
            v.setLayoutParams(lp);
        }
    }
}
