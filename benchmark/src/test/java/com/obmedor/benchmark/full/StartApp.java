/*
 * Walks the app's start chain one activity at a time. Each intent is resolved, its class loaded by
 * name and built, the main looper idled, any permission prompt granted, and the next started
 * intent in this package followed. The last activity's window and every showing dialog then serve
 * as roots, both for a depth-first dump of visible texts and for one PNG with the dialogs centred
 * over the screen.
 */
package com.obmedor.benchmark.full;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the benchmark app under Robolectric as its launcher icon would: the manifest's MAIN/LAUNCHER activity,
 * then whatever activity that one starts in this app. Prints the texts on screen and writes
 * target/start-benchmark.png. Run by the README's start command (-Dtest=StartApp); not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null) {
            // Also resolves the explicit intents later steps start, and ends the walk when nothing
            // handles the intent.
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            if (info == null) break;
            System.out.println("start: " + info.activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // Three simulated seconds let delayed and posted work from onCreate and onResume run
            // before the next started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // a runtime permission prompt is the system's: answer it as a user who allows
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                System.out.println("permissions asked and allowed: " + String.join(", ", request.requestedPermissions));
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so
                // every permission reports as granted.
                int[] granted = new int[request.requestedPermissions.length];
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            }
            intent = shadowOf(activity).getNextStartedActivity();
            // Activities of other packages can't be built here, so an intent without a component,
            // or one naming a foreign package, ends the walk.
            if (intent != null && (intent.getComponent() == null || !context.getPackageName().equals(intent.getComponent().getPackageName()))) intent = null;
        }
        List<View> roots = new ArrayList<>();
        if (activity != null) roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) roots.add(dialog.getWindow().getDecorView());
        }
        for (View root : roots) {
            for (String line : texts(root)) System.out.println("text: " + line);
        }
        if (roots.isEmpty()) return;
        View screen = roots.get(0);
        // At least 1×1, since createBitmap refuses zero sizes when a root was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View view : roots) {
            canvas.save();
            // Centres each root on the first: a 400×300 dialog on a 1080×1920 screen is drawn from
            // (340, 810), and save/restore keeps the offsets from adding up.
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/start-benchmark.png");
        // The relative path resolves against the working directory, whose target folder must
        // already exist for the stream to open.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden or gone view drops its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Buttons count too, being TextViews; blank texts are skipped, and the rest are kept
        // untrimmed.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        }
        return out;
    }
}
