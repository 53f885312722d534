/*
 * Covers TransferActivity's start. Without storage permission it asks first, and once granted
 * shows a need-benchmark dialog whose buttons open the store, exit, or start ObbValidateService,
 * whose progress it then shows from broadcasts. With the companion installed at version 8000000
 * and its provider answering, it skips the dialog, starts the check at once, and shows or hides
 * MainActivity's launcher icon by the type the provider gives for "hide".
 */
package com.obmedor.benchmark.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obmedor.benchmark.full.gpu.RefineryUtils;
import com.obmedor.benchmark.full.obb.ObbDownloadInfo;
import com.obmedor.benchmark.full.obb.ObbValidateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TransferActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void asksForStorageThenContinueStartsTheValidationAndShowsItsProgress() {
        // Bind requests for ObbValidateService are routed to this created instance's binder, so
        // the activity's bind gets a working connection.
        ObbValidateService validation = Robolectric.buildService(ObbValidateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ObbValidateService.class),
                new ComponentName(app, ObbValidateService.class), validation.onBind(null));
        TransferActivity activity = Robolectric.buildActivity(TransferActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request comes from setup itself, and no dialog is shown until it is answered.
        assertEquals(21282, request.requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(app).grantPermissions(RefineryUtils.STORAGE_PERMISSIONS);
        // Two zeros, one per requested permission, each PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(21282, request.requestedPermissions, new int[]{0, 0});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.need_benchmark), shadowOf(dialog).getTitle().toString());

        // The negative button starts the validation, and the activity stays open to show its
        // progress.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the click's posted work before the started services are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getAllStartedServices().get(shadowOf(app).getAllStartedServices().size() - 1);
        assertEquals("com.obmedor.ABenchMark.full.START_OBB_VALIDATE", service.getAction());
        assertEquals(ObbValidateService.class.getName(), service.getComponent().getClassName());
        assertTrue(!activity.isFinishing());

        app.sendBroadcast(new Intent("com.obmedor.benchmark.full.OBB_VALIDATE_START"));
        // The expected description is "1.00 KB/s", two spaces, "0.00MB / 0.00MB", two spaces,
        // "about 0:05" and " left"; the "25%" string is not part of it.
        app.sendBroadcast(new Intent("com.obmedor.benchmark.full.OBB_DOWNLOAD_PERCENT").putExtra("step", "Checking")
                .putExtra("info", new ObbDownloadInfo(200, 50, "1.00 KB/s", "about 0:05", "25%", "0.00MB / 0.00MB")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.validate_view).getVisibility());
        assertEquals("Checking", ((TextView) activity.findViewById(R.id.validate_title)).getText().toString());
        assertEquals("1.00 KB/s  0.00MB / 0.00MB  about 0:05 left", ((TextView) activity.findViewById(R.id.validate_des)).getText().toString());
    }

    @Test
    public void needBenchmarkDialogExitFinishesAndDownloadOpensTheStore() {
        // Granted before start, so the dialog appears during setup with no prompt.
        shadowOf(app).grantPermissions(RefineryUtils.STORAGE_PERMISSIONS);
        TransferActivity activity = Robolectric.buildActivity(TransferActivity.class).setup().get();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obmedor.ABenchMark"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Gives the store intent an activity to resolve to, so the positive button has a target to
        // start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(market.getData(), shadowOf(app).getNextStartedActivity().getData());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Neither the positive nor the neutral button started the validation.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aCurrentCompanionStartsTheCheckAtOnceAndItsProviderHidesTheIcon() {
        shadowOf(app).grantPermissions(RefineryUtils.STORAGE_PERMISSIONS);
        // Both companion tests install this version code, and with it the activity starts the
        // check during setup, with no dialog.
        CompanionProvider.install(8000000);
        CompanionProvider provider = CompanionProvider.register();
        // The answer for the "hide" segment picks the icon state: this one disables MainActivity
        // and makes an uninstall-shortcut broadcast the last one sent.
        provider.types.put("hide", "vnd.android.cursor.hide/vnd.com.obmedor.benchmark.provider.udata");

        TransferActivity activity = Robolectric.buildActivity(TransferActivity.class).setup().get();
        assertEquals(ObbValidateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, MainActivity.class)));
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void aShowAnswerEnablesTheIconAndHandsOverToTheCompanion() {
        shadowOf(app).grantPermissions(RefineryUtils.STORAGE_PERMISSIONS);
        CompanionProvider.install(8000000);
        CompanionProvider provider = CompanionProvider.register();
        // A show type leaves MainActivity enabled instead, and the activity still finishes.
        provider.types.put("hide", "vnd.android.cursor.show/vnd.com.obmedor.benchmark.provider.udata");

        TransferActivity activity = Robolectric.buildActivity(TransferActivity.class).setup().get();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, MainActivity.class)));
        assertTrue(activity.isFinishing());
    }
}
