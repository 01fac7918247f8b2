/*
 * Robolectric test of the developer screen: events logged before and while it is open appear in
 * EventsLayout, the summary dialog lists the build and each game's state, and both copy actions
 * put text on the clipboard. The row and clipboard helpers read the screen and the system
 * clipboard back for the assertions.
 */
package net.pelrolor.apklauncher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.AnalyticsEvent;

@RunWith(RobolectricTestRunner.class)
public class DeveloperActivityTest {
    /**
     * Linear search over EventsLayout for the row whose MessageText starts with "eventName: " plus
     * the name; returns null when no row matches. It is a prefix match, so a name that begins
     * another name could match the wrong row.
     */
    private static View row(ViewGroup events, String eventName) {
        for(int i = 0; i < events.getChildCount(); i++) {
            View row = events.getChildAt(i);
            if(((TextView)row.findViewById(R.id.MessageText)).getText().toString().startsWith("eventName: " + eventName))
                return row;
        }
        return null;
    }

    /**
     * Reads the text of the first item of the primary clip, which holds whatever the last copy
     * action put there.
     */
    private static String clipboard(Context context) {
        return ((ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void listsEventsShowsSummaryAndCopies() {
        // Logged before the activity exists, so the screen must show events recorded earlier, not
        // only those it sees live.
        Analytics.event(new AnalyticsEvent("recordedBeforeOpen"));
        DeveloperActivity activity = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        ViewGroup events = activity.findViewById(R.id.EventsLayout);
        assertNotNull(row(events, "recordedBeforeOpen"));
        // Logged after setup with no new activity, so the list must update while it is open.
        Analytics.event(new AnalyticsEvent("recordedWhileOpen"));
        assertNotNull(row(events, "recordedWhileOpen"));

        activity.findViewById(R.id.ShowSummaryText).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String summary = shadowOf(dialog).getMessage().toString();
        // The summary must contain the build's version text and a ReadyToInstall line for each of
        // the two games; the summary itself is the failure message.
        assertTrue(summary, summary.contains("0.9.5.6 (49) release"));
        assertTrue(summary, summary.contains("com.artstorm.mw, state=ReadyToInstall"));
        assertTrue(summary, summary.contains("com.artstorm.mwt, state=ReadyToInstall"));

        activity.findViewById(R.id.CopyInformationText).performClick();
        String copied = clipboard(activity);
        // Copy Information must put the whole summary on the clipboard along with both event
        // messages.
        assertTrue(copied.contains(summary) && copied.contains("recordedBeforeOpen") && copied.contains("recordedWhileOpen"));

        // A row tap copies just that event, so the clipboard then starts with its message.
        row(events, "recordedWhileOpen").performClick();
        assertTrue(clipboard(activity).startsWith("eventName: recordedWhileOpen"));
    }
}
