package com.pellanix.bongocat;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Locale;

import org.tensorflow.lite.Interpreter;

/**
 * Self-contained TFLite segmentation (subject-matting) engine.
 *
 * Two models, loaded lazily and independently so the app keeps working when either one is
 * missing or fails:
 *
 *   • selfie_segmenter.tflite — RGB (0..1) → a per-pixel person mask.
 *   • deeplab_v3.tflite       — RGB (0..1) → per-pixel PASCAL VOC class scores.
 *
 * Detection chain in {@link #matte}: selfie first, deeplab as fallback. Each model's mask is
 * only trusted if its foreground coverage is sane, because a confidently wrong "almost
 * everything is the subject" mask must be rejected.
 */
public final class SegEngine {

    /**
     * When set, mask is row-major and sized to the source width × height. Otherwise it is null and
     * note says why.
     */
    public static final class Result {
        public float[] mask;          // soft 0..1, alpha == probability of "subject"
        public String model;          // "person" | "generic" | null
        public String note;           // failure detail
        public long costMs;

        public float coverage() {
            // A missing or empty mask has coverage 0.
            if (mask == null || mask.length == 0) return 0f;
            double s = 0;
            for (float v : mask) s += v;
            return (float) (s / mask.length);
        }
    }

    private static final String TAG = "BongoCatSeg";

    // Shipped asset directory and the local copy directory are kept separate; the local copy is
    // replaced whenever the asset size changes.
    private static final String ASSET_DIR = "models";
    private static final String CACHE_DIR = "segmodels";
    private static final String M_PERSON = "selfie_segmenter.tflite";
    private static final String M_GENERIC = "deeplab_v3.tflite";

    // Lazy, independently-tracked singletons. A model that fails to load once is not retried
    // until release() is called.
    private static Interpreter sPerson;
    private static boolean sPersonDead;
    private static Interpreter sGeneric;
    private static boolean sGenericDead;

    // PASCAL VOC 21-class indices that count as a person/animal subject (not backgrounds
    // like sofa/tv/table). deeplab emits a per-pixel class; anything subject-like counts.
    private static final boolean[] VOC_SUBJECT = new boolean[21];
    static {
        VOC_SUBJECT[3] = VOC_SUBJECT[8] = VOC_SUBJECT[10] = VOC_SUBJECT[12] = true; // bird cat cow dog
        VOC_SUBJECT[13] = VOC_SUBJECT[15] = VOC_SUBJECT[17] = true;                 // horse person sheep
    }

    private SegEngine() {}

    /** Quick check that at least one model asset ships in this build (won't load the interpreter). */
    public static boolean available(Context ctx) {
        try {
            String[] names = ctx.getAssets().list(ASSET_DIR);
            if (names == null) return false;
            boolean p = false, g = false;
            for (String n : names) {
                if (M_PERSON.equals(n)) p = true;
                else if (M_GENERIC.equals(n)) g = true;
            }
            // This checks only file names under assets/models, and either model alone is enough.
            return p || g;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Produce a soft subject mask for {@code src}. Returns a Result; {@code result.mask == null}
     * means no usable subject and {@code result.note} says why.
     */
    public static Result matte(Context ctx, Bitmap src) {
        long t0 = System.currentTimeMillis();
        Result r = new Result();
        // Below 8 px on either side, no model is run.
        if (src == null || src.getWidth() < 8 || src.getHeight() < 8) {
            r.note = "图太小"; return r;
        }

        // 1) person model first
        float[] m = runPerson(ctx, src);
        if (m != null) {
            float cov = coverage(m);
            // Coverage outside 2%..96.5% means almost nothing or almost everything was marked, so
            // the fallback model is tried.
            if (cov >= 0.020f && cov <= 0.965f) {
                r.mask = m; r.model = "person"; r.costMs = System.currentTimeMillis() - t0;
                Log.d(TAG, "person matte cov=" + fmt(cov) + " in " + r.costMs + "ms");
                return r;
            }
            Log.d(TAG, "person matte rejected: cov=" + fmt(cov));
        }

        // 2) generic model as fallback
        float[] g = runGeneric(ctx, src);
        if (g != null) {
            float cov = coverage(g);
            // The fallback accepts a slightly wider band, 1%..98.5%.
            if (cov >= 0.010f && cov <= 0.985f) {
                r.mask = g; r.model = "generic"; r.costMs = System.currentTimeMillis() - t0;
                Log.d(TAG, "generic matte cov=" + fmt(cov) + " in " + r.costMs + "ms");
                return r;
            }
            Log.d(TAG, "generic matte rejected: cov=" + fmt(cov));
        }

        r.note = "两个分割模型都没找到可信主体";
        r.costMs = System.currentTimeMillis() - t0;
        return r;
    }

    private static String fmt(float v) { return String.format(Locale.US, "%.3f", v); }

    private static float coverage(float[] m) {
        double s = 0;
        for (float v : m) s += v;
        return (float) (s / m.length);
    }

    // ----------------------------------------------------------------- per-model runners

    private static float[] runPerson(Context ctx, Bitmap src) {
        Interpreter it = person(ctx);
        if (it == null) return null;
        try {
            float[] mono = inferMono(it, src);
            if (mono == null) return null;
            // The mask is upsampled to the source size so that index y*width+x matches the bitmap
            // pixel.
            return upsample(mono, lastOutW, lastOutH, src.getWidth(), src.getHeight());
        } catch (Throwable t) {
            Log.w(TAG, "person infer failed: " + t);
            return null;
        }
    }

    private static float[] runGeneric(Context ctx, Bitmap src) {
        Interpreter it = generic(ctx);
        if (it == null) return null;
        try {
            float[] mono = inferArgmaxSubject(it, src);
            if (mono == null) return null;
            return upsample(mono, lastOutW, lastOutH, src.getWidth(), src.getHeight());
        } catch (Throwable t) {
            Log.w(TAG, "generic infer failed: " + t);
            return null;
        }
    }

    // side-channel for the scratch output width/height of the most recent infer (keeps fn shape simple)
    private static int lastOutW, lastOutH;

    /**
     * Single-output per-pixel scalar probability. Handles [1,h,w,1] and [1,h,w,k] by averaging
     * channels. Writes out the scratch size via lastOutW/H.
     */
    private static float[] inferMono(Interpreter it, Bitmap src) {
        ByteBuffer in = fillInput(it, src);
        if (in == null) return null;
        int[] os = it.getOutputTensor(0).shape();
        int oh, ow, oc;
        // The output is read as NHWC [1,h,w,c]: height at index 1, width at index 2, channels
        // last.
        oh = os[1]; ow = os[2]; oc = os[os.length - 1];
        if (oh <= 0 || ow <= 0) return null;
        // Callers read lastOutW/lastOutH right after this returns and pass them to upsample, so no
        // other inference may run in between.
        lastOutW = ow; lastOutH = oh;

        // Each float32 takes four bytes, so a 256×256×1 output needs 262,144 bytes.
        ByteBuffer out = ByteBuffer.allocateDirect(oh * ow * oc * 4).order(ByteOrder.nativeOrder());
        it.run(in, out);
        out.rewind();
        int n = oh * ow;
        float[] mono = new float[n];
        if (oc == 1) {
            // Absolute getFloat takes a byte offset, hence the *4. The buffer position is not
            // used.
            for (int i = 0; i < n; i++) mono[i] = out.getFloat(i * 4);
        } else {
            for (int i = 0; i < n; i++) {
                float sum = 0f;
                for (int c = 0; c < oc; c++) sum += out.getFloat((i * oc + c) * 4);
                mono[i] = sum / oc;
            }
        }
        return mono;
    }

    /**
     * deeplab per-pixel argmax over the VOC classes → 1.0 where the argmax class is a subject,
     * else 0. Uses raw logits (argmax invariant to softmax). Writes out size via lastOutW/H.
     */
    private static float[] inferArgmaxSubject(Interpreter it, Bitmap src) {
        ByteBuffer in = fillInput(it, src);
        if (in == null) return null;
        int[] os = it.getOutputTensor(0).shape();
        int oh = os[1], ow = os[2], oc = os[os.length - 1];
        // A single-channel output cannot be argmaxed into classes, so it is refused.
        if (oh <= 0 || ow <= 0 || oc <= 1) return null;
        lastOutW = ow; lastOutH = oh;

        ByteBuffer out = ByteBuffer.allocateDirect(oh * ow * oc * 4).order(ByteOrder.nativeOrder());
        it.run(in, out);
        out.rewind();
        int n = oh * ow;
        float[] mono = new float[n];
        for (int i = 0; i < n; i++) {
            int best = 0;
            float bestV = Float.NEGATIVE_INFINITY;
            for (int c = 0; c < oc; c++) {
                float v = out.getFloat((i * oc + c) * 4);
                if (v > bestV) { bestV = v; best = c; }
            }
            // Class indices beyond the 21 VOC entries count as background.
            mono[i] = (best < VOC_SUBJECT.length && VOC_SUBJECT[best]) ? 1f : 0f;
        }
        return mono;
    }

    /** Fill input tensor from src, resized to the model's native input, RGB scaled 0..1. */
    private static ByteBuffer fillInput(Interpreter it, Bitmap src) {
        int[] is = it.getInputTensor(0).shape();
        // The input is read as [1,h,w,3], with width at index 2 and height at index 1.
        int iw = is[2], ih = is[1];
        if (iw <= 0 || ih <= 0) return null;
        Bitmap scaled = Bitmap.createScaledBitmap(src, iw, ih, true);
        int[] px = new int[iw * ih];
        scaled.getPixels(px, 0, iw, 0, 0, iw, ih);
        // createScaledBitmap may return src itself when the size already matches, and the caller's
        // bitmap must not be recycled.
        if (scaled != src) scaled.recycle();
        ByteBuffer in = ByteBuffer.allocateDirect(iw * ih * 3 * 4).order(ByteOrder.nativeOrder());
        in.rewind();
        for (int v : px) {
            // Alpha is dropped from the packed ARGB int, and R, G, B are written in that order as
            // float32 values in 0..1.
            in.putFloat(((v >> 16) & 0xFF) / 255f);
            in.putFloat(((v >> 8) & 0xFF) / 255f);
            in.putFloat((v & 0xFF) / 255f);
        }
        in.rewind();
        return in;
    }

    /** Bilinear resize of a sw×sh mask to dw×dh. */
    private static float[] upsample(float[] s, int sw, int sh, int dw, int dh) {
        float[] d = new float[dw * dh];
        if (sw == dw && sh == dh) {
            // Equal sizes still return a new array, so the result never shares the model's buffer.
            System.arraycopy(s, 0, d, 0, s.length);
            return d;
        }
        float scaleX = (float) sw / dw, scaleY = (float) sh / dh;
        for (int y = 0; y < dh; y++) {
            // Pixel centers are aligned. Upscaling 256 to 512 gives sx=-0.25 for x=0, which is
            // clamped to x0=0 with wx=0, and sx=0.25 for x=1.
            float sy = (y + 0.5f) * scaleY - 0.5f;
            int y0 = (int) Math.floor(sy); float wy = sy - y0;
            int y1 = y0 + 1;
            if (y0 < 0) { y0 = 0; wy = 0f; }
            // The right and bottom neighbours are clamped to the last column and row, so edge
            // pixels repeat instead of reading past the array.
            if (y1 > sh - 1) y1 = sh - 1;
            for (int x = 0; x < dw; x++) {
                float sx = (x + 0.5f) * scaleX - 0.5f;
                int x0 = (int) Math.floor(sx); float wx = sx - x0;
                int x1 = x0 + 1;
                if (x0 < 0) { x0 = 0; wx = 0f; }
                if (x1 > sw - 1) x1 = sw - 1;
                float top = s[y0 * sw + x0] * (1 - wx) + s[y0 * sw + x1] * wx;
                float bottom = s[y1 * sw + x0] * (1 - wx) + s[y1 * sw + x1] * wx;
                d[y * dw + x] = top * (1 - wy) + bottom * wy;
            }
        }
        return d;
    }

    // ----------------------------------------------------------------- lazy load

    private static synchronized Interpreter person(Context ctx) {
        // This is synchronized with release(), so at most one load per model runs and release
        // cannot interleave with it.
        if (sPerson == null && !sPersonDead) {
            sPerson = load(ctx, M_PERSON);
            // A failed load marks the model dead, so later calls return null at once instead of
            // repeating the copy and mmap.
            sPersonDead = sPerson == null;
        }
        return sPerson;
    }

    private static synchronized Interpreter generic(Context ctx) {
        if (sGeneric == null && !sGenericDead) {
            sGeneric = load(ctx, M_GENERIC);
            sGenericDead = sGeneric == null;
        }
        return sGeneric;
    }

    /** Copy {@code name} from assets to filesDir then mmap it. */
    private static Interpreter load(Context ctx, String name) {
        try {
            File f = ensureModel(ctx, name);
            if (f == null) return null;
            MappedByteBuffer buf;
            // Read-only mapping of the local copy avoids copying the model through the Java heap.
            RandomAccessFile ram = new RandomAccessFile(f, "r");
            try {
                // The mapping stays valid after the file is closed, so the interpreter can keep
                // using buf.
                buf = ram.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, ram.length());
            } finally {
                ram.close();
            }
            Interpreter.Options opt = new Interpreter.Options();
            int cores = Math.max(2, Runtime.getRuntime().availableProcessors());
            // The thread count is always between 2 and 4: one core still gets 2, and eight cores
            // get 4.
            opt.setNumThreads(Math.min(4, cores));
            Interpreter it = new Interpreter(buf, opt);
            Log.d(TAG, "loaded " + name + " in=" + Arrays.toString(it.getInputTensor(0).shape())
                    + " out=" + Arrays.toString(it.getOutputTensor(0).shape()));
            return it;
        } catch (Throwable t) {
            Log.w(TAG, "load " + name + " failed: " + t);
            return null;
        }
    }

    /**
     * Ensure the local model matches the asset. Comparing length is a cheap guard against a
     * stale or truncated local copy, avoiding a full digest comparison.
     */
    private static File ensureModel(Context ctx, String name) {
        File dir = new File(ctx.getFilesDir(), CACHE_DIR);
        // A failed mkdirs is only logged. The copy below then fails, and the existing-copy
        // fallback applies.
        if (!dir.exists() && !dir.mkdirs()) Log.w(TAG, "mkdirs failed: " + dir);
        File dst = new File(dir, name);
        File tmp = new File(dir, name + ".sync");
        // The asset is copied to a .sync file first, so a partly written copy never replaces a
        // working model.
        if (!copyAsset(ctx, ASSET_DIR + "/" + name, tmp)) {
            // A failed copy should not break the feature when a previous complete copy exists.
            return dst.exists() && dst.length() > 0 ? dst : null;
        }
        // Equal length counts as unchanged: the fresh copy is discarded and the existing file is
        // kept.
        if (dst.exists() && dst.length() == tmp.length()) {
            if (!tmp.delete()) Log.w(TAG, "stale tmp not removed: " + tmp);
            return dst;
        }
        Log.d(TAG, "model changed on disk -> refresh " + name
                + " old=" + dst.length() + " new=" + tmp.length());
        if (dst.exists() && !dst.delete()) {
            Log.w(TAG, "cannot delete stale model: " + dst);
        }
        if (tmp.renameTo(dst)) return dst;
        // Rename failed: use the freshly copied temporary file instead.
        return tmp;
    }

    private static boolean copyAsset(Context ctx, String assetPath, File dst) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = ctx.getAssets().open(assetPath);
            fos = new FileOutputStream(dst);
            // The asset is copied in 64 KB chunks until read() reports the end of the stream.
            byte[] buf = new byte[65536];
            int n;
            while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
            fos.flush();
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "copy " + assetPath + " failed: " + t);
            return false;
        } finally {
            if (is != null) try { is.close(); } catch (Exception e) { /* ignore */ }
            if (fos != null) try { fos.close(); } catch (Exception e) { /* ignore */ }
        }
    }

    /** Release both interpreters to free native memory; models may be loaded again afterwards. */
    public static synchronized void release() {
        try { if (sPerson != null) sPerson.close(); } catch (Throwable t) { /* ignore */ }
        try { if (sGeneric != null) sGeneric.close(); } catch (Throwable t) { /* ignore */ }
        sPerson = null; sGeneric = null;
        // Clearing the dead flags lets a model that failed earlier be loaded again on its next
        // use.
        sPersonDead = false; sGenericDead = false;
    }
}
