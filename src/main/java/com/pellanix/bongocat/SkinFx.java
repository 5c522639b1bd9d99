/*
 * Applies one of ten visual effects in place to ARGB pixel arrays: a main frame px plus two
 * optional extra layers l1 and l2, which may be null. apply switches on a numeric mode, and mode 0
 * or any unmatched value leaves everything untouched. Most effects first take a boolean silhouette
 * from the main layer's alpha, grow or shrink it with 3x3 morphology, and fill the resulting rings
 * only into fully transparent pixels. They then recolor the visible pixels and give the extra
 * layers a matching tint, glow, quantization, dither or alpha change. Pixels are addressed
 * row-major as y*cw+x.
 */
package com.pellanix.bongocat;

import java.util.Arrays;

/**
 * 「皮肤二创」全局特效。无 Bitmap/Canvas 可用，这里都是纯像素数组运算（ARGB int[]，原地修改）。
 *
 * 效果以英文 ID（original/sticker/...）标识；
 * indexOf/normalize 对无法识别的值（含中文显示名）回退到默认。
 */
public final class SkinFx {
    private SkinFx() {}

    /** 效果的稳定 ID */
    public static final String[] IDS = {
        "original", "sticker", "neon", "shadow", "pixel",
        "halftone", "ghost", "rainbow", "metal", "crt"
    };
    /** 展示用名称 */
    public static final String[] NAMES = {
        "原样", "贴纸", "霓虹", "暗影", "像素",
        "网点", "幽灵", "彩虹", "金属", "复古"
    };
    /** 效果描述 */
    public static final String[] DESCS = {
        "抠出来直接用，不加工",
        "白边 + 深灰外描边，像贴纸",
        "边缘发光，青配品红",
        "纯黑剪影 + 红眼",
        "降采样 + 调色板量化",
        "报纸网点，眼睛留成亮点",
        "半透明冷光，飘着",
        "亮度映射成彩虹",
        "蓝钢渐变 + 高光",
        "扫描线 + 色偏 + 暗角"
    };
    /**
     * IDS, NAMES and DESCS are parallel arrays, so an index from indexOf selects the entry in all
     * three, and the case numbers in apply follow the same order.
     */
    public static final String DEFAULT = IDS[0]; // original

    /** 从 ID 得到下标；找不到按默认回退 */
    public static int indexOf(String id) {
        // A null id skips the search and falls through to index 0.
        if (id != null) {
            // Matching is exact and case-sensitive against IDS only, so a display name from NAMES
            // never matches here.
            for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        }
        // Null, unknown and display-name inputs all land on 0, so normalize maps them to
        // "original" and nameOf to the first display name.
        return 0;
    }

    public static String nameOf(String id) { return NAMES[indexOf(id)]; }

    /** 归一化成英文 ID */
    public static String normalize(String idOrName) { return IDS[indexOf(idOrName)]; }

    /**
     * 对 ARGB 像素数组原地施加指定效果。cw/ch = 帧尺寸。
     * l1/l2 是附加图层数组（无则 null），部分效果会一并调整。
     */
    public static void apply(int mode, int[] px, int[] l1, int[] l2, int cw, int ch) {
        // A null main frame or a non-positive size aborts before any work; null l1/l2 are allowed
        // because every helper that touches them returns early on null.
        if (px == null || cw <= 0 || ch <= 0) return;
        switch (mode) {
            case 1: sticker(px, cw, ch); break;
            case 2: neon(px, l1, l2, cw, ch); break;
            case 3: shadow(px, l1, l2, cw, ch); break;
            case 4: pixel(px, l1, l2, cw, ch); break;
            case 5: halftone(px, l1, l2, cw, ch); break;
            case 6: ghost(px, l1, l2, cw, ch); break;
            case 7: mapAll(px, l1, l2, RAINBOW); break;
            case 8: mapAll(px, l1, l2, METAL); break;
            case 9: crt(px, l1, l2, cw, ch); break;
            // Mode 0 and any value outside 1..9 end up here.
            default: break; // original：不动
        }
    }

    /* ---------- 1 贴纸 ----------
     * 白边外扩 + 深灰描边 + 主体略提饱和，像贴纸边框。纯内联像素操作。 */
    /** 按最短边给一个与分辨率无关的像素厚度（≥1）。 */
    private static int scaled(int cw, int ch, float f) {
        // Thickness scales with the shorter side. For example, 1080x1920 with f=0.014 gives
        // round(15.12)=15, and the floor of 1 keeps tiny frames from getting a zero-width band.
        return Math.max(1, Math.round(Math.min(cw, ch) * f));
    }

    private static void sticker(int[] px, int cw, int ch) {
        // The mask is taken before any painting, so the later rings are measured from the original
        // alpha and not from painted pixels.
        boolean[] on = silhouette(px);
        int band = scaled(cw, ch, 0.014f);                   // 白边宽度
        boolean[] white = dilate(on, cw, ch, band);           // 白边
        // The stroke grows outward from the white band's outer edge, so with band=15 the stroke is
        // round(9.0)=9 pixels beyond a 15-pixel white band.
        boolean[] strokeRing = dilate(white, cw, ch, Math.max(1, Math.round(band * 0.6f)));
        // The two rings do not overlap (strokeRing minus white, and white minus on), and paintBand
        // only fills pixels whose alpha is exactly 0, so faint pixels inside a ring keep their own
        // color.
        paintBand(px, strokeRing, white, 0xFF2B2B33);         // 深灰描边（外环）
        paintBand(px, white, on, 0xFFFFFFFF);                 // 白边
        // This runs after painting, so the rings are boosted too: the white stays white after
        // clamping, while the grey 0x2B2B33 has luminance 43 and becomes (46,46,58).
        boostSaturation(px, 1.35f, 1.08f);
    }

    /* ---------- 2 霓虹（Neon：边缘多环硬发光 + 主体压暗偏蓝 + 附加层染青） ---------- */
    private static void neon(int[] px, int[] l1, int[] l2, int cw, int ch) {
        boolean[] on = silhouette(px);
        // Erosion by 2 leaves only interior pixels, so the difference is a band about two pixels
        // thick just inside the edge. Pixels on the frame border are not eroded, so a silhouette
        // touching the border gets no rim there.
        boolean[] rim = andNot(on, erode(on, cw, ch, 2));      // 真边缘带
        int r = scaled(cw, ch, 0.008f);                       // 光晕半径
        // Three successive dilations by r give nested outlines at r, 2r and 3r beyond the
        // silhouette, which the paintBand calls below turn into three rings.
        boolean[] r1 = dilate(on, cw, ch, r);
        boolean[] r2 = dilate(r1, cw, ch, r);
        boolean[] r3 = dilate(r2, cw, ch, r);
        // 主体染成近黑冷蓝，衬出外圈霓虹
        for (int i = 0; i < px.length; i++) {
            int a = px[i] >>> 24;
            // This uses alpha>24, looser than the silhouette's 40. Alpha is kept and the color is
            // dimmed toward blue, so pure white becomes (92,121,162).
            if (a > 24) {
                int r0 = (px[i] >> 16) & 0xFF, g0 = (px[i] >> 8) & 0xFF, b0 = px[i] & 0xFF;
                px[i] = (a << 24)
                        | (clamp255((int) (r0 * 0.34f + 6)) << 16)
                        | (clamp255((int) (g0 * 0.42f + 14)) << 8)
                        | clamp255((int) (b0 * 0.52f + 30));
            }
        }
        // 多环渐衰品红光晕：越贴近主体越亮、越不透明
        paintBand(px, r3, r2, 0x55200820);
        paintBand(px, r2, r1, 0x998A1F6A);
        paintBand(px, r1, on, 0xFFD43FB0);
        // 边缘本身烧成亮青线，像霓虹管
        for (int i = 0; i < px.length; i++) if (rim[i]) px[i] = 0xFF7DF6FF;
        // l1 moves 55% of the way toward the cyan; tintLayers gives l2 0.55*0.6=0.33.
        tintLayers(l1, l2, 0x22E6FF, 0.55f);
    }

    /* ---------- 3 暗影（Shadow：纯黑剪影 + 暗红轮廓 + 红光附加层） ---------- */
    private static void shadow(int[] px, int[] l1, int[] l2, int cw, int ch) {
        boolean[] on = silhouette(px);
        boolean[] rim = andNot(on, erode(on, cw, ch, 2));     // 真边缘带
        for (int i = 0; i < px.length; i++) {
            int a = px[i] >>> 24;
            // Visible pixels keep their alpha and lose all color. The rim mask was built from the
            // unmodified alpha, and this loop leaves alpha unchanged anyway.
            if (a > 24) px[i] = (a << 24) | 0x0B0B16;          // 纯黑剪影
            // The rim test comes second so the outline wins over the black fill at full opacity.
            if (rim[i]) px[i] = 0xFF5A0F14;                    // 暗红轮廓
        }
        // Both layers are recolored to a single hue. l1 is red at full strength and l2 is orange
        // at 0.8, so l2 comes out dimmer.
        makeGlow(l1, 0xFFFF2B2B, 1.0f);
        makeGlow(l2, 0xFFFF7A4A, 0.8f);
    }

    /* ---------- 4 像素（Pixel：降采样 + 调色板量化） ---------- */
    private static void pixel(int[] px, int[] l1, int[] l2, int cw, int ch) {
        // With a 1080-pixel short side the block is round(12.0)=12; a floor of 2 keeps small
        // frames visibly blocky.
        int block = Math.max(2, Math.round(Math.min(cw, ch) / 90f)); // 跟分辨率走的像素格
        // The palette comes from the main frame before it is blocked, and all three arrays are
        // quantized to it, so layers and body share colors. Calling blocky(px) first would build
        // the palette from already-averaged blocks.
        int[] pal = palette(px, 6);                                 // 共享调色板
        // The main frame uses threshold 24, while the layers use a stricter 40.
        blocky(px, cw, ch, block, pal, 24);
        blocky(l1, cw, ch, block, pal, 40);
        blocky(l2, cw, ch, block, pal, 40);
    }

    /** 按 block 大小块采样 + 量化到调色板；alphaThreshold 之下整块透明（剪影不散） */
    private static void blocky(int[] arr, int cw, int ch, int block, int[] pal, int alphaThreshold) {
        if (arr == null) return;
        int[] src = arr.clone();
        for (int by = 0; by < ch; by += block) {
            for (int bx = 0; bx < cw; bx += block) {
                // Blocks on the right and bottom are clipped. With cw=100 and block=12, the last
                // column of blocks covers x 96..99, four pixels wide.
                int ex = Math.min(cw, bx + block), ey = Math.min(ch, by + block);
                long rs = 0, gs = 0, bs = 0, as = 0; int n = 0;
                for (int y = by; y < ey; y++) {
                    for (int x = bx; x < ex; x++) {
                        int c = src[y * cw + x];
                        as += c >>> 24;                       // alpha 用所有格取平均
                        if ((c >>> 24) > 8) {
                            rs += (c >> 16) & 0xFF; gs += (c >> 8) & 0xFF; bs += c & 0xFF; n++;
                        }
                    }
                }
                // The divisor is the clipped block area, so edge blocks are not darkened by
                // missing pixels.
                int meanA = (int) (as / ((ex - bx) * (ey - by)));
                int out = 0;                                   // 默认透明
                // Blocks with no visible pixels, or too little mean alpha, stay at 0 and become
                // fully transparent.
                if (n > 0 && meanA > alphaThreshold) {         // 平均 alpha 超过阈值的块才填上
                    int col = 0xFF000000 | (((int) (rs / n)) << 16) | (((int) (gs / n)) << 8) | ((int) (bs / n));
                    int q = nearest(pal, col);
                    // Output alpha is doubled and capped, so meanA=100 gives 200 and anything from
                    // 128 up becomes 255. The palette entry's own alpha is dropped.
                    out = (Math.min(255, meanA * 2) << 24) | (q & 0x00FFFFFF);
                }
                for (int y = by; y < ey; y++) for (int x = bx; x < ex; x++) arr[y * cw + x] = out;
            }
        }
    }

    /* ---------- 5 网点（Halftone：追踪轮廓 + Bayer 抖动） ---------- */
    private static void halftone(int[] px, int[] l1, int[] l2, int cw, int ch) {
        boolean[] on = silhouette(px);
        boolean[] rim = andNot(on, erode(on, cw, ch, 2));     // 真边缘带
        // With dark=false the luminance is inverted, so dark areas of the body get dense
        // near-black dots and white areas become transparent.
        dither(px, cw, ch, false, 0xFF15151A);
        // Dithering breaks up the outline, so the rim is repainted solid in the same ink color.
        for (int i = 0; i < px.length; i++) if (rim[i]) px[i] = 0xFF15151A; // 轮廓断续修补
        dither(l1, cw, ch, true, 0xFFFFFFFF);
        dither(l2, cw, ch, true, 0xFF8A8A94);
    }

    /** 有序 Bayer 抖动，原地二值化。dark=true 时亮处出点，false 时先反相、暗处出点（墨点［网点］）。 */
    private static void dither(int[] arr, int cw, int ch, boolean dark, int dot) {
        if (arr == null) return;
        for (int y = 0; y < ch; y++) for (int x = 0; x < cw; x++) {
            int i = y * cw + x;
            int c = arr[i];
            // Pixels with alpha 20 or below are cleared, and every other pixel becomes either dot
            // or 0, so all partial alpha is lost.
            if ((c >>> 24) <= 20) { arr[i] = 0; continue; }
            int lum = luminance(c);
            int thr = BAYER8[(y & 7) * 8 + (x & 7)];          // 0..63
            if (!dark) lum = 255 - lum;                        // 反相
            // Luminance is rescaled to 0..64 and compared with the 0..63 threshold. For example,
            // lum=128 gives 32, which lights 32 of the 64 cells; lum=255 gives 64, which lights
            // all of them; lum=0 lights none.
            arr[i] = (((lum * 64) / 255) > thr) ? dot : 0;
        }
    }

    /* ---------- 6 幽灵（Ghost：冷光轮廓带 + 主体提亮偏冷 + 整体降透明度） ---------- */
    private static void ghost(int[] px, int[] l1, int[] l2, int cw, int ch) {
        boolean[] on = silhouette(px);
        int band = scaled(cw, ch, 0.008f);
        boolean[] out = dilate(on, cw, ch, band);
        // The outer ring gets the fainter 0x2E alpha and the inner ring the stronger 0x6B, so the
        // glow fades outward.
        paintBand(px, dilate(out, cw, ch, band), out, 0x2E22B8FF);
        paintBand(px, out, on, 0x6B38E0FF);
        // This loop also catches the rings just painted, so their alpha is cut as well, for
        // example 0x6B=107 becomes 66.
        for (int i = 0; i < px.length; i++) {
            int c = px[i], a = c >>> 24;
            if (a > 8) {
                int a2 = (int) (a * 0.62f);
                // The constants equal 0.55*190, 0.55*232 and 0.55*255, so each channel is a 45/55
                // blend toward (190,232,255).
                int r = (int) (((c >> 16) & 0xFF) * 0.45f + 104.5f);
                int g = (int) (((c >> 8) & 0xFF) * 0.45f + 127.600006f);
                int b = (int) (((c & 0xFF) * 0.45f) + 140.25f);
                px[i] = (a2 << 24) | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
            }
        }
        // The layers only lose opacity by the same 0.62 factor, with no recolor.
        scaleAlpha(l1, 0.62f); scaleAlpha(l2, 0.62f);
    }

    /* ---------- 7/8 彩虹 / 金属（亮度渐变映射表） ---------- */
    // stop: pos, r, g, b
    private static final float[][] RAINBOW = {
            {0.00f, 40, 10, 90}, {0.18f, 40, 70, 220}, {0.36f, 20, 210, 200},
            {0.54f, 110, 230, 80}, {0.72f, 250, 210, 40}, {0.88f, 250, 120, 40},
            {1.00f, 230, 40, 90}
    };
    /**
     * Stops must be sorted by ascending position from 0 to 1, because sample walks them in order.
     * METAL peaks at 0.46, so mid-luminance turns into the brightest highlight.
     */
    private static final float[][] METAL = {
            {0.00f, 22, 30, 40}, {0.25f, 78, 106, 134}, {0.46f, 236, 244, 250},
            {0.60f, 120, 152, 176}, {0.80f, 46, 68, 92}, {1.00f, 12, 18, 26}
    };

    private static void mapAll(int[] px, int[] l1, int[] l2, float[][] ramp) {
        mapRamp(px, ramp); mapRamp(l1, ramp); mapRamp(l2, ramp);
    }

    private static void mapRamp(int[] arr, float[][] ramp) {
        if (arr == null) return;
        for (int i = 0; i < arr.length; i++) {
            int c = arr[i], a = c >>> 24;
            // Near-transparent pixels are left as they are; other pixels keep their alpha and have
            // only their RGB replaced.
            if (a <= 8) continue;
            int lum = luminance(c);
            float t = lum / 255f;
            int[] rgb = sample(ramp, t);
            arr[i] = (a << 24) | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
        }
    }

    private static int[] sample(float[][] ramp, float t) {
        if (t <= ramp[0][0]) return new int[]{ (int) ramp[0][1], (int) ramp[0][2], (int) ramp[0][3] };
        for (int i = 1; i < ramp.length; i++) {
            if (t <= ramp[i][0]) {
                // This interpolates linearly inside the matching segment. For RAINBOW, t=0.27 lies
                // halfway between 0.18 and 0.36, so f=0.5 gives (30,140,210). The 1e-6 floor
                // avoids division by zero if two stops share a position.
                float f = (t - ramp[i - 1][0]) / Math.max(1e-6f, ramp[i][0] - ramp[i - 1][0]);
                return new int[]{
                        (int) (ramp[i - 1][1] + (ramp[i][1] - ramp[i - 1][1]) * f),
                        (int) (ramp[i - 1][2] + (ramp[i][2] - ramp[i - 1][2]) * f),
                        (int) (ramp[i - 1][3] + (ramp[i][3] - ramp[i - 1][3]) * f) };
            }
        }
        // This is reached only when t exceeds the last stop's position.
        float[] last = ramp[ramp.length - 1];
        return new int[]{ (int) last[1], (int) last[2], (int) last[3] };
    }

    /* ---------- 9 复古（CRT：色散 + 扫描线 + 色偏 + 暗角） ---------- */
    private static void crt(int[] px, int[] l1, int[] l2, int cw, int ch) {
        // 色散（R 取左 1 列, B 取右 1 列，G 不动）
        int[] shifted = shiftChannels(px, cw, ch, 1, -1);
        // shiftChannels returns a new array, and its contents are copied back because callers
        // expect px to change in place.
        System.arraycopy(shifted, 0, px, 0, px.length);
        // maxd is the half-diagonal, so d below is 0 at the center and 1 at the corners.
        float cxp = cw * 0.5f, cyp = ch * 0.5f, maxd = (float) Math.hypot(cxp, cyp);
        for (int y = 0; y < ch; y++) {
            // Rows 0, 3, 6 and so on are dimmed to 74% to form the scanlines.
            float scan = (y % 3 == 0) ? 0.74f : 1.0f;
            for (int x = 0; x < cw; x++) {
                int i = y * cw + x, c = px[i], a = c >>> 24;
                if (a <= 8) continue;
                float d = (float) (Math.hypot(x - cxp, y - cyp) / maxd);
                // Brightness falls off with squared distance, down to 0.55 in the corners. A
                // corner pixel on a scanline row is therefore scaled by 0.74*0.55≈0.41 before the
                // warm bias.
                float vig = 1f - 0.45f * d * d;
                int r = (int) (((c >> 16) & 0xFF) * scan * vig * 1.06f + 10);
                int g = (int) (((c >> 8) & 0xFF) * scan * vig * 1.02f + 6);
                int b = (int) ((c & 0xFF) * scan * vig * 0.92f);
                px[i] = (a << 24) | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
            }
        }
        // The layers get only the warm color bias, with no shift, scanlines or vignette.
        applyCrtTint(l1); applyCrtTint(l2);
    }

    /** 对附加层施加与主体相同的暖偏色 */
    private static void applyCrtTint(int[] arr) {
        if (arr == null) return;
        for (int i = 0; i < arr.length; i++) {
            int c = arr[i], a = c >>> 24;
            if (a <= 8) continue;
            int r = (int) (((c >> 16) & 0xFF) * 1.06f + 10);
            int g = (int) (((c >> 8) & 0xFF) * 1.02f + 6);
            int b = (int) ((c & 0xFF) * 0.92f);
            arr[i] = (a << 24) | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
        }
    }

    /** 把主体像素整体偏移：红通道取左 dx 列、蓝通道取左 dy 列，绿不动，形成色散 */
    private static int[] shiftChannels(int[] px, int cw, int ch, int dx, int dy) {
        int[] out = new int[px.length];
        for (int y = 0; y < ch; y++) for (int x = 0; x < cw; x++) {
            int i = y * cw + x, c = px[i], a = c >>> 24;
            // Near-transparent pixels are copied unchanged. Visible pixels read their neighbor's
            // RGB whatever that neighbor's alpha is.
            if (a <= 8) { out[i] = c; continue; }
            // Red is read from column x-dx and blue from column x-dy. With (1,-1), red comes from
            // the left neighbor and blue from the right, clamped so edge columns read themselves.
            int xr = clampInt(x - dx, 0, cw - 1), xb = clampInt(x - dy, 0, cw - 1);
            int r = (px[y * cw + xr] >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int b = px[y * cw + xb] & 0xFF;
            out[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        return out;
    }

    /* ============================ 像素工具 ============================ */

    private static boolean[] silhouette(int[] px) {
        boolean[] m = new boolean[px.length];
        // The cutoff is alpha above 40, so faint fringes are outside the mask and count as
        // background for the rings.
        for (int i = 0; i < px.length; i++) m[i] = (px[i] >>> 24) > 40;
        return m;
    }

    /** 形态学膨胀 N 像素（3x3 方形结构元，重复 radius 次） */
    private static boolean[] dilate(boolean[] in, int w, int h, int radius) {
        // With radius 0 the input array itself is returned, not a copy.
        boolean[] cur = in;
        for (int k = 0; k < radius; k++) {
            boolean[] next = new boolean[cur.length];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                // Each pass spreads every set pixel to its in-frame 3x3 neighbors, so radius r
                // grows the mask into a (2r+1)-wide square around each pixel.
                if (!cur[y * w + x]) continue;
                int y0 = Math.max(0, y - 1), y1 = Math.min(h - 1, y + 1);
                int x0 = Math.max(0, x - 1), x1 = Math.min(w - 1, x + 1);
                for (int yy = y0; yy <= y1; yy++) for (int xx = x0; xx <= x1; xx++) next[yy * w + xx] = true;
            }
            cur = next;
        }
        return cur;
    }
    private static boolean[] erode(boolean[] in, int w, int h, int radius) {
        boolean[] cur = in;
        for (int k = 0; k < radius; k++) {
            boolean[] next = new boolean[cur.length];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (!cur[i]) continue;
                boolean all = true;
                int y0 = Math.max(0, y - 1), y1 = Math.min(h - 1, y + 1);
                int x0 = Math.max(0, x - 1), x1 = Math.min(w - 1, x + 1);
                outer:
                for (int yy = y0; yy <= y1; yy++) for (int xx = x0; xx <= x1; xx++) {
                    // Only in-frame neighbors are checked, so the frame border never removes
                    // pixels; one unset neighbor is enough to drop the pixel.
                    if (!cur[yy * w + xx]) { all = false; break outer; }
                }
                next[i] = all;
            }
            cur = next;
        }
        return cur;
    }
    private static boolean[] andNot(boolean[] a, boolean[] b) {
        boolean[] r = new boolean[a.length];
        for (int i = 0; i < a.length; i++) r[i] = a[i] && !b[i];
        return r;
    }
    /** 给 outer 环里不属于 inner 环的全透明像素涂色 */
    private static void paintBand(int[] px, boolean[] outer, boolean[] inner, int color) {
        for (int i = 0; i < px.length; i++) {
            if (!outer[i] || inner[i]) continue;
            // Only pixels with alpha exactly 0 are filled, so where bands overlap the first paint
            // wins, and faint pixels are never covered.
            if ((px[i] >>> 24) == 0) px[i] = color;
        }
    }

    private static void tintLayers(int[] l1, int[] l2, int rgb, float k) {
        // l2 gets 60% of l1's blend strength.
        tint(l1, rgb, k); tint(l2, rgb, k * 0.6f);
    }
    private static void tint(int[] arr, int rgb, float k) {
        if (arr == null) return;
        int tr = (rgb >> 16) & 0xFF, tg = (rgb >> 8) & 0xFF, tb = rgb & 0xFF;
        for (int i = 0; i < arr.length; i++) {
            int c = arr[i], a = c >>> 24;
            if (a <= 8) continue;
            // This is a linear blend toward the tint. With k=0.55 and tint 0x22E6FF, white becomes
            // (133,241,255).
            int r = (int) (((c >> 16) & 0xFF) * (1 - k) + tr * k);
            int g = (int) (((c >> 8) & 0xFF) * (1 - k) + tg * k);
            int b = (int) ((c & 0xFF) * (1 - k) + tb * k);
            arr[i] = (a << 24) | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
        }
    }

    /** 把附加层染成单色光（用亮度当强度） */
    private static void makeGlow(int[] arr, int rgb, float strength) {
        if (arr == null) return;
        int tr = (rgb >> 16) & 0xFF, tg = (rgb >> 8) & 0xFF, tb = rgb & 0xFF;
        for (int i = 0; i < arr.length; i++) {
            int c = arr[i], a = c >>> 24;
            if (a <= 8) continue;
            float lum = luminance(c) / 255f;
            // The weight runs from 0.45*strength for black up to strength for white. Only the glow
            // hue survives, so at strength 0.8 a black pixel becomes (91,43,26) for 0xFF7A4A; the
            // glow color's own alpha byte is ignored.
            float k = strength * (0.45f + lum * 0.55f);
            int r = clamp255((int) (tr * k));
            int g = clamp255((int) (tg * k));
            int b = clamp255((int) (tb * k));
            arr[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
    }

    private static void scaleAlpha(int[] arr, float f) {
        if (arr == null) return;
        for (int i = 0; i < arr.length; i++) {
            int a = arr[i] >>> 24;
            if (a <= 0) continue;
            int a2 = (int) (a * f);
            // The cap keeps factors above 1 from pushing alpha past 255 and spilling into the sign
            // bit.
            arr[i] = (Math.min(255, a2) << 24) | (arr[i] & 0x00FFFFFF);
        }
    }

    private static void boostSaturation(int[] px, float sat, float bright) {
        for (int i = 0; i < px.length; i++) {
            int c = px[i], a = c >>> 24;
            if (a <= 8) continue;
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            int lum = (int) (r * 0.299f + g * 0.587f + b * 0.114f);
            // Each channel is pushed away from its luminance by sat and then scaled by bright;
            // clamping below keeps overflow out of neighboring channels.
            r = (int) ((lum + (r - lum) * sat) * bright); g = (int) ((lum + (g - lum) * sat) * bright); b = (int) ((lum + (b - lum) * sat) * bright);
            px[i] = (a << 24) | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
        }
    }

    /* ---------- 量化：直方图 top-N 调色板 ---------- */
    /** 每通道取高 4 位分桶统计，取出现最多的 count 个桶（取桶中心色） */
    private static int[] palette(int[] px, int count) {
        int[] hist = new int[16 * 16 * 16];
        for (int c : px) {
            if ((c >>> 24) <= 8) continue;
            // Each channel's top 4 bits form a 12-bit bin index, giving 4096 bins.
            int bin = (((c >> 16) & 0xFF) >> 4) << 8 | (((c >> 8) & 0xFF) >> 4) << 4 | ((c & 0xFF) >> 4);
            hist[bin]++;
        }
        int n = 0;
        int[] out = new int[count];
        while (n < count) {
            int best = -1, bestCnt = 0;
            // A strict > means ties go to the lowest bin index, and empty bins are never chosen.
            for (int i = 0; i < hist.length; i++) if (hist[i] > bestCnt) { bestCnt = hist[i]; best = i; }
            // This stops early when fewer than count bins are non-empty, so the result can be
            // shorter than count.
            if (best < 0) break;
            hist[best] = 0; // 不重复
            // The bin center is the 4-bit value times 16 plus 8, so red values 0xA0..0xAF all
            // become 0xA8.
            int r = ((best >> 8) & 0xF) << 4 | 8;
            int g = ((best >> 4) & 0xF) << 4 | 8;
            int b = (best & 0xF) << 4 | 8;
            out[n++] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        // A frame with no visible pixels still yields one grey entry, so nearest always has a
        // pal[0].
        return n == 0 ? new int[]{ 0xFF808080 } : Arrays.copyOf(out, n);
    }

    private static int nearest(int[] pal, int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int best = pal[0], bestD = Integer.MAX_VALUE;
        for (int p : pal) {
            int dr = ((p >> 16) & 0xFF) - r, dg = ((p >> 8) & 0xFF) - g, db = (p & 0xFF) - b;
            // Distance is squared Euclidean in RGB. Ties keep the earlier entry, which is the more
            // frequent bin.
            int d = dr * dr + dg * dg + db * db;
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /**
     * Float-to-int casts elsewhere truncate and can leave the 0..255 range; clamping keeps a
     * channel from bleeding into its neighbor when shifted.
     */
    private static int clamp255(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }
    private static int clampInt(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
    private static int luminance(int c) {
        // These are the Rec. 601 luma weights, and the result is truncated to an int.
        return (int) (((c >> 16) & 0xFF) * 0.299f + ((c >> 8) & 0xFF) * 0.587f + (c & 0xFF) * 0.114f);
    }

    /** 8x8 Bayer 矩阵（0..63） */
    private static final int[] BAYER8 = {
         0,32, 8,40, 2,34,10,42,
        48,16,56,24,50,18,58,26,
        12,44, 4,36,14,46, 6,38,
        60,28,52,20,62,30,54,22,
         3,35,11,43, 1,33, 9,41,
        51,19,59,27,49,17,57,25,
        15,47, 7,39,13,45, 5,37,
        63,31,55,23,61,29,53,21
    };
}
