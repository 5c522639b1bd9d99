package com.pellanix.bongocat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MatteRefinerTest {
    private static final int RED = 0xFFDC1E1E, BLUE = 0xFF1E1EDC, W = 20, H = 10;

    /** Left half red subject (mask 1), right half blue background (mask 0), column 10 uncertain. */
    private static float[] mask() {
        float[] m = new float[W * H];
        for (int y = 0; y < H; y++) for (int x = 0; x < 10; x++) m[y * W + x] = 1f;
        for (int y = 0; y < H; y++) m[y * W + 10] = 0.5f;
        return m;
    }

    private static int[] photo(int edge) {
        int[] px = new int[W * H];
        for (int i = 0; i < px.length; i++) px[i] = i % W < 10 ? RED : BLUE;
        for (int y = 0; y < H; y++) px[y * W + 10] = edge;
        return px;
    }

    @Test public void uncertainBandFollowsThePhotosColours() {
        float[] subject = MatteRefiner.refine(mask(), photo(RED), W, H);
        assertEquals(1f, subject[3 * W + 10], 0.01f);
        assertEquals(1f, subject[3 * W + 2], 0f);
        assertEquals(0f, subject[3 * W + 15], 0f);
        assertEquals(0f, MatteRefiner.refine(mask(), photo(BLUE), W, H)[3 * W + 10], 0.01f);
        // 50/50 of red and blue.
        assertEquals(0.5f, MatteRefiner.refine(mask(), photo(0xFF7D1E7D), W, H)[3 * W + 10], 0.05f);
    }

    @Test public void withoutTellingColoursTheMaskStays() {
        int[] plain = new int[W * H];
        java.util.Arrays.fill(plain, RED);
        assertEquals(0.5f, MatteRefiner.refine(mask(), plain, W, H)[3 * W + 10], 0f);
        // No confident subject anywhere near.
        float[] unsure = new float[W * H];
        java.util.Arrays.fill(unsure, 0.4f);
        assertEquals(0.4f, MatteRefiner.refine(unsure, photo(RED), W, H)[3 * W + 10], 0f);
    }

    @Test public void decontaminateTakesTheNearbyBackgroundOutOfEdges() {
        int[] px = photo(0x807D1E7D);
        float[] alpha = new float[W * H];
        for (int i = 0; i < alpha.length; i++) alpha[i] = i % W < 10 ? 1f : 0f;
        for (int y = 0; y < H; y++) alpha[y * W + 10] = 0.5f;
        MatteRefiner.decontaminate(px, alpha, W, H);
        int c = px[3 * W + 10];
        assertEquals(0x80, c >>> 24);
        assertEquals(0xDC, (c >> 16) & 0xFF, 2);
        assertEquals(0x1E, c & 0xFF, 2);
        assertEquals(RED, px[3 * W + 2]);
        assertEquals(BLUE, px[3 * W + 15]);
    }
}
