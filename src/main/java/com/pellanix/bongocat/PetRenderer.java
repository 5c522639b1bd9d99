/*
 * Runs and draws the pet's visual effects: a particle system, a speech bubble and worn props. The
 * caller passes a ParticleSystem to update once per frame with the active effect mode and the
 * elapsed seconds, then passes the same system to draw. update moves and expires the existing
 * particles first, then emits new ones at a per-mode rate, or in timed bursts for fireworks. draw,
 * drawBubble and drawProp all build their shapes in one static Path and a few static Paints, so
 * each call resets that Path before using it.
 */
package com.pellanix.bongocat;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Random;

/**
 * 宠物特效渲染：
 * 文字(z/Z/!/?/.../音符)、爱心、星星、雨、雪、气泡、火花、泪滴、火焰、冰粒、闪电 等
 * 粒子的发射与绘制，以及文字泡泡和道具的绘制。
 */
public final class PetRenderer {
    private PetRenderer() {}

    /**
     * One live effect element. life counts up in seconds from 0, and the particle is removed once
     * life reaches maxLife. rot is in degrees, and vrot is in degrees per second.
     */
    public static class Particle {
        int type;
        float x, y, vx, vy, life, maxLife, size, rot, vrot;
        String text;
        int color;
    }

    public static class ParticleSystem {
        /**
         * Holds the live particles in creation order; update removes them and draw iterates over
         * them.
         */
        final ArrayList<Particle> list = new ArrayList<>();
        /**
         * emitAccum holds the pending fraction of a particle. burstAccum holds the seconds since
         * the last FX_FIREWORKS burst.
         */
        float emitAccum = 0f;
        float burstAccum = 0f;
    }

    /**
     * Each pet or view keeps its own system; the static renderer holds no per-system state.
     */
    public static ParticleSystem newSystem() { return new ParticleSystem(); }

    /**
     * Shared by emission, burst colours and the bolt jitter in draw.
     */
    private static final Random RND = new Random();
    // 类型枚举值（私有，仅渲染器内部）
    private static final int P_TEXT = 0, P_STAR = 1, P_HEART = 2, P_SNOW = 3, P_RAIN = 4, P_BUBBLE = 5,
            P_SPARK = 6, P_TEAR = 7, P_FIRE = 8, P_ICE = 9, P_BOLT = 10;

    // 每帧更新+发射
    public static void update(ParticleSystem sys, int mode, float dt, float cx, float cy, float headTopY,
                              float rangeW, float rangeH, float scale) {
        // Every position, velocity and size below is multiplied by scale, so the effect keeps its
        // proportions at any pet size.
        if (sys == null) return;
        // 推进现有粒子
        for (int i = sys.list.size() - 1; i >= 0; i--) {
            Particle p = sys.list.get(i);
            p.life += dt;
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            p.rot += p.vrot * dt;
            // 简单重力/风
            if (p.type == P_TEAR) p.vy += 160f * scale * dt;
            else if (p.type == P_FIRE) { p.vy -= 30f * scale * dt; p.vx *= (1f - 0.015f); }
            else if (p.type == P_RAIN) p.vy = 330f * scale;
            else if (p.type == P_SNOW || p.type == P_ICE) {
                p.vy = 55f * scale;
                // Horizontal sway of up to 8·scale px/s. Adding rot to the phase offsets each
                // flake, because each one gets its own random vrot.
                p.x += (float) Math.sin((p.life + p.rot) * 3f) * 8f * scale * dt;
            }
            // Expiry is checked after moving, so a particle is updated for at least one frame
            // before it can be removed.
            if (p.life >= p.maxLife) { sys.list.remove(i); }
        }
        // 发射
        if (mode == PetEvents.FX_NONE) { sys.emitAccum = 0; return; }
        float rate = emitRate(mode);
        // Accumulates fractional particles. With FX_ZZZ at 0.9/s and dt = 1/60, each frame adds
        // 0.015, so one "z" appears about every 67 frames, or 1.1 s.
        sys.emitAccum += rate * dt;
        int guard = 0;
        // At most 40 particles per call. After a long dt, for example 5 s of rain at 14/s giving
        // 70, the remaining 30 stay in emitAccum and come out on later frames.
        while (sys.emitAccum >= 1f && guard++ < 40) {
            sys.emitAccum -= 1f;
            emitOne(sys, mode, cx, cy, headTopY, rangeW, rangeH, scale);
        }
        // FX_FIREWORKS：额外定时爆出一簇小烟花
        if (mode == PetEvents.FX_FIREWORKS) {
            sys.burstAccum += dt;
            // Fires once the timer passes 0.55 s. At 60 fps that is on the 34th frame, about 0.567
            // s, and the timer then restarts from 0 instead of carrying the overshoot.
            if (sys.burstAccum > 0.55f) {
                sys.burstAccum = 0;
                // The burst centre is placed randomly within ±rangeW/4 of cx, slightly above the
                // head.
                burstFirework(sys, cx + (RND.nextFloat() - 0.5f) * rangeW * 0.5f,
                        headTopY - 12f * scale, scale);
            }
        }
    }

    /**
     * Returns the emission rate in particles per second. FX_FIREWORKS and unknown modes return 0,
     * so emitOne is never reached for them; FX_FIREWORKS produces particles only through
     * burstFirework.
     */
    private static float emitRate(int m) {
        switch (m) {
            case PetEvents.FX_ZZZ: case PetEvents.FX_SLEEP_Z: return 0.9f;   // z / Z 文字
            case PetEvents.FX_EXCLAIM: return 1.6f;           // "!"
            case PetEvents.FX_QUESTION: case PetEvents.FX_DOTS: return 0.9f;   // "?" / "..."
            case PetEvents.FX_HEARTS: case PetEvents.FX_STARS: case PetEvents.FX_SPIN_STARS: return 2.6f;   // 爱心 / 星星
            case PetEvents.FX_MUSIC: return 2.2f;           // 音符
            case PetEvents.FX_RAIN: return 14f;            // 雨
            case PetEvents.FX_SNOW: return 7f;            // 雪
            case PetEvents.FX_SPARK: return 3.2f;          // 火花
            case PetEvents.FX_BUBBLES: return 3.4f;          // 气泡
            case PetEvents.FX_LIGHTNING: return 1.1f;          // 闪电
            case PetEvents.FX_FLAME: return 7f;            // 火焰
            case PetEvents.FX_ICE: return 2.4f;         // 冰粒
            case PetEvents.FX_TEARS: case PetEvents.FX_SWEAT: return 2.2f; // 泪滴
            default: return 0f;
        }
    }

    /**
     * Spawns one particle for mode m. top is the head's top y, rw is the width used for falling
     * weather, and s is the scale. Text and shape speeds are passed as positive numbers; addText
     * negates its speed so text rises, while addShape uses vy as given.
     */
    private static void emitOne(ParticleSystem sys, int m, float cx, float cy, float top, float rw, float rh, float s) {
        switch (m) {
            case PetEvents.FX_ZZZ: { // z 文字
                // A random "z" or "zz" rises 32·s px/s from the right of the head and lives 2 s.
                String t = RND.nextBoolean() ? "z" : "zz";
                addText(sys, t, cx + 52f * s, top + 6f * s, 32f * s, 2.0f, 15f * s); break;
            }
            case PetEvents.FX_SLEEP_Z: { addText(sys, "Z", cx + 56f * s, top + 2f * s, 38f * s, 2.4f, 20f * s); break; }
            case PetEvents.FX_EXCLAIM: { addText(sys, "!", cx + 58f * s, top + 4f * s, 42f * s, 1.8f, 19f * s); break; }
            case PetEvents.FX_QUESTION: { addText(sys, "?", cx + 56f * s, top + 2f * s, 36f * s, 2.2f, 19f * s); break; }
            case PetEvents.FX_DOTS: { addText(sys, "...", cx + 52f * s, top + 10f * s, 26f * s, 2.4f, 14f * s); break; }
            case PetEvents.FX_HEARTS: { // 爱心飘落
                // Spawn x is spread over ±60·s around cx. The positive vy makes hearts drift
                // downward from near the head top.
                addShape(sys, P_HEART, cx + (RND.nextFloat() - 0.5f) * 120f * s, top + 14f * s, 52f * s, 1.6f, 17f * s, 0xFFFF6B9A); break;
            }
            case PetEvents.FX_STARS: case PetEvents.FX_SPIN_STARS: { // 星星飘落
                addShape(sys, P_STAR, cx + (RND.nextFloat() - 0.5f) * 140f * s, top + 12f * s, 48f * s, 1.7f, 19f * s, 0xFFFFC107); break;
            }
            case PetEvents.FX_MUSIC: { // 音符上飘
                addText(sys, RND.nextBoolean() ? "♪" : "♫", cx + 54f * s, top + 8f * s, 34f * s, 1.7f, 18f * s);
                break;
            }
            case PetEvents.FX_RAIN: { // 雨滴从顶部落下
                // Drops start 10·s above the top of the range at a random x in [0, rw). With a 1 s
                // life at 330·s px/s, each drop covers 330·s px.
                addShape(sys, P_RAIN, RND.nextFloat() * rw, -10f * s, 330f * s, 1.0f, 12f * s, 0xFF64B5F6); break;
            }
            case PetEvents.FX_SNOW: { // 雪花从顶部飘落
                // The long 5.5 s life at 55·s px/s lets a flake fall about 300·s px before it
                // expires.
                addShape(sys, P_SNOW, RND.nextFloat() * rw, -8f * s, 55f * s, 5.5f, 11f * s, 0xFFB3E5FC);
                break;
            }
            case PetEvents.FX_FIREWORKS: { break; } // 由 burstAccum 处理
            case PetEvents.FX_SPARK: { // 身体周围的火花
                // Sparks appear anywhere in a 150·s by 70·s box around the body centre, have no
                // velocity and last 0.6 s.
                addShape(sys, P_SPARK, cx + (RND.nextFloat() - 0.5f) * 150f * s,
                        cy + (RND.nextFloat() - 0.5f) * 70f * s, 0, 0.6f, 8f * s, 0xFFFFF176); break;
            }
            // The colour carries alpha 0x66, so a fully opaque bubble is drawn at 102/255.
            case PetEvents.FX_BUBBLES: { addShape(sys, P_BUBBLE, cx + (RND.nextFloat() - 0.5f) * 110f * s, cy + 36f * s, 56f * s, 2.6f, 14f * s, 0x66B3E5FC); break; }
            case PetEvents.FX_LIGHTNING: { // 闪电
                // A bolt starts 26·s above the head with no motion and lives only 0.3 s, a quick
                // flash.
                addShape(sys, P_BOLT, cx + (RND.nextFloat() - 0.5f) * 120f * s, top - 26f * s, 0, 0.3f, 5f * s, 0xFFFFEB3B); break;
            }
            // A negative vy makes the flame rise from below the body centre; update then adds more
            // upward acceleration.
            case PetEvents.FX_FLAME: { addShape(sys, P_FIRE, cx + (RND.nextFloat() - 0.5f) * 110f * s, cy + 30f * s, -45f * s, 0.9f, 16f * s, 0xFFFF7043); break; }
            case PetEvents.FX_ICE: { // 冰粒从顶部飘落
                addShape(sys, P_ICE, RND.nextFloat() * rw, -6f * s, 55f * s, 4.5f, 9f * s, 0xFFB3E5FC); break;
            }
            // Each tear picks the left or right side at ±27·s, starts at rest and then falls under
            // the tear gravity in update.
            case PetEvents.FX_TEARS: { addShape(sys, P_TEAR, cx + (RND.nextBoolean() ? 27f * s : -27f * s), top + 74f * s, 0, 1.1f, 8f * s, 0xFF4FC3F7); break; }
            // Sweat reuses the tear type with a lighter colour, spawned at a fixed spot right of
            // the head.
            case PetEvents.FX_SWEAT: { addShape(sys, P_TEAR, cx + 58f * s, top + 28f * s, 0, 1.3f, 8f * s, 0xFF81D4FA); break; }
            default: break;
        }
    }

    /**
     * Spreads 12 sparks evenly at 30° steps. Each one leaves the centre at 110·s px/s and shares
     * one colour, making a ring that expands and fades over 0.85 s.
     */
    private static void burstFirework(ParticleSystem sys, float cx, float cy, float s) {
        int col = pickColor();
        int n = 12;
        for (int i = 0; i < n; i++) {
            double a = (Math.PI * 2) * i / n;
            Particle p = new Particle();
            p.type = P_SPARK; p.x = cx; p.y = cy;
            p.vx = (float) Math.cos(a) * 110f * s; p.vy = (float) Math.sin(a) * 110f * s;
            p.maxLife = 0.85f; p.size = 7f * s; p.color = col;
            sys.list.add(p);
        }
    }

    private static void addText(ParticleSystem sys, String t, float x, float y, float speed, float life, float size) {
        Particle p = new Particle();
        p.type = P_TEXT; p.x = x; p.y = y;
        p.vx = 0; p.vy = -speed; p.maxLife = life; p.size = size; p.text = t;
        // Gives the text a random tilt within ±8°. vrot stays 0, so the tilt does not change over
        // time.
        p.rot = (RND.nextFloat() - 0.5f) * 16f;
        sys.list.add(p);
    }

    private static void addShape(ParticleSystem sys, int type, float x, float y, float vy, float life, float size, int color) {
        Particle p = new Particle();
        p.type = type; p.x = x; p.y = y; p.vx = 0; p.vy = vy;
        // A random spin within ±45°/s; draw uses it to turn stars and snowflakes.
        p.maxLife = life; p.size = size; p.color = color; p.vrot = (RND.nextFloat() - 0.5f) * 90f;
        sys.list.add(p);
    }

    private static int pickColor() {
        int[] pal = {0xFFFF6B9A, 0xFFFFC107, 0xFF4FC3F7, 0xFF81C784, 0xFFBA68C8};
        // Picks one of the five palette colours with equal chance on each burst.
        return pal[RND.nextInt(pal.length)];
    }

    // ---------------- 绘制 ----------------
    private static final Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Path sPath = new Path();

    public static void draw(Canvas c, ParticleSystem sys, float s) {
        if (sys == null || sys.list.isEmpty()) return;
        for (Particle p : sys.list) {
            // Opacity falls linearly with age. For example, at life 0.5 of maxLife 2.0, alpha is
            // 0.75 and a is 191. The clamp keeps a in 0..255 when life has passed maxLife.
            float alpha = 1f - (p.life / p.maxLife);
            if (alpha < 0) alpha = 0; else if (alpha > 1f) alpha = 1f;
            int a = (int) (alpha * 255);
            switch (p.type) {
                case P_TEXT: {
                    sPaint.setColor(0xFF455A64);
                    sPaint.setAlpha(a);
                    sPaint.setTextSize(p.size);
                    sPaint.setStyle(Paint.Style.FILL);
                    sPaint.setTextAlign(Paint.Align.CENTER);
                    // Fake bold and centre alignment are switched off again after drawing, so no
                    // text settings carry into the other particle cases on the shared paint.
                    sPaint.setFakeBoldText(true);
                    c.drawText(p.text, p.x, p.y, sPaint);
                    sPaint.setFakeBoldText(false);
                    sPaint.setTextAlign(Paint.Align.LEFT);
                    break;
                }
                case P_STAR: {
                    sPaint.setColor(p.color);
                    // Fades the colour's own alpha too. For a 0x66 colour at a = 128, the result
                    // is 102·128/255 = 51.
                    sPaint.setAlpha(a * Color.alpha(p.color) / 255);
                    sPaint.setStyle(Paint.Style.FILL);
                    // The size shrinks with the fade from full size at birth to 60% at expiry;
                    // hearts and bubbles use the same factor.
                    drawStarPath(c, p.x, p.y, p.size * (0.6f + 0.4f * alpha), p.rot);
                    break;
                }
                case P_HEART: {
                    sPaint.setColor(p.color);
                    sPaint.setAlpha(a * Color.alpha(p.color) / 255);
                    sPaint.setStyle(Paint.Style.FILL);
                    drawHeartPath(c, p.x, p.y, p.size * (0.6f + 0.4f * alpha));
                    break;
                }
                case P_SNOW: {
                    sPaint.setColor(p.color);
                    sPaint.setAlpha(a * Color.alpha(p.color) / 255);
                    sPaint.setStyle(Paint.Style.STROKE);
                    sPaint.setStrokeWidth(1.4f * s);
                    float r = p.size / 2f;
                    // Three lines through the centre, 60° apart, form a six-armed flake spanning
                    // size. p.rot turns it as it falls.
                    for (int k = 0; k < 3; k++) {
                        double ang = Math.toRadians(p.rot + k * 60);
                        c.drawLine(p.x - (float) Math.cos(ang) * r, p.y - (float) Math.sin(ang) * r,
                                p.x + (float) Math.cos(ang) * r, p.y + (float) Math.sin(ang) * r, sPaint);
                    }
                    break;
                }
                case P_RAIN: {
                    sPaint.setColor(p.color);
                    sPaint.setAlpha(a * Color.alpha(p.color) / 255);
                    sPaint.setStrokeWidth(1.6f * s);
                    c.drawLine(p.x, p.y, p.x, p.y + p.size, sPaint);
                    break;
                }
                case P_BUBBLE: {
                    sPaint.setColor(p.color);
                    sPaint.setAlpha(a * Color.alpha(p.color) / 255);
                    sPaint.setStyle(Paint.Style.STROKE);
                    sPaint.setStrokeWidth(1.6f * s);
                    c.drawCircle(p.x, p.y, p.size * (0.6f + 0.4f * alpha), sPaint);
                    break;
                }
                case P_SPARK: {
                    sPaint.setColor(p.color);
                    sPaint.setAlpha(a * Color.alpha(p.color) / 255);
                    sPaint.setStyle(Paint.Style.FILL);
                    // The radius starts at size/2 and shrinks with alpha, but never below 1 px, so
                    // a spark stays visible until it is removed.
                    c.drawCircle(p.x, p.y, Math.max(1f, p.size * 0.5f * alpha), sPaint);
                    break;
                }
                case P_TEAR: {
                    sPaint.setColor(p.color);
                    sPaint.setAlpha(a * Color.alpha(p.color) / 255);
                    sPaint.setStyle(Paint.Style.FILL);
                    c.drawCircle(p.x, p.y, p.size * 0.45f, sPaint);
                    break;
                }
                case P_FIRE: {
                    sPaint.setColor(p.color);
                    sPaint.setAlpha(a * Color.alpha(p.color) / 255);
                    sPaint.setStyle(Paint.Style.FILL);
                    // The radius goes from 0.525·size at birth to 0.175·size at the end, so each
                    // flame puff shrinks as it rises.
                    float rr = p.size * 0.35f * (0.5f + alpha);
                    c.drawCircle(p.x, p.y, rr, sPaint);
                    break;
                }
                case P_ICE: {
                    sPaint.setColor(p.color);
                    sPaint.setAlpha(a * Color.alpha(p.color) / 255);
                    sPaint.setStyle(Paint.Style.FILL);
                    c.drawRoundRect(new RectF(p.x - p.size / 2, p.y - p.size / 2, p.x + p.size / 2, p.y + p.size / 2),
                            2f * s, 2f * s, sPaint);
                    break;
                }
                case P_BOLT: {
                    sPaint.setColor(p.color);
                    sPaint.setAlpha(a * Color.alpha(p.color) / 255);
                    sPaint.setStyle(Paint.Style.STROKE);
                    sPaint.setStrokeWidth(2.6f * s);
                    sPath.reset();
                    sPath.moveTo(p.x, p.y);
                    float cx = p.x, cy = p.y;
                    // Six downward segments of 9·s each, with x jittered ±4.5·s per step, give a
                    // 54·s-tall zigzag. It is re-randomised on every draw, so the bolt flickers
                    // from frame to frame.
                    for (int k = 0; k < 6; k++) { cx += (RND.nextFloat() - 0.5f) * 9f * s; cy += 9f * s; sPath.lineTo(cx, cy); }
                    c.drawPath(sPath, sPaint);
                    break;
                }
            }
        }
        // Returns the shared paint to full opacity after the last particle.
        sPaint.setAlpha(255);
    }

    /**
     * Builds a five-pointed star from 10 vertices at 36° steps. They alternate between the outer
     * radius d/2 and an inner radius of 45% of it, starting at -90° so the first point faces
     * straight up before rot is applied.
     */
    private static void drawStarPath(Canvas c, float cx, float cy, float d, float rot) {
        sPath.reset();
        float outer = d / 2f, inner = outer * 0.45f;
        for (int i = 0; i < 10; i++) {
            double ang = Math.toRadians(-90 + rot + i * 36);
            float rr = (i % 2 == 0) ? outer : inner;
            float px = cx + (float) Math.cos(ang) * rr, py = cy + (float) Math.sin(ang) * rr;
            if (i == 0) sPath.moveTo(px, py); else sPath.lineTo(px, py);
        }
        sPath.close(); c.drawPath(sPath, sPaint);
    }

    /**
     * Traces a heart from the bottom tip at cy + 0.85r. The left and right cubic lobes rise to
     * about 1.3r above the centre and meet in the notch at cy - 0.35r.
     */
    private static void drawHeartPath(Canvas c, float cx, float cy, float d) {
        sPath.reset();
        float r = d / 2f;
        sPath.moveTo(cx, cy + r * 0.85f);
        sPath.cubicTo(cx - r * 1.6f, cy - r * 0.4f, cx - r * 0.5f, cy - r * 1.3f, cx, cy - r * 0.35f);
        sPath.cubicTo(cx + r * 0.5f, cy - r * 1.3f, cx + r * 1.6f, cy - r * 0.4f, cx, cy + r * 0.85f);
        sPath.close(); c.drawPath(sPath, sPaint);
    }

    // ---------------- 文字泡泡 ----------------
    private static final Paint sBubbleFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint sBubbleStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint sBubbleText = new Paint(Paint.ANTI_ALIAS_FLAG);
    static {
        sBubbleFill.setColor(0xFFFFFFFF); sBubbleFill.setStyle(Paint.Style.FILL);
        sBubbleStroke.setColor(0xFF1A1A1A); sBubbleStroke.setStyle(Paint.Style.STROKE);
        sBubbleStroke.setStrokeJoin(Paint.Join.ROUND);
        sBubbleText.setColor(0xFF1A1A1A); sBubbleText.setTextAlign(Paint.Align.CENTER);
    }

    public static void drawBubble(Canvas c, float cx, float bottomY, String text, float s) {
        // A null or empty text draws nothing, not even an empty bubble.
        if (text == null || text.isEmpty()) return;
        sBubbleStroke.setStrokeWidth(2.4f * s);
        sBubbleText.setTextSize(17f * s);
        float padH = 9f * s, padV = 7f * s;
        float tw = sBubbleText.measureText(text);
        // The width is at least 30·s and otherwise fits the text plus padding; the height is fixed
        // at 34·s. At s = 1 with 40 px of text, the box is 58 by 34, with its bottom edge on
        // bottomY.
        float w = Math.max(30f * s, tw + padH * 2), h = 20f * s + padV * 2;
        RectF box = new RectF(cx - w / 2, bottomY - h, cx + w / 2, bottomY);
        float r = 11f * s;
        // Fill first and outline second, so the outline stays visible on top of the white fill.
        c.drawRoundRect(box, r, r, sBubbleFill); c.drawRoundRect(box, r, r, sBubbleStroke);
        // 小尾巴
        sPath.reset();
        // The tail is a small triangle hanging from the bottom edge down to bottomY + padV. Its
        // top starts 1·s above that edge so the fill covers the box's outline where they meet.
        sPath.moveTo(cx - 5f * s, bottomY - 1f * s); sPath.lineTo(cx + 1f * s, bottomY + padV);
        sPath.lineTo(cx + padV, bottomY - 1f * s); sPath.close();
        c.drawPath(sPath, sBubbleFill); c.drawPath(sPath, sBubbleStroke);
        // The baseline is placed 6·s below the box centre so the 17·s-high text looks vertically
        // centred.
        c.drawText(text, cx, box.centerY() + 6f * s, sBubbleText);
    }

    // ---------------- 道具绘制 ----------------
    private static final Paint sPropFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint sPropStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Draws prop pid anchored on the body. cx is the centre, baseY is the reference line the
     * glasses and headphones sit on, and baseY - bodyH is the head top where the hats sit. now
     * drives only the balloon's bob.
     */
    public static void drawProp(Canvas c, int pid, float cx, float baseY, float bodyH, float bodyW, float s, long now) {
        // Resets the default stroke width each call; the cases that change it put 3·s back before
        // returning.
        sPropStroke.setStrokeWidth(3f * s);
        switch (pid) {
            case PetEvents.PROP_SUNGLASSES: { // 两片圆角块 + 中间连接条
                float by = baseY - 4f * s;
                sPropFill.setColor(0xFF212121);
                // Two 34·s-wide lenses sit at ±10..44·s from cx, joined by a thin 20·s bridge
                // between them.
                c.drawRoundRect(new RectF(cx - 44f * s, by - 9f * s, cx - 10f * s, by + 9f * s), 5f*s, 5f*s, sPropFill);
                c.drawRoundRect(new RectF(cx + 10f * s, by - 9f * s, cx + 44f * s, by + 9f * s), 5f*s, 5f*s, sPropFill);
                c.drawRect(cx - 10f * s, by - 2.4f * s, cx + 10f * s, by + 2.4f * s, sPropFill);
                break;
            }
            case PetEvents.PROP_CROWN: { // 锯齿顶（带描边）
                float gy = baseY - bodyH + 4f * s;
                // The crown spans ±0.62·bodyW, so it is 1.24 times the body width. Its outer peaks
                // reach 22·s above the base, the centre peak 26·s, and the dips between them 8·s.
                float w = bodyW * 0.62f;
                sPropFill.setColor(0xFFFFC107);
                sPath.reset();
                sPath.moveTo(cx - w, gy); sPath.lineTo(cx - w*0.55f, gy - 22f*s); sPath.lineTo(cx - w*0.18f, gy - 8f*s);
                sPath.lineTo(cx, gy - 26f*s); sPath.lineTo(cx + w*0.18f, gy - 8f*s); sPath.lineTo(cx + w*0.55f, gy - 22f*s);
                sPath.lineTo(cx + w, gy); sPath.close();
                c.drawPath(sPath, sPropFill); c.drawPath(sPath, sPropStroke);
                break;
            }
            case PetEvents.PROP_HAT: { // 叠放的矩形块
                float fy = baseY - bodyH + 6f * s;
                sPropFill.setColor(0xFF37474F);
                // A 68·s-wide crown, a 96·s-wide brim at its base, and a band drawn across the
                // crown.
                c.drawRect(cx - 34f * s, fy - 30f * s, cx + 34f * s, fy - 2f * s, sPropFill);
                c.drawRect(cx - 48f * s, fy - 6f * s, cx + 48f * s, fy + 2f * s, sPropFill);
                c.drawRect(cx - 34f * s, fy - 14f * s, cx + 34f * s, fy - 7f * s, sPropFill);
                break;
            }
            case PetEvents.PROP_UMBRELLA: { // 伞面 + 伞柄
                float ty = baseY - bodyH - 26f * s;
                sPropFill.setColor(0xFFEF5350);
                sPath.reset();
                // The canopy is a quadratic dome 96·s wide. The handle hangs 42·s down from its
                // rim at cx.
                sPath.moveTo(cx - 48f * s, ty); sPath.quadTo(cx, ty - 30f * s, cx + 48f * s, ty); sPath.close();
                c.drawPath(sPath, sPropFill); c.drawPath(sPath, sPropStroke);
                sPropStroke.setStrokeWidth(2.6f * s);
                c.drawLine(cx, ty, cx, ty + 42f * s, sPropStroke);
                sPropStroke.setStrokeWidth(3f * s);
                break;
            }
            case PetEvents.PROP_HEADPHONES: { // 两侧圆角块 + 顶部弧线
                float py = baseY - 4f * s;
                sPropFill.setColor(0xFF5D4037);
                c.drawRoundRect(new RectF(cx - 76f*s, py - 16f*s, cx - 54f*s, py + 16f*s), 7f*s, 7f*s, sPropFill);
                c.drawRoundRect(new RectF(cx + 54f*s, py - 16f*s, cx + 76f*s, py + 16f*s), 7f*s, 7f*s, sPropFill);
                sPropStroke.setStrokeWidth(4f * s);
                // The oval is 144·s wide. Starting at 200° and sweeping 140° to 340°, the arc
                // passes over the top at 270°, because y grows downward on the canvas, and joins
                // the two ear cups.
                c.drawArc(new RectF(cx - 72f*s, baseY - 78f*s, cx + 72f*s, baseY + 26f*s), 200f, 140f, false, sPropStroke);
                sPropStroke.setStrokeWidth(3f * s);
                break;
            }
            case PetEvents.PROP_BALLOON: { // 气球（随时间上下浮动）
                // The balloon bobs ±3·s around its rest position, completing one cycle every
                // 2π·320 ≈ 2011 units of now.
                float bob = (float) Math.sin(now / 320.0) * 3f * s;
                float top = baseY - bodyH;
                float ly = top - 38f * s + bob;
                sPropFill.setColor(0xFFEC407A);
                c.drawOval(new RectF(cx + 40f * s, ly - 16f * s, cx + 72f * s, ly + 18f * s), sPropFill);
                sPropStroke.setStrokeWidth(1.6f * s);
                // The string runs from the bottom of the oval down to 20·s below the head top, so
                // it follows the bob at its upper end.
                c.drawLine(cx + 56f * s, ly + 18f * s, cx + 50f * s, top + 20f * s, sPropStroke);
                sPropStroke.setStrokeWidth(3f * s);
                break;
            }
        }
    }
}
