package com.pellanix.bongocat;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PetPrefsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private int saved(int step, int version) {
        PetPrefs.get(ctx).edit().putInt(PetPrefs.SCALE, step).putInt(PetPrefs.SCALE_VER, version).commit();
        return PetPrefs.scaleStep(ctx);
    }

    @Test public void savedSizesFromOlderVersionsMapOntoTodaysSteps() {
        assertEquals(CatView.DEFAULT_SCALE_STEP, PetPrefs.scaleStep(ctx));
        assertEquals(2, saved(0, 1));   // 0.8× → 0.75×
        assertEquals(5, saved(3, 1));   // 1.6× → 1.6×
        assertEquals(1, saved(3, 2));   // the old default
        assertEquals(3, saved(3, 3));
        assertEquals(CatView.SCALES.length - 1, saved(9, 3));
    }
}
