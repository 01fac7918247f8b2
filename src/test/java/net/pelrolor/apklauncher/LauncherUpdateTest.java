/*
 * Checks the launcher's self-update path and the version comparison behind it. The class-level
 * hook starts the local servers once. The first test settles the app so that its version check
 * finishes, then builds MainActivity and expects the update banner. It taps the banner and follows
 * the downloads intent back to the DownloadManager request, whose URL must carry the served APK's
 * hash.
 */
package net.pelrolor.apklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.pelrolor.apklauncher.utils.Hashes;
import net.pelrolor.apklauncher.utils.Hex;
import net.pelrolor.apklauncher.utils.VersionUtility;
import stubs.Host;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class LauncherUpdateTest {
    // Runs in the sandbox before the first test's application is created, so its version check
    // reaches the server.
    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @Test
    public void bannerTapDownloadsNewerLauncherAndOpensDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Pumps the main looper, enqueued downloads and installs until nothing changes, so the
        // version check has answered before the activity is built.
        Host.settle(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LauncherUpdateLayout).getVisibility());

        activity.findViewById(R.id.LauncherUpdateText).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.VIEW_DOWNLOADS", started.getAction());
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The started intent carries the id of the enqueued download under "downloadId", which
        // leads back to its request in the download manager shadow.
        DownloadManager.Request request = shadowOf(manager).getRequest(started.getLongExtra("downloadId", -1));
        String hash = Hex.toString(Hashes.etag(new File("target/stubs/gdn/artstorm_launcher/latest.apk")));
        // The URI doubles as the failure message, so a mismatch shows which URL was actually
        // requested.
        assertTrue(shadowOf(request).getUri().toString(), shadowOf(request).getUri().toString().contains("hash=" + hash));
    }

    @Test
    public void versionsDifferingInQualifierOrderAsOlderOrNewer() {
        // Same base version with qualifiers a and c: the first argument is reported outdated
        // against the second, and swapping them gives future.
        assertEquals(VersionUtility.RESULT_OUTDATED, VersionUtility.compare("1.0-a", "1.0-c"));
        assertEquals(VersionUtility.RESULT_FUTURE, VersionUtility.compare("1.0-c", "1.0-a"));
    }
}
