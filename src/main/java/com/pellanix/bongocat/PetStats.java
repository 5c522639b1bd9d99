package com.pellanix.bongocat;

import android.content.SharedPreferences;

/**
 * Pet stats: level, EXP, satiety and mood, persisted in SharedPreferences.
 *
 * The level curve is a fixed-step grind:
 *   * need(lvl) = 30 + 15 * lvl, so Lv1→2: 45 exp, Lv2→3: 60 exp, Lv3→4: 75 exp, ...
 *   * overflow EXP is carried into the next level
 *   * at MAX_LEVEL the EXP is capped at need(MAX_LEVEL)
 *
 * EXP comes from online time while not hungry, from interactions and from feeding.
 */
public class PetStats {

    public static final int MAX_LEVEL = 30;
    /** satiety below this => hungry (no online EXP, hungry mood label). */
    public static final int HUNGRY = 30;
    /** satiety below this counts as starving. */
    public static final int STARVING = 12;

    /** One EXP per this much non-hungry online time. */
    private static final long ONLINE_XP_INTERVAL_MS = 12_000L;
    /** Offline catch-up: elapsed since last save, capped at 12h. */
    private static final long OFFLINE_CAP_MS = 12L * 60L * 60L * 1000L;
    /** Persist at most every 15s unless forced. */
    private static final long SAVE_INTERVAL_MS = 15_000L;

    private static final long FEED_COOLDOWN_MS = 45_000L;
    private static final float SATIETY_DECAY_PER_MIN = 0.2777778f; // full -> 0 in ~6.0h of real time
    private static final float MOOD_TIME_CONSTANT_MS = 12_000f;
    private static final float MOOD_DECAY_RATIO = 0.60f;

    private final SharedPreferences prefs;

    public int level = 1;
    public int exp = 0;
    public float satiety = 70f;   // 0..100
    public float mood = 70f;      // 0..100

    private long lastFeedAt = 0L;
    private long onlineAccumMs = 0L;   // sub-step remainder so no wall-clock time is dropped
    private long lastTickAt = 0L;      // reference time for dt
    private long lastSaveAt = 0L;
    private boolean levelUpPending = false;
    private String pendingToast = null;

    public PetStats(SharedPreferences prefs) {
        this.prefs = prefs;
        load();
    }

    // ---- growth curve ----

    /**
     * EXP required to advance from {@code lvl} to {@code lvl+1}.
     * 1->2  : 45
     * 2->3  : 60
     * 3->4  : 75, then +15 per level. {@code lvl} is clamped to 1..MAX_LEVEL.
     */
    public static int need(int lvl) {
        // Out-of-range levels are clamped, so need(0) is 45 and need(99) is 480.
        int L = Math.max(1, Math.min(MAX_LEVEL, lvl));
        return 30 + 15 * L;
    }

    /** 0..1 progress toward the next level. */
    public float expRatio() {
        return Math.min(1f, (float) exp / (float) need(level));
    }

    public boolean isMaxLevel() { return level >= MAX_LEVEL; }
    public boolean isHungry()   { return satiety < HUNGRY; }

    /** Short mood label for the bubble. */
    public String moodLabel() {
        if (isHungry()) return "饿肚子";
        if (mood >= 80f) return "超开心";
        if (mood >= 55f) return "心情不错";
        if (mood >= 30f) return "有点蔫";
        return "不开心";
    }

    // ---- time progression ----

    /** Advances satiety, mood and online EXP by the time since the previous tick (capped at 5s). */
    public void tick(long nowMs) {
        if (lastTickAt == 0L) { lastTickAt = nowMs; return; }
        long dt = nowMs - lastTickAt;
        if (dt <= 0L) return;
        // A gap longer than 5s between ticks, such as a paused renderer, counts as only 5s.
        // Offline time is applied once, in load().
        if (dt > 5_000L) dt = 5_000L;
        lastTickAt = nowMs;

        float decay = SATIETY_DECAY_PER_MIN * (dt / 60_000f);
        satiety = clamp(satiety - decay, 0f, 100f);

        float target = 5f + (satiety * 0.9f);   // low satiety drags mood down, but low mood does not hurt satiety
        // This is the fraction of the gap to target closed in one tick: dt=5000 gives about 0.42.
        // The target runs from 5 at satiety 0 to 95 at satiety 100.
        float a = Math.min(1f, dt / MOOD_TIME_CONSTANT_MS);
        mood = clamp(mood + (target - mood) * a, 0f, 100f);

        if (satiety >= HUNGRY) {
            // Only non-hungry time accumulates. At 12s per EXP that is 5 EXP per minute, and the
            // remainder carries over to the next tick.
            onlineAccumMs += dt;
            while (onlineAccumMs >= ONLINE_XP_INTERVAL_MS) {
                onlineAccumMs -= ONLINE_XP_INTERVAL_MS;
                addExp(1);
            }
        } else {
            // Dropping below HUNGRY discards the partial interval, so counting restarts from zero
            // once the pet is fed.
            onlineAccumMs = 0L;
        }

        save(false);
    }

    // ---- grow inputs ----

    /** One user interaction worth {@code clicks} EXP. A touch also nudges mood up a little. */
    public void onInteract(int clicks) {
        mood = clamp(mood + 2f, 0f, 100f);
        addExp(clicks);
    }

    public void addExp(int gain) {
        if (gain <= 0 || isMaxLevel()) return;
        exp += gain;
        // This loops so that one large gain can cross several levels: Lv1 with 40 EXP gaining 10
        // becomes Lv2 with 5.
        while (level < MAX_LEVEL && exp >= need(level)) {
            exp -= need(level);
            level += 1;
            levelUpPending = true;
        }
        // At MAX_LEVEL the counter stops at need(30)=480, so expRatio() reads 1.
        if (isMaxLevel()) exp = Math.min(exp, need(MAX_LEVEL));
        // Level-ups are saved immediately, bypassing the 15s throttle.
        if (levelUpPending) save(true);
    }

    // ---- feeding ----

    public boolean canFeed(long nowMs) {
        // These are the same two conditions feed() checks, but no toast is set here.
        return (nowMs - lastFeedAt) >= FEED_COOLDOWN_MS && satiety < 92f;
    }

    /** Feed the cat. Returns true if it fed. */
    public boolean feed(long nowMs) {
        if ((nowMs - lastFeedAt) < FEED_COOLDOWN_MS) {
            long left = FEED_COOLDOWN_MS - (nowMs - lastFeedAt);
            // The shown seconds are left/1000 + 1, so 30,500 ms left reads 31s and the value is
            // never below 1.
            pendingToast = "还不太饿…" + (left / 1000L + 1) + "s";
            return false;
        }
        if (satiety >= 92f) {
            pendingToast = "已经吃得饱饱啦";
            return false;
        }
        float eaten = 25f;
        satiety = clamp(satiety + eaten, 0f, 100f);
        mood = clamp(mood + 12f, 0f, 100f);
        addExp(6);   // feeding also grants a little EXP
        // The cooldown restarts only after a successful feed. Rejected attempts leave it
        // unchanged.
        lastFeedAt = nowMs;
        save(true);
        return true;
    }

    // ---- one-shot events for the renderer ----

    public String consumeToast() {
        String t = pendingToast;
        pendingToast = null;
        return t;
    }

    public boolean consumeLevelUp() {
        boolean v = levelUpPending;
        levelUpPending = false;
        return v;
    }

    // ---- persistence ----

    private void load() {
        level = clampInt(prefs.getInt("lv", 1), 1, MAX_LEVEL);
        exp = Math.max(0, prefs.getInt("exp", 0));
        satiety = clamp(prefs.getFloat("sat", 70f), 0f, 100f);
        mood = clamp(prefs.getFloat("mood", 70f), 0f, 100f);
        lastFeedAt = prefs.getLong("feedAt", 0L);

        long savedWall = prefs.getLong("at", 0L);
        long wallNow = System.currentTimeMillis();
        if (savedWall > 0L && wallNow > savedWall) {
            long off = Math.min(OFFLINE_CAP_MS, wallNow - savedWall);
            float minOff = off / 60_000f;
            satiety = clamp(satiety - SATIETY_DECAY_PER_MIN * minOff, 0f, 100f);
            // With the 12h cap, satiety drops by at most about 200 and mood by about 120, so a
            // full pet can come back at 0 in both.
            mood = clamp(mood - minOff * (SATIETY_DECAY_PER_MIN * MOOD_DECAY_RATIO), 0f, 100f);
        }
        // The reference starts at load time, so the first tick measures dt from here instead of
        // being skipped.
        lastTickAt = wallNow;
    }

    public void save(boolean force) {
        long wall = System.currentTimeMillis();
        // Unforced saves within 15s of the last one are dropped. tick() depends on this, since it
        // calls save on every tick.
        if (!force && (wall - lastSaveAt) < SAVE_INTERVAL_MS) return;
        lastSaveAt = wall;
        // apply() writes asynchronously. The stored "at" wall time is what load() measures offline
        // time against.
        prefs.edit()
                .putInt("lv", level)
                .putInt("exp", exp)
                .putFloat("sat", satiety)
                .putFloat("mood", mood)
                .putLong("feedAt", lastFeedAt)
                .putLong("at", wall)
                .apply();
    }

    // ---- helpers ----

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static int clampInt(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
