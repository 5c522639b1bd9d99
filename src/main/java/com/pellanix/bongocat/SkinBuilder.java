/*
 * Turns one picture into a three-layer pet skin: a base image with the eye area painted over, an
 * eye layer and a pupil layer, all cropped to the subject and saved as PNGs in the app's files
 * directory. build first gets a per-pixel alpha, either from the SegEngine mask refined by
 * MatteRefiner or from a flood fill of border-coloured background. It then takes the largest
 * compact dark blob as the pupil and fits an eye ellipse around it. The ellipse is filled with
 * bright colour sampled from just outside it, and pixels that differ from that fill go to the eye
 * or pupil layer. The untouched layers are saved as the raw files so applyFx and thumbnails can
 * re-run a style from them, and the eye ellipse is stored in preferences as fractions of the
 * output size.
 */
package com.pellanix.bongocat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * 上传一张图，自动生成 3 层皮肤：底图 + 眼睛洞 + 瞳孔图层。
 * <p>
 * 主体抠图优先用 {@link SegEngine}，出不来再回退到"洪水背景识别"算法；
 * 眼睛按"主体内最大的深色闭合团当瞳孔，再向外拟合眼白椭圆"来找。
 * <p>
 * 同时把原图和眼睛/瞳孔候选也落盘（预览缩略图和形态用），形态变换随时本地重算。
 */
public final class SkinBuilder {
    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "BongoCatSkin";
    /**
     * Raw base layer written by build; hasRaw tests it, and applyFx and thumbnails decode it as
     * their source.
     */
    public static final String FILE_RAW_BASE = "skin_raw_base.png";
    /**
     * Raw eye layer; loadLayer ignores it unless its size equals the raw base.
     */
    public static final String FILE_RAW_EYE = "skin_raw_eye.png";
    /**
     * Raw pupil layer, handled the same way as the raw eye layer.
     */
    public static final String FILE_RAW_PUPIL = "skin_raw_pupil.png";
    /** 加载时允许的最大边长，防止超大图 OOM。 */
    private static final int MAX_SIDE = 1024;

    /** 背景容差：越大越激进（抠得更干净但易吃掉主体），越小越保守。 */
    private static final double BG_TOL = 46;
    /** 瞳孔颜色容差。 */
    private static final double PUPIL_TOL = 52;
    /** 拟合出的眼白半径外扩倍率。 */
    private static final float RING_GROW = 1.22f;
    /** 射线测眼白外轮廓时的边缘色差阈值。 */
    private static final double EDGE_T = 55;
    /** 眼睛区域内与补好的眼白色差超过该值的像素才归入眼睛/瞳孔图层。 */
    private static final double EYE_DIFF = 14;

    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private SkinBuilder() {}

    /** 是否已有原图（可做形态预览）。 */
    public static boolean hasRaw(Context ctx) {
        File f = new File(ctx.getFilesDir(), FILE_RAW_BASE);
        // A zero-length file counts as absent, so an empty file left by a failed write does not
        // enable previews.
        return f.exists() && f.length() > 0;
    }

    /** 是否已有生成好的自定义皮肤。 */
    public static boolean hasCustom(Context ctx) {
        // Only the finished base file is checked; the eye and pupil files may be missing even when
        // this is true.
        File f = new File(ctx.getFilesDir(), "skin_custom_base.png");
        return f.exists() && f.length() > 0;
    }

    /** 清除自定义皮肤与原图。 */
    public static void clearCustom(Context ctx) {
        // Covers both the finished skin_custom_* files and the raw layers; each delete result is
        // ignored.
        String[] names = {"skin_custom_base.png", "skin_custom_eye.png", "skin_custom_pupil.png",
                FILE_RAW_BASE, FILE_RAW_EYE, FILE_RAW_PUPIL};
        for (String n : names) {
            File f = new File(ctx.getFilesDir(), n);
            if (f.exists()) f.delete();
        }
    }

    /** 从图片路径等比缩放加载（≤ MAX_SIDE），防止超大图 OOM。 */
    public static Bitmap loadScaled(String path) {
        BitmapFactory.Options b = new BitmapFactory.Options();
        // First pass reads only the dimensions, so no pixel memory is allocated for a huge file.
        b.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, b);
        int longest = Math.max(b.outWidth, b.outHeight);
        int sample = 1;
        while (longest / (sample * 2) >= MAX_SIDE) sample *= 2;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        o.inSampleSize = sample;
        Bitmap src = BitmapFactory.decodeFile(path, o);
        // Null means the file could not be decoded; build turns a null bitmap into its
        // read-failure message.
        if (src == null) return null;
        longest = Math.max(src.getWidth(), src.getHeight());
        if (longest > MAX_SIDE) {
            float s = (float) MAX_SIDE / longest;
            // Math.max(1) keeps a very thin image at least one pixel wide or tall after scaling.
            int w = Math.max(1, Math.round(src.getWidth() * s));
            int h = Math.max(1, Math.round(src.getHeight() * s));
            Bitmap out = Bitmap.createScaledBitmap(src, w, h, true);
            // createScaledBitmap can return the same instance, so the source is recycled only when
            // a new bitmap came back.
            if (out != src) src.recycle();
            return out;
        }
        return src;
    }

    /** 生成结果。 */
    public static class Result {
        /**
         * Set to true only after the raw base PNG is written and the fx has been applied.
         */
        public boolean ok;
        /**
         * True only when an eye ellipse survived every check and the eye or pupil layer has a
         * pixel with alpha above 40.
         */
        public boolean foundEye;
        /** 主体分割模型名，null 表示走的背景扣除回退 */
        public String matteBy;
        /** 生成后应用的形态，便于 UI 同步选中状态。 */
        public String fx;
        /**
         * User-facing text; build sets it on every return path, failure or success.
         */
        public String message;
    }

    /**
     * @param baseBmp 要抠主体的原图
     */
    public static Result build(Context ctx, Bitmap baseBmp) {
        Result result = new Result();
        // A null bitmap is what loadScaled returns when decoding fails.
        if (baseBmp == null) { result.message = "图片读取失败"; return result; }
        long t0 = System.currentTimeMillis();

        int w = baseBmp.getWidth(), h = baseBmp.getHeight();
        int[] px = new int[w * h];
        // px is a working copy; MatteRefiner.decontaminate or unpremultiply change its colours
        // later without touching baseBmp.
        baseBmp.getPixels(px, 0, w, 0, 0, w, h);

        // ── 1. 主体抠图：优先 AI 分割，失败回退背景扣除 ─────────────
        int[] alpha = new int[w * h];
        // 背景/低 alpha 像素，补眼白色时跳过
        boolean[] bgMask = new boolean[w * h];
        // Any Throwable from segmentation, including errors, is logged and leads to the flood-fill
        // fallback.
        SegEngine.Result seg = null;
        try {
            seg = SegEngine.matte(ctx, baseBmp);
        } catch (Throwable e) {
            Log.w(TAG, "seg engine failed: " + e);
        }
        String matteBy = null;
        // The model result is used only when it carries a mask; otherwise the background-colour
        // path runs.
        if (seg != null && seg.mask != null) {
            matteBy = seg.model;
            // 抠边 + 去杂边色
            float[] sm = MatteRefiner.refine(seg.mask, px, w, h);
            MatteRefiner.decontaminate(px, sm, w, h);
            for (int i = 0; i < px.length; i++) {
                // The refined mask is scaled to 0..255 and clamped. Pixels under 40 are marked as
                // background so radialInpaint never samples them as eye-white colour.
                alpha[i] = Math.round(sm[i] * 255);
                if (alpha[i] < 0) alpha[i] = 0; else if (alpha[i] > 255) alpha[i] = 255;
                bgMask[i] = alpha[i] < 40;
            }
            Log.d(TAG, "matte by model=" + seg.model + " cov=" + seg.coverage()
                    + " infer=" + seg.costMs + "ms");
        } else {
            // Fallback: the one or two most common quantised border colours stand in for the
            // background.
            int[] bg = borderColors(px, w, h);
            boolean[] isBg = floodBackground(px, w, h, bg);
            for (int i = 0; i < px.length; i++) {
                // The flood fill gives a hard 0/255 alpha, which the blur below softens.
                alpha[i] = isBg[i] ? 0 : 255;
                bgMask[i] = isBg[i];
            }
            // A radius-1 box blur turns the hard edge into a ramp: a foreground pixel with one
            // background neighbour in its row gets (255+255+0)/3=170 after the horizontal pass.
            boxBlur(alpha, w, h, 1);
            // 半透明边缘扣掉背景色，还原前景原色
            unpremultiply(px, alpha, bg[0], w, h);
        }

        // ── 2. 主体外接框 ───────────────────────────────────────
        int[] box = contentBox(alpha, w, h);
        Log.d(TAG, "src=" + w + "x" + h + " bbox=" + (box == null ? "null"
                : box[0] + "," + box[1] + "," + box[2] + "," + box[3]));
        // Null means no pixel passed the alpha cut, so nothing is written and ok stays false.
        if (box == null) {
            result.message = "没找到主体（整张图都被当成了背景）"; return result;
        }
        // 外接框几乎铺满整张图 ≈ 没识别出主体
        boolean wholeFrame = (box[2] - box[0] + 1) >= w * (matteBy != null ? 1.01f : 0.97f)
                && (box[3] - box[1] + 1) >= h * (matteBy != null ? 1.01f : 0.97f);
        // Requires at least 1% solid pixels: a 1000×800 image needs 8000 pixels with alpha above
        // 96.
        if (countSolid(alpha) < (w * h) / 100) {
            result.message = matteBy != null
                    ? "这张图里没找到明确的主体，换一张主体更清楚的试试"
                    : "主体太小或背景太杂，换一张「单个角色、背景干净」的图试试";
            return result;
        }
        // Stays null on the flood-fill path; the final message uses that to describe how the
        // subject was cut out.
        result.matteBy = matteBy;

        // ── 3. 在位图上找瞳孔、定眼睛大小 ────────────────────────
        int[] pupil = findPupil(px, alpha, w, h, box);
        int pcx = 0, pcy = 0, prx = 0, pry = 0, pcol = 0; boolean hasPupil = pupil != null;
        if (hasPupil) { pcx = pupil[0]; pcy = pupil[1]; prx = pupil[2]; pry = pupil[3]; pcol = pupil[4]; }

        float[] eye = null;
        if (hasPupil) {
            // Rays start two pixels beyond the larger pupil half-size so the pupil's own edge is
            // not taken as the eye outline.
            float seedR = Math.max(prx, pry) + 2;
            // 首选：从瞳孔中心放射状量眼白外轮廓，拟合横/竖轴椭圆
            float[] fit = fitEyeRadially(px, w, h, pcx, pcy, seedR);
            int bw = box[2] - box[0] + 1, bh = box[3] - box[1] + 1;
            if (fit != null) {
                // The fitted radius is widened by RING_GROW plus two pixels, so a fitted 20 px
                // becomes 20·1.22+2 = 26.4 px.
                float ex = fit[0] * RING_GROW + 2, ey = fit[1] * RING_GROW + 2;
                // 眼睛大小要在主体框的合理比例内，且明显大于瞳孔
                boolean ok = ex >= bw * 0.10f
                        && ex <= bw * 0.46f
                        && ey >= bh * 0.08f
                        && ey <= bh * 0.34f
                        && ex >= prx * 1.6f
                        && ey >= pry * 1.6f;
                if (ok) eye = new float[]{pcx, pcy, ex, ey};
            }
            // Used when the radial fit is null or failed the size checks.
            if (eye == null) {
                // 拟合不可靠就退到瞳孔外扩 4.2 倍的保守椭圆，但不能被主体压垮
                float ex = Math.min(prx * 4.2f, bw * 0.44f);
                float ey = Math.min(pry * 4.2f, bh * 0.30f);
                // Since prx and pry are at least 1, 4.2× exceeds 3 unless the box cap pulls the
                // value down to 3 or below.
                if (ex > 3 && ey > 3) eye = new float[]{pcx, pcy, ex, ey};
            }
        }
        Log.d(TAG, "pupil=" + (hasPupil ? (pcx + "," + pcy + " r=" + prx + "," + pry
                + " col=" + Integer.toHexString(pcol)) : "null")
                + " eye=" + (eye == null ? "null" : eye[0] + "," + eye[1]
                + " r=" + eye[2] + "," + eye[3])
                + " bboxWxH=" + (box[2] - box[0] + 1) + "x" + (box[3] - box[1] + 1));

        // ── 4. 眼睛分层：眼白（椭圆洞）/ 瞳孔（眼白内笔画）──────────────
        // 眼白：椭圆内像素沿径向取椭圆外的亮色补上再平滑；
        // 瞳孔：与瞳孔色相近、完整落在眼内的连通笔画。
        int[] eyeInner = null;
        boolean[] pupMask = null;
        if (eye != null) {
            // Returns a full-size copy of px in which only pixels inside the ellipse are replaced.
            eyeInner = radialInpaint(px, w, h,
                    eye[0], eye[1], eye[2], eye[3], bgMask);
            // Two passes of a 7×7 mean, restricted to the ellipse, blur the streaks left by
            // per-ray sampling.
            smoothInside(eyeInner, w, h, eye[0], eye[1], eye[2], eye[3], 3, 2);
            // The pupil mask is matched against the original px, not the inpainted copy, so dark
            // strokes are still visible.
            pupMask = pupilMask(px, w, h,
                    eye[0], eye[1], eye[2], eye[3], pcol);
        }

        // ── 5. 统一裁掉透明边，避免渲染到屏幕时留白过大 ──────────────
        int pad = Math.max(2, Math.round(Math.max(box[2] - box[0] + 1, box[3] - box[1] + 1) * 0.05f));
        int x0 = Math.max(0, box[0] - pad), y0 = Math.max(0, box[1] - pad);
        // The crop is clamped to the image, so a subject touching an edge gets no margin on that
        // side.
        int x1 = Math.min(w - 1, box[2] + pad), y1 = Math.min(h - 1, box[3] + pad);
        int cw = x1 - x0 + 1, ch = y1 - y0 + 1;
        // All three layers share the crop size and start fully transparent (zero).
        int[] baseArgb = new int[cw * ch], eyeArgb = new int[cw * ch], pupArgb = new int[cw * ch];
        for (int y = 0; y < ch; y++) {
            int sy = y0 + y;
            for (int x = 0; x < cw; x++) {
                int sx = x0 + x, srcI = sy * w + sx, a = alpha[srcI], dI = y * cw + x;
                // Pixels outside the subject stay transparent in all three layers.
                if (a == 0) continue;
                if (eye != null && inEllipse(sx, sy,
                        eye[0], eye[1], eye[2], eye[3], 0)) {
                    // 与补好的眼白明显不同的像素归入瞳孔层（瞳孔掩膜内）或眼睛层
                    if (dist2(px[srcI], eyeInner[srcI]) > EYE_DIFF * EYE_DIFF) {
                        // Pupil-mask pixels go to the pupil layer; every other differing pixel
                        // inside the ellipse goes to the eye layer.
                        if (pupMask != null && pupMask[srcI]) pupArgb[dI] = withAlpha(px[srcI], a);
                        else eyeArgb[dI] = withAlpha(px[srcI], a);
                    }
                    // Inside the ellipse the base gets the filled colour whether or not the pixel
                    // moved to another layer, so the base shows no eye of its own.
                    baseArgb[dI] = withAlpha(eyeInner[srcI], a);
                    continue;
                }
                baseArgb[dI] = withAlpha(px[srcI], a);
            }
        }

        // ── 6. 生成 3 层位图 ──────────────────────────────────
        Bitmap baseBmpOut = Bitmap.createBitmap(baseArgb, cw, ch, Bitmap.Config.ARGB_8888);
        Bitmap eyeBmp = Bitmap.createBitmap(eyeArgb, cw, ch, Bitmap.Config.ARGB_8888);
        Bitmap pupBmp = Bitmap.createBitmap(pupArgb, cw, ch, Bitmap.Config.ARGB_8888);

        // 眼睛层外接框为空或过大说明拟合不可信，整体放弃眼睛分层，底图回到原像素。
        if (eye != null) {
            // alphaOf makes the eye layer binary at alpha 96 so contentBox measures only clearly
            // visible eye pixels.
            int[] eb = contentBox(alphaOf(eyeArgb), cw, ch);
            // An empty eye layer has no box, so its size is taken as the whole canvas and it
            // counts as too big below.
            int ew = eb == null ? cw : eb[2] - eb[0] + 1;
            int eh = eb == null ? ch : eb[3] - eb[1] + 1;
            // The limit is 62% of the canvas width or 55% of its height; exceeding either drops
            // the split.
            boolean huge = ew > cw * 0.62f || eh > ch * 0.55f;
            if (huge) {
                Log.w(TAG, "eye layer too big -> drop eye split: box="
                        + (eb == null ? "null" : (eb[2] - eb[0] + 1) + "x" + (eb[3] - eb[1] + 1))
                        + " limit=" + (int) (cw * 0.62f) + "x" + (int) (ch * 0.55f)
                        + " canvas=" + cw + "x" + ch);
                eyeBmp = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
                pupBmp = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
                // 底图用未内插的原像素，眼睛回归普通皮肤行为
                for (int i = 0; i < baseArgb.length; i++) {
                    int a = baseArgb[i] >>> 24;
                    if (a != 0) baseArgb[i] = withAlpha(px[(y0 + i / cw) * w + (x0 + i % cw)], a);
                }
                baseBmpOut = Bitmap.createBitmap(baseArgb, cw, ch, Bitmap.Config.ARGB_8888);
                // Clearing eye makes the preferences store zeros and makes foundEye false.
                eye = null;
            }
        }

        // 画布太小时整体放大一倍（眼睛半径同步放大）
        if (Math.max(cw, ch) < 512) {
            baseBmpOut = upscale(baseBmpOut, 2);
            eyeBmp = upscale(eyeBmp, 2);
            pupBmp = upscale(pupBmp, 2);
            // The radii double together with the bitmap width and height, so the stored radius
            // fractions do not change.
            if (eye != null) { eye[2] *= 2; eye[3] *= 2; }
        }

        File dir = ctx.getFilesDir();
        // Only the base save decides success; failures of the eye and pupil saves are ignored.
        boolean saved = savePng(baseBmpOut, new File(dir, FILE_RAW_BASE));
        // Both layers are checked after the drop step, so a dropped split leaves foundEye false.
        boolean foundEye = eye != null && (hasAlpha(pupBmp) || hasAlpha(eyeBmp));

        // 原图层也存一份：随时本地重算形态
        savePng(eyeBmp, new File(dir, FILE_RAW_EYE));
        savePng(pupBmp, new File(dir, FILE_RAW_PUPIL));

        // Returning here skips applyFx and the preference writes, so the stored ellipse stays as
        // it was before.
        if (!saved) { result.message = "写入皮肤文件失败（存储空间不足？）"; return result; }

        // ── 7. 按当前形态生成成品皮肤 ─────────
        String fx = PetPrefs.fx(ctx);
        applyFx(ctx, fx);
        result.fx = fx;

        // 记下眼睛椭圆（除以底图宽高）；全 0 = 没识别到
        SharedPreferences.Editor ed = PetPrefs.get(ctx).edit();
        // The values are stored as fractions of the output size. All four at zero means no eye.
        // The centre is still in source pixels, so it is taken into the crop first.
        if (eye != null) {
            // With the crop at x0=100 and cw=400, an eye centre at source x=300 is stored as
            // (300−100)/400 = 0.5.
            ed.putFloat("cu_eye_cx", (eye[0] - x0) / cw)
              .putFloat("cu_eye_cy", (eye[1] - y0) / ch)
              .putFloat("cu_eye_rx", eye[2] / baseBmpOut.getWidth())
              .putFloat("cu_eye_ry", eye[3] / baseBmpOut.getHeight());
        } else {
            // Zeros are written explicitly so an ellipse from an earlier skin does not remain.
            ed.putFloat("cu_eye_cx", 0).putFloat("cu_eye_cy", 0)
              .putFloat("cu_eye_rx", 0).putFloat("cu_eye_ry", 0);
        }
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        ed.apply();

        result.ok = true; result.foundEye = foundEye;
        // Only the model name "person" gets its own wording; any other model name uses the generic
        // subject message.
        String src = matteBy == null ? "按背景色抠的" :
                (matteBy.equals("person") ? "AI 认出人物并抠出"
                        : "AI 认出主体并抠出");
        // wholeFrame replaces the success text with a warning, but ok is still true and every file
        // has been written.
        result.message = wholeFrame
                ? "没能在图里找到明确的主体，整张图都被当成前景了。建议传「有明显主体」的图。"
                : "已生成 " + baseBmpOut.getWidth() + "×" + baseBmpOut.getHeight()
                + "（" + src + "）"
                + (foundEye ? "，找到眼睛 → 会眨眼、会追着你的手指看" : "，没找到眼睛 → 只做呼吸/弹跳/拖拽动作")
                + "。当前形态：" + SkinFx.nameOf(fx);
        Log.d(TAG, "build done in " + (System.currentTimeMillis() - t0) + "ms size="
                + baseBmpOut.getWidth() + "x" + baseBmpOut.getHeight() + " eye=" + result.foundEye);
        return result;
    }

    // ════════════════════════════════════════════════════════════
    //  形态变换 · 选中时才应用。用原图重算，切换无损。
    // ════════════════════════════════════════════════════════════

    /**
     * 应用一个形态：用「原图」像素重算一遍，保证切来切去不会像素逐步劣化。
     * 没有原图时返回 false。
     */
    public static boolean applyFx(Context ctx, String fx) {
        // Every style starts again from the raw files, so switching styles back and forth never
        // compounds earlier changes.
        File dir = ctx.getFilesDir();
        File rawF = new File(dir, FILE_RAW_BASE);
        Bitmap srcB = BitmapPetSkin.decode(rawF);
        if (srcB == null) return false;

        int w = srcB.getWidth(), h = srcB.getHeight();
        int[] base = new int[w * h];
        srcB.getPixels(base, 0, w, 0, 0, w, h);
        // The source bitmap is recycled once its pixels are copied; the arrays are all that is
        // used afterwards.
        srcB.recycle();

        // Either layer can be null when its file is missing or its size differs from the base;
        // SkinFx.apply receives the nulls.
        int[] eye = loadLayer(dir, FILE_RAW_EYE, w, h);
        int[] pup = loadLayer(dir, FILE_RAW_PUPIL, w, h);

        int mode = SkinFx.indexOf(fx);
        long t0 = System.currentTimeMillis();
        // base, eye and pup are saved right after this call, so the style's output is whatever
        // SkinFx.apply left in these arrays.
        SkinFx.apply(mode, base, eye, pup, w, h);

        // The return value reflects only the finished base write; eye and pupil write failures are
        // ignored.
        boolean ok = savePng(Bitmap.createBitmap(base, w, h, Bitmap.Config.ARGB_8888),
                new File(dir, "skin_custom_base.png"));
        // A null layer is written as a fully transparent bitmap so all three finished files exist
        // at the same size.
        savePng(layerBitmap(eye, w, h), new File(dir, "skin_custom_eye.png"));
        savePng(layerBitmap(pup, w, h), new File(dir, "skin_custom_pupil.png"));
        // The id stored is the one at the index indexOf returned, which can differ from the fx
        // string passed in.
        PetPrefs.setFx(ctx, SkinFx.IDS[mode]);
        Log.d(TAG, "fx=" + SkinFx.IDS[mode] + " applied in "
                + (System.currentTimeMillis() - t0) + "ms " + w + "x" + h);
        return ok;
    }

    /**
     * Returns null for a missing, undecodable or differently sized layer, recycling any bitmap
     * that was decoded.
     */
    private static int[] loadLayer(File dir, String name, int w, int h) {
        Bitmap b = BitmapPetSkin.decode(new File(dir, name));
        if (b == null || b.getWidth() != w || b.getHeight() != h) {
            if (b != null) b.recycle();
            return null;
        }
        int[] a = new int[w * h];
        b.getPixels(a, 0, w, 0, 0, w, h);
        b.recycle();
        return a;
    }

    private static Bitmap layerBitmap(int[] argb, int w, int h) {
        // A transparent bitmap of the requested size stands in for a missing layer.
        if (argb == null) return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    /** 形态预览缩略图。无原图返回 null。maxSide 为长边像素。 */
    public static Bitmap[] thumbnails(Context ctx, int maxSide) {
        File dir = ctx.getFilesDir();
        File rawF = new File(dir, FILE_RAW_BASE);
        Bitmap srcB = BitmapPetSkin.decode(rawF);
        if (srcB == null) return null;
        int w = srcB.getWidth(), h = srcB.getHeight();
        // s never exceeds 1, so small skins are not enlarged: 1200×900 with maxSide 120 gives s =
        // 0.1 and a 120×90 thumbnail.
        float s = Math.min(1f, maxSide / (float) Math.max(w, h));
        // Each thumbnail side is at least 8 px, even for very thin images.
        int tw = Math.max(8, Math.round(w * s)), th = Math.max(8, Math.round(h * s));
        int[] base0 = new int[w * h];
        srcB.getPixels(base0, 0, w, 0, 0, w, h);
        srcB.recycle();
        int[] eye0 = loadLayer(dir, FILE_RAW_EYE, w, h);
        int[] pup0 = loadLayer(dir, FILE_RAW_PUPIL, w, h);

        // One thumbnail per entry in SkinFx.IDS, in the same order, so index i matches style i.
        int n = SkinFx.IDS.length;
        Bitmap[] out = new Bitmap[n];
        for (int i = 0; i < n; i++) {
            // Each style gets fresh copies because SkinFx.apply works on the arrays it receives;
            // without the clones the styles would stack.
            int[] base = base0.clone();
            int[] eye = eye0 == null ? null : eye0.clone();
            int[] pup = pup0 == null ? null : pup0.clone();
            SkinFx.apply(i, base, eye, pup, w, h);
            Bitmap full = Bitmap.createBitmap(base, w, h, Bitmap.Config.ARGB_8888);
            Bitmap small = Bitmap.createScaledBitmap(full, tw, th, true);
            // The full-size bitmap is dropped once scaled unless createScaledBitmap returned it
            // unchanged.
            if (small != full) full.recycle();
            out[i] = small;
        }
        return out;
    }

    private static Bitmap upscale(Bitmap src, int k) {
        // The source is recycled when a new bitmap is made, so callers must use only the returned
        // one, as build does by reassigning.
        Bitmap b = Bitmap.createScaledBitmap(src, src.getWidth() * k, src.getHeight() * k, true);
        if (b != src) src.recycle(); return b;
    }

    private static boolean hasAlpha(Bitmap b) {
        if (b == null) return false;
        int w = b.getWidth(), h = b.getHeight(); int[] a = new int[w * h];
        b.getPixels(a, 0, w, 0, 0, w, h);
        // An alpha above 40 counts as content; fainter pixels are ignored.
        for (int p : a) if (((p >>> 24) & 0xFF) > 40) return true;
        return false;
    }

    /** 通道图 → alpha 蒙版（用于外接框判定）。 */
    static int[] alphaOf(int[] argb) {
        // Alpha becomes strictly 255 or 0 at the 96 cut, matching the test in contentBox and
        // countSolid.
        int[] a = new int[argb.length];
        for (int i = 0; i < argb.length; i++) a[i] = ((argb[i] >>> 24) & 0xFF) > 96 ? 255 : 0;
        return a;
    }

    private static boolean savePng(Bitmap b, File f) {
        FileOutputStream fos = null;
        try {
            // Any Throwable while opening or writing returns false; the boolean from compress
            // itself is not checked.
            fos = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (Throwable t) {
            return false;
        } finally {
            // The stream is closed in every case, and an error while closing is ignored.
            try { if (fos != null) fos.close(); } catch (Exception ignored) {}
        }
        return true;
    }

    // ════════════════════════════════════════════════════════════
    //  背景识别 / 羽化 / 瞳孔检测
    // ════════════════════════════════════════════════════════════

    /** 取四边像素量化后的主/次背景色。 */
    private static int[] borderColors(int[] px, int w, int h) {
        // 4096 bins are the 16×16×16 colours produced by quant.
        int[] hist = new int[4096];
        // The border band is min(w, h)/60 pixels thick, at least 1: a 600×900 image samples a 10
        // px band on all four sides.
        int ring = Math.max(1, Math.min(w, h) / 60);
        for (int r = 0; r < ring; r++) {
            for (int x = 0; x < w; x++) {
                hist[quant(px[r * w + x])]++;
                hist[quant(px[(h - 1 - r) * w + x])]++;
            }
            for (int y = 0; y < h; y++) {
                hist[quant(px[y * w + r])]++;
                hist[quant(px[y * w + (w - 1 - r)])]++;
            }
        }
        // Keeps the two fullest bins in one pass; the old best moves to second whenever a new best
        // appears.
        int best = 0, bestN = -1, second = 0, secondN = -1;
        for (int i = 0; i < 4096; i++) {
            int n = hist[i];
            if (n > bestN) { second = best; secondN = bestN; best = i; bestN = n; }
            else if (n > secondN) { second = i; secondN = n; }
        }
        // A second colour is returned only if its bin has at least one sample.
        int[] out = new int[secondN > 0 ? 2 : 1];
        out[0] = deQuant(best);
        if (out.length > 1) out[1] = deQuant(second);
        return out;
    }

    /** 与任一背景色相近的连通区 = 背景。从边缘洪水填充。 */
    private static boolean[] floodBackground(int[] px, int w, int h, int[] bgCols) {
        boolean[] isBg = new boolean[w * h];
        // First marks every pixel within BG_TOL of a background colour, comparing squared RGB
        // distance with 46² = 2116.
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            for (int bg : bgCols) {
                if (dist2(c, bg) <= BG_TOL * BG_TOL) { isBg[i] = true; break; }
            }
        }
        boolean[] vis = new boolean[w * h];
        int[] q = new int[w * h]; int qt = 0;
        // Seeds the queue with every colour-matching pixel on the four image edges.
        for (int x = 0; x < w; x++) { qt = push(q, qt, isBg, vis, x, w, h); qt = push(q, qt, isBg, vis, (h - 1) * w + x, w, h); }
        for (int y = 0; y < h; y++) { qt = push(q, qt, isBg, vis, y * w, w, h); qt = push(q, qt, isBg, vis, y * w + w - 1, w, h); }
        int qh = 0;
        while (qh < qt) {
            // Breadth-first spread through the 4-neighbours, staying on colour-matching pixels.
            int i = q[qh++]; int x = i % w, y = i / w;
            if (x > 0) qt = push(q, qt, isBg, vis, i - 1, w, h);
            if (x < w - 1) qt = push(q, qt, isBg, vis, i + 1, w, h);
            if (y > 0) qt = push(q, qt, isBg, vis, i - w, w, h);
            if (y < h - 1) qt = push(q, qt, isBg, vis, i + w, w, h);
        }
        // Returns the visited set, so background-coloured areas enclosed by the subject stay
        // foreground.
        return vis;
    }

    private static int push(int[] q, int qt, boolean[] isBg, boolean[] vis, int i, int w, int h) {
        // Marking on enqueue puts each index in the queue at most once, which is why a queue of
        // w*h entries is enough.
        if (isBg[i] && !vis[i]) { vis[i] = true; q[qt++] = i; }
        return qt;
    }

    /** 盒式模糊（先横后竖两遍） */
    private static void boxBlur(int[] a, int w, int h, int r) {
        int[] tmp = new int[a.length];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int s = 0, n = 0;
            // n counts only in-bounds samples, so edge pixels average over fewer values instead of
            // zero padding.
            for (int k = x - r; k <= x + r; k++) if (k >= 0 && k < w) { s += a[y * w + k]; n++; }
            tmp[y * w + x] = s / n;
        }
        // The vertical pass reads tmp, so the two passes together make a square (2r+1)² mean.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int s = 0, n = 0;
            for (int k = y - r; k <= y + r; k++) if (k >= 0 && k < h) { s += tmp[k * w + x]; n++; }
            a[y * w + x] = s / n;
        }
    }

    /**
     * 羽化反预乘：半透明边缘像素按 alpha 扣掉背景色 {@code bg0} 的贡献，
     * 解出前景原本的颜色。
     */
    private static void unpremultiply(int[] px, int[] alpha, int bg0, int w, int h) {
        // The red, green and blue of the background colour used in the edge formula.
        int sR = (bg0 >> 16) & 0xFF, sG = (bg0 >> 8) & 0xFF, sB = bg0 & 0xFF;
        for (int i = 0; i < px.length; i++) {
            int a = alpha[i];
            // Fully transparent and fully opaque pixels need no correction and would divide by
            // zero or do nothing.
            if (a <= 0 || a >= 255) continue;
            float t = a / 255f;
            int R = (px[i] >> 16) & 0xFF, G = (px[i] >> 8) & 0xFF, B = px[i] & 0xFF;
            // Solves observed = t·F + (1−t)·bg for F: with bg 255, observed 200 and alpha 128
            // (t≈0.502), F = (200 − 127.0)/0.502 ≈ 145.
            R = clamp255(Math.round((R - sR * (1f - t)) / t));
            G = clamp255(Math.round((G - sG * (1f - t)) / t));
            B = clamp255(Math.round((B - sB * (1f - t)) / t));
            px[i] = (R << 16) | (G << 8) | B | (px[i] & 0xFF000000);
        }
    }

    private static int lum(int c) {
        // A plain mean of the three channels, with no perceptual weighting.
        return (((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF)) / 3;
    }

    private static int countSolid(int[] alpha) {
        int n = 0;
        // Same alpha cut as contentBox and alphaOf.
        for (int a : alpha) if (a > 96) n++;
        return n;
    }

    static int[] contentBox(int[] alpha, int w, int h) {
        // Returns inclusive {x0, y0, x1, y1}; x1 staying −1 means no pixel passed, and null is
        // returned.
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            if (alpha[y * w + x] > 96) {
                if (x < x0) x0 = x; if (x > x1) x1 = x;
                if (y < y0) y0 = y; if (y > y1) y1 = y;
            }
        }
        return x1 < 0 ? null : new int[]{x0, y0, x1, y1};
    }

    /**
     * 找瞳孔：主体内比主体主色明显更暗的像素组成的 8 邻接连通区，
     * 取满足位置/形状/填充率条件的最大一块。
     *
     * @return [中心 x, 中心 y, 半宽, 半高, 平均色] 或 null
     */
    private static int[] findPupil(int[] px, int[] alpha, int w, int h, int[] box) {
        int bx0 = box[0], by0 = box[1], bx1 = box[2], by1 = box[3];
        int bw = bx1 - bx0 + 1, bh = by1 - by0 + 1;

        // 主体内颜色直方图 → 取「最占面积的颜色」作主体基准亮度
        int[] hist = new int[4096];
        for (int y = by0; y <= by1; y++) for (int x = bx0; x <= bx1; x++) {
            int i = y * w + x;
            if (alpha[i] > 96) hist[quant(px[i])]++;
        }
        int bestQ = 0, bestN = -1;
        for (int i = 0; i < 4096; i++) if (hist[i] > bestN) { bestN = hist[i]; bestQ = i; }
        // deQuant gives the lower edge of the bin, so bodyLum can sit up to 15 below the real
        // colour.
        int bodyLum = lum(deQuant(bestQ));

        // 候选：亮度低于基准的 62%，且最亮通道也低于基准的 85%
        boolean[] cand = new boolean[w * h];
        for (int y = by0; y <= by1; y++) for (int x = bx0; x <= bx1; x++) {
            int i = y * w + x;
            if (alpha[i] <= 96) continue;
            int c = px[i]; int L = lum(c);
            if (L < bodyLum * 0.62
                    && Math.max(Math.max((c >> 16) & 0xFF, (c >> 8) & 0xFF), c & 0xFF) < bodyLum * 0.85) {
                cand[i] = true;
            }
        }

        // 候选像素按 3×3 邻接并成连通块
        int minArea = Math.max(20, bw * bh / 900);
        int[] label = new int[w * h]; int lab = 0, best = 0; int[] bestBox = null;
        int[] stack = new int[w * h];
        // Depth-first search with an explicit stack; labelling on push keeps each pixel on the
        // stack at most once.
        for (int y = by0; y <= by1; y++) for (int x = bx0; x <= bx1; x++) {
            int i0 = y * w + x;
            if (!cand[i0] || label[i0] != 0) continue;
            lab++; int sp = 0; stack[sp++] = i0; label[i0] = lab;
            int x0 = w, y0 = h, x1 = -1, y1 = -1, area = 0;
            while (sp > 0) {
                int i = stack[--sp]; area++; int ix = i % w, iy = i / w;
                if (ix < x0) x0 = ix; if (ix > x1) x1 = ix;
                if (iy < y0) y0 = iy; if (iy > y1) y1 = iy;
                for (int dy = -1; dy <= 1; dy++) {
                    int ny = iy + dy;
                    // Neighbours outside the subject box are skipped, so components never leave
                    // it.
                    if (ny < by0 || ny > by1) continue;
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = ix + dx;
                        if (nx < bx0 || nx > bx1) continue;
                        int ni = ny * w + nx;
                        if (cand[ni] && label[ni] == 0) { label[ni] = lab; stack[sp++] = ni; }
                    }
                }
            }
            if (area < minArea) continue;
            // 不能贴框：瞳孔离主体框边都有几个像素
            if (x0 <= bx0 + 2 || y0 <= by0 + 2 || x1 >= bx1 - 2 || y1 >= by1 - 2) continue;
            int cw = x1 - x0 + 1, ch = y1 - y0 + 1;
            float aspect = (float) cw / ch;
            if (aspect < 0.45f || aspect > 2.2f) continue;       // 宽高比不能太极端
            // 中心不能落在主体下部
            boolean under = (y0 + y1) / 2f > by0 + bh * 0.62f;
            // 瞳孔团必须明显"扎堆"（填充率高）——带状杂波填充率低
            float fill = (float) area / (cw * ch);
            boolean sparse = fill < 0.45f;
            if (under || sparse) continue;
            // The largest surviving blob wins; on equal area the first one found in scan order
            // stays.
            if (area > best) { best = area; bestBox = new int[]{x0, y0, x1, y1}; }
        }
        if (bestBox == null) return null;

        // 瞳孔颜色 = 中心所在连通块的均色
        int pcx = (bestBox[0] + bestBox[2]) / 2, pcy = (bestBox[1] + bestBox[3]) / 2;
        int prx = Math.max(1, (bestBox[2] - bestBox[0] + 1) / 2);
        int pry = Math.max(1, (bestBox[3] - bestBox[1] + 1) / 2);
        long sr = 0, sg = 0, sb = 0; long cnt = 0;
        for (int y = bestBox[1]; y <= bestBox[3]; y++) for (int x = bestBox[0]; x <= bestBox[2]; x++) {
            int i = y * w + x;
            // Colour is averaged over pixels sharing the centre pixel's label. If the centre is
            // not a candidate, its label is 0, nothing matches, and the colour stays opaque black.
            if (cand[i] && label[i] == label[pcy * w + pcx]) {
                sr += (px[i] >> 16) & 0xFF; sg += (px[i] >> 8) & 0xFF; sb += px[i] & 0xFF; cnt++;
            }
        }
        int col = 0xFF000000;
        if (cnt > 0) col = (0xFF << 24) | ((int) (sr / cnt) << 16) | ((int) (sg / cnt) << 8) | (int) (sb / cnt);
        return new int[]{pcx, pcy, prx, pry, col};
    }

    /**
     * 从瞳孔中心沿 64 个方向向外找眼白外轮廓（当前点和外侧点都与内侧点色差明显处），
     * 最小二乘拟合横/竖轴半径，再剔除与拟合椭圆偏差过大的射线，最多三轮。
     *
     * @return [eyeRx, eyeRy] 或 null（有效射线太少或拟合失败）。
     */
    private static float[] fitEyeRadially(int[] px, int w, int h,
                                          float cx, float cy, float minR) {
        // 64 rays, 5.625° apart.
        final int SECT = 64;
        // Rays are also cut off at 80% of the larger image side.
        float maxR = Math.max(w, h) * 0.8f;
        double[] cs = new double[SECT], sn = new double[SECT], rr = new double[SECT];
        int n = 0;
        for (int i = 0; i < SECT; i++) {
            double ang = 2 * Math.PI * i / SECT;
            double dxu = Math.cos(ang), dyu = Math.sin(ang);
            float r = minR, edge = -1;
            while (r < maxR) {
                r += 0.5f;
                int x = Math.round(cx + (float) dxu * r), y = Math.round(cy + (float) dyu * r);
                // Each step compares the current point and a point 4 px further out with a point 6
                // px further in. Both must differ from the inner point by more than 55 (squared
                // 3025) to count as the eye outline.
                int xi = Math.round(cx + (float) dxu * (r - 6)), yi = Math.round(cy + (float) dyu * (r - 6));
                int xo = Math.round(cx + (float) dxu * (r + 4)), yo = Math.round(cy + (float) dyu * (r + 4));
                // A ray that reaches the image border before finding an edge is dropped.
                if (x < 0 || x >= w || y < 0 || y >= h
                        || xi < 0 || xi >= w || yi < 0 || yi >= h
                        || xo < 0 || xo >= w || yo < 0 || yo >= h) break;
                int inner = px[yi * w + xi];
                if (dist2(px[y * w + x], inner) > EDGE_T * EDGE_T
                        && dist2(px[yo * w + xo], inner) > EDGE_T * EDGE_T) {
                    edge = r;
                    break;
                }
            }
            // Edges at or within one pixel of the start radius are treated as the pupil's own rim
            // and dropped.
            if (edge > minR + 1) {
                cs[n] = dxu; sn[n] = dyu; rr[n] = edge; n++;
            }
        }
        // At least 64/3 = 21 valid rays are needed.
        if (n < SECT / 3) return null;
        cs = Arrays.copyOf(cs, n); sn = Arrays.copyOf(sn, n); rr = Arrays.copyOf(rr, n);

        float[] result = null;
        for (int iter = 0; iter < 3; iter++) {
            // 最小二乘拟合 cos²/a² + sin²/b² = 1/r²
            double m11 = 0, m12 = 0, m22 = 0, b1 = 0, b2 = 0;
            for (int i = 0; i < n; i++) {
                double x2 = cs[i] * cs[i], y2 = sn[i] * sn[i], w2 = 1.0 / (rr[i] * rr[i]);
                m11 += x2 * x2; m12 += x2 * y2; m22 += y2 * y2;
                b1 += x2 * w2; b2 += y2 * w2;
            }
            double det = m11 * m22 - m12 * m12;
            if (Math.abs(det) < 1e-9) return null;
            double ai = (m22 * b1 - m12 * b2) / det;
            double bi = (m11 * b2 - m12 * b1) / det;
            // A non-positive u or v has no real radius, so the whole fit is rejected.
            if (ai <= 0 || bi <= 0) return null;
            float a = (float) Math.sqrt(1 / ai), b = (float) Math.sqrt(1 / bi);
            result = new float[]{a, b};
            // 自洽剔除：距理论椭圆差 35% 以上的射线去掉
            int keep = 0;
            for (int i = 0; i < n; i++) {
                // th is the radius the fitted ellipse predicts along this ray.
                double th = 1 / Math.sqrt(cs[i] * cs[i] * ai + sn[i] * sn[i] * bi);
                // Rays whose measured radius differs from the prediction by 35% or more of the
                // measured value are dropped.
                if (Math.abs(rr[i] - th) < rr[i] * 0.35) {
                    cs[keep] = cs[i]; sn[keep] = sn[i]; rr[keep] = rr[i]; keep++;
                }
            }
            // Stops when nothing was removed or fewer than 21 rays would remain; the result is
            // from the last fit made.
            if (keep == n || keep < SECT / 3) break;
            cs = Arrays.copyOf(cs, keep); sn = Arrays.copyOf(sn, keep); rr = Arrays.copyOf(rr, keep); n = keep;
        }
        return result;
    }

    /**
     * 眼白装填：椭圆内每个像素沿中心→该像素的方向走出椭圆，
     * 再在椭圆外几像素内取最多 3 个非背景像素中最亮的一个作为填充色。
     */
    private static int[] radialInpaint(int[] px, int w, int h, float cx, float cy,
                                       float rx, float ry, boolean[] isBg) {
        final int OUT_STEPS = 7;   // 走出椭圆后最多再往外看这么远（像素）
        final int PICK = 3;        // 最多采样的椭圆外像素个数
        // Pixels outside the ellipse keep their original colour in the copy.
        int[] out = px.clone();
        // Caps how far any walk goes: three times the larger radius plus 8.
        int maxSteps = (int) (Math.max(rx, ry) * 3f) + 8;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            if (!inEllipse(x, y, cx, cy, rx, ry, 0)) continue;
            float dx = x - cx, dy = y - cy;
            float d = (float) Math.hypot(dx, dy);
            float ux, uy;
            // The exact centre has no direction, so it samples straight up.
            if (d < 1e-3f) { ux = 0; uy = -1; } else { ux = dx / d; uy = dy / d; }
            // 沿径向走出椭圆
            float t = 0;
            // Half-pixel steps outward until the sample point leaves the ellipse or the image.
            while (t < maxSteps) {
                t += 0.5f;
                int px2 = Math.round(cx + ux * (d + t)), py2 = Math.round(cy + uy * (d + t));
                if (px2 < 0 || px2 >= w || py2 < 0 || py2 >= h) break;
                if (!inEllipse(px2, py2, cx, cy, rx, ry, 0)) break;   // 走出椭圆了
            }
            // If no usable outside pixel is found, the pixel keeps its own colour.
            int best = px[y * w + x];
            int bestL = -1;
            float limit = t + OUT_STEPS;
            int picked = 0;
            // Looks up to 7 px past the exit point and takes at most three non-background samples.
            while (t < maxSteps && t <= limit && picked < PICK) {
                t += 0.5f;
                int ix = Math.round(cx + ux * (d + t)), iy = Math.round(cy + uy * (d + t));
                if (ix < 0 || ix >= w || iy < 0 || iy >= h) break;
                if (inEllipse(ix, iy, cx, cy, rx, ry, 0)) continue;   // 仍在椭圆内，跳过
                if (isBg[iy * w + ix]) continue;                      // 背景/低 alpha 跳过
                int c = px[iy * w + ix], L = lum(c);
                // The brightest sample wins, which favours eye white over dark outline pixels.
                if (L > bestL) { bestL = L; best = c; }
                picked++;
            }
            out[y * w + x] = best;
        }
        return out;
    }

    /** 椭圆内做均值平滑（只取椭圆内的邻居），重复 passes 遍。 */
    private static void smoothInside(int[] px, int w, int h, float cx, float cy,
                                     float rx, float ry, int radius, int passes) {
        for (int pass = 0; pass < passes; pass++) {
            // Each pass reads from a snapshot, so results within one pass do not feed into each
            // other.
            int[] src = px.clone();
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                if (!inEllipse(x, y, cx, cy, rx, ry, 0)) continue;
                long sr = 0, sg = 0, sb = 0; long n = 0;
                for (int yy = y - radius; yy <= y + radius; yy++) {
                    if (yy < 0 || yy >= h) continue;
                    for (int xx = x - radius; xx <= x + radius; xx++) {
                        if (xx < 0 || xx >= w) continue;
                        if (!inEllipse(xx, yy, cx, cy, rx, ry, 0)) continue;
                        int c = src[yy * w + xx];
                        sr += (c >> 16) & 0xFF; sg += (c >> 8) & 0xFF; sb += c & 0xFF; n++;
                    }
                }
                if (n > 0) {
                    // Output is opaque here; build applies the real alpha later through withAlpha.
                    px[y * w + x] = 0xFF000000 | ((int) (sr / n) << 16)
                            | ((int) (sg / n) << 8) | (int) (sb / n);
                }
            }
        }
    }

    /** 瞳孔掩膜：椭圆内与瞳孔色相近、且完整落在椭圆内的连通块，外扩 1px，限椭圆内。 */
    private static boolean[] pupilMask(int[] px, int w, int h, float cx, float cy,
                                       float rx, float ry, int pupCol) {
        boolean[] pm = new boolean[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            if (!inEllipse(x, y, cx, cy, rx, ry, 0)) continue;
            // Pixels within 52 (squared 2704) of the pupil colour are candidates.
            if (dist2(px[y * w + x], pupCol) <= PUPIL_TOL * PUPIL_TOL) pm[y * w + x] = true;
        }
        // 只保留整块位于缩小 2px 的椭圆内、且不少于 6 像素的 8 邻接连通块；
        // 碰到椭圆边的描线被排除
        boolean[] keep = new boolean[w * h];
        {
            // stackComp records every pixel of the current component so it can be copied into keep
            // if the component passes.
            int[] label = new int[w * h]; int[] stack = new int[w * h]; int[] stackComp = new int[w * h];
            int lab = 0;
            for (int y0 = 0; y0 < h; y0++) for (int x0 = 0; x0 < w; x0++) {
                int i0 = y0 * w + x0;
                if (!pm[i0] || label[i0] != 0) continue;
                lab++; int sp = 0, csp = 0; stack[sp++] = i0; label[i0] = lab;
                boolean ok = true;
                while (sp > 0) {
                    int i = stack[--sp]; stackComp[csp++] = i; int ix = i % w, iy = i / w;
                    // One pixel outside the ellipse shrunk by 2 px rejects the whole component,
                    // which removes outline strokes that touch the eye rim.
                    if (!inEllipse(ix, iy, cx, cy, rx - 2, ry - 2, 0)) ok = false;
                    for (int yy = iy - 1; yy <= iy + 1; yy++) {
                        if (yy < 0 || yy >= h) continue;
                        for (int xx = ix - 1; xx <= ix + 1; xx++) {
                            if (xx < 0 || xx >= w) continue;
                            int ni = yy * w + xx;
                            if (pm[ni] && label[ni] == 0) { label[ni] = lab; stack[sp++] = ni; }
                        }
                    }
                }
                // Components need at least 6 pixels to be kept.
                if (ok && csp >= 6) { for (int k = 0; k < csp; k++) keep[stackComp[k]] = true; }
            }
        }
        pm = keep;
        // 核心各方向膨胀 1（瞳孔边缘的过渡像素）
        boolean[] grown = pm.clone();
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            if (!pm[y * w + x]) continue;
            for (int yy = y - 1; yy <= y + 1; yy++) {
                if (yy < 0 || yy >= h) continue;
                for (int xx = x - 1; xx <= x + 1; xx++) {
                    if (xx < 0 || xx >= w) continue;
                    grown[yy * w + xx] = true;
                }
            }
        }
        // 限于椭圆内
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int i = y * w + x;
            // Dilation can step past the ellipse, so the result is clipped back to it.
            if (grown[i] && !inEllipse(x, y, cx, cy, rx, ry, 0)) grown[i] = false;
        }
        return grown;
    }

    private static double dist2(int a, int b) {
        // Squared RGB distance; alpha is ignored.
        int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
        int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        return dr * dr + dg * dg + db * db;
    }

    private static boolean inEllipse(float x, float y, float cx, float cy,
                                     float rx, float ry, float grow) {
        // grow widens both radii; with a non-positive radius nothing is inside, as happens when
        // pupilMask shrinks a radius of 2 or less.
        rx += grow; ry += grow;
        if (rx <= 0 || ry <= 0) return false;
        double nx = (x - cx) / rx, ny = (y - cy) / ry;
        return nx * nx + ny * ny <= 1.0;
    }

    private static int clamp255(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }
    /**
     * Replaces the alpha byte of rgb with the low 8 bits of a.
     */
    private static int withAlpha(int rgb, int a) { return ((a & 0xFF) << 24) | (rgb & 0xFFFFFF); }

    private static int quant(int c) {
        // Keeps the top 4 bits of each channel, packed as red, green, blue into a 12-bit index
        // from 0 to 4095.
        return (((c >> 16) & 0xFF) >> 4) << 8 | (((c >> 8) & 0xFF) >> 4) << 4 | ((c & 0xFF) >> 4);
    }
    private static int deQuant(int q) {
        // Restores each nibble to the top of its channel with zero low bits and opaque alpha,
        // giving the lower edge of the bin.
        return (((q >> 4) & 0xF) << 4) << 8 | (((q >> 8) & 0xF) << 4) << 16
                | ((q & 0xF) << 4) | 0xFF000000;
    }
}
