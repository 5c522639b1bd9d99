package com.pellanix.bongocat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatBusTest {
    /** Records each call and whether it came on the main thread. */
    private static class Recorder implements CatBus.Callback {
        final List<String> calls = new ArrayList<>();
        boolean allOnMain = true;

        private void add(String s) {
            allOnMain &= Looper.myLooper() == Looper.getMainLooper();
            calls.add(s);
        }
        @Override public void onMirrorActiveChanged(boolean active) { add("mirror " + active); }
        @Override public void onUserTouch(int action, float x, float y) { add("touch " + action + " " + x + "," + y); }
        @Override public void onFallbackClick(boolean happy) { add("click " + happy); }
    }

    @After public void mirrorOff() {
        CatBus.setMirrorActive(false);
    }

    @Test public void reportsReachEveryRegisteredCallbackOnTheMainThread() throws Exception {
        Recorder a = new Recorder(), b = new Recorder();
        CatBus.register(a);
        CatBus.register(b);
        Thread service = new Thread(new Runnable() {
            @Override public void run() {
                CatBus.setMirrorActive(true);
                CatBus.postTouch(0, 12f, 34f);
                CatBus.postClick(true);
            }
        });
        service.start();
        service.join();
        Ui.idle(0);
        for (Recorder r : new Recorder[] {a, b}) {
            assertEquals(List.of("mirror true", "touch 0 12.0,34.0", "click true"), r.calls);
            assertTrue(r.allOnMain);
        }

        CatBus.unregister(a);
        CatBus.postClick(false);
        assertEquals(3, a.calls.size());
        assertEquals("click false", b.calls.get(3));
        CatBus.unregister(b);
    }

    @Test public void aLateCallbackLearnsTheMirrorIsOn() {
        CatBus.setMirrorActive(true);
        Recorder late = new Recorder();
        CatBus.register(late);
        Ui.idle(0);
        assertEquals(List.of("mirror true"), late.calls);
        CatBus.unregister(late);
    }
}
