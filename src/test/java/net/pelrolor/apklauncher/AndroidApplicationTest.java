package net.pelrolor.apklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.NetworkCapabilities;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.AnalyticsEvent;
import net.pelrolor.apklauncher.analytics.impl.InternalAnalyticsEntry;
import net.pelrolor.apklauncher.application.AndroidApplication;
import net.pelrolor.apklauncher.launcher.Application;
import net.pelrolor.apklauncher.network.AndroidNetwork;
import net.pelrolor.apklauncher.storage.impl.AndroidStorageEntry;
import net.pelrolor.apklauncher.utils.ApkParser;
import net.pelrolor.apklauncher.utils.ApkVersion;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class AndroidApplicationTest {
    @Test
    public void listsGamesFromRawSettingsAndFindsThemByPackage() {
        // The list order is fixed: index 0 is the mw game and index 1 the mwt game. getApp returns
        // that same instance rather than a copy, and null for a package not in the list.
        List<Application> apps = AndroidApplication.getApps();
        assertEquals(2, apps.size());
        assertEquals("com.artstorm.mw", apps.get(0).getAppSettings().getGamePackageName());
        assertEquals("com.artstorm.mwt", apps.get(1).getAppSettings().getGamePackageName());
        assertSame(apps.get(1), AndroidApplication.getApp("com.artstorm.mwt"));
        assertNull(AndroidApplication.getApp("com.example.unknown"));
    }

    @Test
    public void apkParserReadsPackageAndVersion() throws Exception {
        // The attributes are spliced into a minimal manifest, so the parser reads a real binary
        // APK rather than text.
        ApkParser parser = parse(" android:versionCode=\"49\" android:versionName=\"1.2.3\"");
        assertEquals("com.example.game", parser.getPackageName());
        assertEquals("1.2.3", parser.getVersionName());
        assertEquals(49, parser.getVersionCode());
    }

    @Test
    public void apkWithoutVersionNameParsesAndComparesEqual() throws Exception {
        // With no versionName attribute the parser yields null. A VersionInfo built from null and
        // 49 must still compare true against another null/49 pair, so compare has to handle a null
        // name.
        ApkParser parser = parse(" android:versionCode=\"49\"");
        assertEquals("com.example.game", parser.getPackageName());
        assertNull(parser.getVersionName());
        ApkVersion.VersionInfo version = new ApkVersion.VersionInfo(parser.getVersionName(), parser.getVersionCode());
        assertTrue(version.compare(new ApkVersion.VersionInfo(null, 49)));
    }

    /**
     * Writes a manifest for com.example.game plus the given attributes into a fresh temp
     * directory, then runs aapt to package it into game.apk against framework-res.apk. It asserts
     * a zero exit code and wraps the file in an AndroidStorageEntry. The test needs aapt and
     * framework-res at these host paths.
     */
    private static ApkParser parse(String versionAttributes) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(),
            "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example.game\"" +
            versionAttributes + "/>");
        File apk = new File(dir, "game.apk");
        // aapt's output is merged and discarded, so a full pipe cannot stall waitFor; a failure
        // shows only as a nonzero exit code.
        Process aapt = new ProcessBuilder("/usr/bin/aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, aapt.waitFor());
        return new ApkParser(new AndroidStorageEntry(RuntimeEnvironment.getApplication(), "game.apk", apk.getPath()));
    }

    @Test
    public void lostNetworkIsReportedGone() {
        Host.network(RuntimeEnvironment.getApplication(), NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals(AndroidNetwork.State.Wifi, AndroidNetwork.getState());
        // Calling with -1 after Wifi must bring the state back to None, so a lost network is not
        // left reported as the last transport.
        Host.network(RuntimeEnvironment.getApplication(), -1);
        assertEquals(AndroidNetwork.State.None, AndroidNetwork.getState());
    }

    @Test
    public void analyticsListenersAllRunWhenOneRemovesItselfAndRuntimeIdsAreNamelessClicks() {
        // Static callbacks keyed by name: "first" removes itself while a click is being
        // dispatched. If dispatch iterated the live registry, that removal could skip "second" or
        // throw. Exactly one received message shows "second" still ran.
        List<String> received = new ArrayList<>();
        InternalAnalyticsEntry.addOnReceivedCallback("first", event -> {
            if (event.getDisplayMessage().startsWith("eventName: click"))
                InternalAnalyticsEntry.removeOnReceivedCallback("first");
        });
        InternalAnalyticsEntry.addOnReceivedCallback("second", event -> {
            if (event.getDisplayMessage().startsWith("eventName: click"))
                received.add(event.getDisplayMessage());
        });
        try {
            View view = new View(RuntimeEnvironment.getApplication());
            // generateViewId gives an id with no resource entry behind it, so the click event must
            // be built without a resource name and still report eventName click.
            view.setId(View.generateViewId());
            Analytics.event(AnalyticsEvent.click(view));
        } finally {
            // Removing "second" in finally keeps it out of the static registry for later tests,
            // even if an assertion fails.
            InternalAnalyticsEntry.removeOnReceivedCallback("second");
        }
        assertEquals(1, received.size());
    }
}
