package com.pellanix.bongocat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PetStatsTest {
    private final SharedPreferences prefs = PetPrefs.get(RuntimeEnvironment.getApplication());

    @Test public void feedingHasACooldownAndACap() {
        PetStats s = new PetStats(prefs);
        long t = 1_000_000L;
        assertTrue(s.feed(t));
        assertEquals(95f, s.satiety, 0.01f);
        assertEquals(6, s.exp);
        s.satiety = 50f;
        assertFalse(s.feed(t + 14_500L));
        assertEquals("还不太饿…31s", s.consumeToast());
        assertTrue(s.feed(t + 45_000L));
        s.satiety = 92f;
        assertFalse(s.feed(t + 100_000L));
        assertEquals("已经吃得饱饱啦", s.consumeToast());
        assertEquals(75f, new PetStats(prefs).satiety, 0.5f);
    }

    @Test public void expCarriesOverLevelsAndStopsAtTheTop() {
        PetStats s = new PetStats(prefs);
        s.addExp(45 + 60 + 7);
        assertEquals(3, s.level);
        assertEquals(7, s.exp);
        assertTrue(s.consumeLevelUp());
        assertEquals(3, new PetStats(prefs).level);
        s.addExp(100_000);
        assertEquals(PetStats.MAX_LEVEL, s.level);
        assertEquals(PetStats.need(PetStats.MAX_LEVEL), s.exp);
    }

    @Test public void onlineTimeGivesExpOnlyWhileNotHungry() {
        PetStats s = new PetStats(prefs);
        long t = System.currentTimeMillis();
        s.tick(t);
        for (int i = 1; i <= 6; i++) s.tick(t + 4_000L * i);   // 24 s
        assertEquals(2, s.exp);
        s.satiety = PetStats.HUNGRY - 1;
        for (int i = 7; i <= 12; i++) s.tick(t + 4_000L * i);
        assertEquals(2, s.exp);
        assertTrue(s.mood < 70f);
    }

    @Test public void offlineTimeIsCaughtUpToTwelveHours() {
        prefs.edit().putFloat("sat", 100f).putFloat("mood", 100f)
                .putLong("at", System.currentTimeMillis() - 2 * 60 * 60_000L).commit();
        assertEquals(100f - 120 * 0.2777778f, new PetStats(prefs).satiety, 0.2f);
        prefs.edit().putFloat("sat", 100f).putLong("at", System.currentTimeMillis() - 48 * 60 * 60_000L).commit();
        assertEquals(0f, new PetStats(prefs).satiety, 0f);
        assertEquals(0f, new PetStats(prefs).mood, 0f);
    }
}
