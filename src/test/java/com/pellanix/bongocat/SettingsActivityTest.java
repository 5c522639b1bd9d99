package com.pellanix.bongocat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PetService> pet;
    private SettingsActivity activity;

    private CatView startPet() {
        pet = Robolectric.buildService(PetService.class).create().startCommand(0, 1);
        Ui.idle(100);
        return Ui.window(CatView.class);
    }

    private void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private void click(String text) {
        View v = Ui.byText(activity.getWindow().getDecorView(), text);
        // A form or motion is chosen by its row, which holds its name.
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Hands the running pet what the screen sent it, as Android would. */
    private void deliver() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) pet.withIntent(i).startCommand(0, 2);
        Ui.idle(100);
    }

    @After public void stopPet() {
        if (PetService.isRunning()) pet.destroy();
    }

    @Test public void startAsksForTheOverlayPermissionFirst() {
        ShadowSettings.setCanDrawOverlays(false);
        open();
        click("启动桌宠");
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals(Uri.parse("package:com.pellanix.bongocat"), asked.getData());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        click("启动桌宠");
        assertEquals(PetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        startPet();
        click("关闭桌宠");
        assertEquals(PetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void aPickedPhotoBecomesTheRunningPetsSkin() throws Exception {
        CatView cat = startPet();
        open();
        click("从照片生成");
        ShadowActivity screen = shadowOf((Activity) activity);
        Intent pick = screen.getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Ui.photo().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Ui.finish("bongocat-skin");
        assertNotNull("the build's message is shown", Ui.byText(activity.getWindow().getDecorView(), "已生成"));
        deliver();
        assertEquals("custom", cat.getSkinId());
        Bitmap frame = Ui.draw(cat);
        int body = 0;
        for (int x = 0; x < frame.getWidth(); x++) for (int y = 0; y < frame.getHeight(); y++) {
            if (frame.getPixel(x, y) == 0xFFE0803A) body++;
        }
        assertTrue("the photo's body is drawn", body > 1000);
    }

    @Test public void choosingAFormRewritesTheCustomSkin() throws Exception {
        assertTrue(SkinBuilder.build(app, Ui.photo()).ok);
        File base = new File(app.getFilesDir(), "skin_custom_base.png");
        byte[] before = Files.readAllBytes(base.toPath());
        open();
        Ui.finish("bongocat-thumbs");
        click(SkinFx.NAMES[1]);
        Ui.finish("bongocat-fx");
        assertEquals("sticker", PetPrefs.fx(app));
        assertFalse(Arrays.equals(before, Files.readAllBytes(base.toPath())));
    }

    @Test public void choosingAMotionReachesTheRunningCat() {
        CatView cat = startPet();
        open();
        click("蹦跳");
        deliver();
        assertEquals("bounce", cat.getMotionId());
        assertEquals("bounce", PetPrefs.motion(app));

        // Sway turns the body about its feet, so the head swings and the feet stay.
        click("摇摆");
        deliver();
        float[] head = new float[2], foot = new float[2];
        PetMotion.warp(cat.getMotionId(), 1f, 50, 0, 0, 0, 100, 100, head);
        PetMotion.warp(cat.getMotionId(), 1f, 50, 100, 0, 0, 100, 100, foot);
        assertTrue(Math.abs(head[0]) > 10);
        assertEquals(0f, foot[0], 0.01f);
    }

    @Test public void skinPassthroughResetsAndClearReachTheRunningPet() {
        assertTrue(SkinBuilder.build(app, Ui.photo()).ok);
        PetPrefs.setSkin(app, PetPrefs.SKIN_CUSTOM);
        PetPrefs.setPassthrough(app, true);
        PetPrefs.get(app).edit().putInt(PetPrefs.POS_X, 200).putInt("lv", 5).commit();
        CatView cat = startPet();
        open();

        click("点击穿透（开启后桌宠不接收触摸）");
        deliver();
        assertEquals(0, Ui.params(cat).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        click("复位位置");
        deliver();
        assertEquals(24, Ui.params(cat).x);
        click("重置养成数据");
        deliver();
        click("清除自定义形象");
        deliver();
        assertFalse(SkinBuilder.hasCustom(app));
        assertEquals("bongocat", cat.getSkinId());
        click(PetPrefs.skinLabel(PetPrefs.SKIN_XIAOBA));
        deliver();
        assertEquals("xiaoba", cat.getSkinId());
        pet.destroy();
        assertEquals(1, PetPrefs.get(app).getInt("lv", 0));
    }
}
