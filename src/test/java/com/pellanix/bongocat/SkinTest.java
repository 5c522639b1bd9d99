package com.pellanix.bongocat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkinTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void customSkinLoadsTheLayersThatBuildMadeFromAPhoto() {
        SkinBuilder.Result r = SkinBuilder.build(ctx, Ui.photo());
        assertTrue(r.message, r.ok);
        assertTrue(r.message, r.foundEye);

        BitmapPetSkin skin = BitmapPetSkin.custom(ctx);
        assertNotNull(skin);
        assertTrue(skin.hasEye());
        // The photo's pupil sits at (240, 135); the body's box plus its margin starts at (68, 48).
        assertEquals((240 - 68) / 264f, skin.eyeCx, 0.03f);
        assertEquals((135 - 48) / 244f, skin.eyeCy, 0.03f);
        assertTrue(skin.solid(skin.gridW() / 2, skin.gridH() / 2));
        assertFalse(skin.solid(0, 0));

        int w = skin.base.getWidth(), h = skin.base.getHeight();
        RectF dest = new RectF(0, 0, w, h);
        int ex = Math.round(skin.eyeCx * w), ey = Math.round(skin.eyeCy * h);
        // The photo's white is 25 px high each way, doubled in the output.
        int lidY = ey + 30;
        Bitmap open = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        skin.draw(new Canvas(open), dest, new Paint(), 1f, 0f, 0f, null, 0, 0, null);
        assertEquals(0xFF202028, open.getPixel(ex, ey));
        assertEquals(0xFFFFFFFF, open.getPixel(ex, lidY));
        Bitmap shut = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        skin.draw(new Canvas(shut), dest, new Paint(), 0.06f, 0f, 0f, null, 0, 0, null);
        assertEquals(0xFFE0803A, shut.getPixel(ex, lidY));
    }

    @Test public void missingEmptyOrBrokenFilesLoadNothing() throws Exception {
        File dir = ctx.getFilesDir();
        assertNull(BitmapPetSkin.decode(new File(dir, "none.png")));
        File empty = new File(dir, "empty.png");
        empty.createNewFile();
        assertNull(BitmapPetSkin.decode(empty));
        File broken = new File(dir, "broken.png");
        try (FileOutputStream out = new FileOutputStream(broken)) { out.write("not an image".getBytes()); }
        assertNull(BitmapPetSkin.decode(broken));
        assertNull(BitmapPetSkin.custom(ctx));
    }
}
