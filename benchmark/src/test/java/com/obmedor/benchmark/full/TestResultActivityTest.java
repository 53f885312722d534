/*
 * Checks how TestResultActivity builds its text. The text comes from the intent that
 * UnityPlayerActivity.unityResult starts, joined with the saved Refinery FPS, or from a result
 * already stored through RefineryUtils, which wins over the extras. It also covers the restart
 * button, which clears the stored text and opens RefineryTransferActivity, and the exit button,
 * which finishes.
 */
package com.obmedor.benchmark.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.obmedor.benchmark.full.gpu.RefineryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestResultActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheRunsResultThenExitAndRestart() {
        RefineryUtils.saveOnFps(app, 58.5f);
        UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        assertEquals(1, unity.unityResult("Coastline 1200\n", null, "done"));
        Intent start = shadowOf(app).getNextStartedActivity();
        TestResultActivity activity = Robolectric.buildActivity(TestResultActivity.class, start).setup().get();
        // Built from the inputs: the saved on-screen 58.5, an off-screen 0.0 since none was saved,
        // the Coastline text as given, then "done" with a newline; the null argument adds nothing.
        String shown = "scene Refinery: \n\tonscreen fps= 58.5,\toffscreen fps= 0.0\nCoastline 1200\ndone\n";
        assertEquals(shown, ((TextView) activity.findViewById(R.id.testResultShow)).getText().toString());
        assertEquals(shown, RefineryUtils.getTestResultShow(app));

        activity.findViewById(R.id.testResultRestart).performClick();
        assertEquals(RefineryTransferActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", RefineryUtils.getTestResultShow(app));

        // Rebuilt from the same intent after the restart cleared the stored text, so that only the
        // exit button is tested on it.
        TestResultActivity again = Robolectric.buildActivity(TestResultActivity.class, start).setup().get();
        again.findViewById(R.id.testResultExit).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void aStoredResultWinsOverTheExtras() {
        RefineryUtils.saveTestResult(app, "stored");
        Intent start = new Intent(app, TestResultActivity.class).putExtra("Extra_Coastline", "Coastline 1200\n");
        TestResultActivity activity = Robolectric.buildActivity(TestResultActivity.class, start).setup().get();
        assertEquals("stored", ((TextView) activity.findViewById(R.id.testResultShow)).getText().toString());
    }
}
