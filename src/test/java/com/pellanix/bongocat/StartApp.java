package com.pellanix.bongocat;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app as Android would, under Robolectric: the launcher activity, its start button, the
 * overlay service. Run by name only (see README); screenshots go to target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        // The user has granted the overlay permission.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        View screen = c.get().getWindow().getDecorView();
        Ui.byText(screen, "启动桌宠").performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("the start button starts the overlay service", started);
        Robolectric.buildService(PetService.class, started).create().startCommand(0, 1);
        Ui.idle(3000);
        Ui.save(Ui.draw(screen), "settings.png");
        CatView cat = Ui.window(CatView.class);
        assertNotNull("the pet's window is shown", cat);
        Ui.save(Ui.draw(cat), "pet.png");
        System.out.println("Screenshots: target/screenshots/settings.png, target/screenshots/pet.png");
    }
}
