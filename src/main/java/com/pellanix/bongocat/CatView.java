package com.pellanix.bongocat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.Random;

/**
 * 桌宠视图：自绘 Bongo Cat 或位图皮肤，带事件动画、养成数值与长按菜单。
 */
public class CatView extends View implements CatBus.Callback, ContourTouch.RegionProvider {

    /** 基准尺寸（dp）。宠物可以在 {@link #SCALES} 档之间缩放。 */
    public static final int BASE_W_DP = 212;
    public static final int BASE_H_DP = 168;

    /** 宠物大小档位（0.4 到 1.6 倍）。 */
    public static final float[] SCALES = {0.40f, 0.55f, 0.75f, 1.0f, 1.3f, 1.6f};
    /** 旧版尺寸档位；仅用于把存过的档位映射到新档位（见 {@link #migrateScaleStep}）。 */
    private static final float[] LEGACY_SCALES = {0.8f, 1.0f, 1.3f, 1.6f};

    /** 旧版默认档位。 */
    public static final int LEGACY_DEFAULT_SCALE_STEP = 3;
    /** 默认大小档位（SCALES 下标）。 */
    public static final int DEFAULT_SCALE_STEP = 1;

    private static final float CAT_CY_OFFSET_DP = 8.0f;
    private static final long DRAG_BOUNCE_MS = 620L;
    private static final float EAR_BASE_HALF_DP = 16.0f;
    private static final float EAR_HEIGHT_DP = 30.0f;
    private static final float EAR_OFF_X_DP = 44.0f;
    private static final float HEAD_HH_DP = 56.0f;
    private static final float HEAD_HW_DP = 76.0f;
    private static final float PAW_H_DP = 27.0f;
    private static final float PAW_LIFT_MAX_DP = 34.0f;
    private static final float PAW_OFF_X_DP = 46.0f;
    private static final float PAW_W_DP = 44.0f;

    /** 把旧版尺寸档位（LEGACY_SCALES）映射到最接近的新档位（SCALES）。 */
    public static int migrateScaleStep(int legacyStep) {
        // Negative steps clamp to 0 and large ones to the last legacy entry. Example: legacy 0
        // (0.8×) maps to index 2 (0.75×), and legacy 3 (1.6×) maps to index 5.
        int idx = Math.min(LEGACY_SCALES.length - 1, legacyStep);
        float want = LEGACY_SCALES[Math.max(0, idx)];
        int best = 1;
        float bestDiff = Float.MAX_VALUE;
        for (int i = 0; i < SCALES.length; i++) {
            float diff = Math.abs(SCALES[i] - want);
            // The strict < keeps the lower index on a tie.
            if (diff < bestDiff) { bestDiff = diff; best = i; }
        }
        return best;
    }

    /** 菜单几何（dp）：{@link #onDraw} 与触摸域 {@link #rebuildTouchRegion} 共用。 */
    public static final int MENU_W_DP = 224;
    /** 菜单整体高度（dp）。 */
    public static final int MENU_H_DP = 424;
    public static final int MENU_GAP_DP = 6;
    private static final int MENU_HEAD_H_DP = 78;
    private static final int MENU_ROW_H_DP = 42;
    private static final int MENU_ROWS = 8;

    public interface Listener {
        /** 手指在猫身上拖动位移。 */
        void onDrag(float dx, float dy);
        /** 换了一档大小。 */
        void onScaleStepChanged(int step);
        /** 请求打开垃圾桶面板。 */
        void onOpenTrashBoard();
        /** 点击穿透开关。 */
        void onTogglePassthrough();
        /** 触控镜像按钮：打开无障碍设置。 */
        void onOpenA11ySettings();
        /** 换装后回调新皮肤 id。 */
        void onSkinChanged(String skinId);
        /** 菜单「关闭桌宠」。 */
        void onClosePet();
        /** 菜单显示/隐藏变化。 */
        void onMenuVisibilityChanged(boolean visible);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** 画笔：描边统一用这支。 */
    private final Paint fillWhite = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintThin = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintBlack = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintPinkFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintBurst = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint paintMenuText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintMenuSub = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintMenuTitle = new Paint(Paint.ANTI_ALIAS_FLAG);   // 菜单标题（粗体）
    private final Paint paintRowBg = new Paint(Paint.ANTI_ALIAS_FLAG);       // 步进器按钮底
    private final Paint paintToggleOn = new Paint(Paint.ANTI_ALIAS_FLAG);    // 开关开（绿）
    private final Paint paintToggleOff = new Paint(Paint.ANTI_ALIAS_FLAG);   // 开关关（灰）
    private final Paint paintKnob = new Paint(Paint.ANTI_ALIAS_FLAG);        // 开关滑块
    private final Paint paintTear = new Paint(Paint.ANTI_ALIAS_FLAG);        // 眼泪蓝
    private final Paint paintPinkSolid;
    private final Paint paintStarSolid;
    private final Paint paintBarBg;
    private final Paint paintBarSat;
    private final Paint paintBarHungry;
    private final Paint paintBarMood;
    private final Paint paintPill;
    private final Paint paintPillText;

    private final int touchSlop;
    private long animStart = -1L;

    private long lastBlinkAt = -1L;
    private long nextBlinkAt = -1L;
    private long lastDrawAt = 0L;

    private boolean drumming = true;
    private boolean pressed = false;
    private boolean released = false;
    private boolean mirrorActive = false;
    private boolean fingerDown = false;
    private float fingerX, fingerY;
    private long fingerDownAt;
    private float fingerDownX, fingerDownY;
    private long happyUntil;
    private long slapUntil;
    private long burstAt = -1L;
    private float burstX, burstY;

    // ---------- 拖拽物理（弹性挤压 + 跟随眼神） ----------

    /** 拖拽时的平滑速度（px/s），决定本体被“拽”的形变。 */
    private float dragVX, dragVY;
    private long dragMoveAt;
    private float dragStretch;
    private float dragLean;
    private long dragLogAt;
    /** 松手回弹：松开时刻，-1 表示无回弹。 */
    private long dragReleaseAt = -1L;
    private float dragReleaseAmp = 0.35f;
    private final Random rnd = new Random();

    private boolean longPressFired;

    // ---------- 投喂事件下标 ----------
    private static final int FEED_EVENT_INDEX = 12;
    private static final int FEED_FULL_EVENT_INDEX = 15;

    // ---------- 菜单状态 ----------
    private boolean menuOpen = false;
    /** 菜单画在猫上方。 */
    private boolean menuAbove = false;
    private int verticalPadPx = 0;
    private int scaleStep = DEFAULT_SCALE_STEP;
    private boolean passthroughOn = false;
    private boolean a11yOn = false;

    // ---------- 事件状态机 ----------
    private PetEvents.Event currentEvent = null;
    private long eventStartAt = 0L;
    private long nextEventAt = 0L;
    private long lastTickAt = 0L;
    private final PetRenderer.ParticleSystem particles = PetRenderer.newSystem();
    private final RectF hitFeed = new RectF();
    private final RectF hitTrash = new RectF();
    private final RectF hitMinus = new RectF();
    private final RectF hitPlus = new RectF();
    private final RectF hitPassthrough = new RectF();
    private final RectF hitMirror = new RectF();
    private final RectF hitOutline = new RectF();
    private final RectF hitSkin = new RectF();
    private final RectF hitClose = new RectF();

    // ---------- 养成数据 ----------
    private PetStats stats;
    private String toastText;
    private long toastUntil = 0L;
    private long nextHungerNoticeAt = 0L;
    private long hungerNoticeUntil = 0L;
    /** 升级庆典播放期间不被交互打断。 */
    private long celebrationUntil = 0L;

    // ---------- 触摸域 ----------
    private boolean dragging;
    /** 长按打开菜单的时长。 */
    private static final long LONG_PRESS_MS = 500L;
    private final Region touchRegion = new Region();
    private final Path contourPath = new Path();
    private final Path outlinePath = new Path();

    private final Matrix contourMatrix = new Matrix();
    private final Region clipRegion = new Region();
    private final Region tmpRegion = new Region();
    private final Region dilateRegion = new Region();
    private final Region shiftRegion = new Region();
    private final RectF noticeRect = new RectF();
    private boolean regionDirty = true;
    private boolean contourAttached;
    /** 「显示轮廓」自检线：开启后用虚线勾出触摸域（未挂上 ContourTouch 时另画整窗框）。 */
    private boolean showOutline;

    // ---------- 皮肤（位图猫） ----------

    private String skinId = "xiaoba";
    private BitmapPetSkin skin;
    private final Paint paintSkin = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final Paint paintOutline = new Paint(Paint.ANTI_ALIAS_FLAG);

    // ---------- 骨骼动作（网格变形 + 眼睛贴图，仅贴图皮肤） ----------

    private String motionId = "breathe";
    /** 渲染用网格顶点（5×7 个 x,y 交错坐标），按需分配。 */
    private float[] meshVerts;
    /** 眼睛贴图的 3x3 变换矩阵。 */
    private float[] eyeMat9;
    private boolean pendingPoke;
    private final Runnable regionPoke = new Runnable() {
        @Override public void run() {
            // Clear the flag first so a markRegionDirty made after this point can schedule a new
            // poke.
            pendingPoke = false;
            // This runnable is posted on the view's own queue, not on handler. release() does not
            // remove it, so it relies on the released check.
            if (!isAttachedToWindow() || released) return;
            ViewGroup.LayoutParams lp = getLayoutParams();
            // Only a view added directly to WindowManager has WindowManager.LayoutParams.
            // Otherwise there is no window layout to refresh.
            if (!(lp instanceof WindowManager.LayoutParams)) return;
            try {
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) wm.updateViewLayout(CatView.this, lp);
            } catch (Throwable ignored) {
                // 窗口已移除等情况下忽略
            }
        }
    };

    private final Runnable longPressRunnable = new Runnable() {
        @Override public void run() {
            // Re-check at fire time. In the 500 ms since posting, the press may have become a
            // drag, or the menu may already be open.
            if (pressed && !dragging && !menuOpen) {
                // Marks this press as the one that opened the menu, so the following UP neither
                // closes the menu nor counts as a poke.
                longPressFired = true;
                if (stats != null) stats.onInteract(1);
                setMenuOpen(true);
            }
        }
    };
    private float downX, downY, lastX, lastY;
    private long downTime;
    private final int[] tmpLoc = new int[2];

    private Listener listener;

    public CatView(Context context) {
        super(context);
        // Set before any dp() call, because the paint setup below depends on it.
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        fillWhite.setColor(0xFFFFFFFF);
        fillWhite.setStyle(Paint.Style.FILL);

        paintStroke.setColor(0xFF1A1A1A);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeWidth(4.0f * density);
        paintStroke.setStrokeJoin(Paint.Join.ROUND);
        paintStroke.setStrokeCap(Paint.Cap.ROUND);

        paintThin.setColor(0xFF1A1A1A);
        paintThin.setStyle(Paint.Style.STROKE);
        paintThin.setStrokeWidth(2.6f * density);
        paintThin.setStrokeCap(Paint.Cap.ROUND);

        paintBlack.setColor(0xFF1A1A1A);
        paintBlack.setStyle(Paint.Style.FILL);

        paintPinkFill.setColor(0x50FF9EB5);
        paintPinkFill.setStyle(Paint.Style.FILL);

        paintBurst.setColor(0xFFFFB300);
        paintBurst.setStyle(Paint.Style.STROKE);
        paintBurst.setStrokeWidth(3f * density);

        paintMenuText.setColor(0xFF1A1A1A);
        paintMenuText.setTextSize(15f * density);

        paintMenuSub.setColor(0xFF666666);
        paintMenuSub.setTextSize(14f * density);

        paintMenuTitle.setColor(0xFF1A1A1A);
        paintMenuTitle.setTextSize(15f * density);
        paintMenuTitle.setFakeBoldText(true);

        paintRowBg.setColor(0x14000000);
        paintRowBg.setStyle(Paint.Style.FILL);

        paintToggleOn.setColor(0xFF4CAF50);
        paintToggleOn.setStyle(Paint.Style.FILL);
        paintToggleOff.setColor(0xFFBDBDBD);
        paintToggleOff.setStyle(Paint.Style.FILL);
        paintKnob.setColor(0xFFFFFFFF);
        paintKnob.setStyle(Paint.Style.FILL);

        paintTear.setColor(0xFF4FC3F7);
        paintTear.setStyle(Paint.Style.FILL);

        paintPinkSolid = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintPinkSolid.setColor(0xFFFF5C8A);
        paintPinkSolid.setStyle(Paint.Style.FILL);
        paintStarSolid = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintStarSolid.setColor(0xFFFFC107);
        paintStarSolid.setStyle(Paint.Style.FILL);

        paintOutline.setColor(0xFF7C4DFF);
        paintOutline.setStyle(Paint.Style.STROKE);
        paintOutline.setStrokeWidth(1.6f * density);
        paintOutline.setPathEffect(new DashPathEffect(
                new float[] {6f * density, 5f * density}, 0f));

        paintBarBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBarBg.setColor(0x1F000000);
        paintBarBg.setStyle(Paint.Style.FILL);
        paintBarSat = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBarSat.setColor(0xFFFFA726);
        paintBarSat.setStyle(Paint.Style.FILL);
        paintBarHungry = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBarHungry.setColor(0xFFE53935);
        paintBarHungry.setStyle(Paint.Style.FILL);
        paintBarMood = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBarMood.setColor(0xFFFF5C8A);
        paintBarMood.setStyle(Paint.Style.FILL);

        paintPill = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintPill.setColor(0xE62A2A2E);
        paintPill.setStyle(Paint.Style.FILL);
        paintPillText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintPillText.setColor(0xFFFFFFFF);
        paintPillText.setTextSize(13f * density);
        paintPillText.setTextAlign(Paint.Align.CENTER);

        setSkin(PetPrefs.skin(context));
        setMotion(PetPrefs.motion(context));
    }

    /** 服务注入养成数据，启用饱食/心情/升级体系。 */
    public void setStats(PetStats s) { this.stats = s; }

    public void setListener(Listener listener) { this.listener = listener; }

    public void release() {
        released = true;
        // Drops a pending long press. The released flag also stops the redraw loop and region
        // pokes.
        handler.removeCallbacksAndMessages(null);
        if (skin != null) {
            // After this the vector cat is drawn. A later setSkin with the same id reloads,
            // because the skip needs a loaded skin.
            skin.release();
            skin = null;
        }
    }

    // ---------- 皮肤 ----------

    /** 换皮肤：同 id 且已有加载产物则跳过。 */
    public void setSkin(String id) { setSkin(id, false); }

    /**
     * @param force 为 true 时即使 id 相同也重新加载。
     */
    public void setSkin(String id, boolean force) {
        if (id == null) id = "xiaoba";
        if (!force && id.equals(skinId) && skin != null) return;
        BitmapPetSkin oldSkin = skin;

        BitmapPetSkin newSkin = null;
        if ("xiaoba".equals(id)) newSkin = BitmapPetSkin.xiaoba(getContext());
        else if ("custom".equals(id)) newSkin = BitmapPetSkin.custom(getContext());

        // An unknown id, or a loader that returns null, falls back to bongocat. bongocat has no
        // bitmap skin, and the fallback id is what gets saved.
        if (!"bongocat".equals(id) && newSkin == null) id = "bongocat";
        this.skinId = id;
        this.skin = newSkin;

        PetPrefs.setSkin(getContext(), id);
        // The old skin is released only after the new one is installed, and never when it is the
        // same object.
        if (oldSkin != null && oldSkin != newSkin) {
            oldSkin.release();
        }
        markRegionDirty();
        postInvalidateOnAnimation();
    }

    public String getSkinId() { return skinId; }

    // ---------- 骨骼动作 ----------

    /** 设置骨骼动作并持久化。 */
    public void setMotion(String id) {
        String f = PetMotion.normalize(id);
        // For a still motion the mesh may stay null, so repeating that id does not return early.
        if (f.equals(motionId) && meshVerts != null) return;
        motionId = f;
        if (!PetMotion.isStill(f)) {
            if (meshVerts == null) {
                meshVerts = new float[PetMotion.VERT_COUNT * 2];
            }
            if (eyeMat9 == null) eyeMat9 = new float[9];
        }
        PetPrefs.setMotion(getContext(), f);
        postInvalidateOnAnimation();
    }

    public String getMotionId() { return motionId; }

    public boolean isBitmapSkin() { return skin != null; }

    /** 当前缩放倍数。 */
    public float getScale() {
        // Clamped so an out-of-range step cannot index outside SCALES.
        return SCALES[Math.max(0, Math.min(SCALES.length - 1, scaleStep))];
    }

    /** 菜单在猫上方/下方。 */
    public void setMenuAbove(boolean above) {
        if (menuAbove == above) return;
        menuAbove = above;
        markRegionDirty();
        postInvalidateOnAnimation();
    }

    public boolean isMenuAbove() { return menuAbove; }

    private float catTop() {
        // With the menu above, the menu takes y = 0 and the cat moves down by menu height plus
        // gap. At density 2 that is 860 px.
        return verticalPadPx + (menuAbove ? dp(MENU_GAP_DP) + dp(MENU_H_DP) : 0);
    }

    /** 顶部留白：catTop 与触摸域随之偏移。 */
    public void setVerticalPad(int pad) {
        if (pad == verticalPadPx) return;
        verticalPadPx = pad;
        markRegionDirty();
        postInvalidateOnAnimation();
    }

    /**
     * 当前猫本体中心的屏幕坐标 {x, y}（随缩放跟随）。
     */
    public float[] catCenterOnScreen() {
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        float h = dp(BASE_H_DP) * getScale();
        // Same vertical centre as headCy in onDraw: catTop + half height + 8 dp × scale.
        return new float[] {loc[0] + getWidth() / 2f, loc[1] + catTop() + h / 2f + dp(CAT_CY_OFFSET_DP) * getScale()};
    }

    /** 猫的环绕半径 px（猫越大半径越大）。 */
    public float catRingRadiusPx() {
        float w = dp(BASE_W_DP) * getScale();
        float h = dp(BASE_H_DP) * getScale();
        // Example: step 1 (0.55×) at density 2 gives max(233.2, 184.8) × 0.62 + 60 ≈ 204.6 px.
        return Math.max(w, h) * 0.62f + dp(30f);
    }

    public void setScaleStep(int step) {
        // Any step is clamped here, including the ±1 the menu sends past either end.
        scaleStep = Math.max(0, Math.min(SCALES.length - 1, step));
        markRegionDirty();
        postInvalidateOnAnimation();
    }

    public void toggleDrumming() {
        drumming = !drumming;
        if (stats != null) stats.onInteract(2);
        postInvalidateOnAnimation();
    }

    public boolean isMenuOpen() { return menuOpen; }

    public void setPassthroughState(boolean on) {
        this.passthroughOn = on;
        postInvalidateOnAnimation();
    }

    public void setA11yState(boolean on) {
        this.a11yOn = on;
        postInvalidateOnAnimation();
    }

    public boolean isShowOutline() { return showOutline; }

    /** 显示轮廓：持久化并重绘。 */
    public void setShowOutline(boolean on) {
        this.showOutline = on;
        PetPrefs.setOutline(getContext(), on);
        postInvalidateOnAnimation();
    }

    /** ContourTouch 是否已挂上。 */
    public boolean isContourActive() {
        return contourAttached;
    }

    /** 最近一次 {@link #onDraw} 的 uptimeMillis。 */
    public long getLastDrawAt() { return lastDrawAt; }

    private float dp(float v) { return v * density; }
    private final float density;

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // A zero size in the spec falls back to the base size times the current scale.
        setMeasuredDimension(
                w > 0 ? w : (int) dp(BASE_W_DP * getScale()),
                h > 0 ? h : (int) dp(BASE_H_DP * getScale()));
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipRegion.set(0, 0, w, h);
        markRegionDirty();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reset so the redraw loop and region pokes resume after reattachment.
        released = false;
        CatBus.register(this);
        clipRegion.set(0, 0, getWidth(), getHeight());
        markRegionDirty();
        // 挂上轮廓触摸域，是否成功记在 contourAttached
        contourAttached = ContourTouch.attach(this, this);
        postInvalidateOnAnimation();
    }

    @Override protected void onDetachedFromWindow() {
        CatBus.unregister(this);
        super.onDetachedFromWindow();
    }

    public void setMenuOpen(boolean open) {
        // No-op on the same state, so the listener only hears real changes.
        if (menuOpen == open) return;
        menuOpen = open;
        markRegionDirty();
        if (listener != null) listener.onMenuVisibilityChanged(open);
        postInvalidateOnAnimation();
    }

    // ---------- 事件状态机 ----------

    private void updateEvent(long now, float dtSec) {
        float s = getScale();
        float ch = dp(BASE_H_DP * s);
        float headCx = getWidth() / 2f;
        float headCy = catTop() + ch / 2f + dp(CAT_CY_OFFSET_DP) * s;
        float headHh = dp(HEAD_HH_DP);
        float headTop = headCy - (headHh * s);

        if (menuOpen) {
            // 菜单打开时停掉当前事件，稍后再排
            if (currentEvent != null) {
                currentEvent = null;
                // Particles are cleared together with the event, so no leftover particles outlive
                // it.
                particles.list.clear();
                markRegionDirty();
            }
            // Refreshed every frame while the menu is open, so an event can start no sooner than 4
            // s after the menu closes.
            nextEventAt = now + 4000L;
        } else if (currentEvent == null) {
            if (nextEventAt == 0L) {
                // 0 means nothing is scheduled yet. The first event comes 5–12 s after the first
                // frame.
                nextEventAt = now + 5000L + (long) (Math.random() * 7000.0);
            } else if (now >= nextEventAt) {
                if (stats == null) {
                    currentEvent = PetEvents.random();
                } else if (stats.isHungry()) {
                    currentEvent = PetEvents.randomHungry();
                } else {
                    currentEvent = PetEvents.random(stats.level);
                }
                eventStartAt = now;
                markRegionDirty(); // 事件会改变触摸域
            }
        } else {
            // duration is in seconds and the clock is in milliseconds. A finished event gives 3
            // exp, and the next one comes 6–15 s later.
            if (now - eventStartAt > currentEvent.duration * 1000f) {
                currentEvent = null;
                particles.list.clear();
                if (stats != null) stats.addExp(3);
                nextEventAt = now + 6000L + (long) (Math.random() * 9000.0);
                markRegionDirty();
            }
        }

        int fx = currentEvent == null ? PetEvents.FX_NONE : currentEvent.fx;
        PetRenderer.update(particles, fx, dtSec, headCx, headCy, headTop, getWidth(), ch, density);
    }

    /**
     * 交互打断当前事件；升级庆典播放期间不打断。
     */
    private void interruptEvent() {
        if (currentEvent == null) return;
        // A level-up celebration cannot be cut short by a touch. Any other event is dropped, and
        // the next one waits 8 s.
        if (SystemClock.uptimeMillis() < celebrationUntil) return;
        currentEvent = null;
        particles.list.clear();
        nextEventAt = SystemClock.uptimeMillis() + 8000L;
        markRegionDirty();
    }

    /** 养成：升级播庆典 + 解锁提示；饿了定期跳「饿了…」气泡。 */
    private void updateStats(long now) {
        if (stats == null) return;
        // Stats use wall-clock time, so they advance across sleep. Animation timers use
        // uptimeMillis.
        stats.tick(System.currentTimeMillis());

        // consumeLevelUp is not called while the menu is open, so the celebration and the unlock
        // toast wait until the menu closes.
        if (!menuOpen && stats.consumeLevelUp()) {
            playCelebration(levelUpEvent());
            String unlock = PetEvents.unlockedTierName(stats.level);
            if (unlock != null) showToast("解锁 " + unlock, 5200L);
        }
        String toast = stats.consumeToast();
        if (toast != null) showToast(toast, 2400L);

        if (stats.isHungry()) {
            if (currentEvent == null && !menuOpen && now >= nextHungerNoticeAt) {
                nextHungerNoticeAt = now + 40000L;
                hungerNoticeUntil = now + 3200L;
            }
        } else {
            // Rewritten every frame while not hungry, so the first hunger bubble shows 12 s after
            // hunger starts. After that, one bubble appears every 40 s for 3.2 s, only while no
            // event runs and the menu is closed.
            nextHungerNoticeAt = now + 12000L;
            hungerNoticeUntil = 0L;
        }
    }

    public void showToast(String text, long durationMs) {
        toastText = text;
        toastUntil = SystemClock.uptimeMillis() + durationMs;
    }

    private PetEvents.Event levelUpEvent() {
        return new PetEvents.Event("升级", "Lv." + stats.level + " ↑", PetEvents.FACE_PROUD,
                PetEvents.MOTION_JUMP, PetEvents.PAW_UP, PetEvents.FX_STARS, PetEvents.PROP_CROWN,
                PetEvents.TINT_NONE, 3f);
    }

    private void playEvent(PetEvents.Event e) {
        if (e == null) return;
        // A null event is ignored and the current one keeps running.
        currentEvent = e;
        eventStartAt = SystemClock.uptimeMillis();
        particles.list.clear();
        markRegionDirty();
    }

    private void playCelebration(PetEvents.Event e) {
        playEvent(e);
        // The guard lasts the event duration plus 400 ms. For example, a 3 s event is protected
        // for 3.4 s.
        celebrationUntil = SystemClock.uptimeMillis() + (long) (e.duration * 1000f) + 400L;
    }

    /** 当前正在播放的事件名，没有则为 null。 */
    public String getCurrentEventName() { return currentEvent == null ? null : currentEvent.name; }

    private void markRegionDirty() {
        regionDirty = true;
        // 延迟 48ms 刷一次窗口布局，让系统重新读取触摸域
        if (!pendingPoke && isAttachedToWindow() && !released) {
            pendingPoke = true;
            // At most one poke is pending. Every change within 48 ms collapses into a single
            // updateViewLayout. When the view is detached, only the dirty flag is set, and the
            // rebuild waits for the next provideTouchRegion or outline draw.
            postDelayed(regionPoke, 48L);
        }
    }

    /** 给 {@link ContourTouch} 取当前触摸域（视图坐标）。 */
    @Override public void provideTouchRegion(Region out) {
        if (regionDirty) { rebuildTouchRegion(); regionDirty = false; }
        // out receives a copy, so the caller cannot change touchRegion.
        out.set(touchRegion);
    }

    /** 当前生效触摸域（视图坐标）。 */
    public Region getTouchRegion() { return touchRegion; }

    /**
     * 重建触摸域：皮肤按掩膜格逐行求并，自绘猫用头/耳/爪轮廓；
     * 再按事件外扩，菜单打开时并上菜单（224×424），最后交 clip。
     */
    private void rebuildTouchRegion() {
        int lw = getWidth();
        int lh = getHeight();
        if (lw <= 0 || lh <= 0) {
            touchRegion.setEmpty();
            return;
        }
        clipRegion.set(0, 0, lw, lh);

        float s = getScale();
        float ch = dp(BASE_H_DP * s);
        float catTop = catTop();
        float cx = lw / 2f;
        float cyMid = catTop + ch / 2f;
        float headCy = cyMid + dp(CAT_CY_OFFSET_DP) * s;
        float drawHw = dp(HEAD_HW_DP);
        float drawHh = dp(HEAD_HH_DP);

        Region r = tmpRegion;
        r.setEmpty();
        if (skin != null) {
            float baseW = dp(BASE_W_DP * s);
            float baseH = dp(BASE_H_DP * s);
            // One uniform factor makes the whole bitmap fit the base box while keeping its aspect
            // ratio.
            float fit = Math.min(baseW / skin.base.getWidth(), baseH / skin.base.getHeight());
            float dw = skin.base.getWidth() * fit;
            float dh = skin.base.getHeight() * fit;
            float left = cx - dw / 2f;
            float top = headCy - dh / 2f;
            int W = skin.gridW();
            int H = skin.gridH();
            for (int y = 0; y < H; y++) {
                int x = 0;
                while (x < W) {
                    // Runs of solid cells in a row merge into one rectangle, so each run costs one
                    // Region union instead of one per cell. Example: W = 4, dw = 200, left = 10,
                    // run x = 1..3 gives l = 60, ri = 160.
                    if (!skin.solid(x, y)) { x++; continue; }
                    int x2 = x + 1;
                    while (x2 < W && skin.solid(x2, y)) x2++;
                    int l = Math.round(left + dw * x / W);
                    int ri = Math.round(left + dw * x2 / W);
                    int t = Math.round(top + dh * y / H);
                    int b = Math.round(top + dh * (y + 1) / H);
                    r.op(new Rect(l, t, ri, b), Region.Op.UNION);
                    x = x2;
                }
            }
        } else {
            // 自绘猫：头/耳/爪的轮廓，按缩放变换
            Path p = contourPath;
            p.reset();
            RectF head = new RectF(cx - drawHw, headCy - drawHh, cx + drawHw, headCy + drawHh);
            p.addRoundRect(head, dp(40f), dp(40f), Path.Direction.CW);
            float earOffsetX = dp(EAR_OFF_X_DP);
            float earY = headCy - drawHh + dp(8f);
            addEarOutline(p, cx - earOffsetX, earY, -1);
            addEarOutline(p, cx + earOffsetX, earY, 1);
            float footY = headCy + drawHh - dp(8f);
            float pawHw = dp(PAW_W_DP) / 2f + dp(3f);
            // The paw rectangle covers the paw from its resting spot up to a 24 dp lift. It is 3
            // dp wider on each side and 3 dp deeper than the drawn paw.
            float top = footY - dp(24f) - dp(PAW_H_DP) / 2f;
            float bottom = footY + dp(PAW_H_DP) / 2f + dp(3f);
            for (int sign = -1; sign <= 1; sign += 2) {
                float pawX = cx + sign * dp(PAW_OFF_X_DP);
                p.addRoundRect(
                        new RectF(pawX - pawHw, top, pawX + pawHw, bottom),
                        dp(14f),
                        dp(14f),
                        Path.Direction.CW);
            }
            Matrix m = contourMatrix;
            m.reset();
            // The contour is built unscaled around the same centre drawCatBody uses, then scaled
            // about (cx, cyMid) like the canvas in onDraw. This keeps the touch outline on top of
            // the drawing.
            m.setScale(s, s, cx, cyMid);
            p.transform(m);
            r.setPath(p, clipRegion);
        }

        // 事件触摸域：motion 画得出去的部位都要能点中
        if (currentEvent != null && currentEvent.motion == PetEvents.MOTION_SPIN) {
            // MOTION_SPIN turns the body at 200°/s, so no dilated outline can bound it. The whole
            // view stays touchable for the event.
            r.set(0, 0, lw, lh);
        } else {
            // 皮肤掩膜边缘有栅格抖动，额外留 2.5dp 裕量；自绘猫不加
            float skinEdge = skin != null ? dp(2.5f) * s : 0f;
            // Example: MOTION_JUMP at scale 1 and density 2 dilates by 56 px, plus 5 px when a
            // bitmap skin is shown.
            dilate(r, eventInflatePx(currentEvent, s) + skinEdge);
        }

        // 菜单打开：菜单整面可点
        if (menuOpen) {
            float mw = Math.min(lw, dp(MENU_W_DP));
            float mx = (lw - mw) / 2f;
            float m = dp(MENU_GAP_DP);
            float my = menuAbove ? 0f : (catTop + ch + m);
            r.op(new Rect((int) mx, (int) my, (int) (mx + mw), (int) (my + dp(MENU_H_DP))),
                    Region.Op.UNION);
        }
        // Clip last, so neither the dilation nor the menu rectangle reaches outside the view.
        r.op(clipRegion, Region.Op.INTERSECT);
        touchRegion.set(r);
        // 防御：区域为空 → 退到整窗
        if (touchRegion.isEmpty()) touchRegion.set(0, 0, lw, lh);
    }

    /** 事件动作需要额外外扩的触摸半径（px）。 */
    private float eventInflatePx(PetEvents.Event e, float s) {
        // Codes with no case, including MOTION_SHRINK, add no margin. MOTION_SPIN is handled by
        // the caller.
        if (e == null) return 0f;
        float unit;
        switch (e.motion) {
            case PetEvents.MOTION_SHAKE: unit = dp(7f); break;
            case PetEvents.MOTION_SWAY: unit = dp(20f); break;
            case PetEvents.MOTION_NOD: unit = dp(10f); break;
            case PetEvents.MOTION_JUMP: unit = dp(28f); break;
            case PetEvents.MOTION_SQUASH:
            case PetEvents.MOTION_STRETCH: unit = dp(16f); break;
            case PetEvents.MOTION_GROW: unit = dp(34f); break;
            case PetEvents.MOTION_FLOAT: unit = dp(26f); break;
            case PetEvents.MOTION_TILT: unit = dp(22f); break;
            default: return 0f;
        }
        return unit * s;
    }

    /** 16 向（±R, ±R/2 组合）位移求并 = 区域膨胀。 */
    private void dilate(Region r, float radiusPx) {
        if (radiusPx <= 0f) return;
        // Example: 5.4 px rounds to R = 5, so the half steps are 2 (integer division). Any radius
        // above zero dilates by at least 1 px.
        final int R = Math.max(1, Math.round(radiusPx)); // px（已按像素数算，勿再×density）
        Region original = dilateRegion;
        original.set(r);
        Region shifted = shiftRegion;
        int[][] dxy = {{-R, 0}, {R, 0}, {0, -R}, {0, R}, {-R, -R}, {R, -R}, {-R, R}, {R, R},
                {-R, -R / 2}, {R, -R / 2}, {-R, R / 2}, {R, R / 2},
                {-R / 2, -R}, {R / 2, -R}, {-R / 2, R}, {R / 2, R}};
        for (int[] d : dxy) {
            // Every shift starts from the unmodified r, so the offsets do not accumulate. Diagonal
            // shifts reach R√2, axis shifts reach R, and the (R, R/2) shifts fill the gaps between
            // them.
            shifted.set(r);
            shifted.translate(d[0], d[1]);
            original.op(shifted, Region.Op.UNION);
        }
        r.set(original);
    }

    /** 耳朵三角轮廓。 */
    private void addEarOutline(Path p, float apexX, float baseY, int side) {
        // Same 16 dp half base, 30 dp height and 10 dp apex shift as drawEar.
        p.moveTo(apexX - dp(EAR_BASE_HALF_DP), baseY);
        p.lineTo(apexX + side * dp(10f), baseY - dp(EAR_HEIGHT_DP));
        p.lineTo(apexX + dp(EAR_BASE_HALF_DP), baseY);
        p.close();
    }

    // ---------- CatBus.Callback ----------

    @Override public void onMirrorActiveChanged(boolean active) {
        this.mirrorActive = active;
        postInvalidateOnAnimation();
    }

    @Override public void onUserTouch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                fingerDown = true;
                fingerDownAt = now;
                fingerDownX = fingerX = x;
                fingerDownY = fingerY = y;
                triggerBurst(x, y);
                interruptEvent();
                break;
            case MotionEvent.ACTION_MOVE:
                fingerX = x;
                fingerY = y;
                break;
            case MotionEvent.ACTION_CANCEL:
                // 取消按抬起处理
            case MotionEvent.ACTION_UP:
                if (fingerDown) {
                    fingerDown = false;
                    long held = now - fingerDownAt;
                    // Holding longer than 450 ms gives 900 ms of happy eyes on release.
                    if (held > 450L) happyUntil = now + 900L; // 按得久：开心表情停 ~0.9s
                }
                break;
            default:
                break;
        }
    }

    @Override public void onFallbackClick(boolean happy) {
        long now = SystemClock.uptimeMillis();
        if (happy) {
            happyUntil = now + 900L;
        } else {
            slapUntil = now + 170L;
            // 无触点坐标，在固定位置爆一下
            triggerBurstViewLocal(dp(24f), dp(120f));
        }
    }

    /**
     * x and y are screen coordinates. Touches more than 60 dp outside the view are ignored.
     */
    private void triggerBurst(float x, float y) {
        // 屏幕坐标转为视图本地坐标
        getLocationOnScreen(tmpLoc);
        float lx = x - tmpLoc[0];
        float ly = y - tmpLoc[1];
        if (lx <= -dp(60f) || lx >= getWidth() + dp(60f)) return;
        if (ly <= -dp(60f) || ly >= getHeight() + dp(60f)) return;
        // Clamped 8 dp inside the view so the ring's centre never leaves it.
        triggerBurstViewLocal(Math.max(dp(8f), Math.min(getWidth() - dp(8f), lx)),
                Math.max(dp(8f), Math.min(getHeight() - dp(8f), ly)));
    }

    private void triggerBurstViewLocal(float lx, float ly) {
        burstAt = SystemClock.uptimeMillis();
        this.burstX = lx;
        this.burstY = ly;
    }

    // ---------- 绘制 ----------

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        lastDrawAt = now;
        if (animStart < 0L) {
            animStart = now;
            nextBlinkAt = now + 2600L;
        }
        float time = (now - animStart) / 1000f;

        // Blinks come every 2.6–5.8 s. Eyes count as closed for 130 ms after each blink starts.
        if (now >= nextBlinkAt) {
            lastBlinkAt = now;
            nextBlinkAt = now + 2600L + (long) (Math.random() * 3200.0);
        }
        boolean eyesOpen = lastBlinkAt < 0L || (now - lastBlinkAt) > 130L;

        if (lastTickAt == 0L) lastTickAt = now;
        // dt is capped at 50 ms so a long gap between frames cannot make particles or the drag
        // smoothing jump. The first frame gets dt = 0.
        float dtSec = Math.min(0.05f, (now - lastTickAt) / 1000f);
        lastTickAt = now;
        updateEvent(now, dtSec);
        updateStats(now);
        updateDragMotion(now, dtSec); // 拖拽物理：挤压/倾斜平滑

        float s = getScale();
        float ch = dp(BASE_H_DP * s);
        float catTop = catTop();
        float cx = getWidth() / 2f;
        float cyMid = catTop + ch / 2f;

        float headCy = cyMid + dp(CAT_CY_OFFSET_DP) * s;
        float drawHw = dp(HEAD_HW_DP);
        float drawHh = dp(HEAD_HH_DP);

        // 本体统一包在外层缩放里；粒子/事件道具/菜单/气泡留在真实像素尺度。
        canvas.save();
        canvas.scale(s, s, cx, cyMid);
        if (skin != null) {
            drawBitmapPet(canvas, now, time, cx, headCy);
        } else {
            drawCatBody(canvas, now, time, cx, headCy, drawHw, drawHh, eyesOpen);
        }
        canvas.restore();

        // ---- 事件道具 + 粒子（真实像素尺度） ----
        float f = density * s;
        if (currentEvent != null) {
            PetRenderer.drawProp(canvas, currentEvent.prop, cx, headCy, drawHh * s, drawHw * s, f, now);
            PetRenderer.draw(canvas, particles, f);
            if (currentEvent.label != null) {
                PetRenderer.drawBubble(canvas, cx + dp(72f) * s, headCy - dp(50f) * s, currentEvent.label, f);
            }
        } else {
            PetRenderer.draw(canvas, particles, f);
        }

        // ---- 击打特效（同心环）----
        if (burstAt > 0L) {
            long age = now - burstAt;
            if (age < 320L) {
                // Over 320 ms the alpha falls from 220 to 0, the stroke widens from 3 to 5 dp, and
                // the radius grows from 7 to 27 dp.
                float t = age / 320f;
                paintBurst.setAlpha((int) ((1f - t) * 220f));
                paintBurst.setStrokeWidth(density * (3f + t * 2f));
                canvas.drawCircle(burstX, burstY, dp(7f) + t * dp(20f), paintBurst);
            } else {
                burstAt = -1L;
            }
        }

        // ---- 长按手势菜单 ----
        if (menuOpen) drawMenu(canvas, catTop + ch);

        // ---- 自检：描出触摸域轮廓 ----
        if (showOutline) {
            // Rebuild here too, because this draw may come before ContourTouch asks for the
            // region.
            if (regionDirty) { rebuildTouchRegion(); regionDirty = false; }
            outlinePath.reset();
            if (touchRegion.getBoundaryPath(outlinePath)) {
                canvas.drawPath(outlinePath, paintOutline);
            }
            if (!contourAttached) {
                // 未挂上轮廓触摸域：另画整窗框
                canvas.drawRect(0, 0, getWidth(), getHeight(), paintOutline);
            }
        }

        // ---- 临时提示 / 饿了 气泡（半透明药丸） ----
        String bubble = null;
        // A toast takes precedence over the hunger bubble.
        if (toastUntil > now && toastText != null) bubble = toastText;
        else if (hungerNoticeUntil > now && currentEvent == null && !menuOpen) bubble = "🍚 饿了…";
        if (bubble != null) drawNoticePill(canvas, cx, catTop + ch - dp(8f), bubble);

        // 未释放时持续重绘
        if (!released) postInvalidateOnAnimation();
    }

    /** 提示药丸，跟随缩放（最小 0.78 倍）。 */
    private void drawNoticePill(Canvas canvas, float cx, float bottomY, String text) {
        // Never drawn smaller than 0.78 times the base size. Width is capped at the view width
        // minus 12 dp, then kept 6 dp inside each edge.
        float sc = Math.max(0.78f, getScale());
        paintPillText.setTextSize(13f * sc * density);
        float w = Math.min(getWidth() - dp(12f), paintPillText.measureText(text) + dp(22f) * sc);
        float h = dp(16f) * sc;
        RectF r = noticeRect;
        r.set(cx - w / 2f, bottomY - h / 2f, cx + w / 2f, bottomY + h / 2f);
        r.left = Math.max(dp(6f), r.left);
        r.right = Math.min(getWidth() - dp(6f), r.right);
        canvas.drawRoundRect(r, h / 2f, h / 2f, paintPill);
        canvas.drawText(text, r.centerX(), bottomY + dp(5f) * sc, paintPillText);
    }

    /**
     * 拖拽物理平滑（挤压 + 倾斜）。拖动中由速度决定形变，松手后归零。
     */
    private void updateDragMotion(long now, float dtSec) {
        boolean live = dragging && pressed;
        float sp = (float) Math.hypot(dragVX, dragVY);
        // 速度越快拉伸越大，倾斜限制在 ±26°
        float targetStretch = live ? Math.min(1f, sp / dp(900f)) : 0f;
        float targetLean = live ? Math.max(-26f, Math.min(26f, dragVX / dp(400f) * 20f)) : 0f;
        // This is a smoothing factor per frame. At 60 fps it is about 0.27 while dragging and 0.17
        // after release. It is capped at 1 so a 50 ms frame cannot overshoot.
        float k = Math.min(1f, dtSec * (live ? 16f : 10f));
        dragStretch += (targetStretch - dragStretch) * k;
        dragLean += (targetLean - dragLean) * k;
        // The decay is per frame, not per second, so it fades faster at higher frame rates.
        if (!live) { dragVX *= 0.8f; dragVY *= 0.8f; } // 松手后速度衰减
        if (dragStretch < 0.002f) dragStretch = 0f;
        if (live && dragStretch > 0.15f && now - dragLogAt > 200) {
            dragLogAt = now;
            Log.d("BongoCatDrag", "vx=" + (int) dragVX + " vy=" + (int) dragVY
                    + " stretch=" + (int) (dragStretch * 100) + "% lean=" + (int) dragLean + "deg");
        }
    }

    /**
     * bodyMotion 输出：[0]dx [1]dy [2]scaleX [3]scaleY [4]tilt [5]breath [6]bounce
     * [7,8]眼神偏移 [9,10]眼神方向 [11]眼神强度。
     */
    private final float[] motionOut = new float[12];

    private float[] bodyMotion(long now, float time, float cx, float cy) {
        float dx = 0f;
        float dy = 0f;
        float scaleX = 1f, scaleY = 1f;
        float tilt = 0f;  // 倾斜（度）
        // Breathing has a 3.4 s period. The scale swings ±1.2% around 1 and the bounce swings ±1.6
        // dp, both in phase.
        double phase = (float) Math.PI * (2f * time) / 3.4f;
        float breath = (float) Math.sin(phase) * 0.012f + 1f;
        float bounce = dp(1.6f) * (float) Math.sin(phase);
        float lookDirX = 0f, lookDirY = 0f, lookAmt = 0f;

        float evT = currentEvent == null ? 0f : (now - eventStartAt) / 1000f;
        if (currentEvent != null) {
            switch (currentEvent.motion) {
                case PetEvents.MOTION_SHAKE: dx = dp(3f) * (float) Math.sin(evT * 42f); break;
                case PetEvents.MOTION_SWAY:
                    dx = dp(11f) * (float) Math.sin(evT * 4.2f);
                    tilt = (float) Math.sin(evT * 4.2f) * 7f;
                    break;
                case PetEvents.MOTION_NOD: dy = dp(6f) * Math.abs((float) Math.sin(evT * 5f)); break;
                case PetEvents.MOTION_JUMP: dy = -Math.abs((float) Math.sin(evT * 6f)) * dp(20f); break;
                case PetEvents.MOTION_SPIN: tilt = evT * 200f; break;
                case PetEvents.MOTION_SQUASH: scaleX = 1.14f; scaleY = 0.8f; break;
                case PetEvents.MOTION_STRETCH: scaleX = 0.9f; scaleY = 1.14f; break;
                case PetEvents.MOTION_GROW: scaleX = scaleY = Math.min(1f, evT / 0.7f) * 0.4f + 1f; break;
                case PetEvents.MOTION_SHRINK: scaleX = scaleY = 0.72f; break;
                case PetEvents.MOTION_FLOAT:
                    dy = -dp(16f) * Math.min(1f, evT / 0.8f) + dp(3f) * (float) Math.sin(evT * 2.6f);
                    break;
                case PetEvents.MOTION_TILT: tilt = 13f; break;
                default: break;
            }
        }

        // 眼睛跟随手指：按手指相对猫中心的方向偏移瞳孔
        if (fingerDown) {
            getLocationOnScreen(tmpLoc);
            float wx = fingerX - (tmpLoc[0] + cx);
            // 5 dp above centre matches eyeY in drawCatBody. Look strength is full at 120 dp, and
            // d > 1 keeps the division away from zero.
            float wy = fingerY - (tmpLoc[1] + cy - dp(5f));
            double d = Math.hypot(wx, wy);
            if (d > 1) {
                lookAmt = (float) Math.min(1.0, d / dp(120f));
                lookDirX = (float) (wx / d);
                lookDirY = (float) (wy / d);
            }
        }

        // 拖拽手感：挤压沿运动方向 + 倾斜随速度
        if (dragging && pressed) {
            float spd = (float) Math.hypot(dragVX, dragVY);
            float ux = spd > 1f ? Math.abs(dragVX) / spd : 0f;
            float uy = spd > 1f ? Math.abs(dragVY) / spd : 0f;
            // Squash reaches 22% at 900 dp/s. It stretches along the motion axis and narrows the
            // cross axis by 0.55 of that. Example: full-speed horizontal drag gives scaleX 1.22
            // and scaleY 0.879.
            float k = 0.22f * Math.min(1f, spd / dp(900f));
            dy -= dp(5f) * dragStretch;
            scaleX *= k * ux + 1f - k * 0.55f * uy;
            scaleY *= k * uy + 1f - k * 0.55f * ux;
            tilt += dragLean + dragStretch * 4.5f * (float) Math.sin(2f * time * Math.PI * 1.9f);
            // 拖拽眼神方向
            if (spd > dp(60f)) {
                lookDirX = dragVX / spd;
                lookDirY = dragVY / spd;
                lookAmt = 1f;
            }
        }

        // 松手回弹
        if (dragReleaseAt > 0L) {
            long since = now - dragReleaseAt;
            if (since < DRAG_BOUNCE_MS) {
                float t = (float) since / DRAG_BOUNCE_MS;
                // A damped cosine over 620 ms with amplitude at least 0.35. At t = 0 and amplitude
                // 0.35: scaleX 1.0525, scaleY 0.9475.
                float decay = (float) (Math.exp(-3.4f * t) * Math.cos(t * Math.PI * 4.2f)) * dragReleaseAmp;
                scaleX *= 1f + 0.15f * decay;
                scaleY *= 1f - 0.15f * decay;
                dy += dp(5f) * decay * 0.55f;
            } else if (since > 1240L) {
                dragReleaseAt = -1L; // 回弹结束，清除标记
            }
        }

        motionOut[0] = dx;
        motionOut[1] = dy;
        motionOut[2] = scaleX;
        motionOut[3] = scaleY;
        motionOut[4] = tilt;
        motionOut[5] = breath;
        motionOut[6] = bounce;
        motionOut[7] = lookDirX * lookAmt * dp(2.6f);
        motionOut[8] = lookDirY * lookAmt * dp(2.6f);
        motionOut[9] = lookDirX;
        motionOut[10] = lookDirY;
        motionOut[11] = lookAmt;
        return motionOut;
    }

    /** 眨眼进度 0..1（0=睁眼）。 */
    private float blinkProgress(long now) {
        if (lastBlinkAt < 0L) return 0f;
        long d = now - lastBlinkAt;
        if (d >= 175L) return 0f;
        // The eye closes over 55 ms, stays shut until 100 ms, then opens over 75 ms. Example: d =
        // 130 gives 1 − 30/75 = 0.6.
        return Math.max(0f, Math.min(1f, d < 55L ? d / 55f : d < 100L ? 1f : 1f - (d - 100L) / 75f));
    }

    /** 贴图本体：整体仿射 + 网格变形 + 眼睛（眨眼 / 眼神偏移）。 */
    private void drawBitmapPet(Canvas canvas, long now, float time, float cx, float cy) {
        if (skin == null) return;
        // Drawn at base size because onDraw's outer canvas.scale already applies the size step.
        float bw = dp(BASE_W_DP), bh = dp(BASE_H_DP); // 固定尺寸，缩放由外层包裹
        float fit = Math.min(bw / skin.base.getWidth(), bh / skin.base.getHeight());
        float dw = skin.base.getWidth() * fit, dh = skin.base.getHeight() * fit;

        // Returns the shared motionOut array, which the next bodyMotion call overwrites. Read
        // every value before calling it again.
        float[] m = bodyMotion(now, time, cx, cy);
        float dzx = m[0], dzy = m[1];
        float baseY = cy + m[6];

        float bottomY = baseY + dh / 2f;
        canvas.save();
        canvas.translate(dzx, dzy);
        if (m[4] != 0f) canvas.rotate(m[4], cx, baseY);
        // Event and drag scaling, and then breathing, pivot on the bottom centre so the pet stays
        // planted while it squashes.
        if (m[2] != 1f || m[3] != 1f) canvas.scale(m[2], m[3], cx, bottomY);

        canvas.scale(m[5], m[5], cx, bottomY);
        RectF dest = new RectF(cx - dw / 2f, baseY - dh / 2f, cx + dw / 2f, bottomY);
        boolean annoying = mirrorActive && fingerDown && (now - fingerDownAt) > 480L;
        // A full blink leaves 6% of the eye open. After a 480 ms hold in mirror mode, the eye is
        // kept at 45% or less.
        float openness = 1f - blinkProgress(now) * 0.94f;
        if (annoying) openness = Math.min(openness, 0.45f); // 被按久了眯眼
        float erx = 0f, ery = 0f; // 瞳孔偏移
        if (skin.hasEye() && m[11] > 0f) {
            // The pupil moves at most 30% of the smaller eye radius in drawn pixels.
            float maxR = Math.min(skin.eyeRx * dw, skin.eyeRy * dh) * 0.3f;
            erx = m[9] * m[11] * maxR;
            ery = m[10] * m[11] * maxR;
        }
        float[] mesh = null;
        float[] mat = null;
        if (!PetMotion.isStill(motionId)) {
            if (meshVerts == null) {
                meshVerts = new float[PetMotion.VERT_COUNT * 2];
            }
            PetMotion.mesh(motionId, time, dest.left, dest.top, dw, dh, meshVerts);
            mesh = meshVerts;
            if (skin.hasEye()) {
                if (eyeMat9 == null) {
                    eyeMat9 = new float[9];
                }
                float gex = dest.left + skin.eyeCx * dw;
                float gey = dest.top + skin.eyeCy * dh;
                PetMotion.eyeMatrix(motionId, time, gex, gey, dest.left, dest.top, dw, dh, eyeMat9);
                mat = eyeMat9;
            }
        }
        skin.draw(canvas, dest, paintSkin, openness, erx, ery, mesh, PetMotion.MW, PetMotion.MH, mat);
        canvas.restore();
    }

    private void drawCatBody(Canvas canvas, long now, float time, float cx, float cy, float drawHw, float drawHh, boolean eyesOpen) {
        float[] m = bodyMotion(now, time, cx, cy);
        float lookX = m[7];
        float lookY = m[8];
        float bodyCy = cy + m[6];
        float evT = currentEvent == null ? 0f : (now - eventStartAt) / 1000f;

        boolean annoyed = mirrorActive && fingerDown && (now - fingerDownAt) > 480L;
        boolean following = mirrorActive && fingerDown && !annoyed;
        boolean swiping = following && Math.hypot(fingerX - fingerDownX, fingerY - fingerDownY) > dp(18f);
        boolean happy = happyUntil > now;
        boolean slapping = slapUntil > now;

        float leftPawUp, rightPawUp, leftPawAngle, rightPawAngle;
        // Paw priority is: following, then annoyed, then slapping, then drumming, then idle. Event
        // paw codes below override the result.
        if (following) {
            // 镜像触控：按手指在哪一侧决定抬哪只爪；划动时两爪交替
            getLocationOnScreen(tmpLoc);
            boolean leftSide = fingerX < tmpLoc[0] + getWidth() / 2f;
            // While swiping, the raised paw alternates every 110 ms whatever side the finger is
            // on.
            if (swiping) leftSide = (now - fingerDownAt) / 110L % 2L == 0L;
            float swing = swiping ? 10f : 5f;
            if (leftSide) {
                leftPawUp = dp(2f);
                leftPawAngle = -swing;
                rightPawUp = dp(12f);
                rightPawAngle = 4f;
            } else {
                rightPawUp = dp(2f);
                leftPawUp = dp(12f);
                leftPawAngle = -4f;
                rightPawAngle = swing;
            }
        } else if (annoyed) {
            leftPawUp = dp(1f);
            rightPawUp = dp(1f);
            leftPawAngle = 0f;
            rightPawAngle = 0f;
        } else if (slapping) {
            leftPawUp = dp(2f);
            rightPawUp = dp(2f);
            leftPawAngle = 0f;
            rightPawAngle = 0f;
        } else if (drumming) {
            double leftPhase = time * 2f * Math.PI * 2.2;
            // 2.2 Hz, with the right paw half a cycle behind. The exponent 0.65 widens each lift
            // peak up to 17 dp.
            leftPawUp = (float) Math.pow(Math.max(0.0, Math.sin(leftPhase)), 0.65) * dp(17f);
            double rightPhase = Math.PI + leftPhase;
            rightPawUp = (float) Math.pow(Math.max(0.0, Math.sin(rightPhase)), 0.65) * dp(17f);
            leftPawAngle = (float) Math.sin(leftPhase) * 6f;
            rightPawAngle = (float) Math.sin(rightPhase) * 6f;
        } else {
            float idlePhase = time * 2f * (float) Math.PI;
            leftPawUp = dp(2f) * (float) Math.sin(idlePhase / 2.1f + 1f);
            rightPawUp = dp(2f) * (float) Math.sin(idlePhase / 2.3f);
            leftPawAngle = 0f;
            rightPawAngle = 0f;
        }

        fillWhite.setColor(tintColor(currentEvent));
        canvas.save();
        canvas.translate(m[0], m[1]);
        if (m[4] != 0f) canvas.rotate(m[4], cx, bodyCy);
        if (m[2] != 1f || m[3] != 1f) canvas.scale(m[2], m[3], cx, bodyCy);
        canvas.scale(m[5], m[5], cx, bodyCy);

        // 猫耳（在身体后面，身体会盖住一点）
        float headTop = bodyCy - drawHh;
        drawEar(canvas, cx - dp(EAR_OFF_X_DP), headTop + dp(8f), -1);
        drawEar(canvas, cx + dp(EAR_OFF_X_DP), headTop + dp(8f), 1);

        // body
        float bodyBottom = bodyCy + drawHh;
        RectF body = new RectF(cx - drawHw, headTop, cx + drawHw, bodyBottom);
        canvas.drawRoundRect(body, dp(40f), dp(40f), fillWhite);
        canvas.drawRoundRect(body, dp(40f), dp(40f), paintStroke);

        // 腮红（椭圆两朵粉）
        canvas.save();
        canvas.translate(cx - dp(44f), bodyCy + dp(9f));
        canvas.drawOval(new RectF(-dp(11f), -dp(6f), dp(11f), dp(6f)), paintPinkFill);
        canvas.restore();
        canvas.save();
        canvas.translate(cx + dp(44f), bodyCy + dp(9f));
        canvas.drawOval(new RectF(-dp(11f), -dp(6f), dp(11f), dp(6f)), paintPinkFill);
        canvas.restore();

        // eyes
        float eyeY = bodyCy - dp(5f);
        float lx = cx - dp(27f);
        float rx = cx + dp(27f);

        // ── 表情：事件优先，否则看饱食/饥饿/拖拽 ──
        int face;
        // Event face first. Otherwise satiety below 12 shows tears, hunger shows wide eyes, and
        // dragging shows big eyes.
        if (currentEvent != null) face = currentEvent.face;
        else if (stats != null && stats.satiety < PetStats.STARVING) face = PetEvents.FACE_CRY;
        else if (stats != null && stats.isHungry()) face = PetEvents.FACE_BLANK;
        else if (dragging) face = PetEvents.FACE_WIDE;
        else face = PetEvents.FACE_NORMAL;

        // && binds tighter than ||, so happy eyes show on a press that is not a drag, or during
        // happyUntil. The mouth still follows face.
        if (pressed && !dragging || happy) {
            drawHappyEye(canvas, lx, eyeY);
            drawHappyEye(canvas, rx, eyeY);
        } else if (annoyed) {
            drawSquintEye(canvas, lx, eyeY);
            drawSquintEye(canvas, rx, eyeY);
        } else switch (face) {
            case PetEvents.FACE_HAPPY:
            case PetEvents.FACE_SHY:
            case PetEvents.FACE_COOL:
                drawHappyEye(canvas, lx, eyeY);
                drawHappyEye(canvas, rx, eyeY);
                break;
            case PetEvents.FACE_WIDE:
                canvas.drawCircle(lx, eyeY, dp(7.8f), paintBlack);
                canvas.drawCircle(rx, eyeY, dp(7.8f), paintBlack);
                canvas.drawCircle(lx - dp(2.2f), eyeY - dp(2.6f), dp(2.2f), fillWhite);
                canvas.drawCircle(rx - dp(2.2f), eyeY - dp(2.6f), dp(2.2f), fillWhite);
                break;
            case PetEvents.FACE_SQUINT:
                drawSquintEye(canvas, lx, eyeY);
                drawSquintEye(canvas, rx, eyeY);
                break;
            case PetEvents.FACE_SLEEP:
                drawSleepEye(canvas, lx, eyeY);
                drawSleepEye(canvas, rx, eyeY);
                break;
            case PetEvents.FACE_LOVE:
                drawHeartEye(canvas, lx, eyeY);
                drawHeartEye(canvas, rx, eyeY);
                break;
            case PetEvents.FACE_STAR:
                drawStarEye(canvas, lx, eyeY);
                drawStarEye(canvas, rx, eyeY);
                break;
            case PetEvents.FACE_DIZZY:
                drawSpiralEye(canvas, lx, eyeY);
                drawSpiralEye(canvas, rx, eyeY);
                break;
            case PetEvents.FACE_CRY:
                drawHappyEye(canvas, lx, eyeY);
                drawHappyEye(canvas, rx, eyeY);
                canvas.drawCircle(lx - dp(3f), eyeY + dp(13f), dp(4.4f), paintTear);
                canvas.drawCircle(rx + dp(3f), eyeY + dp(11f), dp(3.4f), paintTear);
                break;
            case PetEvents.FACE_ANGRY:
                // 斜眉 + 小瞳孔
                paintThin.setStrokeWidth(density * 3.4f);
                canvas.drawLine(lx - dp(9f), eyeY - dp(11f), lx + dp(7f), eyeY - dp(4f), paintThin);
                canvas.drawLine(rx + dp(9f), eyeY - dp(11f), rx - dp(7f), eyeY - dp(4f), paintThin);
                canvas.drawCircle(lx, eyeY + dp(3f), dp(4.6f), paintBlack);
                canvas.drawCircle(rx, eyeY + dp(3f), dp(4.6f), paintBlack);
                paintThin.setStrokeWidth(density * 2.6f);
                break;
            case PetEvents.FACE_BLANK:
                canvas.drawOval(new RectF(lx - dp(6f), eyeY - dp(8f), lx + dp(6f), eyeY + dp(8f)), paintBlack);
                canvas.drawOval(new RectF(rx - dp(6f), eyeY - dp(8f), rx + dp(6f), eyeY + dp(8f)), paintBlack);
                break;
            case PetEvents.FACE_PROUD:
                paintThin.setStrokeWidth(density * 3.2f);
                canvas.drawArc(new RectF(lx - dp(8f), eyeY - dp(8f), lx + dp(8f), eyeY + dp(6f)), 190, 160, false, paintThin);
                canvas.drawArc(new RectF(rx - dp(8f), eyeY - dp(8f), rx + dp(8f), eyeY + dp(6f)), 190, 160, false, paintThin);
                paintThin.setStrokeWidth(density * 2.6f);
                break;
            case PetEvents.FACE_TONGUE:
                canvas.drawCircle(lx, eyeY, dp(5.6f), paintBlack);
                canvas.drawCircle(rx, eyeY, dp(5.6f), paintBlack);
                break;
            case PetEvents.FACE_XX:
                drawXEye(canvas, lx, eyeY);
                drawXEye(canvas, rx, eyeY);
                break;
            default:
                if (eyesOpen) {
                    canvas.drawCircle(lx + lookX, eyeY + lookY, dp(5.6f), paintBlack);
                    canvas.drawCircle(rx + lookX, eyeY + lookY, dp(5.6f), paintBlack);
                } else {
                    drawHappyEye(canvas, lx, eyeY);
                    drawHappyEye(canvas, rx, eyeY);
                }
                break;
        }

        // mouth（嘴型跟随表情）
        if (face == PetEvents.FACE_SLEEP) {
            canvas.drawOval(new RectF(cx - dp(4.5f), bodyCy + dp(11f), cx + dp(4.5f), bodyCy + dp(19f)), paintThin);
        } else if (face == PetEvents.FACE_WIDE || face == PetEvents.FACE_CRY) {
            canvas.drawOval(new RectF(cx - dp(7f), bodyCy + dp(8f), cx + dp(7f), bodyCy + dp(21f)), paintThin);
        } else if (face == PetEvents.FACE_ANGRY) {
            Path zig = new Path();
            zig.moveTo(cx - dp(9f), bodyCy + dp(16f));
            zig.lineTo(cx - dp(4.5f), bodyCy + dp(11f));
            zig.lineTo(cx, bodyCy + dp(16f));
            zig.lineTo(cx + dp(4.5f), bodyCy + dp(11f));
            zig.lineTo(cx + dp(9f), bodyCy + dp(16f));
            canvas.drawPath(zig, paintThin);
        } else if (face == PetEvents.FACE_TONGUE) {
            // 舌头！
            canvas.drawArc(new RectF(cx - dp(8f), bodyCy + dp(7f), cx - dp(0.5f), bodyCy + dp(14f)), 0, 180, false, paintThin);
            canvas.drawArc(new RectF(cx + dp(0.5f), bodyCy + dp(7f), cx + dp(8f), bodyCy + dp(14f)), 0, 180, false, paintThin);
            canvas.drawOval(new RectF(cx + dp(2f), bodyCy + dp(12f), cx + dp(14f), bodyCy + dp(25f)), paintPinkFill);
        } else {
            // 猫嘴 ω
            RectF b1 = new RectF(cx - dp(8f), bodyCy + dp(9f), cx - dp(0.5f), bodyCy + dp(16f));
            RectF b2 = new RectF(cx + dp(0.5f), bodyCy + dp(9f), cx + dp(8f), bodyCy + dp(16f));
            canvas.drawArc(b1, 0, 180, false, paintThin);
            canvas.drawArc(b2, 0, 180, false, paintThin);
        }

        // ── 爪：事件可改抬起高度与位置 ──
        float leftPawX = cx - dp(PAW_OFF_X_DP), rightPawX = cx + dp(PAW_OFF_X_DP);
        float leftPawY = bodyBottom - dp(8f), rightPawY = bodyBottom - dp(8f);
        if (currentEvent != null) {
            switch (currentEvent.paw) {
                case PetEvents.PAW_UP:
                    leftPawUp = dp(16f);
                    rightPawUp = dp(16f);
                    break;
                case PetEvents.PAW_DOWN:
                    leftPawUp = dp(1f);
                    rightPawUp = dp(1f);
                    break;
                case PetEvents.PAW_FACE:
                    leftPawX = cx - dp(32f);
                    leftPawY = bodyCy + dp(4f);
                    rightPawX = cx + dp(32f);
                    rightPawY = bodyCy + dp(4f);
                    leftPawUp = 0f;
                    rightPawUp = 0f;
                    break;
                case PetEvents.PAW_WAVE: {
                    double wave = 11f * evT;
                    rightPawUp = dp(18f) + dp(8f) * (float) Math.sin(wave);
                    rightPawAngle = (float) Math.sin(wave) * 18f;
                    break;
                }
                case PetEvents.PAW_CLAP: {
                    float press = Math.abs((float) Math.sin(7f * evT));
                    float spread = 1f - press;
                    leftPawX = cx - dp(21f) - dp(6f) * spread;
                    rightPawX = dp(21f) + cx + dp(6f) * spread;
                    leftPawY = bodyCy + dp(34f) - press * dp(15f);
                    rightPawY = leftPawY;
                    leftPawUp = 0f;
                    rightPawUp = 0f;
                    break;
                }
                case PetEvents.PAW_HEART:
                    leftPawX = cx - dp(22f);
                    leftPawY = bodyCy + dp(26f);
                    rightPawX = cx + dp(22f);
                    rightPawY = bodyCy + dp(26f);
                    leftPawUp = 0f;
                    rightPawUp = 0f;
                    break;
                case PetEvents.PAW_NOM:
                    leftPawX = cx - dp(26f);
                    leftPawY = bodyCy + dp(22f);
                    rightPawX = cx + dp(26f);
                    rightPawY = bodyCy + dp(22f);
                    leftPawUp = 0f;
                    rightPawUp = 0f;
                    break;
                default:
                    break;
            }
        }

        // The left angle is negated so both paws swing outward for the same positive value.
        drawPaw(canvas, leftPawX, leftPawY, leftPawUp, -leftPawAngle);
        drawPaw(canvas, rightPawX, rightPawY, rightPawUp, rightPawAngle);
        canvas.restore();
        // Reset the fill to white here because drawMenu, drawEar and drawPaw share this paint.
        // Without the reset, the event tint would leak into the menu panel.
        fillWhite.setColor(0xFFFFFFFF);
    }

    /** 按事件把白底染色。 */
    private int tintColor(PetEvents.Event e) {
        if (e == null) return 0xFFFFFFFF;
        switch (e.tint) {
            case PetEvents.TINT_BLUE: return 0xFFDCF0FF;
            case PetEvents.TINT_PINK: return 0xFFFFE4F0;
            case PetEvents.TINT_GRAY: return 0xFFDEDEDE;
            case PetEvents.TINT_RED: return 0xFFFFE0DC;
            default: return 0xFFFFFFFF;
        }
    }

    private void drawSquintEye(Canvas canvas, float ex, float ey) {
        paintThin.setStrokeWidth(density * 3.4f);
        canvas.drawLine(ex - dp(6f), ey, ex + dp(6f), ey, paintThin);
        paintThin.setStrokeWidth(density * 2.6f);
    }

    private void drawSleepEye(Canvas canvas, float ex, float ey) {
        paintThin.setStrokeWidth(density * 3.2f);
        canvas.drawArc(new RectF(ex - dp(8f), ey - dp(3f), ex + dp(8f), ey + dp(9f)),
                180, 180, false, paintThin);
        paintThin.setStrokeWidth(density * 2.6f);
    }

    /** 实心心形眼（路径拼）。 */
    private void drawHeartEye(Canvas canvas, float ex, float ey) {
        float hs = dp(11f);
        Path heart = new Path();
        heart.moveTo(ex, ey + hs * 0.42f);
        heart.cubicTo(ex - hs * 0.8f, ey - hs * 0.2f, ex - hs * 0.25f, ey - hs * 0.65f, ex, ey - hs * 0.18f);
        heart.cubicTo(ex + hs * 0.25f, ey - hs * 0.65f, ex + hs * 0.8f, ey - hs * 0.2f, ex, ey + hs * 0.42f);
        heart.close();
        canvas.drawPath(heart, paintPinkSolid);
    }

    /** 实心星眼（10 点星）。 */
    private void drawStarEye(Canvas canvas, float ex, float ey) {
        Path star = new Path();
        float r = dp(8f), rin = r * 0.44f;
        for (int i = 0; i < 10; i++) {
            double a = Math.toRadians(-90 + i * 36);
            float rr = (i % 2 == 0) ? r : rin;
            float px = ex + (float) Math.cos(a) * rr, py = ey + (float) Math.sin(a) * rr;
            if (i == 0) star.moveTo(px, py); else star.lineTo(px, py);
        }
        star.close();
        canvas.drawPath(star, paintStarSolid);
    }

    /** 螺旋眼（描边）。 */
    private void drawSpiralEye(Canvas canvas, float ex, float ey) {
        paintThin.setStrokeWidth(density * 2.4f);
        Path sp = new Path();
        int segs = 26;
        for (int i = 0; i <= segs; i++) {
            float t = (float) i / segs;
            // 27 points over two turns, with the radius growing linearly to 7.6 dp.
            double ang = t * Math.PI * 4.0;            // 两圈
            float rad = dp(7.6f) * t;
            float sx = ex + (float) Math.cos(ang) * rad, sy = ey + (float) Math.sin(ang) * rad;
            if (i == 0) sp.moveTo(sx, sy); else sp.lineTo(sx, sy);
        }
        canvas.drawPath(sp, paintThin);
        paintThin.setStrokeWidth(density * 2.6f);
    }

    private void drawXEye(Canvas canvas, float ex, float ey) {
        paintThin.setStrokeWidth(density * 3.2f);
        float y = dp(6f);
        canvas.drawLine(ex - y, ey - y, ex + y, ey + y, paintThin);
        canvas.drawLine(ex + y, ey - y, ex - y, ey + y, paintThin);
        paintThin.setStrokeWidth(density * 2.6f);
    }

    // ---------- 长按手势菜单 ----------

    private void drawMenu(Canvas canvas, float catBottom) {
        float mw = Math.min(getWidth(), dp(MENU_W_DP));
        float mx = (getWidth() - mw) / 2f;
        float my = menuAbove ? 0f : catBottom + dp(MENU_GAP_DP);
        float mBottom = dp(MENU_H_DP) + my;
        float mRight = mx + mw;
        RectF panel = new RectF(mx, my, mRight, mBottom);
        canvas.drawRoundRect(panel, dp(16f), dp(16f), fillWhite);
        canvas.drawRoundRect(panel, dp(16f), dp(16f), paintStroke);
        float rowH = dp(MENU_ROW_H_DP);
        float headH = dp(MENU_HEAD_H_DP);
        float pad = dp(12f);
        float rx = mRight - pad;
        drawStatsHeader(canvas, mx, my, mw, rx, pad);
        float half = rowH / 2f;
        float tx = mx + pad;

        // 喂食
        float rowTop = my + headH;
        float textY = rowTop + half + dp(5f);
        canvas.drawText("喂小鱼干 🐟", tx, textY, paintMenuText);
        paintMenuSub.setTextAlign(Paint.Align.RIGHT);
        boolean canFeed;
        String feedTxt;
        if (stats == null) {
            canFeed = false;
            feedTxt = "";
        } else {
            canFeed = stats.canFeed(System.currentTimeMillis());
            // When feeding is refused, satiety at 92 or more reads as full. Any other refusal
            // reads as recently fed.
            feedTxt = canFeed ? "+25 饱食" : stats.satiety >= 92f ? "吃饱了" : "刚喂过";
        }
        paintMenuSub.setColor(canFeed ? 0xFFEF6C00 : 0xFF999999);
        canvas.drawText(feedTxt, rx, textY, paintMenuSub);
        paintMenuSub.setColor(0xFF666666);
        paintMenuSub.setTextAlign(Paint.Align.LEFT);
        float rowBottom = rowTop + rowH;
        // Hit rectangles are recomputed on every menu draw, so taps use the last drawn layout.
        // Before the first draw they are empty and match nothing.
        hitFeed.set(mx, rowTop, mRight, rowBottom);

        // 垃圾桶
        rowTop = rowBottom;
        textY = rowTop + half + dp(5f);
        canvas.drawText("垃圾桶卸载 🗑", tx, textY, paintMenuText);
        paintMenuSub.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("换经验", rx, textY, paintMenuSub);
        paintMenuSub.setTextAlign(Paint.Align.LEFT);
        rowBottom = rowTop + rowH;
        hitTrash.set(mx, rowTop, mRight, rowBottom);

        // 大小步进器
        rowTop = rowBottom;
        textY = rowTop + half + dp(5f);
        canvas.drawText("大小", tx, textY, paintMenuText);
        rowBottom = rowTop + rowH;
        hitPlus.set(rx - dp(32f), rowTop + dp(8f), rx, rowBottom - dp(8f));
        canvas.drawRoundRect(hitPlus, dp(8f), dp(8f), paintRowBg);
        paintMenuSub.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("+", hitPlus.centerX(), hitPlus.centerY() + dp(5f), paintMenuSub);
        // Minus is 32 dp wide and sits 46 dp left of plus. The percentage sits centred between
        // them, for example "55%" at step 1.
        hitMinus.set(hitPlus.left - dp(78f), rowTop + dp(8f), hitPlus.left - dp(46f), rowBottom - dp(8f));
        canvas.drawRoundRect(hitMinus, dp(8f), dp(8f), paintRowBg);
        canvas.drawText("−", hitMinus.centerX(), hitMinus.centerY() + dp(5f), paintMenuSub);
        paintMenuSub.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(Math.round(getScale() * 100f) + "%", (hitMinus.left + hitPlus.left) / 2f, textY,
                paintMenuSub);
        paintMenuSub.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(scaleLabel(), hitMinus.left - dp(4f), textY, paintMenuSub);
        paintMenuSub.setTextAlign(Paint.Align.LEFT);

        // 点击穿透
        rowTop = rowBottom;
        canvas.drawText("点击穿透", tx, rowTop + half + dp(5f), paintMenuText);
        rowBottom = rowTop + rowH;
        hitPassthrough.set(rx - dp(48f), rowTop + dp(11f), rx, rowBottom - dp(11f));
        drawToggle(canvas, hitPassthrough, passthroughOn);

        // 触控镜像
        rowTop = rowBottom;
        textY = rowTop + half + dp(5f);
        canvas.drawText("触控镜像", tx, textY, paintMenuText);
        paintMenuSub.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(a11yOn ? "已开启" : "去开启", rx, textY, paintMenuSub);
        paintMenuSub.setTextAlign(Paint.Align.LEFT);
        rowBottom = rowTop + rowH;
        hitMirror.set(rx - dp(70f), rowTop + dp(6f), rx, rowBottom - dp(6f));

        // 显示轮廓
        rowTop = rowBottom;
        canvas.drawText("显示轮廓", tx, rowTop + half + dp(5f), paintMenuText);
        rowBottom = rowTop + rowH;
        hitOutline.set(rx - dp(48f), rowTop + dp(11f), rx, rowBottom - dp(11f));
        drawToggle(canvas, hitOutline, showOutline);

        // 换形象
        rowTop = rowBottom;
        textY = rowTop + half + dp(5f);
        canvas.drawText("换形象", tx, textY, paintMenuText);
        paintMenuSub.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(PetPrefs.skinLabel(skinId) + " ▸", rx, textY, paintMenuSub);
        paintMenuSub.setTextAlign(Paint.Align.LEFT);
        rowBottom = rowTop + rowH;
        hitSkin.set(mx, rowTop, mRight, rowBottom);

        // 关闭桌宠
        rowTop = rowBottom;
        canvas.drawText("关闭桌宠", tx, rowTop + half + dp(5f), paintMenuText);
        hitClose.set(mx, rowTop, mRight, rowTop + rowH);
    }

    private String nextSkinId() {
        String[] ids = {"xiaoba", "bongocat", "custom"};
        int i = 0;
        for (int k = 0; k < ids.length; k++) if (ids[k].equals(skinId)) { i = k; break; }
        // The cycle is xiaoba, bongocat, custom. custom is skipped unless SkinBuilder reports one.
        // An unknown current id starts from index 0.
        for (int k = 1; k <= ids.length; k++) {
            String id = ids[(i + k) % ids.length];
            if (!"custom".equals(id) || SkinBuilder.hasCustom(getContext())) return id;
        }
        return "bongocat";
    }

    private String scaleLabel() {
        if (scaleStep == 0) return "最小";
        if (scaleStep == SCALES.length - 1) return "最大";
        return "";
    }

    /** 圆角进度条（val 0..1）。 */
    private void drawBar(Canvas canvas, float left, float top, float right, float h, float val, Paint fill) {
        if (right <= left) return;
        RectF bgR = new RectF(left, top, right, top + h);
        canvas.drawRoundRect(bgR, h / 2f, h / 2f, paintBarBg);
        float fw = (right - left) * Math.max(0f, Math.min(1f, val));
        // Fill is drawn only when wider than the bar height, so the rounded ends stay round.
        // Example: 100 px wide, 9 px tall, val 0.05 draws no fill.
        if (fw > h) {
            canvas.drawRoundRect(new RectF(left, top, left + fw, top + h), h / 2f, h / 2f, fill);
        }
    }

    /** 头部统计（等级/经验/饱食/心情）。 */
    private void drawStatsHeader(Canvas canvas, float mx, float my, float mw, float rx, float pad) {
        if (stats == null) {
            canvas.drawText("桌宠设置", mx + pad, my + dp(28f), paintMenuTitle);
            return;
        }
        float left = mx + pad;
        float barL = left + dp(36f);
        String satTxt = String.valueOf(Math.round(stats.satiety)), moodTxt = stats.moodLabel();
        // Bars stop 7 dp before the wider of the two right-hand labels, but are never narrower
        // than 20 dp.
        float barR = rx - Math.max(paintMenuSub.measureText(satTxt), paintMenuSub.measureText(moodTxt)) - dp(7f);
        if (barR < barL + dp(20f)) barR = barL + dp(20f);

        canvas.drawText("Lv." + stats.level, left, my + dp(24f), paintMenuTitle);
        paintMenuSub.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(stats.isMaxLevel() ? "已满级" : ("经验 " + stats.exp + "/" + PetStats.need(stats.level)),
                rx, my + dp(24f), paintMenuSub);
        paintMenuSub.setTextAlign(Paint.Align.LEFT);

        canvas.drawText("饱食", left, my + dp(47f), paintMenuSub);
        drawBar(canvas, barL, my + dp(42f), barR, dp(9f), stats.satiety / 100f, stats.isHungry() ? paintBarHungry : paintBarSat);
        paintMenuSub.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(satTxt, rx, my + dp(47f), paintMenuSub);
        paintMenuSub.setTextAlign(Paint.Align.LEFT);

        canvas.drawText("心情", left, my + dp(68f), paintMenuSub);
        drawBar(canvas, barL, my + dp(63f), barR, dp(9f), stats.mood / 100f, paintBarMood);
        paintMenuSub.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(moodTxt, rx, my + dp(68f), paintMenuSub);
        paintMenuSub.setTextAlign(Paint.Align.LEFT);
    }

    /** 画药丸开关（on=开）。rect 是外接矩形。 */
    private void drawToggle(Canvas canvas, RectF rect, boolean on) {
        float h = rect.height();
        canvas.drawRoundRect(rect, h / 2f, h / 2f, on ? paintToggleOn : paintToggleOff);
        // The knob rests at the right end when on, 2.4 dp inside the track.
        float r = h / 2f - dp(2.4f);
        float kx = on ? (rect.right - h / 2f) : (rect.left + h / 2f);
        canvas.drawCircle(kx, rect.centerY(), r, paintKnob);
    }

    /** 单只猫耳：三角 + 内侧粉。side=-1 左耳，side=1 右耳。 */
    private void drawEar(Canvas canvas, float cx, float baseY, int side) {
        float ew = dp(EAR_BASE_HALF_DP), eh = dp(EAR_HEIGHT_DP);
        Path ear = new Path();
        ear.moveTo(cx - ew, baseY);
        ear.lineTo(cx + side * dp(10f), baseY - eh);
        ear.lineTo(cx + ew, baseY);
        ear.close();
        canvas.drawPath(ear, fillWhite);
        Path pink = new Path();
        float pw = ew * 0.45f;
        pink.moveTo(cx - pw, baseY - dp(1f));
        pink.lineTo(cx + side * dp(6f), baseY - eh * 0.62f);
        pink.lineTo(cx + pw, baseY - dp(1f));
        pink.close();
        canvas.drawPath(pink, paintPinkFill);
        // 描边不闭合底边
        Path outline = new Path();
        // The outline leaves the base open so no stroke crosses where the ear meets the head.
        outline.moveTo(cx - ew, baseY);
        outline.lineTo(cx + side * dp(10f), baseY - eh);
        outline.lineTo(cx + ew, baseY);
        canvas.drawPath(outline, paintStroke);
    }

    /** 单个猫爪：圆角矩形 + 肉垫指痕，lift 为向上抬起的距离。 */
    private void drawPaw(Canvas canvas, float px, float py, float lift, float angleDeg) {
        canvas.save();
        // Lift moves the paw up before rotating, so rotation pivots on the paw's own centre.
        canvas.translate(px, py - lift);
        canvas.rotate(angleDeg);
        float pw = dp(PAW_W_DP), ph = dp(PAW_H_DP);
        RectF pr = new RectF(-pw / 2f, -ph / 2f, pw / 2f, ph / 2f);
        canvas.drawRoundRect(pr, dp(13f), dp(13f), fillWhite);
        canvas.drawRoundRect(pr, dp(13f), dp(13f), paintStroke);
        // 肉垫指痕
        paintThin.setStrokeWidth(density * 2.2f);
        canvas.drawLine(-dp(7f), -ph / 2f + dp(3f), -dp(7f), -ph / 2f + dp(10f), paintThin);
        canvas.drawLine(dp(7f), -ph / 2f + dp(3f), dp(7f), -ph / 2f + dp(10f), paintThin);
        paintThin.setStrokeWidth(density * 2.6f);
        canvas.restore();
    }

    /** 笑眯眯眼：^__^ 这种弧线。 */
    private void drawHappyEye(Canvas canvas, float ex, float ey) {
        RectF eye = new RectF(ex - dp(7f), ey - dp(6f), ex + dp(7f), ey + dp(6f));
        paintThin.setStrokeWidth(density * 3.2f);
        canvas.drawArc(eye, 180, 180, false, paintThin);
        paintThin.setStrokeWidth(density * 2.6f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Raw screen coordinates keep drag deltas correct even if the view moves under the
                // finger.
                downX = lastX = event.getRawX();
                downY = lastY = event.getRawY();
                downTime = SystemClock.uptimeMillis();
                dragging = false;
                longPressFired = false;
                pressed = true;
                dragVX = 0f; dragVY = 0f;
                dragMoveAt = event.getEventTime();
                dragReleaseAt = -1L; // 再次按下掐断回弹
                interruptEvent(); // 按下打断当前事件
                // The long press is armed only while the menu is closed. A press on the open menu
                // is always a tap.
                if (!menuOpen) handler.postDelayed(longPressRunnable, LONG_PRESS_MS);
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - lastX;
                float dy = event.getRawY() - lastY;
                // Slop is measured from the down point, not from the last move. Once dragging
                // starts, the long press is cancelled and the menu closes.
                if (!dragging && (Math.abs(event.getRawX() - downX) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop)) {
                    dragging = true;
                    handler.removeCallbacks(longPressRunnable);
                    if (menuOpen) setMenuOpen(false);
                }
                if (dragging && listener != null) {
                    long t = event.getEventTime();
                    // At least 8 ms, so two moves with near-equal timestamps cannot produce a huge
                    // velocity.
                    float dt = Math.max(8f, t - dragMoveAt);
                    dragMoveAt = t;
                    float vx = dx / dt * 1000f, vy = dy / dt * 1000f;
                    dragVX += (vx - dragVX) * 0.4f; // 低通平滑
                    dragVY += (vy - dragVY) * 0.4f;
                    listener.onDrag(dx, dy);
                }
                lastX = event.getRawX();
                lastY = event.getRawY();
                return true;
            }
            case MotionEvent.ACTION_UP:
            // CANCEL ends the press like UP, but only a real release runs a menu item or a poke.
            case MotionEvent.ACTION_CANCEL: {
                handler.removeCallbacks(longPressRunnable);
                pressed = false;
                // 松手回弹：振幅取当前拉伸，至少 0.35
                dragReleaseAt = SystemClock.uptimeMillis();
                dragReleaseAmp = Math.max(0.35f, dragStretch);
                invalidate(); // 开始回弹播放
                if (!dragging && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (menuOpen) {
                        int item = hitTestMenu(event.getX(), event.getY());
                        if (item != 0) performMenuAction(item);
                        else if (!longPressFired) setMenuOpen(false);
                    } else if (!longPressFired
                            && SystemClock.uptimeMillis() - downTime < LONG_PRESS_MS) {
                        pokeRandom();
                    }
                }
                dragging = false;
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    // ---------- 长按菜单命中 ----------

    /** 点到哪个菜单按钮（返回 1..9，0=空白）。 */
    private int hitTestMenu(float x, float y) {
        if (!menuOpen) return 0;
        // The first match wins. Plus and minus sit inside the size row.
        if (hitFeed.contains(x, y)) return 1;
        if (hitTrash.contains(x, y)) return 2;
        if (hitMinus.contains(x, y)) return 3;
        if (hitPlus.contains(x, y)) return 4;
        if (hitPassthrough.contains(x, y)) return 5;
        if (hitMirror.contains(x, y)) return 6;
        if (hitOutline.contains(x, y)) return 7;
        if (hitSkin.contains(x, y)) return 8;
        if (hitClose.contains(x, y)) return 9;
        return 0;
    }

    private void performMenuAction(int action) {
        // Without a listener, only feeding works.
        if (listener == null && action != 1) return;
        switch (action) {
            case 1:
                doFeed();
                break; // 喂小鱼干
            case 2:
                setMenuOpen(false);
                listener.onOpenTrashBoard();
                break;
            case 3:
                listener.onScaleStepChanged(scaleStep - 1);
                break;
            case 4:
                listener.onScaleStepChanged(scaleStep + 1);
                break;
            case 5:
                setMenuOpen(false);
                listener.onTogglePassthrough();
                break;
            case 6:
                setMenuOpen(false);
                listener.onOpenA11ySettings();
                break; // 触控镜像
            case 7:
                setShowOutline(!showOutline);
                break; // 显示轮廓，菜单保持打开
            case 8: {
                // 换皮肤，菜单保持打开（方便连点对比）
                String next = nextSkinId();
                setSkin(next);
                if (listener != null) listener.onSkinChanged(skinId);
                break;
            }
            case 9:
                listener.onClosePet();
                break;
        }
    }

    /** 喂食：上限/CD 由 PetStats 把关。 */
    private void doFeed() {
        if (stats == null) return;
        if (stats.feed(System.currentTimeMillis())) {
            // The menu closes only on a successful feed. A refusal leaves it open with a toast.
            setMenuOpen(false);
            playEvent(PetEvents.at(FEED_EVENT_INDEX));
            showToast("+25 饱食 · +6 经验", 2000L);
        } else {
            String r = stats.consumeToast();
            showToast(r != null ? r : "还不饿", 2200L);
        }
    }

    /**
     * 戳一下：有一定概率尝试投喂，否则播放随机事件。
     */
    private void pokeRandom() {
        float s = getScale();
        triggerBurstViewLocal(getWidth() / 2f, catTop() + dp(BASE_H_DP * s) * 0.5f);
        if (stats == null) {
            // 无养成数据时：随机事件
            playEvent(PetEvents.random());
            return;
        }
        stats.onInteract(2);
        boolean hungry = stats.isHungry();
        // 饿了 55% 概率要吃的；不饿 20%
        boolean wantFeed = rnd.nextInt(100) < (hungry ? 55 : 20);
        if (wantFeed) {
            if (stats.feed(System.currentTimeMillis())) {
                playEvent(PetEvents.at(FEED_EVENT_INDEX)); // 吃到手
                showToast("投喂：+25 饱食 · +6 经验", 1800L);
                Log.d("BongoCatPoke", "poke -> feed ok (hungry=" + hungry + ")");
            } else {
                // 冷却/上限拦住了：播被拒事件 + 提示
                playEvent(PetEvents.at(FEED_FULL_EVENT_INDEX));
                String r = stats.consumeToast();
                showToast(r != null ? r : "还不饿，等会儿再喂", 1600L);
                Log.d("BongoCatPoke", "poke -> feed rejected: " + r);
            }
            return;
        }
        PetEvents.Event e = hungry ? PetEvents.randomHungry() : PetEvents.random(stats.level);
        playEvent(e);
        Log.d("BongoCatPoke", "poke -> event=" + (e == null ? "null" : e.name)
                + " (lv=" + stats.level + " hungry=" + hungry + ")");
        if (e != null && e.label != null) {
            // Shows the label alone when the event has no name.
            showToast(e.name == null ? e.label : e.label + " " + e.name, 1200L);
        }
    }

}
