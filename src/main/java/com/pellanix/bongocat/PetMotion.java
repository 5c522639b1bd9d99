/*
 * Computes per-point displacements for looping idle animations of a body inside the box (ox, oy,
 * ow, oh), where y grows toward the feet at oy + oh. A string motion ID resolves to a table index,
 * with the default as fallback. warp maps the cycling "idle" ID to one of the eight animated
 * motions, and warpOne then evaluates that motion's formula at a time given in seconds. mesh runs
 * warp on every vertex of a 5 by 7 grid, and eyeMatrix samples warp three times around an eye to
 * build an affine matrix of the local deformation; both reuse a per-thread two-float buffer for
 * warp's output.
 */
package com.pellanix.bongocat;

/**
 * 宠物待机动作：按动作 ID 计算身体各点随时间的位移，用于顶点网格变形和眼睛跟随矩阵。
 */
public final class PetMotion {
    private PetMotion() {}

    /** 10 个动作 ID（第一个为静止，最后一个为随机轮换） */
    public static final String[] IDS = {
            "still", "breathe", "sway", "bounce", "float",
            "wave", "nod", "pulse", "wiggle", "idle"};

    public static final String[] NAMES = {"不动", "呼吸", "摇摆", "蹦跳", "漂浮",
            "波浪", "点头", "心跳", "抖一抖", "随机"};

    public static final String[] DESCS = {
            "保持静止，只保留眨眼和追视",
            "胸口轻轻起伏，幅度约 4.5%，最耐看",
            "以脚底为支点左右晃，越往上摆得越大",
            "原地弹跳，落地时会压扁一下",
            "上下漂着，带一点轻微旋转和左右飘移",
            "自下而上传的横向波纹，像果冻",
            "上半身左右摆，下半身不动 —— 像在晃脑袋",
            "胸口「咚、咚」两下脉冲",
            "每 2.8 秒抖一下，抖完停一会儿",
            "每 5 秒自动换一个动作"};

    public static final String DEFAULT = "breathe";

    public static boolean isStill(String id) {
        return "still".equals(id);
    }

    /**
     * Null or unknown IDs fall back to the index of DEFAULT, which is 1; the recursive call ends
     * because DEFAULT is in IDS.
     */
    public static int indexOf(String id) {
        if (id != null) {
            for (int i = 0; i < IDS.length; i++) {
                if (IDS[i].equals(id)) {
                    return i;
                }
            }
        }
        return indexOf(DEFAULT);
    }

    /**
     * Turns any input into a listed ID; for example, null or "spin" becomes "breathe".
     */
    public static String normalize(String id) {
        return IDS[indexOf(id)];
    }

    public static String nameOf(String id) {
        return NAMES[indexOf(id)];
    }

    public static String descOf(String id) {
        return DESCS[indexOf(id)];
    }

    /**
     * 计算点 (vx, vy) 在 sec 时刻的位移，(ox, oy, ow, oh) 为身体包围盒；
     * idle 每 5 秒换一个动作。
     *
     * @param out 输出 dx,dy 两元素
     */
    public static void warp(String id, float sec,
                            float vx, float vy,
                            float ox, float oy, float ow, float oh,
                            float[] out) {
        String m = normalize(id);
        if ("idle".equals(m)) {
            // The cast truncates, so sec from 0 to just under 5 is slot 0, sec from 5 to just
            // under 10 is slot 1, and so on.
            int slot = (int) (sec / 5f);
            // Taking the value mod IDS.length - 2 = 8 and adding 1 yields indices 1 to 8, never
            // still or idle. Slot 0 gives breathe, slot 1 gives 7 and so wiggle, and slot 2 gives
            // 14 mod 8 = 6 and so pulse.
            m = IDS[1 + Math.floorMod(slot * 7 + slot / 3, IDS.length - 2)];
        }
        warpOne(m, sec, vx, vy, ox, oy, ow, oh, out);
    }

    private static final double TAU = Math.PI * 2;

    private static void warpOne(String m,
                                float sec,
                                float vx,
                                float vy,
                                float ox,
                                float oy,
                                float ow,
                                float oh,
                                float[] out) {
        // Zeroed first because several branches below accumulate with +=, and addRot also adds to
        // out.
        out[0] = 0;
        out[1] = 0;
        if ("still".equals(m)) {
            return;
        }
        // The bottom-center anchor is the pivot for the sway, float and wiggle rotations.
        float ax = ox + ow * 0.5f; // 锚点：脚底中点
        float ay = oy + oh;
        // ow and oh must be non-zero. t is clamped to 0..1 but side is not, so points outside the
        // box extend the horizontal terms past the edges.
        float t = clamp01((vy - oy) / oh); // 0=顶部 1=脚底
        float side = (vx - ox) / ow - 0.5f;
        if ("breathe".equals(m)) {
            // Scale swings between 0.955 and 1.045 over 3.2 s. Points rise in proportion to their
            // height above the feet, so the top moves up to 4.5% of oh while the feet stay put.
            // The 1/sx - 1 term pulls the sides in as the body grows: a point on the right edge
            // moves about -0.0215 ow at sx = 1.045.
            float sx = 1 + 0.045f * (float) Math.sin(TAU * sec / 3.2f);
            out[1] = -(1 - t) * oh * (sx - 1);
            out[0] = side * ow * (1 / sx - 1);
        } else if ("sway".equals(m)) {
            // Up to 8 degrees each way over a 3.8 s period, weighted by (1 - t)^1.15 so the feet
            // get a zero angle and addRot skips them.
            addRot(out, vx, vy, ax, ay,
                    (float) Math.toRadians(8 * Math.sin(TAU * sec / 3.8f) * (float) Math.pow(1 - t, 1.15)));
        } else if ("bounce".equals(m)) {
            float T = 1.5f;
            float ph = (sec / T) % 1;
            float up;
            float sy;
            // The first 72% of each 1.5 s cycle is airborne, with a half-sine lift peaking at 0.11
            // oh at phase 0.36. The remaining 28% squashes sy down to 0.87 at phase 0.86, with no
            // lift.
            if (ph < 0.72f) {
                up = -0.11f * oh * (float) Math.sin((ph / 0.72f) * Math.PI); // 腾空：正弦弧线
                sy = 1;
            } else {
                up = 0;
                sy = 1 - 0.13f * (float) Math.sin((ph - 0.72f) * Math.PI / 0.28f); // 落地压扁
            }
            // Squash lowers the upper points, since sy < 1 makes this term positive, and widens
            // the body through 1/sy - 1, damped by 0.7.
            out[1] = up - (1 - t) * oh * (sy - 1);
            out[0] = side * ow * (1 / sy - 1) * 0.7f;
        } else if ("float".equals(m)) {
            // Bobs by 5% of oh over 4.2 s, drifts by 1.8% of ow over 6.1 s, and tilts 2.4 degrees
            // with the same 4.2 s period offset by 0.9 rad.
            out[1] += 0.05f * oh * (-(float) Math.sin(TAU * sec / 4.2f));
            out[0] += 0.018f * ow * (float) Math.sin(TAU * sec / 6.1f);
            addRot(out, vx, vy, ax, ay,
                    (float) Math.toRadians(Math.sin(TAU * sec / 4.2f + 0.9f) * 2.4f));
        } else if ("wave".equals(m)) {
            // Phase depends on both height and time, so 0.8 of a wavelength spans top to feet and
            // the pattern repeats every 2.6 s; the vertical term is offset by 0.25 rad.
            float ph = (float) ((t * 0.8f - sec / 2.6f) * TAU);
            out[0] += 0.035f * ow * (float) Math.sin(ph);
            out[1] += 0.015f * oh * (float) Math.sin(ph + 0.25f);
        } else if ("nod".equals(m)) {
            // u is 1 for t up to 0.30 and eases to 0 by t = 0.72, so the lower body gets no
            // rotation and addRot returns early there.
            float u = 1 - smoothstep(0.30f, 0.72f, t); // 只点脑袋：越往下运动越弱
            float pyPx = oy + oh * 0.62f; // 转轴 = 脖颈
            addRot(out, vx, vy, ax, pyPx,
                    (float) Math.toRadians(7.5f * (float) Math.sin(TAU * sec / 2.4f)) * u);
            out[1] += -0.012f * oh * u * (float) Math.sin(TAU * sec / 2.4f + 1.9f);
        } else if ("pulse".equals(m)) {
            float T = 1.35f;
            float ph = (sec / T) % 1;
            // Two unnormalized Gaussian bumps in each 1.35 s beat, at phases 0.05 and 0.21, with
            // the second at 0.62 of the first's height, give the double thump; s peaks near 1.05.
            float beat = gauss(ph, 0.05f, 0.030f) + 0.62f * gauss(ph, 0.21f, 0.038f);
            float s = 1 + beat * 0.05f;
            out[1] = -(1 - t) * oh * (s - 1);
            out[0] = side * ow * (1 / s - 1);
        } else if ("wiggle".equals(m)) {
            float T = 2.8f;
            float tt = sec % T;
            // Only the first 0.7 s of each 2.8 s cycle moves, under a half-sine envelope; the rest
            // of the cycle gives zero displacement.
            float env = tt < 0.7f ? (float) Math.sin(Math.PI * tt / 0.7f) : 0;
            // A 9 Hz oscillation drives a shift of 1.4% of ow and a 3.2 degree rotation one radian
            // out of phase with it.
            float sh = (float) Math.sin(TAU * sec * 9);
            out[0] += 0.014f * ow * env * sh;
            addRot(out, vx, vy, ax, ay,
                    (float) Math.toRadians(3.2f) * env * (float) Math.sin(TAU * sec * 9 + 1));
        }
    }

    /** 按动作变形 (MW+1)×(MH+1) 的顶点网格，输出 x,y 交替排列 */
    public static final int MW = 4, MH = 6, VERT_COUNT = (MW + 1) * (MH + 1);

    public static void mesh(String id,
                            float sec,
                            float ox,
                            float oy,
                            float ow,
                            float oh,
                            float[] out) {
        // Rows run top to bottom and columns left to right, so vertex (i, j) lands at out[2 * (j *
        // (MW + 1) + i)].
        float[] s0 = SCRATCH.get();
        int k = 0;
        for (int j = 0; j <= MH; j++) {
            float vy = oy + oh * j / MH;
            for (int i = 0; i <= MW; i++) {
                float vx = ox + ow * i / MW;
                warp(id, sec, vx, vy, ox, oy, ow, oh, s0);
                out[k++] = vx + s0[0];
                out[k++] = vy + s0[1];
            }
        }
    }

    /**
     * One two-element buffer per thread, used by mesh and eyeMatrix; neither calls the other, so
     * their uses never overlap within a thread.
     */
    private static final ThreadLocal<float[]> SCRATCH = new ThreadLocal<float[]>() {
        @Override
        protected float[] initialValue() {
            return new float[2];
        }
    };

    /** 眼睛 3x3 仿射矩阵：在眼睛处取三次样，用差分近似局部变形 */
    public static void eyeMatrix(String id,
                                 float sec,
                                 float ex,
                                 float ey,
                                 float ox,
                                 float oy,
                                 float ow,
                                 float oh,
                                 float[] out) {
        float[] s = SCRATCH.get();
        // The finite-difference step of 0.75 is in the same units as ex and ey. dx0 and dy0 are
        // copied out before the next sample overwrites the buffer.
        float d = 0.75f;
        warp(id, sec, ex, ey, ox, oy, ow, oh, s);
        float dx0 = s[0];
        float dy0 = s[1];
        warp(id, sec, ex + d, ey, ox, oy, ow, oh, s);
        // Each entry of the 2x2 part is the identity plus the change in displacement per unit
        // step: a warp that moves the +x sample 0.075 further right gives mxx = 1.1.
        float mxx = 1 + (s[0] - dx0) / d;
        float myx = (s[1] - dy0) / d;
        warp(id, sec, ex, ey + d, ox, oy, ow, oh, s);
        float mxy = (s[0] - dx0) / d;
        float myy = 1 + (s[1] - dy0) / d;
        out[0] = mxx;
        out[1] = mxy;
        // The translation makes the matrix map (ex, ey) exactly to (ex + dx0, ey + dy0); out is
        // row-major, with a last row of 0, 0, 1.
        out[2] = ex + dx0 - (mxx * ex + mxy * ey);
        out[3] = myx;
        out[4] = myy;
        out[5] = ey + dy0 - (myx * ex + myy * ey);
        out[6] = 0;
        out[7] = 0;
        out[8] = 1;
    }

    private static void addRot(float[] out,
                               float vx,
                               float vy,
                               float px,
                               float py,
                               float theta) {
        // Adds the offset from rotating (vx, vy) about (px, py) by theta radians, so the rotation
        // combines with displacements already in out; a zero angle leaves out unchanged.
        if (theta == 0) {
            return;
        }
        float dx = vx - px;
        float dy = vy - py;
        float cs = (float) Math.cos(theta);
        float sn = (float) Math.sin(theta);
        out[0] += dx * cs - dy * sn - dx;
        out[1] += dx * sn + dy * cs - dy;
    }

    private static float gauss(float x, float c, float w) {
        // Peaks at 1 when x = c and falls to about 0.61 one width w away.
        float u = (x - c) / w;
        return (float) Math.exp(-0.5f * u * u);
    }

    private static float smoothstep(float a, float b, float x) {
        // Cubic ease from 0 at x <= a to 1 at x >= b; requires a != b.
        float u = clamp01((x - a) / (b - a));
        return u * u * (3 - 2 * u);
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }
}
