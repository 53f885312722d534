/*
 * Drives RefineryTransferActivity through three entry cases: a mode it hands to
 * UnityPlayerActivity, an off-screen Refinery run that goes to the scene runner and comes back
 * with an FPS, and an on-screen return that only broadcasts a status. Each step is a new activity
 * built from an intent, and the next step reads the intent the previous one started.
 */
package com.obmedor.benchmark.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obmedor.benchmark.full.gpu.RefineryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Never destroys RefineryTransferActivity: its onDestroy ends the process. */
@RunWith(RobolectricTestRunner.class)
public class RefineryTransferActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anUnsupportedDeviceRunsTheBenchmarkInUnity() {
        // Mode 3 is forwarded unchanged in the same extra, and the activity stays open rather than
        // finishing.
        Intent run = new Intent(app, RefineryTransferActivity.class).putExtra("com.obmedor.3d.what", 3);
        RefineryTransferActivity activity = Robolectric.buildActivity(RefineryTransferActivity.class, run).setup().get();
        Intent unity = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), unity.getComponent().getClassName());
        assertEquals(3, unity.getIntExtra("com.obmedor.3d.what", 0));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void refineryRunsGoToTheSceneRunnerWhichHandsTheirFpsBack() {
        Intent run = new Intent(app, RefineryTransferActivity.class).putExtra("com.obmedor.3d.what", 1)
                .putExtra("com.obmedor.refinery.OffScreen", 1);
        RefineryTransferActivity activity = Robolectric.buildActivity(RefineryTransferActivity.class, run).setup().get();
        Intent scene = shadowOf(app).getNextStartedActivity();
        assertEquals("com.obmedor.benchmark.full.RefineryActivity", scene.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Registered before RefineryActivity is built, so every delete made from here on reaches
        // this instance.
        CompanionProvider provider = CompanionProvider.register();
        Robolectric.buildActivity(RefineryActivity.class, scene).setup();
        // 1.5 s of simulated main-looper time lets the scene's posted work run until it starts the
        // return intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(350, back.getIntExtra("com.obmedor.refinery.RequestCode", 0));
        assertTrue(RefineryUtils.getOffFps(app) > 0);

        // The return intent goes to a new RefineryTransferActivity, as the system would start it,
        // whose fps field must equal the FPS extra exactly.
        RefineryTransferActivity returned = Robolectric.buildActivity(RefineryTransferActivity.class, back).setup().get();
        assertEquals(back.getFloatExtra("com.obmedor.refinery.FPS", 0), returned.fps, 0);
        assertEquals("3", provider.deleted.get(0));
        // After 2 s more it starts the same scene component again, so an off-screen return leads
        // to another scene run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(scene.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(returned.isFinishing());
    }

    @Test
    public void anOnScreenReturnOnlyTellsTheCompanion() {
        // RequestCode 350 with complete set marks an on-screen return, answered with a status 2
        // broadcast while the activity stays open.
        Intent back = new Intent(app, RefineryTransferActivity.class).putExtra("com.obmedor.3d.what", 1)
                .putExtra("com.obmedor.refinery.RequestCode", 350).putExtra("com.obmedor.refinery.complete", true);
        RefineryTransferActivity activity = Robolectric.buildActivity(RefineryTransferActivity.class, back).setup().get();
        Intent told = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.obmedor.benchmark.refinery", told.getAction());
        assertEquals(2, told.getIntExtra("status", 0));
        assertTrue(!activity.isFinishing());
    }
}
