/*
 * Holds a fixed table of 50 pet interaction events, each bundling a name, optional bubble text,
 * numeric IDs for face, motion, paw gesture, effect, prop and tint, and a duration in seconds. The
 * static initializer appends them in order to one shared list, and list position is each event's
 * identity. Level tiers unlock a prefix of that list, and the hungry pool names fixed positions in
 * it. Random draws share one Random and one lastIndex, so random(int) and randomHungry() together
 * decide which index the next draw avoids.
 */
package com.pellanix.bongocat;

import java.util.ArrayList;
import java.util.Random;

/** 宠物互动事件表：名字/气泡/表情/动作/手势/特效/道具/滤镜/时长。 */
public final class PetEvents {
    private PetEvents() {}

    // 表情 ID
    public static final int FACE_NORMAL = 0, FACE_HAPPY = 1, FACE_WIDE = 2;
    public static final int FACE_SQUINT = 3, FACE_SLEEP = 4, FACE_LOVE = 5;
    public static final int FACE_STAR = 6, FACE_DIZZY = 7, FACE_CRY = 8;
    public static final int FACE_ANGRY = 9, FACE_SHY = 10, FACE_BLANK = 11;
    public static final int FACE_COOL = 12, FACE_PROUD = 13, FACE_TONGUE = 14;
    public static final int FACE_XX = 15;

    // 整体动作 ID
    public static final int MOTION_NONE = 0;
    public static final int MOTION_SHAKE = 1, MOTION_SWAY = 2, MOTION_NOD = 3;
    public static final int MOTION_JUMP = 4, MOTION_SPIN = 5, MOTION_SQUASH = 6;
    public static final int MOTION_STRETCH = 7, MOTION_GROW = 8, MOTION_SHRINK = 9;
    public static final int MOTION_FLOAT = 10, MOTION_TILT = 11;

    // 手势 ID
    public static final int PAW_DRUM = 0, PAW_UP = 1, PAW_DOWN = 2;
    public static final int PAW_FACE = 3, PAW_WAVE = 4, PAW_CLAP = 5;
    public static final int PAW_HEART = 6, PAW_NOM = 7;

    // 特效 ID
    public static final int FX_NONE = 0, FX_ZZZ = 1, FX_SLEEP_Z = 2, FX_EXCLAIM = 3;
    public static final int FX_QUESTION = 4, FX_DOTS = 5, FX_HEARTS = 6, FX_STARS = 7;
    public static final int FX_MUSIC = 8, FX_RAIN = 9, FX_SNOW = 10, FX_FIREWORKS = 11;
    public static final int FX_SPARK = 12, FX_BUBBLES = 13, FX_LIGHTNING = 14;
    public static final int FX_FLAME = 15, FX_ICE = 16, FX_TEARS = 17;
    public static final int FX_SWEAT = 18, FX_SPIN_STARS = 19;

    // 道具 ID（0=无）
    public static final int PROP_NONE = 0;
    public static final int PROP_SUNGLASSES = 1, PROP_CROWN = 2, PROP_HAT = 3;
    public static final int PROP_UMBRELLA = 4, PROP_HEADPHONES = 5, PROP_BALLOON = 6;

    // 颜色滤镜 ID
    public static final int TINT_NONE = 0, TINT_BLUE = 1, TINT_PINK = 2;
    public static final int TINT_GRAY = 3, TINT_RED = 4;

    /**
     * Immutable record of one event; the int fields store the ID constants above exactly as
     * passed, with no range check.
     */
    public static class Event {
        public final String name;        // 事件名
        public final String label;       // 文字气泡，null 则无
        public final int face, motion, paw, fx, prop, tint;
        public final float duration;     // 动作时长（秒）

        /**
         * Package-private; in this file it is only reached through add().
         */
        Event(String name, String label, int face, int motion, int paw,
              int fx, int prop, int tint, float duration) {
            this.name = name;
            this.label = label;
            this.face = face;
            this.motion = motion;
            this.paw = paw;
            this.fx = fx;
            this.prop = prop;
            this.tint = tint;
            this.duration = duration;
        }
    }

    // 按等级分档解锁：达到 TIER_LEVEL[i] 级即解锁前 TIER_END[i] 个事件
    private static final int[] TIER_END = {12, 24, 34, 44, 50};
    private static final int[] TIER_LEVEL = {1, 2, 4, 6, 8};
    private static final String[] TIER_NAME = {"日常小动作", "吃喝玩乐", "情绪小动作", "变身搞怪", "天气与道具"};

    /**
     * Filled once by the static initializer; an event's index is its insertion position, so
     * inserting rather than appending shifts the tier boundaries and the HUNGRY_POOL entries.
     */
    private static final ArrayList<Event> ALL = new ArrayList<>();
    private static final Random RND = new Random();
    /**
     * Index of the last drawn event; -1 matches no index, so the first draw is never shifted.
     */
    private static int lastIndex = -1;

    public static int count() {
        return ALL.size();
    }

    /**
     * Returns the shared list itself, not a copy, so any change a caller makes alters the table
     * for every other method.
     */
    public static ArrayList<Event> all() {
        return ALL;
    }

    public static Event at(int index) {
        if (ALL.isEmpty()) {
            return null;
        }
        // Clamps out-of-range indices to the nearest end: with 50 events, at(-3) gives index 0 and
        // at(100) gives index 49.
        return ALL.get(Math.max(0, Math.min(ALL.size() - 1, index)));
    }

    /** 等级解锁了多少个事件（1级12 … 8级起50） */
    public static int unlockedCount(int level) {
        // Levels below the first tier, such as 0 or negative values, keep the tier-0 size of 12.
        int n = TIER_END[0];
        // Scanning from the highest tier down makes the first match the highest tier reached:
        // level 5 fails 8 and 6, matches 4 and gives 34.
        for (int i = TIER_LEVEL.length - 1; i >= 0; i--)
            if (level >= TIER_LEVEL[i]) { n = TIER_END[i]; break; }
        // Capped by the table size in case a tier end exceeds the number of events added.
        return Math.min(n, ALL.size());
    }

    /** 升到该级解锁了新一档时返回档位名，否则 null */
    public static String unlockedTierName(int level) {
        // Matches exact tier levels only, so level 4 returns the third name while level 3 or 5
        // returns null; a tier is reported only on the level where it opens.
        for (int i = 0; i < TIER_LEVEL.length; i++)
            if (TIER_LEVEL[i] == level) return TIER_NAME[i];
        return null;
    }

    /**
     * 按等级从已解锁的事件里随机抽一个；抽中与上一次相同时顺延到下一个，避免连续重复。
     *
     * @param level 当前等级
     */
    public static Event random(int level) {
        int u = unlockedCount(level);
        // u is zero or less only when the table is empty, since unlockedCount is at least 12
        // before the size cap.
        if (u <= 0) {
            return null;
        }
        int idx = RND.nextInt(u);
        // A repeat moves to the next index and wraps inside the unlocked range: with u = 12 and
        // lastIndex = 11, a draw of 11 becomes 0. With a single unlocked event the repeat is kept,
        // because there is no other choice.
        if (u > 1 && idx == lastIndex) {
            idx = (idx + 1) % u;
        }
        // Stores the shifted index, so the next comparison is against what was actually returned.
        lastIndex = idx;
        return ALL.get(idx);
    }

    /** 饿了专用：从固定的几个事件里等概率抽 */
    private static final int[] HUNGRY_POOL = {0, 1, 8, 5};
    /**
     * Picks among positions 0, 1, 8 and 5, all inside the level-1 tier, without the repeat check.
     * It still updates lastIndex, so the next random(int) call avoids the event shown here.
     */
    public static Event randomHungry() {
        int idx = HUNGRY_POOL[RND.nextInt(HUNGRY_POOL.length)];
        lastIndex = idx;
        return ALL.get(idx);
    }
    /** 按满级抽 */
    public static Event random() {
        // 99 exceeds every tier level, so the highest tier applies and the whole table is in play.
        return random(99);
    }

    // 事件表：(名字, 气泡, 表情, 动作, 手势, 特效, 道具, 滤镜, 时长)

    private static void add(String name, String label, int face, int motion, int paw,
                            int fx, int prop, int tint, float duration) {
        // Appends at the end, so the new event's index equals count() before the call.
        ALL.add(new Event(name, label, face, motion, paw, fx, prop, tint, duration));
    }

    // 1 级起步（索引 0-11）
    static {
        // Order matters here: each group must end exactly at its TIER_END value, and positions 0,
        // 1, 5 and 8 are the entries HUNGRY_POOL refers to.
        add("打哈欠", "~zZ", FACE_SQUINT, MOTION_STRETCH, PAW_UP, FX_ZZZ, PROP_NONE, TINT_NONE, 2.8f);
        add("睡午觉", "💤", FACE_SLEEP, MOTION_NONE, PAW_DOWN, FX_SLEEP_Z, PROP_NONE, TINT_NONE, 5.0f);
        add("突然惊醒", "!", FACE_WIDE, MOTION_SHAKE, PAW_UP, FX_EXCLAIM, PROP_NONE, TINT_NONE, 1.4f);
        add("舔爪子", null, FACE_HAPPY, MOTION_NONE, PAW_NOM, FX_NONE, PROP_NONE, TINT_NONE, 2.2f);
        add("洗把脸", null, FACE_HAPPY, MOTION_NONE, PAW_FACE, FX_NONE, PROP_NONE, TINT_NONE, 2.0f);
        add("伸懒腰", "~", FACE_SQUINT, MOTION_STRETCH, PAW_UP, FX_NONE, PROP_NONE, TINT_NONE, 2.2f);
        add("转圈圈", null, FACE_HAPPY, MOTION_SPIN, PAW_DRUM, FX_NONE, PROP_NONE, TINT_NONE, 1.8f);
        add("蹦蹦跳跳", null, FACE_HAPPY, MOTION_JUMP, PAW_DRUM, FX_SPARK, PROP_NONE, TINT_NONE, 2.0f);
        add("发呆放空", "...", FACE_BLANK, MOTION_NONE, PAW_DOWN, FX_DOTS, PROP_NONE, TINT_NONE, 3.4f);
        add("左摇右摆", null, FACE_HAPPY, MOTION_SWAY, PAW_DRUM, FX_NONE, PROP_NONE, TINT_NONE, 2.4f);
        add("不停点头", null, FACE_HAPPY, MOTION_NOD, PAW_DRUM, FX_MUSIC, PROP_NONE, TINT_NONE, 2.0f);
        add("抖一抖", null, FACE_SQUINT, MOTION_SHAKE, PAW_DRUM, FX_NONE, PROP_NONE, TINT_NONE, 1.2f);
        // 2 级吃喝（索引 12-23）
        add("吃小鱼干", "🐟", FACE_HAPPY, MOTION_NONE, PAW_NOM, FX_NONE, PROP_NONE, TINT_NONE, 3.0f);
        add("喝奶茶", "🧋", FACE_HAPPY, MOTION_NONE, PAW_NOM, FX_NONE, PROP_NONE, TINT_NONE, 3.0f);
        add("啃西瓜", "🍉", FACE_HAPPY, MOTION_NONE, PAW_NOM, FX_NONE, PROP_NONE, TINT_NONE, 3.0f);
        add("吃太饱", "🍗", FACE_SQUINT, MOTION_SQUASH, PAW_DOWN, FX_NONE, PROP_NONE, TINT_NONE, 3.0f);
        // 2 级玩耍
        add("追光点", null, FACE_WIDE, MOTION_SWAY, PAW_DRUM, FX_SPARK, PROP_NONE, TINT_NONE, 3.2f);
        add("吹泡泡", null, FACE_HAPPY, MOTION_NONE, PAW_DRUM, FX_BUBBLES, PROP_NONE, TINT_NONE, 3.0f);
        add("哼小曲", "♪", FACE_HAPPY, MOTION_SWAY, PAW_DRUM, FX_MUSIC, PROP_NONE, TINT_NONE, 3.2f);
        add("戴上耳机", "🎧", FACE_HAPPY, MOTION_NOD, PAW_DRUM, FX_MUSIC, PROP_HEADPHONES, TINT_NONE, 4.0f);
        add("蹦迪", "♫", FACE_STAR, MOTION_SWAY, PAW_UP, FX_MUSIC, PROP_NONE, TINT_NONE, 3.4f);
        add("玩气球", "🎈", FACE_HAPPY, MOTION_FLOAT, PAW_UP, FX_NONE, PROP_BALLOON, TINT_NONE, 3.6f);
        add("数羊", "🐑", FACE_SLEEP, MOTION_NOD, PAW_DOWN, FX_ZZZ, PROP_NONE, TINT_NONE, 4.0f);
        add("玩纸团", null, FACE_HAPPY, MOTION_JUMP, PAW_DRUM, FX_SPARK, PROP_NONE, TINT_NONE, 2.6f);
        // 4 级情绪（索引 24-33）
        add("冒爱心", "💕", FACE_LOVE, MOTION_SWAY, PAW_HEART, FX_HEARTS, PROP_NONE, TINT_PINK, 3.0f);
        add("两眼放光", "✨", FACE_STAR, MOTION_NONE, PAW_UP, FX_STARS, PROP_NONE, TINT_NONE, 3.0f);
        add("一脸问号", "? ?", FACE_BLANK, MOTION_TILT, PAW_DRUM, FX_QUESTION, PROP_NONE, TINT_NONE, 2.6f);
        add("吓一跳", "!!", FACE_WIDE, MOTION_JUMP, PAW_UP, FX_EXCLAIM, PROP_NONE, TINT_NONE, 1.6f);
        // 4 级生气
        add("生气冒火", "💢", FACE_ANGRY, MOTION_SHAKE, PAW_DOWN, FX_FLAME, PROP_NONE, TINT_RED, 2.8f);
        add("天打雷", "⚡", FACE_ANGRY, MOTION_SHAKE, PAW_UP, FX_LIGHTNING, PROP_NONE, TINT_NONE, 2.0f);
        add("委屈巴巴", "💧", FACE_CRY, MOTION_SWAY, PAW_DOWN, FX_TEARS, PROP_NONE, TINT_NONE, 3.0f);
        add("紧张出汗", null, FACE_WIDE, MOTION_SHAKE, PAW_UP, FX_SWEAT, PROP_NONE, TINT_NONE, 2.2f);
        add("害羞捂脸", null, FACE_SHY, MOTION_NONE, PAW_FACE, FX_NONE, PROP_NONE, TINT_PINK, 2.6f);
        add("做鬼脸", "😜", FACE_TONGUE, MOTION_SWAY, PAW_DRUM, FX_NONE, PROP_NONE, TINT_NONE, 2.2f);
        // 6 级变身（索引 34-43）
        add("突然变大", null, FACE_WIDE, MOTION_GROW, PAW_UP, FX_SPARK, PROP_NONE, TINT_NONE, 2.0f);
        add("缩成一团", null, FACE_SQUINT, MOTION_SHRINK, PAW_DOWN, FX_NONE, PROP_NONE, TINT_NONE, 2.2f);
        add("被压扁了", null, FACE_SQUINT, MOTION_SQUASH, PAW_DRUM, FX_NONE, PROP_NONE, TINT_NONE, 1.8f);
        add("拉成长条", null, FACE_SQUINT, MOTION_STRETCH, PAW_UP, FX_NONE, PROP_NONE, TINT_NONE, 1.8f);
        add("飘起来了", "🫧", FACE_SLEEP, MOTION_FLOAT, PAW_DOWN, FX_BUBBLES, PROP_NONE, TINT_NONE, 3.4f);
        add("头晕眼花", null, FACE_DIZZY, MOTION_SPIN, PAW_DRUM, FX_SPIN_STARS, PROP_NONE, TINT_NONE, 2.6f);
        // 6 级变色
        add("变成冰块", "❄", FACE_SQUINT, MOTION_SHAKE, PAW_DOWN, FX_ICE, PROP_NONE, TINT_BLUE, 2.8f);
        add("整只变粉", "💗", FACE_HAPPY, MOTION_SWAY, PAW_DRUM, FX_HEARTS, PROP_NONE, TINT_PINK, 3.0f);
        add("装死", "×  ×", FACE_XX, MOTION_SQUASH, PAW_DOWN, FX_NONE, PROP_NONE, TINT_GRAY, 3.2f);
        add("变色隐身", null, FACE_BLANK, MOTION_NONE, PAW_DRUM, FX_SPARK, PROP_NONE, TINT_GRAY, 2.4f);
        // 8 级天气（索引 44-49）
        add("下起小雨", "☔", FACE_SQUINT, MOTION_NONE, PAW_UP, FX_RAIN, PROP_UMBRELLA, TINT_NONE, 4.0f);
        add("飘雪啦", "❄", FACE_HAPPY, MOTION_SHAKE, PAW_DRUM, FX_SNOW, PROP_NONE, TINT_BLUE, 4.2f);
        add("放烟花", "🎆", FACE_STAR, MOTION_JUMP, PAW_UP, FX_FIREWORKS, PROP_NONE, TINT_NONE, 3.4f);
        // 8 级道具
        add("戴上墨镜", "😎", FACE_COOL, MOTION_NOD, PAW_DRUM, FX_SPARK, PROP_SUNGLASSES, TINT_NONE, 3.2f);
        add("戴皇冠", "👑", FACE_PROUD, MOTION_NONE, PAW_DOWN, FX_STARS, PROP_CROWN, TINT_NONE, 3.6f);
        // Last entry, at index 49; the final TIER_END value of 50 assumes the table ends here.
        add("戴帽子", "🎩", FACE_HAPPY, MOTION_NOD, PAW_DRUM, FX_SPARK, PROP_HAT, TINT_NONE, 3.2f);
    }
}
