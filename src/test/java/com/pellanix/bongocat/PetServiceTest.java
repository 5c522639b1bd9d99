package com.pellanix.bongocat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The pet's jobs through the overlay service as Android starts it (density 1: dp = px). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class PetServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PetPrefs.get(app);
    private ServiceController<PetService> service;
    private CatView cat;

    private void start() {
        service = Robolectric.buildService(PetService.class).create().startCommand(0, 1);
        Ui.idle(100);
        cat = Ui.window(CatView.class);
    }

    private void restart() {
        service.destroy();
        start();
    }

    @After public void stop() {
        if (PetService.isRunning()) service.destroy();
        CatBus.setMirrorActive(false);
    }

    private WindowManager.LayoutParams window() {
        return Ui.params(cat);
    }

    /** The cat's centre in view coordinates. */
    private float[] center() {
        int[] loc = new int[2];
        cat.getLocationOnScreen(loc);
        float[] c = cat.catCenterOnScreen();
        return new float[] {c[0] - loc[0], c[1] - loc[1]};
    }

    private void openMenu() {
        float[] c = center();
        Ui.touch(cat, MotionEvent.ACTION_DOWN, c[0], c[1]);
        Ui.idle(600);
        Ui.touch(cat, MotionEvent.ACTION_UP, c[0], c[1]);
        assertTrue(cat.isMenuOpen());
    }

    /** Taps menu row (0 feed … 7 close), fromRight px left of the panel's right edge. */
    private void tapMenu(int row, float fromRight) {
        Ui.draw(cat); // the rows' hit areas come from the last drawn menu
        float panelW = Math.min(cat.getWidth(), CatView.MENU_W_DP);
        float top = cat.isMenuAbove() ? 0 : cat.getHeight() - CatView.MENU_H_DP;
        Ui.tap(cat, (cat.getWidth() + panelW) / 2 - fromRight, top + 78 + 42 * (row + 0.5f));
        Ui.idle(100);
    }

    @Test public void startShowsTheSavedPetAtTheSavedSpot() {
        prefs.edit().putInt(PetPrefs.POS_X, 50).putInt(PetPrefs.POS_Y, 60)
                .putInt(PetPrefs.SCALE, 2).putInt(PetPrefs.SCALE_VER, 3)
                .putString(PetPrefs.SKIN, PetPrefs.SKIN_BONGO).putString(PetPrefs.MOTION, "sway").commit();
        start();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, window().type);
        assertEquals(50, window().x);
        assertEquals(60, window().y);
        assertEquals(Math.round(CatView.BASE_W_DP * 0.75f), window().width);
        assertTrue(window().height >= Math.round(CatView.BASE_H_DP * 0.75f));
        assertEquals("bongocat", cat.getSkinId());
        assertEquals("sway", cat.getMotionId());
    }

    @Test public void tapPlaysAnEventOfTheLevelOrTheHungryPool() {
        start();
        List<String> level1 = Arrays.asList("打哈欠", "睡午觉", "突然惊醒", "舔爪子", "洗把脸", "伸懒腰", "转圈圈",
                "蹦蹦跳跳", "发呆放空", "左摇右摆", "不停点头", "抖一抖", "吃小鱼干", "吃太饱");
        float[] c = center();
        for (int i = 0; i < 10; i++) {
            Ui.tap(cat, c[0], c[1]);
            assertTrue(cat.getCurrentEventName(), level1.contains(cat.getCurrentEventName()));
        }
        service.destroy();
        // Hungry, and just fed, so a wish for food is refused and the pet stays hungry.
        prefs.edit().putFloat("sat", 10f).putLong("feedAt", System.currentTimeMillis()).commit();
        start();
        List<String> hungry = Arrays.asList("打哈欠", "睡午觉", "发呆放空", "伸懒腰", "吃小鱼干", "吃太饱");
        for (int i = 0; i < 10; i++) {
            Ui.tap(cat, c[0], c[1]);
            assertTrue(cat.getCurrentEventName(), hungry.contains(cat.getCurrentEventName()));
        }
    }

    @Test public void dragMovesTheWindowAndTheNextStartPutsItThere() {
        start();
        int x = window().x, y = window().y;
        float[] c = center();
        Ui.touch(cat, MotionEvent.ACTION_DOWN, c[0], c[1]);
        Ui.touch(cat, MotionEvent.ACTION_MOVE, c[0] + 40, c[1] + 30);
        Ui.touch(cat, MotionEvent.ACTION_MOVE, c[0] + 60, c[1] + 50);
        Ui.touch(cat, MotionEvent.ACTION_UP, c[0] + 60, c[1] + 50);
        assertEquals(x + 60, window().x);
        assertEquals(y + 50, window().y);
        assertNull("a drag is not a poke", cat.getCurrentEventName());
        restart();
        assertEquals(x + 60, window().x);
        assertEquals(y + 50, window().y);
    }

    @Test public void menuGrowsTheWindowBelowOrAboveAndTheCatStays() {
        prefs.edit().putInt(PetPrefs.POS_Y, 20).commit();
        start();
        int height = window().height;
        float[] at = cat.catCenterOnScreen();
        openMenu();
        assertFalse(cat.isMenuAbove());
        assertEquals(height + CatView.MENU_GAP_DP + CatView.MENU_H_DP, window().height);
        assertTrue(window().width >= CatView.MENU_W_DP);
        assertArrayEquals(at, cat.catCenterOnScreen(), 1f);
        // A tap on the stats header, outside the rows, closes it.
        Ui.tap(cat, cat.getWidth() / 2f, cat.getHeight() - CatView.MENU_H_DP + 20);
        assertFalse(cat.isMenuOpen());
        assertEquals(height, window().height);

        service.destroy();
        prefs.edit().putInt(PetPrefs.POS_Y, 600).commit();
        start();
        at = cat.catCenterOnScreen();
        openMenu();
        assertTrue(cat.isMenuAbove());
        assertArrayEquals(at, cat.catCenterOnScreen(), 1f);
    }

    @Test public void feedAddsSatietyThenRefusesUntilTheCooldownEnds() {
        prefs.edit().putFloat("sat", 50f).commit();
        start();
        openMenu();
        tapMenu(0, 100);
        assertEquals(75f, prefs.getFloat("sat", 0f), 0.5f);
        assertFalse(cat.isMenuOpen());
        openMenu();
        tapMenu(0, 100);
        assertTrue("a refused feed keeps the menu open", cat.isMenuOpen());
        assertEquals(75f, prefs.getFloat("sat", 0f), 0.5f);
    }

    @Test public void sizeButtonsResizeTheWindowAroundTheCat() {
        start();
        openMenu();
        int height = window().height;
        float[] at = cat.catCenterOnScreen();
        tapMenu(2, 28); // +
        assertEquals(2, PetPrefs.scaleStep(app));
        assertEquals(0.75f, cat.getScale(), 0f);
        assertTrue(window().height >= height + Math.round(CatView.BASE_H_DP * (0.75f - 0.55f)));
        // The window keeps its box centred; the drawn body sits 8 dp × scale lower.
        assertArrayEquals(at, cat.catCenterOnScreen(), 2f);
        tapMenu(2, 106); // −
        tapMenu(2, 106);
        assertEquals(0, PetPrefs.scaleStep(app));
        restart();
        assertEquals(0.40f, cat.getScale(), 0f);
    }

    @Test public void passthroughStopsTouchesAndIsRestored() {
        start();
        openMenu();
        tapMenu(3, 36);
        assertTrue((window().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertTrue(PetPrefs.passthrough(app));
        restart();
        assertTrue((window().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    }

    @Test public void touchMirrorOpensItsSettingsAndTheServiceFeedsTheCat() {
        PetPrefs.setSkin(app, PetPrefs.SKIN_BONGO);
        start();
        openMenu();
        tapMenu(4, 30);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());

        CatGestureService a11y = Robolectric.buildService(CatGestureService.class).create().get();
        a11y.onServiceConnected();
        assertTrue(CatBus.isMirrorActive());
        // A touch on the screen beside the cat shows the tap ring there.
        int[] loc = new int[2];
        cat.getLocationOnScreen(loc);
        assertEquals(0, Ui.draw(cat).getPixel(17, 10) >>> 24);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, loc[0] + 10, loc[1] + 10, 0);
        a11y.onMotionEvent(down);
        int ring = Ui.draw(cat).getPixel(17, 10);
        assertTrue(Integer.toHexString(ring), (ring >>> 24) > 150 && ((ring >> 16) & 0xFF) > 200 && (ring & 0xFF) < 60);
        a11y.onUnbind(new Intent());
        assertFalse(CatBus.isMirrorActive());
    }

    @Test public void outlineIsDrawnSavedAndRestored() {
        start();
        openMenu();
        tapMenu(5, 36);
        assertTrue(cat.isShowOutline());
        restart();
        assertTrue(cat.isShowOutline());
        Bitmap frame = Ui.draw(cat);
        int dashes = 0;
        for (int x = 0; x < frame.getWidth(); x++) for (int y = 0; y < frame.getHeight(); y++) {
            if ((frame.getPixel(x, y) & 0xFFFFFF) == 0x7C4DFF) dashes++;
        }
        assertTrue(dashes > 50);
    }

    @Test public void skinRowCyclesAndOffersCustomOnlyOnceBuilt() {
        start();
        openMenu();
        tapMenu(6, 100);
        assertEquals("bongocat", cat.getSkinId());
        tapMenu(6, 100);
        assertEquals("xiaoba", cat.getSkinId());
        assertTrue(SkinBuilder.build(app, Ui.photo()).ok);
        tapMenu(6, 100);
        tapMenu(6, 100);
        assertEquals("custom", cat.getSkinId());
        assertTrue(cat.isBitmapSkin());
        assertEquals("custom", PetPrefs.skin(app));
    }

    @Test public void closeStopsTheServiceAndKeepsTheStats() {
        prefs.edit().putInt("exp", 10).commit();
        start();
        openMenu();
        tapMenu(7, 100);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(Ui.windows().isEmpty());
        assertTrue(prefs.getInt("exp", 0) > 10);
    }

    private static void install(String pkg) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = ai;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    /** Long-presses the board's first app and drops it on the cat, or lets the system cancel. */
    private void dragFirstAppOntoTheCat(TrashBoard board, int release) {
        float cellX = 14 + (board.getWidth() - 28) / 8f, cellY = 70 + 48;
        int[] loc = new int[2];
        board.getLocationOnScreen(loc);
        float[] c = cat.catCenterOnScreen();
        Ui.touch(board, MotionEvent.ACTION_DOWN, cellX, cellY);
        Ui.idle(400);
        Ui.touch(board, MotionEvent.ACTION_MOVE, c[0] - loc[0], c[1] - loc[1]);
        Ui.touch(board, release, c[0] - loc[0], c[1] - loc[1]);
    }

    @Test public void appDroppedOnTheCatIsUninstalledForExp() throws Exception {
        install("com.example.junk");
        start();
        openMenu();
        tapMenu(1, 100);
        TrashBoard board = Ui.window(TrashBoard.class);
        assertNotNull(board);
        assertTrue("the cat stays above the board", Ui.windows().indexOf(cat) > Ui.windows().indexOf(board));
        Ui.finish("bongocat-applist");
        Ui.idle(400);

        dragFirstAppOntoTheCat(board, MotionEvent.ACTION_CANCEL);
        assertNull("a cancelled drag drops nothing", shadowOf(app).getNextStartedActivity());
        dragFirstAppOntoTheCat(board, MotionEvent.ACTION_UP);
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:com.example.junk"), delete.getData());

        shadowOf(app.getPackageManager()).deletePackage("com.example.junk");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.junk")));
        Ui.idle(0);
        // 30 EXP for a small app, times 1.5 for the drag: 45 takes level 1 to level 2.
        assertEquals(2, prefs.getInt("lv", 1));
        dragFirstAppOntoTheCat(board, MotionEvent.ACTION_UP);
        assertNull("the app has left the board", shadowOf(app).getNextStartedActivity());

        // A tap on the ring pauses the drumming, which the cat counts as play.
        int exp = prefs.getInt("exp", 0);
        float[] c = cat.catCenterOnScreen();
        int[] loc = new int[2];
        board.getLocationOnScreen(loc);
        Ui.tap(board, c[0] - loc[0], c[1] - loc[1]);
        Ui.tap(board, board.getWidth() - 34, 32); // ✕
        assertNull(Ui.window(TrashBoard.class));
        service.destroy();
        assertEquals(exp + 2, prefs.getInt("exp", 0));
    }

    @Test public void statsCatchUpOfflineAndALevelUpIsCelebrated() {
        prefs.edit().putInt("lv", 1).putInt("exp", 44).putFloat("sat", 80f)
                .putLong("at", System.currentTimeMillis() - 3_600_000L).commit();
        start();
        // The long press is worth one EXP: level 2, celebrated once the menu closes.
        openMenu();
        Ui.draw(cat);
        assertNull(cat.getCurrentEventName());
        Ui.tap(cat, cat.getWidth() / 2f, cat.getHeight() - CatView.MENU_H_DP + 20);
        Ui.draw(cat);
        assertEquals("升级", cat.getCurrentEventName());
        service.destroy();
        assertEquals(2, prefs.getInt("lv", 1));
        // An hour away costs 60 × 0.278 satiety.
        assertEquals(80f - 16.7f, prefs.getFloat("sat", 0f), 0.5f);
    }
}
