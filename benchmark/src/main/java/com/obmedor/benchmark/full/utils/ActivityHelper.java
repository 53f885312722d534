/*
 * Puts an activity's window into full screen with the status and navigation bars hidden, and init
 * also drops the title bar, which only works before setContentView, since window features can't be
 * requested once content is set.
 */
package com.obmedor.benchmark.full.utils;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window setup shared by the activities: full screen, with the system bars hidden.
 */
public class ActivityHelper {
    /**
     * For an activity that has not set its content yet: no title, then {@link #setup}.
     */
    public static void init(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setup(activity);
    }

    public static void setup(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The window flag alone hides only the status bar; these flags also hide navigation, and
        // sticky immersive mode lets a swipe show the bars briefly before they hide again.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
