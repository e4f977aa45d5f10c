/*
 * Manages the overlay windows for a screen-scanning session: a top pill, a full-screen
 * click-through finder that outlines the decode square, a full-screen surface for moving and
 * resizing that square, and a result card. The square is stored as three fractions in shared
 * preferences. regionPx() turns them into pixels; the finder repaints from it on every frame and
 * the adjust view starts from it. Public calls set the visible, adjusting and resultVisible flags
 * right away and post the window work to the main looper, where every add and remove runs. Delayed
 * re-adds check those flags, so a hide() in between wins. The pill and finder builders refuse to
 * run while adjusting or showing a result.
 */
package com.melletia.qrscreen;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * All in-screen UI: the floating "scanning" pill (with local stop + adjust),
 * the neon finder frame aligned to the cropped decode region, the drag/resize
 * adjust mode, and the result popup. Uses overlay windows.
 */
final class ScanOverlay {
    /**
     * Events sent back to the owner. Each is invoked on the main looper, from a click handler or a
     * posted runnable.
     */
    interface Callback {
        /**
         * Fired by the pill's ✕ button. The overlay does not hide itself in response.
         */
        void onStopRequested();

        /**
         * Receives true once the adjust window is being built, and false after it is removed,
         * whether the change was saved or cancelled, or when the window could not be added.
         */
        void onAdjustingChanged(boolean adjusting);

        /**
         * Fired only after "Listo", once the new fractions are written with apply().
         */
        void onRegionChanged();

        /**
         * Fired when the user closes the card, not when hide() tears it down.
         */
        void onResultDismissed();
    }

    /**
     * Keys for the saved square. KEY_SIDE is a fraction of the shorter screen side, KEY_CX a
     * fraction of the width and KEY_CY a fraction of the height. regionPx() defaults them to 0.62,
     * 0.5 and 0.5.
     */
    private static final String KEY_CX = "region_cx";
    private static final String KEY_CY = "region_cy";
    private static final String KEY_SIDE = "region_side";

    private final Context ctx;
    private final WindowManager wm;
    /**
     * Handler on the main looper. All window additions and removals are posted here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    private final Callback callback;
    // Cached screen size, read by regionPx().
    private volatile Point cachedScreen;

    /**
     * Pill and finder windows. Each view field is null while its window is not attached, which is
     * what the add guards and isShowing() test.
     */
    private View pillView;
    private WindowManager.LayoutParams pillParams;
    private View finderRoot;
    private FinderView finderView;
    private WindowManager.LayoutParams finderParams;

    private View resultRoot;
    private WindowManager.LayoutParams resultParams;

    private FrameLayout adjustRoot;
    private WindowManager.LayoutParams adjustParams;

    /**
     * Mode flags. Public entry points set them on the caller's thread before posting, so delayed
     * runnables see the latest state.
     */
    private boolean visible;
    private boolean adjusting;
    private boolean resultVisible;

    ScanOverlay(Context ctx, Callback callback) {
        this.ctx = ctx;
        this.wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        this.prefs = HistoryStore.prefs(ctx);
        this.callback = callback;
        // The screen size is read once up front, so regionPx() normally avoids a WindowManager
        // query.
        this.cachedScreen = readScreen();
    }

    /** Re-read the cached screen size. */
    void refreshScreenMetrics() {
        // Only this method and the constructor write the cache. Because the field is volatile, the
        // new Point is visible to regionPx() callers on any thread.
        cachedScreen = readScreen();
    }

    /** Full screen size in pixels, falling back to the display metrics. */
    private Point readScreen() {
        try {
            Point p;
            // On API 30+ this takes the bounds of the largest window the display allows. Older
            // releases use the real display size, which includes the system bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Rect b = wm.getMaximumWindowMetrics().getBounds();
                p = new Point(b.width(), b.height());
            } else {
                p = new Point();
                wm.getDefaultDisplay().getRealSize(p);
            }
            return p;
        } catch (Throwable ignored) {
            // Any failure falls back to the resource display metrics.
            return new Point(ctx.getResources().getDisplayMetrics().widthPixels,
                    ctx.getResources().getDisplayMetrics().heightPixels);
        }
    }

    /** Cropped decode region in screen pixels (square). */
    Rect regionPx() {
        // Prefer the cached size; fall back to a live read only if not yet cached.
        Point scr = cachedScreen;
        // A missing cache triggers a live read; otherwise the method works on a copy of the cached
        // Point.
        if (scr == null) scr = readScreen();
        else scr = new Point(scr);
        float side = prefs.getFloat(KEY_SIDE, 0.62f);
        float cx = prefs.getFloat(KEY_CX, 0.5f);
        float cy = prefs.getFloat(KEY_CY, 0.5f);
        // Example on 1080x2400 with the defaults: minDim is 1080 and s = round(0.62*1080) = 670.
        // The centre is (540,1200), so left = clamp(205, 0, 410) = 205 and top = clamp(865, 0,
        // 1730) = 865, giving Rect(205, 865, 875, 1535).
        int minDim = Math.min(scr.x, scr.y);
        int s = Math.round(side * minDim);
        // The side is kept between the Ui.px(ctx, 96f) floor and the shorter screen side. The
        // upper bound is what keeps the square on screen.
        s = Math.max(Ui.px(ctx, 96f), Math.min(s, minDim));
        int px = Math.round(cx * scr.x);
        int py = Math.round(cy * scr.y);
        // Clamping shifts the square back inside the screen rather than shrinking it. For example,
        // cx 0.95 on width 1080 gives px 1026 and left = clamp(691, 0, 410) = 410.
        int l = clamp(px - s / 2, 0, scr.x - s);
        int t = clamp(py - s / 2, 0, scr.y - s);
        return new Rect(l, t, l + s, t + s);
    }

    /** Height of the navigation bar inset. */
    private int navigationBarInset() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Bottom navigation-bar inset, taken while ignoring visibility, so space is still
                // reserved when the bar is hidden.
                WindowInsets ins = wm.getCurrentWindowMetrics().getWindowInsets();
                Insets nav = ins.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars());
                return nav.bottom;
            }
            // Older releases look up the platform dimen by name. A zero id means it was not found,
            // and the fixed fallback is used.
            int id = ctx.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (id > 0) return ctx.getResources().getDimensionPixelSize(id);
        } catch (Throwable ignored) {
        }
        return Ui.px(ctx, 48f);
    }

    /** Height of the status bar (the pill sits just below it). */
    private int statusBarInset() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Same approach as navigationBarInset(), using the top status-bar inset and a
                // Ui.px(ctx, 24f) fallback.
                return wm.getCurrentWindowMetrics().getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()).top;
            }
            int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) return ctx.getResources().getDimensionPixelSize(id);
        } catch (Throwable ignored) {
        }
        return Ui.px(ctx, 24f);
    }

    private int type() {
        // Uses TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE before that.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    // --- state control -------------------------------------------------

    void show() {
        // Repeated show() calls are ignored. The flag is set immediately, so a second call returns
        // before the posted runnable runs.
        if (visible) return;
        visible = true;
        main.post(() -> {
            // The finder is added before the pill, so the pill window comes later than the
            // full-screen finder.
            addFinder();
            addPill();
        });
    }

    void hide() {
        // Flags are cleared before posting, so any pending delayed re-add from endAdjust() or
        // dismissResult() sees visible false and adds nothing.
        visible = false;
        adjusting = false;
        resultVisible = false;
        main.post(() -> {
            // The result window is removed without the onResultDismissed callback.
            hideResultInternal();
            removeAdjust();
            removeFinder();
            removePill();
        });
    }

    boolean isResultVisible() {
        return resultVisible;
    }

    boolean isShowing() {
        // Returns false between show() and its posted runnable, since no window field is set until
        // the main looper adds one.
        return visible && (finderRoot != null || pillView != null || resultRoot != null || adjustRoot != null);
    }

    // --- floating pill -------------------------------------------------

    private void addPill() {
        // No pill while a result or adjust window is up, and never a second one.
        if (!visible || resultVisible || adjusting || pillView != null) return;
        LinearLayout row = Ui.row(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.px(ctx, 12f), Ui.px(ctx, 6f), Ui.px(ctx, 6f), Ui.px(ctx, 6f));
        row.setBackground(Ui.round(0xF0121826, Ui.dp(ctx, 22f), 0x33FFFFFF, Math.max(1, Ui.px(ctx, 1f))));

        View dot = new View(ctx);
        dot.setBackground(circle(Ui.ACCENT));
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(Ui.px(ctx, 8f), Ui.px(ctx, 8f));
        dotLp.setMarginEnd(Ui.px(ctx, 8f));
        row.addView(dot, dotLp);

        // Row from left to right: status dot, label, "Ajustar" (which enters adjust mode), and the
        // ✕ stop button.
        TextView label = Ui.bold(ctx, "Escaneando", 12f, 0xFFE7F5F0);
        label.setLetterSpacing(0.02f);
        row.addView(label);

        TextView adjust = Ui.bold(ctx, "Ajustar", 11f, Ui.ACCENT);
        adjust.setPadding(Ui.px(ctx, 12f), Ui.px(ctx, 7f), Ui.px(ctx, 10f), Ui.px(ctx, 7f));
        adjust.setBackground(Ui.ripple(Ui.round(0x1A34D399, Ui.dp(ctx, 14f)), 0x44FFFFFF));
        LinearLayout.LayoutParams adLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        adLp.setMarginStart(Ui.px(ctx, 8f));
        // beginAdjust() is reached on the main thread here, since click listeners run there.
        adjust.setOnClickListener(v -> beginAdjust());
        row.addView(adjust, adLp);

        TextView stop = Ui.bold(ctx, "✕", 13f, 0xFFB9C4D4);
        stop.setGravity(Gravity.CENTER);
        stop.setWidth(Ui.px(ctx, 30f));
        stop.setHeight(Ui.px(ctx, 30f));
        stop.setBackground(Ui.ripple(Ui.round(Color.TRANSPARENT, Ui.dp(ctx, 15f)), 0x44FFFFFF));
        stop.setOnClickListener(v -> {
            if (callback != null) callback.onStopRequested();
        });
        LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(Ui.px(ctx, 30f), Ui.px(ctx, 30f));
        stLp.setMarginStart(Ui.px(ctx, 4f));
        row.addView(stop, stLp);

        WindowManager.LayoutParams lp = baseParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The pill is centred horizontally and sits just under the status bar, plus a small gap.
        lp.y = statusBarInset() + Ui.px(ctx, 10f);
        // Toast-style window animation.
        lp.windowAnimations = android.R.style.Animation_Toast;
        // If addView fails, the fields stay null, so the next addPill() call tries again.
        try {
            wm.addView(row, lp);
            pillView = row;
            pillParams = lp;
        } catch (Throwable ignored) {
        }
    }

    private void removePill() {
        if (pillView == null) return;
        try {
            // removeViewImmediate detaches synchronously, so the view is gone before any later add
            // in the same runnable.
            wm.removeViewImmediate(pillView);
        } catch (Throwable ignored) {
        }
        pillView = null;
        pillParams = null;
    }

    // --- finder frame (aligned with the crop region) --------------------

    private void addFinder() {
        // Same guards as addPill(): only while visible, with no result or adjust window, and only
        // once.
        if (!visible || resultVisible || adjusting || finderRoot != null) return;
        FrameLayout root = new FrameLayout(ctx);
        FinderView fv = new FinderView(ctx);
        root.addView(fv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        WindowManager.LayoutParams lp = baseParams(MATCH_PARENT, MATCH_PARENT);
        // Not touchable, so this full-screen layer draws while every touch still reaches the apps
        // underneath.
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        try {
            wm.addView(root, lp);
            finderRoot = root;
            finderView = fv;
            finderParams = lp;
        } catch (Throwable ignored) {
            // The view never reaches a window, so its animation is stopped here.
            fv.stopAnimation();
        }
    }

    private void removeFinder() {
        // The animator is stopped before the null check on the window root.
        if (finderView != null) finderView.stopAnimation();
        if (finderRoot == null) return;
        try {
            wm.removeViewImmediate(finderRoot);
        } catch (Throwable ignored) {
        }
        finderRoot = null;
        finderView = null;
        finderParams = null;
    }

    private WindowManager.LayoutParams baseParams(int w, int h) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Shared window setup: overlay type, translucent pixels, and origin at the top-left.
        lp.type = type();
        lp.width = w;
        lp.height = h;
        lp.format = PixelFormat.TRANSLUCENT;
        // Not focusable and non-modal: touches outside the window go to the
        // windows behind it.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // LAYOUT_IN_SCREEN and LAYOUT_NO_LIMITS let full-screen windows span the whole display.
        // This is what lets view coordinates in the finder and adjust windows be treated as the
        // screen-pixel rect from regionPx().
        lp.gravity = Gravity.START | Gravity.TOP;
        return lp;
    }

    // --- adjust mode (move/resize the scannable region) ----------------

    /** The drawn frame tracks a finger; on "Listo" the fraction is persisted. */
    private void beginAdjust() {
        // The flag is set before posting, so a double tap on "Ajustar" builds only one adjust
        // window.
        if (adjusting) return;
        adjusting = true;
        main.post(() -> {
            // Pill and finder are removed first. addPill() and addFinder() refuse to come back
            // while adjusting is true.
            removePill();
            removeFinder();
            if (callback != null) callback.onAdjustingChanged(true);

            FrameLayout root = new FrameLayout(ctx);
            // The AdjustView is added as child 0 of root, and currentAdjustRect() relies on that
            // position.
            final AdjustView view = new AdjustView(ctx);
            root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

            LinearLayout bar = Ui.row(ctx);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPadding(Ui.px(ctx, 16f), Ui.px(ctx, 12f), Ui.px(ctx, 16f), Ui.px(ctx, 12f));
            bar.setBackground(Ui.round(0xF0121826, Ui.dp(ctx, 20f), 0x26FFFFFF, Math.max(1, Ui.px(ctx, 1f))));

            TextView cancel = Ui.ghostButton(ctx, "Cancelar", 13f, Ui.TEXT);
            cancel.setOnClickListener(v -> endAdjust(false));
            TextView hint = Ui.text(ctx, "Arrastra para mover", 11.5f, Ui.TEXT_DIM);
            hint.setGravity(Gravity.CENTER);
            TextView confirm = Ui.button(ctx, "Listo", 13f);
            confirm.setOnClickListener(v -> endAdjust(true));

            bar.addView(cancel, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            bar.addView(hint, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            bar.addView(confirm, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

            FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // The bottom margin adds the navigation-bar inset so the bar sits above it.
            barLp.setMargins(Ui.px(ctx, 16f), 0, Ui.px(ctx, 16f), Ui.px(ctx, 28f) + navigationBarInset());
            root.addView(bar, barLp);

            // Full-screen and touchable, so while adjusting, touches land on the AdjustView or the
            // bar instead of the apps below.
            WindowManager.LayoutParams lp = baseParams(MATCH_PARENT, MATCH_PARENT);
            try {
                wm.addView(root, lp);
                adjustRoot = root;
                adjustParams = lp;
            } catch (Throwable t) {
                // No adjust window: the owner hears the end and the pill and finder come back.
                adjusting = false;
                if (callback != null) callback.onAdjustingChanged(false);
                addFinder();
                addPill();
            }
        });
    }

    private void endAdjust(boolean save) {
        // Cancel goes straight to removal, leaving the saved fractions unchanged.
        if (save) {
            // Persist the rect currently visible in the adjust view.
            Rect rect = currentAdjustRect();
            // Converts back to the fractions regionPx() reads. A 670-pixel square centred at
            // (540,1200) on 1080x2400 stores side 0.620, cx 0.5 and cy 0.5.
            Point scr = readScreen();
            int minDim = Math.min(scr.x, scr.y);
            prefs.edit()
                    .putFloat(KEY_SIDE, rect.width() / (float) minDim)
                    .putFloat(KEY_CX, rect.centerX() / (float) scr.x)
                    .putFloat(KEY_CY, rect.centerY() / (float) scr.y)
                    .apply();
            if (callback != null) callback.onRegionChanged();
        }
        // The rect must be read before removeAdjust() nulls adjustRoot. After that,
        // currentAdjustRect() would fall back to regionPx().
        removeAdjust();
        adjusting = false;
        if (callback != null) callback.onAdjustingChanged(false);
        // Pill and finder return after 120 ms, and only if no hide() or result arrived in the
        // meantime.
        main.postDelayed(() -> {
            if (visible && !resultVisible) {
                addFinder();
                addPill();
            }
        }, 120);
    }

    /**
     * The rect to persist: the live rect of the adjust view, or the saved
     * region when no adjust view is shown.
     */
    private Rect currentAdjustRect() {
        // With no adjust window, or an unexpected first child, the saved region is returned, so
        // saving stores about the same square again.
        if (adjustRoot == null || adjustRoot.getChildCount() == 0
                || !(adjustRoot.getChildAt(0) instanceof AdjustView)) {
            return regionPx();
        }
        return ((AdjustView) adjustRoot.getChildAt(0)).currentRect();
    }

    private void removeAdjust() {
        if (adjustRoot == null) return;
        try {
            wm.removeViewImmediate(adjustRoot);
        } catch (Throwable ignored) {
        }
        adjustRoot = null;
        adjustParams = null;
    }

    /**
     * Drag/resize surface. Coordinates are in this full-screen view's own
     * space and are used as the screen-pixel rect of {@link #regionPx()}.
     */
    private final class AdjustView extends View {
        /**
         * The mode records what the current gesture started on: the corner handle, the square's
         * body, or neither.
         */
        private static final int MODE_NONE = 0, MODE_MOVE = 1, MODE_RESIZE = 2;
        private final Paint dimPaint = new Paint();
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rectF = new RectF();

        /**
         * Working copy in screen pixels, seeded from regionPx(). currentRect() hands out copies of
         * it.
         */
        private Rect rect;
        private int mode = MODE_NONE;
        /**
         * Last touch position. It is updated on every move, so each ACTION_MOVE applies only the
         * step since the previous event.
         */
        private float downX, downY;

        AdjustView(Context ctx) {
            super(ctx);
            rect = regionPx();
            dimPaint.setColor(0xC7060A12);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Ui.ACCENT);
            strokePaint.setStrokeWidth(Ui.dp(ctx, 2.4f));
            glowPaint.setStyle(Paint.Style.STROKE);
            glowPaint.setColor(0x5534D399);
            glowPaint.setStrokeWidth(Ui.dp(ctx, 8f));
            handlePaint.setColor(Ui.ACCENT);
            hintPaint.setColor(0xFFBFE9DA);
            hintPaint.setTextAlign(Paint.Align.CENTER);
            hintPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11.5f,
                    getResources().getDisplayMetrics()));
            hintPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }

        Rect currentRect() {
            return new Rect(rect);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The corner test comes first, so a touch near the handle resizes even though
                    // it is also inside the square.
                    if (nearCorner(x, y)) mode = MODE_RESIZE;
                    else if (rect.contains((int) x, (int) y)) mode = MODE_MOVE;
                    else mode = MODE_NONE;
                    downX = x;
                    downY = y;
                    // Returning true for DOWN keeps the rest of the gesture coming to this view,
                    // even when it started outside the square.
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = x - downX;
                    float dy = y - downY;
                    if (mode == MODE_MOVE) {
                        Point scr = readScreen();
                        // Moves by the step and keeps the whole square on screen. For example,
                        // left 205, width 670 and a step of +600 on width 1080 gives clamp(805, 0,
                        // 410) = 410.
                        int l = clamp(rect.left + Math.round(dx), 0, scr.x - rect.width());
                        int t = clamp(rect.top + Math.round(dy), 0, scr.y - rect.height());
                        rect.offsetTo(l, t);
                    } else if (mode == MODE_RESIZE) {
                        Point scr = readScreen();
                        // Resize uses the larger of the two steps and keeps the top-left corner
                        // fixed. dx 10, dy -4 grows the side by 10, while a drag of (-5,-8)
                        // shrinks it by 5.
                        int delta = Math.round(Math.max(dx, dy));
                        int side = rect.width() + delta;
                        int min = Ui.px(ctx, 96f);
                        side = Math.max(min, side);
                        // The cap keeps the right and bottom edges inside the screen. It is
                        // applied after the Ui.px(ctx, 96f) floor, so the cap wins when they
                        // conflict.
                        int maxSide = Math.min(scr.x - rect.left, scr.y - rect.top);
                        side = Math.min(side, maxSide);
                        rect.right = rect.left + side;
                        rect.bottom = rect.top + side;
                    }
                    downX = x;
                    downY = y;
                    invalidate();
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mode = MODE_NONE;
                    return true;
                default:
                    // Other actions, such as extra pointers, go to View's default handling.
                    return super.onTouchEvent(e);
            }
        }

        private boolean nearCorner(float x, float y) {
            // Hit radius around the bottom-right corner, the same point where onDraw() places the
            // handle.
            float t = Ui.px(ctx, 34f);
            return Math.hypot(x - rect.right, y - rect.bottom) < t;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            // Four bands cover everything outside the square and leave the square itself undimmed.
            canvas.drawRect(0, 0, w, rect.top, dimPaint);
            canvas.drawRect(0, rect.bottom, w, h, dimPaint);
            canvas.drawRect(0, rect.top, rect.left, rect.bottom, dimPaint);
            canvas.drawRect(rect.right, rect.top, w, rect.bottom, dimPaint);

            rectF.set(rect);
            // A wide translucent glow is drawn under a narrow solid stroke along the same edge.
            canvas.drawRect(rectF, glowPaint);
            canvas.drawRect(rectF, strokePaint);

            // Resize handle at bottom-right.
            canvas.drawCircle(rect.right, rect.bottom, Ui.dp(ctx, 13f), handlePaint);
            // The inner dot temporarily recolours handlePaint; restoring it keeps the next frame's
            // outer circle green.
            handlePaint.setColor(0xFF0B1420);
            canvas.drawCircle(rect.right, rect.bottom, Ui.dp(ctx, 5.5f), handlePaint);
            handlePaint.setColor(Ui.ACCENT);

            // The text baseline is 16 above the square, but never closer than 40 to the top of the
            // view.
            canvas.drawText("Arrastra el marco · esquina para el tamaño",
                    rect.centerX(),
                    Math.max(Ui.px(ctx, 40f), rect.top - Ui.px(ctx, 16f)),
                    hintPaint);
        }
    }

    // --- result popup ---------------------------------------------------

    /** Full-screen dim + bottom result card; tap outside to dismiss. */
    void showResult(final String content, final String format) {
        // Set before posting, so queued or delayed addPill()/addFinder() runs refuse to bring the
        // pill back over the card.
        resultVisible = true;
        main.post(() -> {
            removePill();
            // Pill and finder are removed before the card window is built.
            removeFinder();
            buildResult(content, format);
        });
    }

    private void buildResult(final String content, final String format) {
        // Any earlier card is removed first, so a new result replaces the old one.
        removeResultWindow();
        FrameLayout root = new FrameLayout(ctx);
        // Tapping the dim background dismisses the card.
        root.setBackgroundColor(0xD9040710);
        root.setOnClickListener(v -> dismissResult());

        LinearLayout card = Ui.column(ctx);
        card.setBackground(Ui.round(0xFF101827, Ui.dp(ctx, 26f), 0xFF26364F, Math.max(1, Ui.px(ctx, 1f))));
        card.setPadding(Ui.px(ctx, 18f), Ui.px(ctx, 18f), Ui.px(ctx, 18f), Ui.px(ctx, 14f));
        // The card is clickable so it consumes its own taps, and they do not reach root's dismiss
        // listener.
        card.setClickable(true);
        card.setElevation(Ui.dp(ctx, 18f));

        LinearLayout head = Ui.row(ctx);
        TextView check = Ui.bold(ctx, "✓", 17f, 0xFF07130F);
        check.setGravity(Gravity.CENTER);
        check.setBackground(Ui.ripple(circle(Ui.ACCENT), 0x55000000));
        head.addView(check, new LinearLayout.LayoutParams(Ui.px(ctx, 38f), Ui.px(ctx, 38f)));

        LinearLayout titles = Ui.column(ctx);
        TextView t1 = Ui.bold(ctx, "Código detectado", 16f, Ui.TEXT);
        // HistoryStore.formatLabel(format) supplies the code-type name shown in the subtitle.
        TextView t2 = Ui.text(ctx, HistoryStore.formatLabel(format) + " · ya guardado en el historial",
                11.5f, Ui.TEXT_DIM);
        titles.addView(t1);
        LinearLayout.LayoutParams t2lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        t2lp.topMargin = Ui.px(ctx, 3f);
        titles.addView(t2, t2lp);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        tlp.setMarginStart(Ui.px(ctx, 12f));
        head.addView(titles, tlp);

        TextView close = Ui.bold(ctx, "✕", 15f, 0xFFB9C4D4);
        close.setGravity(Gravity.CENTER);
        close.setBackground(Ui.ripple(circle(0x1AFFFFFF), 0x44FFFFFF));
        close.setOnClickListener(v -> dismissResult());
        head.addView(close, new LinearLayout.LayoutParams(Ui.px(ctx, 34f), Ui.px(ctx, 34f)));
        card.addView(head, Ui.matchWrap());

        ScrollView scroller = new ScrollView(ctx);
        scroller.setVerticalScrollBarEnabled(false);
        TextView body = Ui.text(ctx, pretty(content), 15f, Ui.TEXT);
        body.setTextIsSelectable(true);
        body.setLineSpacing(Ui.dp(ctx, 3f), 1f);
        body.setPadding(Ui.px(ctx, 14f), Ui.px(ctx, 14f), Ui.px(ctx, 14f), Ui.px(ctx, 14f));
        body.setBackground(Ui.round(0xFF0B1120, Ui.dp(ctx, 16f), 0xFF1D2A42, Math.max(1, Ui.px(ctx, 1f))));
        scroller.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Box height: 30 % of the screen, capped at 230dp. Long content
        // scrolls inside the box instead of growing the card off-screen.
        int screenH = ctx.getResources().getDisplayMetrics().heightPixels;
        // For example, a heightPixels of 2400 gives 720, so the Ui.px(ctx, 230f) cap applies
        // unless it is larger than that.
        int maxBox = Math.min(Ui.px(ctx, 230f), Math.round(screenH * 0.30f));
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(MATCH_PARENT, maxBox);
        scrollLp.topMargin = Ui.px(ctx, 14f);
        card.addView(scroller, scrollLp);

        LinearLayout actions = Ui.row(ctx);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        alp.topMargin = Ui.px(ctx, 14f);
        actions.setLayoutParams(alp);

        // "Abrir" appears only when Actions.openable(content) is true. In that case "Copiar"
        // becomes a ghost button with a start margin; otherwise "Copiar" is the primary button on
        // the left.
        boolean openable = Actions.openable(content);
        if (openable) {
            TextView open = Ui.button(ctx, "Abrir", 13.5f);
            open.setOnClickListener(v -> {
                // Opening also dismisses the card, while copy and share leave it up.
                Actions.open(ctx, content);
                dismissResult();
            });
            actions.addView(open, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        }
        TextView copy = openable
                ? Ui.ghostButton(ctx, "Copiar", 13.5f, Ui.TEXT)
                : Ui.button(ctx, "Copiar", 13.5f);
        copy.setOnClickListener(v -> Actions.copy(ctx, content));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        if (openable) clp.setMarginStart(Ui.px(ctx, 8f));
        actions.addView(copy, clp);

        TextView share = Ui.ghostButton(ctx, "Compartir", 13.5f, Ui.TEXT);
        share.setOnClickListener(v -> Actions.share(ctx, content));
        LinearLayout.LayoutParams shlp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        shlp.setMarginStart(Ui.px(ctx, 8f));
        actions.addView(share, shlp);

        card.addView(actions);

        TextView restart = Ui.bold(ctx, "Seguir escaneando", 12.5f, Ui.ACCENT);
        restart.setGravity(Gravity.CENTER);
        restart.setPadding(0, Ui.px(ctx, 14f), 0, Ui.px(ctx, 6f));
        // A further dismiss path, the same as ✕ and tapping outside the card.
        restart.setOnClickListener(v -> dismissResult());
        card.addView(restart, Ui.matchWrap());

        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        cardLp.setMargins(Ui.px(ctx, 14f), 0, Ui.px(ctx, 14f), Ui.px(ctx, 26f) + navigationBarInset());
        root.addView(card, cardLp);

        WindowManager.LayoutParams lp = baseParams(MATCH_PARENT, MATCH_PARENT);
        try {
            wm.addView(root, lp);
            resultRoot = root;
            resultParams = lp;
        } catch (Throwable t) {
            // On failure the flag is cleared, so addPill() and addFinder() are no longer held
            // back, and the pill and finder removed for the card come back.
            resultVisible = false;
            addFinder();
            addPill();
        }

        // The card fades in while sliding up from 26 below its final place over 190 ms.
        card.setAlpha(0f);
        card.setTranslationY(Ui.dp(ctx, 26f));
        card.animate().alpha(1f).translationY(0f).setDuration(190).start();
    }

    private String pretty(String content) {
        // Null becomes empty text, and CRLF pairs become single newlines so the body shows no
        // carriage returns.
        if (content == null) return "";
        return content.replace("\r\n", "\n");
    }

    private void dismissResult() {
        // The guard means the several dismiss paths (✕, restart, outside tap, Abrir) fire the
        // callback only once per result.
        if (!resultVisible) return;
        resultVisible = false;
        removeResultWindow();
        if (callback != null) callback.onResultDismissed();
        // After 150 ms the pill and finder come back if the overlay is still meant to be visible;
        // their own guards stop duplicates.
        main.postDelayed(() -> {
            if (visible) {
                addFinder();
                addPill();
            }
        }, 150);
    }

    private void hideResultInternal() {
        // Teardown path for hide(): clears the flag without notifying the callback.
        resultVisible = false;
        removeResultWindow();
    }

    private void removeResultWindow() {
        if (resultRoot == null) return;
        try {
            wm.removeViewImmediate(resultRoot);
        } catch (Throwable ignored) {
        }
        resultRoot = null;
        resultParams = null;
    }

    // --- helpers ---------------------------------------------------------

    private GradientDrawable circle(int color) {
        // Filled oval used for the pill dot, the check badge and the close button.
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        return g;
    }

    private static int clamp(int v, int lo, int hi) {
        // lo is checked first, so lo wins when hi < lo: clamp(5, 0, -10) returns 0.
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }

    /** Neon frame + dimmed surround inside the cropped decode region. */
    private final class FinderView extends View {
        private final Paint dimPaint = new Paint();
        private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rectF = new RectF();
        /**
         * Nulled by stopAnimation(), so repeated stop calls do nothing.
         */
        private ValueAnimator animator;
        private float progress;

        FinderView(Context ctx) {
            super(ctx);
            dimPaint.setColor(0x8C060A12); // translucent wash outside aim
            glowPaint.setStyle(Paint.Style.STROKE);
            glowPaint.setColor(Ui.ACCENT);
            glowPaint.setStrokeWidth(Ui.dp(ctx, 7f));
            glowPaint.setAlpha(70);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Ui.ACCENT);
            strokePaint.setStrokeWidth(Ui.dp(ctx, 2.2f));
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            hintPaint.setColor(0xFFBFE9DA);
            hintPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11.5f,
                    getResources().getDisplayMetrics()));
            hintPaint.setTextAlign(Paint.Align.CENTER);
            hintPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // Loops from 0 to 1 every 1.9 s, restarting from 0. Each tick raises the glow alpha
            // from 50 towards 140 and repaints.
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(1900);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.addUpdateListener(a -> {
                progress = (float) a.getAnimatedValue();
                // For example, a progress of 0.5 gives alpha 95.
                glowPaint.setAlpha((int) (50 + 90 * progress));
                invalidate();
            });
            animator.start();
        }

        void stopAnimation() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            // Stops the loop whenever the window is torn down, by whichever path.
            stopAnimation();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The region is recomputed every frame from preferences and the cached size, so a
            // saved change shows on the next animation tick without rebuilding the view.
            Rect r = regionPx();
            int w = getWidth();
            int h = getHeight();
            // Dim everything outside the frame.
            canvas.drawRect(0, 0, w, r.top, dimPaint);
            canvas.drawRect(0, r.bottom, w, h, dimPaint);
            canvas.drawRect(0, r.top, r.left, r.bottom, dimPaint);
            canvas.drawRect(r.right, r.top, w, r.bottom, dimPaint);

            rectF.set(r);
            canvas.drawRect(rectF, glowPaint);
            // The brackets below widen the shared paint, so the frame's width is set on each draw.
            strokePaint.setStrokeWidth(Ui.dp(ctx, 2.2f));
            canvas.drawRect(rectF, strokePaint);

            // Corner brackets.
            float len = r.width() * 0.14f;
            // Brackets are 14 % of the side long, which is 93.8 for a 670 square. They are drawn
            // one unit inside the edge so the round caps stay on the frame.
            float inset = Ui.dp(ctx, 1f);
            float l = r.left + inset, t = r.top + inset, rr = r.right - inset, b = r.bottom - inset;
            strokePaint.setStrokeWidth(Ui.dp(ctx, 3.4f));
            canvas.drawLine(l, t, l + len, t, strokePaint);
            canvas.drawLine(l, t, l, t + len, strokePaint);
            canvas.drawLine(rr, t, rr - len, t, strokePaint);
            canvas.drawLine(rr, t, rr, t + len, strokePaint);
            canvas.drawLine(l, b, l + len, b, strokePaint);
            canvas.drawLine(l, b, l, b - len, strokePaint);
            canvas.drawLine(rr, b, rr - len, b, strokePaint);
            canvas.drawLine(rr, b, rr, b - len, strokePaint);

            // Hint text below the frame (clamped inside the screen).
            float ty = Math.min(h - Ui.px(ctx, 24f), r.bottom + Ui.px(ctx, 30f));
            // ty is 30 below the square or 24 above the view's bottom, whichever is nearer the
            // top. The text is drawn only if that point is still more than 14 below the square, so
            // a square close to the bottom edge loses its hint.
            if (ty > r.bottom + Ui.px(ctx, 14f)) {
                canvas.drawText("Apunta el código dentro del marco", r.centerX(), ty, hintPaint);
            }
        }
    }
}
