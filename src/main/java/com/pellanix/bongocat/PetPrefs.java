/*
 * Static helpers read and write the pet's settings in one private SharedPreferences file, under
 * the key constants declared here. Getters fall back to defaults when a key is absent, and the fx
 * and motion values pass through their normalize methods on both read and write. The scale step is
 * stored with a version key so that older stored indexes are migrated when read. Every setter uses
 * apply, so writes are queued rather than committed synchronously.
 */
package com.pellanix.bongocat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 宠物偏好（SharedPreferences）。
 */
public final class PetPrefs {
    public static final String FILE = "bongocat";
    public static final String SKIN = "skin";
    public static final String FX = "fx";
    public static final String MOTION = "motion";
    public static final String SCALE = "scale";
    public static final String SCALE_VER = "scaleVer";
    public static final String PASSTHROUGH = "passthrough";
    public static final String OUTLINE = "outline";
    public static final String POS_X = "x";
    public static final String POS_Y = "y";

    public static final String SKIN_XIAOBA = "xiaoba";
    public static final String SKIN_BONGO = "bongocat";
    public static final String SKIN_CUSTOM = "custom";

    public static final String DEFAULT_SKIN = "xiaoba";

    private PetPrefs() {}

    public static SharedPreferences get(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String skin(Context c) {
        String s = get(c).getString(SKIN, SKIN_XIAOBA);
        return s != null ? s : DEFAULT_SKIN;
    }

    public static void setSkin(Context c, String skin) {
        get(c).edit().putString(SKIN, skin).apply();
    }

    /**
     * Any value other than the bongo or custom skin, including null or an unknown string, gets the
     * xiaoba label.
     */
    public static String skinLabel(String skin) {
        if (SKIN_BONGO.equals(skin)) return "悬浮猫";
        if (SKIN_CUSTOM.equals(skin)) return "自定义";
        return "小八";
    }

    public static String fx(Context c) {
        return SkinFx.normalize(get(c).getString(FX, SkinFx.DEFAULT));
    }

    /**
     * Normalizing before storing keeps the stored value in the same form the getter returns.
     */
    public static void setFx(Context c, String fx) {
        get(c).edit().putString(FX, SkinFx.normalize(fx)).apply();
    }

    public static String motion(Context c) {
        return PetMotion.normalize(get(c).getString(MOTION, PetMotion.DEFAULT));
    }

    public static void setMotion(Context c, String motion) {
        get(c).edit().putString(MOTION, PetMotion.normalize(motion)).apply();
    }

    /** 与 {@link CatView#SCALES} 下标一致 */
    public static int scaleStep(Context c) {
        SharedPreferences p = get(c);
        // An absent key returns the default at once, with no migration step.
        if (!p.contains(SCALE)) return CatView.DEFAULT_SCALE_STEP;
        int v = p.getInt(SCALE, CatView.DEFAULT_SCALE_STEP);
        // A missing version counts as 1, so values saved before versioning go through both the
        // migrateScaleStep call and the legacy-default check.
        int ver = p.getInt(SCALE_VER, 1);
        if (ver < 2) v = CatView.migrateScaleStep(v);
        // 旧版本（ver < 3）的索引 3 校正为默认索引 1
        if (ver < 3 && v == CatView.LEGACY_DEFAULT_SCALE_STEP) v = CatView.DEFAULT_SCALE_STEP;
        // Clamping keeps the index inside SCALES even if migration yields a value out of range.
        return clamp(v, 0, CatView.SCALES.length - 1);
    }

    public static void setScaleStep(Context c, int step) {
        // Stamping version 3 makes later reads skip both migrations for this value.
        int clamped = clamp(step, 0, CatView.SCALES.length - 1);
        get(c).edit().putInt(SCALE, clamped).putInt(SCALE_VER, 3).apply();
    }

    /** 穿透开关（默认关） */
    public static boolean passthrough(Context c) {
        return get(c).getBoolean(PASSTHROUGH, false);
    }

    public static void setPassthrough(Context c, boolean on) {
        get(c).edit().putBoolean(PASSTHROUGH, on).apply();
    }

    /** 轮廓开关（默认关） */
    public static boolean outline(Context c) {
        return get(c).getBoolean(OUTLINE, false);
    }

    public static void setOutline(Context c, boolean on) {
        get(c).edit().putBoolean(OUTLINE, on).apply();
    }

    /**
     * 复位位置：清除保存的坐标。
     */
    public static void resetPosition(Context c) {
        get(c).edit().remove(POS_X).remove(POS_Y).apply();
    }

    /**
     * Writes fixed starting values for lv, exp, sat and mood and zeroes the long keys feedAt and
     * at. These keys are literals rather than the class constants.
     */
    public static void resetStats(Context c) {
        get(c).edit()
                .putInt("lv", 1).putInt("exp", 0)
                .putFloat("sat", 70f).putFloat("mood", 70f)
                .putLong("feedAt", 0L).putLong("at", 0L)
                .apply();
    }

    /**
     * For example, clamp(7, 0, 4) returns 4 and clamp(-1, 0, 4) returns 0.
     */
    public static int clamp(int v, int lo, int hi) {
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }
}
