package com.pellanix.bongocat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The CatView in the window that the overlay service gives it. */
@RunWith(RobolectricTestRunner.class)
public class CatViewTest {
    private ServiceController<PetService> service;

    private CatView start() {
        service = Robolectric.buildService(PetService.class).create();
        Ui.idle(100);
        return Ui.window(CatView.class);
    }

    @After public void stop() {
        if (service != null) service.destroy();
    }

    private static int count(Bitmap b, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) {
            int p = b.getPixel(x, y);
            int d = Math.abs(((p >> 16) & 0xFF) - ((color >> 16) & 0xFF)) + Math.abs(((p >> 8) & 0xFF) - ((color >> 8) & 0xFF))
                    + Math.abs((p & 0xFF) - (color & 0xFF));
            if ((p >>> 24) == 0xFF && d < 24) n++;
        }
        return n;
    }

    @Test public void xiaobaDrawsItsThreeLayers() {
        Bitmap frame = Ui.draw(start());
        assertTrue(count(frame, 0xFFF0A050) > 2000);   // body
        assertTrue(count(frame, 0xFFFFFFFF) > 100);    // eye
        assertTrue(count(frame, 0xFF1E1E28) > 20);     // pupil
    }

    @Test public void bongocatDrawsTheVectorCat() {
        PetPrefs.setSkin(RuntimeEnvironment.getApplication(), PetPrefs.SKIN_BONGO);
        Bitmap frame = Ui.draw(start());
        assertEquals(0, count(frame, 0xFFF0A050));
        assertTrue(count(frame, 0xFFFFFFFF) > 2000);   // head
        assertTrue(count(frame, 0xFF1A1A1A) > 300);    // outline, eyes, mouth
    }

    @Test public void particlesFadeOverTheirLife() {
        PetRenderer.ParticleSystem sys = PetRenderer.newSystem();
        PetRenderer.update(sys, 17, 0.5f, 100, 100, 20, 200, 400, 4);   // one tear
        PetRenderer.update(sys, 0, 0.55f, 100, 100, 20, 200, 400, 4);   // half its life
        Bitmap b = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        PetRenderer.draw(new Canvas(b), sys, 4);
        int most = 0;
        for (int y = 0; y < 400; y++) for (int x = 0; x < 200; x++) most = Math.max(most, b.getPixel(x, y) >>> 24);
        assertTrue(most > 100 && most < 140);
    }

    @Test public void theTouchRegionReachesTheWindowAndFollowsTheMenu() throws Exception {
        CatView cat = start();
        assertTrue(cat.isContourActive());
        Field f = cat.getParent().getClass().getDeclaredField("mTouchableRegion");
        f.setAccessible(true);
        Region window = (Region) f.get(cat.getParent());
        assertEquals(cat.getTouchRegion(), window);
        assertTrue(window.contains(cat.getWidth() / 2, cat.getHeight() / 2));
        assertTrue(!window.contains(1, 1));

        cat.setMenuOpen(true);
        Ui.idle(100);
        window = (Region) f.get(cat.getParent());
        Rect menu = new Rect();
        window.getBounds(menu);
        assertTrue(menu.height() > CatView.MENU_H_DP);
        assertEquals(cat.getTouchRegion(), window);
    }
}
