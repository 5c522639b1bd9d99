/*
 * Shows a full-screen board of launcher apps that the user may uninstall, and turns a long press,
 * a drag and a release over a circle around the pet into an uninstall request carrying an EXP
 * reward. A background thread asks the package manager for the list, and a main-thread callback
 * stores it for the grid layout, hit tests and drawing. onSizeChanged fixes the grid bounds in
 * pixels, and resolveRing maps the pet's screen center into view coordinates. onTouchEvent moves
 * each gesture through press, scroll or drag state, and onDraw reads that state on every frame.
 * Events go out through Listener, and the caller then updates the board with markRemoved,
 * showReward or showHint.
 */
package com.pellanix.bongocat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Full-screen "App Trash" board listing the uninstallable apps.
 *
 * Long-press an app to grab it, drag it onto the cat's ring and release to
 * request an uninstall. Every measurement (icon size, paddings, radii, text
 * sizes) is expressed in DP and scaled by displayMetrics.density.
 */
public class TrashBoard extends View {
    private static final String TAG = "BongoCatTrash";

    // Multiplier applied to the EXP of an app dropped onto the cat.
    public static final float DRAG_BONUS = 1.5f;

    /**
     * Receives the board's outgoing events: a tap on the close button, and a drop over the ring
     * with the package, its label and the EXP already multiplied by DRAG_BONUS.
     */
    public interface Listener {
        void onCloseRequested();
        void onUninstallRequested(String pkg, String label, int expGain);
    }

    /**
     * Supplies the pet's position in screen space; while it returns null, resolveRing leaves the
     * ring unresolved.
     */
    public interface PetAnchor {
        /** Returns the cat's screen center {x, y}, or null. */
        float[] centerOnScreen();
    }

    /**
     * Fixed column count; cell width, row count and the index math in indexAt and cellRect all
     * derive from it.
     */
    private static final int COLS = 4;

    // ---- DP-based sizing (ALL scaled by density so layout is screen-consistent) ----
    private static final float CELL_H_DP = 96f;
    private static final float ICON_DP = 52f;
    private static final float PAD_DP = 14f;
    private static final float HEADER_H_DP = 62f;
    /**
     * ACTION_DOWN posts the long-press runnable with this delay, and it is removed once a scroll
     * starts or the finger lifts, so a grab only happens if the finger stays still this long.
     */
    private static final long LONG_PRESS_MS = 340L;       // press duration to grab

    private final float density;
    /**
     * Already clamped by the constructor to at least 70 dp.
     */
    private final float petRingR;            // summon-ring radius in PIXELS (caller supplies)

    /**
     * Converts DP to pixels; at density 2.5, d(14) gives 35 px.
     */
    private float d(float dp) { return dp * density; }

    // ---- state ----
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private PetAnchor petAnchor;

    /**
     * Only touched on the main thread: the loader thread builds its own list, and the handler
     * callback copies it in here.
     */
    private final List<AppEntry> apps = new ArrayList<>();
    /**
     * Stays true until the first load lands; meanwhile drawApps draws nothing and the header shows
     * a loading line.
     */
    private boolean loading = true;

    // The view's own location on screen; the pet center is in screen space,
    // so subtract this offset to get view-local coordinates.
    private final int[] viewLoc = new int[2];

    // ---- layout (PIXELS) ----
    private int gridLeft, gridRight, gridTop, gridBottom;
    /**
     * Pixel offset of the grid content, kept within 0..maxScroll by clampScroll.
     */
    private int scrollY = 0;         // growing rows scroll inside the middle card
    private int maxScroll = 0;

    // ---- interaction ----
    private boolean pressed;
    private boolean scrolling;
    private boolean longPressFired;
    private int pressIndex = -1;     // cell under initial press (-1 none / close)
    private float downX, downY, lastY;

    private int dragIndex = -1;      // app being dragged (-1 none)
    private float dragX, dragY;
    private boolean overRing;        // finger currently inside the summon ring

    /**
     * Set in onSizeChanged; it is both the hit area for the close tap and the button's rounded
     * background.
     */
    private final RectF closeRect = new RectF();

    // reward popup
    private String rewardText;
    /**
     * Uptime in ms when the popup started; -1 means no popup, and onDraw resets it after 1.6 s.
     */
    private long rewardAt = -1L;
    private float rewardX, rewardY;

    // action run when the ring is tapped
    private Runnable ringTapAction;

    // ---- paints ----
    private final TextPaint pTitle = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint pHeadSub = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint pLabel = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint pSub = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint pReward = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint pClose = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pDim = new Paint();
    private final Paint pCard = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pRingFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pRingStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pGhostBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pPunch = new Paint(Paint.ANTI_ALIAS_FLAG);

    // ---- measured ring (view coords) + gate so we wait for real layout ----
    private float ringCx, ringCy, ringR;
    /**
     * Stays false until resolveRing gets a non-null pet center while the view has a nonzero size;
     * inRing, punchPetHole and drawRing do nothing before that.
     */
    private boolean ringResolved;

    private final Rect tmpRect = new Rect();
    private final RectF tmpRectF = new RectF();
    private final RectF ghostRect = new RectF();

    /**
     * Turns the press into a drag only if the finger is still down, no scroll has begun and the
     * press started on an app cell; the ghost sits at the press point until the next move event.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override public void run() {
            if (pressed && !scrolling && pressIndex >= 0) {
                longPressFired = true;
                dragIndex = pressIndex;
                dragX = downX; dragY = downY;
                invalidate();
            }
        }
    };

    /**
     * Loading starts at once, so the list may arrive before or after layout; the main-thread
     * callback redraws in either case.
     */
    public TrashBoard(Context ctx, Listener l, PetAnchor anchor, float petRingRPx) {
        super(ctx);
        this.listener = l;
        this.petAnchor = anchor;
        this.density = getResources().getDisplayMetrics().density;
        // Clamp the caller's radius to a usable minimum.
        this.petRingR = Math.max(petRingRPx, 70f * density);
        initPaints();
        loadAppsAsync();
    }

    // Converts the pet's screen-space center into view coordinates.
    private void resolveRing() {
        // A zero size means layout has not happened yet, so the mapping waits for a later call.
        if (getWidth() == 0 || getHeight() == 0) return;
        float[] c = petAnchor == null ? null : petAnchor.centerOnScreen();
        if (c == null) return;
        // Subtracting the view's own screen origin gives view-local coordinates; a pet at (540,
        // 1200) with the view at (0, 80) gives a ring center of (540, 1120).
        getLocationOnScreen(viewLoc);
        ringCx = c[0] - viewLoc[0];
        ringCy = c[1] - viewLoc[1];
        ringR = petRingR;
        ringResolved = true;
        Log.d(TAG, "ring pet=(" + c[0] + "," + c[1] + ") origin=(" + viewLoc[0] + "," + viewLoc[1]
                + ") view=(" + getWidth() + "x" + getHeight() + ") -> ring=(" + ringCx + "," + ringCy + ") r=" + ringR);
    }

    // getLocationOnScreen() is only reliable once attached to the window, and
    // onSizeChanged can fire before attach on the first frame. Re-resolve after
    // attach and again after short delays so the ring anchors to the real pet position.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Three tries at 0, 120 and 360 ms; each try that finds the pet overwrites the previous
        // result.
        resolveRingSoon(0);
        resolveRingSoon(120);
        resolveRingSoon(360);
    }

    private void resolveRingSoon(long delay) {
        postDelayed(new Runnable() { @Override public void run() {
            // A delayed post can run after the view has left the window, so it stops there.
            if (!isAttachedToWindow()) return;
            resolveRing();
            invalidate();
        } }, delay);
    }

    /**
     * Text sizes scale with density like the layout; pPunch uses CLEAR mode, which erases pixels
     * instead of painting them.
     */
    private void initPaints() {
        pDim.setColor(0xB0080A10);
        pCard.setColor(0xF21C1F27);
        // drawRing resets the ring colors and stroke width on every frame, so these are only
        // starting values.
        pRingFill.setColor(0x33FFFFFF);
        pRingStroke.setColor(0xFFFFFFFF);
        pRingStroke.setStyle(Paint.Style.STROKE);
        pRingStroke.setStrokeWidth(d(2.4f));
        pGhostBg.setColor(0x66000000);
        pPunch.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        pTitle.setColor(0xFFFFFFFF); pTitle.setTextSize(15f * density); pTitle.setFakeBoldText(true);
        pHeadSub.setColor(0xFF9AA0AE); pHeadSub.setTextSize(10.5f * density);
        pLabel.setColor(0xFFEDEFF5); pLabel.setTextSize(11.5f * density); pLabel.setTextAlign(Paint.Align.CENTER);
        pSub.setColor(0xFF9AA0AE); pSub.setTextSize(10f * density); pSub.setTextAlign(Paint.Align.CENTER);
        pClose.setColor(0xFFFFFFFF); pClose.setTextSize(17f * density); pClose.setTextAlign(Paint.Align.CENTER);
        pReward.setColor(0xFFFFD54F); pReward.setTextSize(20f * density); pReward.setTextAlign(Paint.Align.CENTER);
        pReward.setFakeBoldText(true);
    }

    /**
     * The query runs on a named background thread because it loads a label and an icon for every
     * app; only the handler's main-thread callback touches apps and loading.
     */
    private void loadAppsAsync() {
        final Context ctx = getContext();
        new Thread(new Runnable() {
            @Override public void run() {
                final List<AppEntry> loaded = queryUninstallable(ctx);
                handler.post(new Runnable() {
                    @Override public void run() {
                        apps.clear();
                        apps.addAll(loaded);
                        loading = false;
                        requestLayout();
                        invalidate();
                    }
                });
            }
        }, "bongocat-applist").start();
    }

    /**
     * Keeps packages that have a launcher activity, one entry per package, leaving out this app
     * itself and pre-installed system apps that were never updated, then sorts by label ignoring
     * case.
     */
    private static List<AppEntry> queryUninstallable(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> infos = pm.queryIntentActivities(main, 0);
        Set<String> seen = new HashSet<>();
        List<AppEntry> out = new ArrayList<>();
        String self = ctx.getPackageName();
        for (ResolveInfo ri : infos) {
            if (ri.activityInfo == null || ri.activityInfo.applicationInfo == null) continue;
            ApplicationInfo ai = ri.activityInfo.applicationInfo;
            String pkg = ai.packageName;
            if (pkg == null || pkg.equals(self)) continue;
            // A package with several launcher activities shows up several times in the query
            // result; the set keeps only the first.
            if (!seen.add(pkg)) continue;
            boolean system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            boolean updatedSys = (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
            if (system && !updatedSys) continue; // skip pure pre-installed system apps
            AppEntry e = new AppEntry();
            e.pkg = pkg;
            e.label = String.valueOf(ai.loadLabel(pm));
            e.icon = ai.loadIcon(pm);
            long bytes = 0L;
            // Size is the length of the APK file at sourceDir; it stays 0 when the path is null or
            // the file is absent, which puts the app in the lowest EXP tier.
            if (ai.sourceDir != null) { File f = new File(ai.sourceDir); if (f.exists()) bytes = f.length(); }
            e.bytes = bytes;
            out.add(e);
        }
        Collections.sort(out, new Comparator<AppEntry>() {
            @Override public int compare(AppEntry a, AppEntry b) {
                // Null labels compare as empty strings, so sorting cannot throw on them.
                return String.CASE_INSENSITIVE_ORDER.compare(
                        a.label == null ? "" : a.label, b.label == null ? "" : b.label);
            }
        });
        return out;
    }

    /** Removes the given package from the board. */
    public void markRemoved(String pkg) {
        // Removes only the first matching entry; clampScroll then pulls scrollY back if the
        // content got a row shorter.
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).pkg.equals(pkg)) { apps.remove(i); break; }
        }
        clampScroll(); invalidate();
    }

    /**
     * Places the popup 0.55 of the ring radius below the ring center; a ring at (540, 1120) with r
     * 210 gives y 1235.5. Before the ring is resolved, these fields still hold their default 0.
     */
    public void showReward(int exp) {
        rewardText = "+" + exp + " 经验";
        rewardAt = SystemClock.uptimeMillis();
        // reward pops up in the lower part of the ring
        rewardX = ringCx;
        rewardY = ringCy + ringR * 0.55f;
        invalidate();
    }

    /** Show a toast-style hint near the top of the board; fades like a reward. */
    public void showHint(String text) {
        // Shares the popup fields with showReward, so either call replaces any popup on screen and
        // restarts the 1.6 s fade.
        rewardText = text;
        rewardAt = SystemClock.uptimeMillis();
        rewardX = getWidth() / 2f;
        rewardY = gridTop + d(30f);
        invalidate();
    }

    // EXP tiers by APK size:
    //   tiny (<10 MB) 30 | small (10-50 MB) 60 | mid (50-150 MB) 120 | big (>=150 MB) 240.
    public static int expForBytes(long bytes) {
        // Integer division floors to whole MiB first: 52,428,799 bytes is 49 MB and gets 60, while
        // 52,428,800 bytes is 50 MB and gets 120.
        long mb = bytes / (1024L * 1024L);
        if (mb < 10) return 30;
        if (mb < 50) return 60;
        if (mb < 150) return 120;
        return 240;
    }

    // ---- layout: header on top, scrollable grid card below ----
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float pad = d(PAD_DP);
        gridLeft = (int) pad;
        gridRight = w - (int) pad;
        // The grid starts 8 dp below the header; at density 2 that is 124 + 16 = 140 px.
        gridTop = (int) (d(HEADER_H_DP) + d(8));
        gridBottom = h - (int) pad;
        // A 40 by 40 dp button in the top-right corner, inset by the side padding.
        closeRect.set(w - pad - d(40), d(12), w - pad, d(52));
        // The ring is resolved again now that the size is known, and clampScroll keeps scrollY
        // valid for the new grid height.
        resolveRing();
        clampScroll();
    }

    /**
     * At least 1, so indexAt never divides by zero on a very narrow view.
     */
    private int cellW() { return Math.max(1, (gridRight - gridLeft) / COLS); }
    /**
     * Ceiling division: 9 apps with 4 columns give 3 rows.
     */
    private int rows() { return (apps.size() + COLS - 1) / COLS; }
    private int contentH() { return (int) (rows() * d(CELL_H_DP)); }
    private void clampScroll() {
        int viewH = gridBottom - gridTop;
        // Three rows of 96 dp at density 2 make 576 px of content; in a 400 px grid that gives
        // maxScroll 176.
        maxScroll = Math.max(0, contentH() - viewH);
        if (scrollY < 0) scrollY = 0;
        if (scrollY > maxScroll) scrollY = maxScroll;
    }
    /**
     * Maps a view point to an app index by adding scrollY to the vertical offset; it returns -1
     * outside the grid or past the last app, such as in the empty cells of a partly filled last
     * row.
     */
    private int indexAt(float x, float y) {
        if (x < gridLeft || x > gridRight || y < gridTop || y > gridBottom) return -1;
        int cw = cellW();
        int col = (int) ((x - gridLeft) / cw);
        int row = (int) ((y - gridTop + scrollY) / d(CELL_H_DP));
        // An x equal to gridRight can give col == COLS, so the upper bound is checked as well.
        if (col < 0 || col >= COLS || row < 0) return -1;
        int idx = row * COLS + col;
        return idx < apps.size() ? idx : -1;
    }
    /**
     * Returns the shared tmpRectF, so the result is only good until the next cellRect call or
     * another use of tmpRectF.
     */
    private RectF cellRect(int idx) {
        int cw = cellW();
        int row = idx / COLS, col = idx % COLS;
        float l = gridLeft + col * cw;
        float t = gridTop - scrollY + row * d(CELL_H_DP);
        tmpRectF.set(l, t, l + cw, t + d(CELL_H_DP));
        return tmpRectF;
    }

    // ---- touch ----
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int act = e.getActionMasked();
        switch (act) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts by resetting the interaction state; a press on the close
                // button gets pressIndex -1, so the long press cannot grab an app behind it.
                downX = e.getX(); downY = e.getY(); lastY = downY;
                pressed = true; scrolling = false; longPressFired = false;
                dragIndex = -1; overRing = false;
                pressIndex = hitClose(downX, downY) ? -1 : indexAt(downX, downY);
                handler.postDelayed(longPressRunnable, LONG_PRESS_MS);
                invalidate(); return true;
            case MotionEvent.ACTION_MOVE: {
                float x = e.getX(), y = e.getY();
                // A vertical move of more than 8 dp before any grab makes the gesture a scroll and
                // cancels the pending long press; horizontal moves do not count, and a press that
                // began on the close button never scrolls.
                if (dragIndex < 0 && !scrolling && Math.abs(y - downY) > d(8) && !hitClose(downX, downY)) {
                    scrolling = true; handler.removeCallbacks(longPressRunnable);
                }
                // Moving the finger up by 20 px raises scrollY by 20 and moves the content up.
                // During a drag, overRing is recomputed on every move, so only the last move event
                // decides the drop.
                if (scrolling) { scrollY = (int) (scrollY - (y - lastY)); clampScroll(); }
                else if (dragIndex >= 0) { dragX = x; dragY = y; overRing = inRing(x, y); }
                lastY = y; invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // The long press is removed first so it cannot fire after the finger is up.
                handler.removeCallbacks(longPressRunnable);
                pressed = false;
                boolean dragging = dragIndex >= 0;
                // A cancelled gesture was never released, so it drops nothing.
                boolean over = overRing && act == MotionEvent.ACTION_UP;
                if (dragging) {
                    Log.d(TAG, "drop idx=" + dragIndex + " overRing=" + over + " at ("
                            + (int) dragX + "," + (int) dragY + ")");
                    // The index is copied and the drag state is cleared before the listener is
                    // called, so the board has left drag mode by then.
                    int didx = dragIndex;
                    dragIndex = -1; overRing = false;
                    // Uninstall ONLY when the grabbed app is actually dropped on the
                    // cat. Releasing anywhere else just snaps it back.
                    if (over && didx >= 0 && didx < apps.size()) {
                        AppEntry ae = apps.get(didx);
                        // The gain is the size tier times DRAG_BONUS, rounded: 120 gives 180 and
                        // 30 gives 45. The app stays on the board until the caller calls
                        // markRemoved.
                        int gain = Math.round(ae.exp() * DRAG_BONUS);
                        if (listener != null) listener.onUninstallRequested(ae.pkg, ae.label, gain);
                    }
                } else if (!scrolling && !longPressFired && act == MotionEvent.ACTION_UP) {
                    // A tap is judged by where the finger went down, not where it lifted, and the
                    // close button takes priority over the ring.
                    if (hitClose(downX, downY)) { if (listener != null) listener.onCloseRequested(); }
                    else if (ringTapAction != null && inRing(downX, downY)) { ringTapAction.run(); }
                    // Tapping an APP icon does NOTHING. Removal needs a deliberate
                    // drag-and-drop onto the cat.
                }
                scrolling = false; longPressFired = false; pressIndex = -1;
                invalidate();
                return true;
            }
        }
        // Every other action goes to the default handler.
        return super.onTouchEvent(e);
    }

    /** Sets the action run when the summon ring is tapped. */
    public void setRingTapAction(Runnable r) { this.ringTapAction = r; }

    private boolean hitClose(float x, float y) { return closeRect.contains(x, y); }
    /**
     * Compares squared distances, with no square root; for r 200, a point 120 by 160 px from the
     * center gives 40000 ≤ 40000 and counts as inside.
     */
    private boolean inRing(float x, float y) {
        if (!ringResolved) return false;
        float dx = x - ringCx, dy = y - ringCy;
        return dx * dx + dy * dy <= ringR * ringR;
    }

    // Punch a transparent hole where the pet is so it shows through the board.
    private void punchPetHole(Canvas c) {
        // Uses the unscaled ringR, so the hole stays the same size while the drawn ring grows by
        // 8%.
        if (!ringResolved || ringR <= 0) return;
        c.drawCircle(ringCx, ringCy, ringR, pPunch);
    }

    // ---- draw ----
    @Override
    protected void onDraw(Canvas c) {
        // Order matters because later draws paint over earlier ones: dim background, card, clipped
        // cells, header, close button, drag dim, hole, ring, ghost, popup.
        c.drawRect(0, 0, getWidth(), getHeight(), pDim);

        // rounded card behind the grid
        tmpRectF.set(gridLeft, gridTop, gridRight, gridBottom);
        c.drawRoundRect(tmpRectF, d(18), d(18), pCard);

        // The clip keeps partly scrolled rows from spilling over the header and the card padding.
        c.save(); c.clipRect(gridLeft, gridTop, gridRight, gridBottom);
        drawApps(c);
        c.restore();

        c.drawText("\uD83D\uDDD1 长按图标 → 拖到小猫身上松手卸载", d(14), d(38), pTitle);
        // Show a loading line until the async app list arrives.
        String countLine;
        if (loading) {
            countLine = "正在读取应用列表…";
        } else {
            countLine = "可卸载 " + apps.size() + " 个 · 按 APK 体积给经验"
                    + "（小 30 / 中 60 / 大 120 / 超大 240）× 拖拽 " + DRAG_BONUS;
        }
        c.drawText(countLine, d(14), d(56), pHeadSub);
        drawClose(c);

        // dim overlay while dragging (ring stays visible)
        if (dragIndex >= 0) c.drawRect(gridLeft, gridTop, gridRight, gridBottom, pDim);

        // punch the pet's spot BEFORE the ring is drawn, so the cat shows through the fill
        punchPetHole(c);

        drawRing(c); // the summon ring

        // ghost icon follows the finger
        if (dragIndex >= 0 && dragIndex < apps.size()) drawGhost(c, apps.get(dragIndex));

        // reward popup
        if (rewardText != null && rewardAt > 0) {
            // At t = 0.8 s the alpha is (1 − 0.5) × 255 = 127, and the text has risen 24 dp above
            // its start.
            float t = (SystemClock.uptimeMillis() - rewardAt) / 1000f;
            if (t > 1.6f) { rewardText = null; rewardAt = -1L; }
            else {
                int a = (int) (Math.max(0, 1f - t / 1.6f) * 255);
                pReward.setAlpha(a);
                c.drawText(rewardText, rewardX, rewardY - d(30) * t, pReward);
                // Alpha is restored so the ghost's over-ring text, which uses the same paint, is
                // drawn opaque on the next frame.
                pReward.setAlpha(255);
            }
        }
        // keep animating
        postInvalidateOnAnimation();
    }

    private void drawApps(Canvas c) {
        if (loading) return;
        if (apps.isEmpty()) {
            // Shown only after loading has finished and found no apps.
            c.drawText("没有可卸载的应用", (gridLeft + gridRight) / 2f, gridTop + d(60), pLabel);
            return;
        }
        for (int i = 0; i < apps.size(); i++) {
            RectF r = cellRect(i);
            // cull rows off-screen
            if (r.bottom < gridTop - d(10) || r.top > gridBottom + d(10)) continue;
            if (i == dragIndex) continue; // that one is drawn as the ghost instead
            drawCell(c, r, apps.get(i), 1f);
        }
    }

    /**
     * sc scales the icon, and drawApps always passes 1; the label and the size line are both
     * ellipsized to the cell width minus 8 dp.
     */
    private void drawCell(Canvas c, RectF cell, AppEntry a, float sc) {
        float cx = cell.centerX();
        float iconSize = d(ICON_DP) * sc;
        float iconT = cell.top + d(10);
        if (a.icon != null) {
            a.icon.setBounds(0, 0, (int) iconSize, (int) iconSize);
            tmpRect.set((int) (cx - iconSize / 2), (int) iconT, (int) (cx + iconSize / 2), (int) (iconT + iconSize));
            a.icon.setBounds(tmpRect); a.icon.draw(c);
        }
        String name = TextUtils.ellipsize(a.label, pLabel, cellW() - d(8), TextUtils.TruncateAt.END).toString();
        c.drawText(name, cx, iconT + iconSize + d(16), pLabel);
        // Megabytes are floored as in expForBytes, so 52,428,799 bytes shows as 49MB with +60.
        String sub = (a.bytes / (1024L * 1024L)) + "MB · +" + a.exp();
        c.drawText(TextUtils.ellipsize(sub, pSub, cellW() - d(8), TextUtils.TruncateAt.END).toString(),
                cx, iconT + iconSize + d(30), pSub);
    }

    /**
     * Draws the icon at 1.2 times its normal size, centered on the finger, over a translucent box
     * 6 dp larger on each side.
     */
    private void drawGhost(Canvas c, AppEntry a) {
        // translucent box behind the dragged icon
        float s = 1.2f;
        float sz = d(ICON_DP) * s;
        ghostRect.set(dragX - sz / 2 - d(6), dragY - sz / 2 - d(6), dragX + sz / 2 + d(6), dragY + sz / 2 + d(6));
        c.drawRoundRect(ghostRect, d(14), d(14), pGhostBg);
        if (a.icon != null) {
            a.icon.setBounds((int) (dragX - sz / 2), (int) (dragY - sz / 2),
                    (int) (dragX + sz / 2), (int) (dragY + sz / 2));
            a.icon.draw(c);
        }
        if (overRing) {
            c.drawText("松手卸载 🗑", dragX, dragY + sz / 2 + d(26), pReward);
        }
    }

    private void drawClose(Canvas c) {
        c.drawRoundRect(closeRect, d(20), d(20), pGhostBg);
        c.drawText("✕", closeRect.centerX(), closeRect.centerY() + d(6), pClose);
    }

    private void drawRing(Canvas c) {
        if (!ringResolved) return;
        float cx = ringCx, cy = ringCy;
        // The ring grows 8% while the finger is over it, but inRing still tests against the
        // unscaled ringR.
        float scale = overRing ? 1.08f : 1.0f;
        float r = ringR * scale;

        // There are three paint states: over the ring, dragging elsewhere, and idle.
        if (overRing) {
            pRingFill.setColor(0x21FF4D4D); pRingStroke.setColor(0xFFFF5252); pRingStroke.setStrokeWidth(d(4.5f));
        } else if (dragIndex >= 0) {
            pRingFill.setColor(0x1AFFEB3B); pRingStroke.setColor(0xFFFFE082); pRingStroke.setStrokeWidth(d(3.4f));
        } else {
            pRingFill.setColor(0x18FFFFFF); pRingStroke.setColor(0x99FFFFFF); pRingStroke.setStrokeWidth(d(2.4f));
        }
        c.drawCircle(cx, cy, r, pRingFill);
        // dashed border
        int seg = 36;
        // Draws every other one of 36 chords around the circle, giving 18 dashes of 10 degrees
        // with 10-degree gaps.
        for (int i = 0; i < seg; i += 2) {
            float a1 = (float) (i * 2 * Math.PI / seg);
            float a2 = (float) ((i + 1) * 2 * Math.PI / seg);
            c.drawLine(cx + (float) Math.cos(a1) * r, cy + (float) Math.sin(a1) * r,
                    cx + (float) Math.cos(a2) * r, cy + (float) Math.sin(a2) * r, pRingStroke);
        }
        String msg = overRing ? "松手就卸掉 🗑" : "拖到这里";
        // The caption sits 24 dp below the possibly enlarged radius.
        c.drawText(msg, cx, cy + r + d(24), pSub);
    }

    /**
     * Filled only by queryUninstallable; exp() is recomputed from bytes on every call, so the tier
     * always matches the stored size.
     */
    static class AppEntry {
        String pkg;
        String label;
        Drawable icon;
        long bytes;
        int exp() { return expForBytes(bytes); }
    }
}
