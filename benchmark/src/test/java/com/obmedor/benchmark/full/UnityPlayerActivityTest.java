/*
 * Runs UnityPlayerActivity and makes the engine's callbacks by hand, checking what reaches
 * CompanionProvider and which broadcasts and activities follow. A score comes from the file path
 * given to SendUnityMessage, or else from the data jni3d holds, and is saved as a row whose uid is
 * the call's second argument. FinishUnity then broadcasts FINISHED after a saved score and ERROR
 * in the run where none was saved.
 */
package com.obmedor.benchmark.full;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obmedor.benchmark.full.utils.jni3d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The engine's calls (SendUnityMessage, FinishUnity, the getters) are made here as a scene would. Never destroys the activity: its onDestroy ends the process. */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aCompanionRunSavesItsScoreThroughTheProviderAndReportsFinished() throws IOException {
        CompanionProvider provider = CompanionProvider.register();
        // The "uid" extra is "u1", yet saved rows carry the number passed to SendUnityMessage, not
        // this string.
        Intent run = new Intent(app, UnityPlayerActivity.class).putExtra("uid", "u1").putExtra("com.obmedor.3d.what", 0);
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, run).setup().get();
        assertEquals(1694 + 512, activity.getLoadType());
        assertEquals(0, activity.getRenderType());
        assertEquals("0", provider.deleted.get(0));

        File score = new File(activity.getScorePath(), "score");
        try (FileOutputStream out = new FileOutputStream(score)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The call returns the same value as getLoadType, and the row's data is the file's bytes
        // as written.
        assertEquals(1694 + 512, activity.SendUnityMessage(score.getPath(), 0));
        ContentValues saved = provider.inserted.get(0);
        assertEquals(0, (int) saved.getAsInteger("uid"));
        assertArrayEquals(new byte[]{1, 2, 3}, saved.getAsByteArray("data"));

        activity.FinishUnity();
        assertTrue(actions().contains("com.obmedor.benchmark.marooned.FINISHED"));
        // FinishUnity hands over by class name to a score screen in another package, then
        // finishes.
        Intent bench = shadowOf(app).getNextStartedActivity();
        assertEquals("com.obmedor.benchmark.ui.test.activity.ActivityScoreBench", bench.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theProviderChoosesTheLoadTypeOfModeOneAndCanHideTheIcon() {
        CompanionProvider provider = CompanionProvider.register();
        // The type2 answer 1727, with the bits named below cleared, is 1694, and the checked load
        // type adds 512 on top, the same value the mode-0 run gets.
        provider.types.put("type2", "1727");
        // A hide_run answer disables MainActivity's launcher component during setup.
        provider.types.put("hide", "vnd.android.cursor.hide_run/vnd.com.obmedor.benchmark.provider.udata");
        Intent run = new Intent(app, UnityPlayerActivity.class).putExtra("uid", "u1").putExtra("com.obmedor.3d.what", 1);
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, run).setup().get();
        // without Vulkan the Vulkan bits (1 and 0x20) of the provider's type are cleared
        assertEquals(1694 + 512, activity.getLoadType());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, MainActivity.class)));
        // langCodeCn gives the cn JSON, while 7 gets the en form.
        assertEquals("{\"lang\": \"cn\"}\n", activity.getJson(activity.langCodeCn));
        assertEquals("{\"lang\": \"en\"}\n", activity.getJson(7));
    }

    @Test
    public void anUnreadableScoreFileFallsBackToTheEngineData() {
        CompanionProvider provider = CompanionProvider.register();
        // No mode extra here, and the score path is never created, so the bytes jni3d holds are
        // saved instead.
        Intent run = new Intent(app, UnityPlayerActivity.class).putExtra("uid", "u1");
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, run).setup().get();
        jni3d.write(new byte[]{9});
        activity.SendUnityMessage("/missing", 1);
        assertEquals(1, (int) provider.inserted.get(0).getAsInteger("uid"));
        assertArrayEquals(new byte[]{9}, provider.inserted.get(0).getAsByteArray("data"));
    }

    @Test
    public void aMissingScoreFileWithNoEngineDataReportsTheRunFailed() {
        CompanionProvider provider = CompanionProvider.register();
        // Clears what jni3d holds, so neither a file nor engine data can give a score.
        jni3d.write(null);
        Intent run = new Intent(app, UnityPlayerActivity.class).putExtra("uid", "u1").putExtra("com.obmedor.3d.what", 0);
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, run).setup().get();
        // A file name under the score path that the test never writes.
        activity.SendUnityMessage(new File(activity.getScorePath(), "none").getPath(), 0);
        assertTrue(provider.inserted.isEmpty());

        activity.FinishUnity();
        assertTrue(actions().contains("com.obmedor.benchmark.marooned.ERROR"));
    }

    /**
     * Every broadcast action so far, in sending order; the tests look for one anywhere in it.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) actions.add(sent.getAction());
        return actions;
    }
}
