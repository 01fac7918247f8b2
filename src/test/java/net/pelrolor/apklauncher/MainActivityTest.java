/*
 * Drives MainActivity under Robolectric to check the game card list, the settings button and the
 * back key, the first-run prompts, and PermissionRequester. The first-run test forces the static
 * first-run flag through reflection. It then denies the notification request and agrees to every
 * consent dialog that follows. The last test first requests a permission before building any
 * activity of its own and expects a false answer. It then registers a rationale and expects its
 * title in a dialog.
 */
package net.pelrolor.apklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import net.pelrolor.apklauncher.permissions.PermissionRequester;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void showsOneCardPerGameAndOpensSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup cards = activity.findViewById(R.id.AppCardLayout);
        // Two cards with one spacer between them
        assertEquals(3, cards.getChildCount());
        View mw = cards.getChildAt(0), mwt = cards.getChildAt(2);
        assertEquals("Game MW", ((TextView)mw.findViewById(R.id.AppNameText)).getText().toString());
        assertEquals("Game MWT", ((TextView)mwt.findViewById(R.id.AppNameText)).getText().toString());
        // The first game shows no traits line at all, while the second lists its trait text.
        assertEquals(View.GONE, mw.findViewById(R.id.AppTraitsText).getVisibility());
        assertEquals("In-app purchases", ((TextView)mwt.findViewById(R.id.AppTraitsText)).getText().toString());
        assertEquals("Install", ((Button)mw.findViewById(R.id.MainButton)).getText().toString());

        activity.findViewById(R.id.SettingsButton).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A full back press, down then up; the activity must not start finishing on it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void firstRunAsksNotificationsThenUmengConsent() throws Exception {
        // _isFirstRun is static and the sandbox keeps classes between tests
        java.lang.reflect.Field firstRun = MainActivity.class.getDeclaredField("_isFirstRun");
        firstRun.setAccessible(true);
        // The field is static, so the null target sets it on the class and the activity built next
        // takes the first-run path.
        firstRun.set(null, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The notification permission is asked first, and no dialog is up yet: the consent prompt
        // waits for this answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A denial still moves the flow on to the consent prompt.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                                            new int[] { PackageManager.PERMISSION_DENIED });
        // Earlier tests' app instances may have queued consent requests too: agree to each in turn
        AlertDialog dialog;
        int shown = 0;
        // Each positive click dismisses the current dialog and idling may show the next queued
        // one; the loop ends once the latest dialog is null or no longer showing.
        while((dialog = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog.isShowing()) {
            shown++;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shown > 0);
        // Agreeing stores the consent flag under its key in the "settings" preferences.
        assertTrue(activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
                           .getBoolean("umeng_mobile_sdk_consent", false));
    }

    @Test
    public void permissionRequestAnswersWithoutActivityAndShowsRegisteredRationale() {
        String permission = Manifest.permission.POST_NOTIFICATIONS;
        Boolean[] granted = new Boolean[1];
        // The callback writes into a one-element array because a lambda captures only effectively
        // final locals; a null left there would mean no answer arrived.
        new PermissionRequester(permission).request((name, isGranted) -> granted[0] = isGranted);
        assertEquals(Boolean.FALSE, granted[0]);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Makes the package manager report that a rationale is due, so the requester takes its
        // rationale path.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        // The rationale reuses the unknown-sources title and message strings; only the title is
        // compared below.
        PermissionRequester.setRationaleTitleAndMessage(permission,
            new PermissionRequester.RationaleLocalization(R.string.locale_unknown_app_source_request_title, R.string.locale_unknown_app_source_request_message));
        new PermissionRequester(permission).request((name, isGranted) -> { });
        assertEquals(activity.getString(R.string.locale_unknown_app_source_request_title),
                     shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
