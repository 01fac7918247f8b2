/*
 * End-to-end Robolectric tests of MainActivity's cards. setUp resets the downloader and storage
 * singletons and the receiver's result map, then runs the startup provider, grants notifications
 * and points the stub servers at the default GDN tree. Each test sets a transport through start,
 * taps a card's MainButton, and drives the shadow DownloadManager, dialogs and Host.settle. It
 * then checks button labels, toasts and the shadow package manager. start must run before card,
 * button or Host.home, since they read the controller it stores.
 */
package net.pelrolor.apklauncher;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.pelrolor.apklauncher.application.AndroidApplication;
import net.pelrolor.apklauncher.downloader.DownloaderFactory;
import net.pelrolor.apklauncher.downloader.impl.GdnDownloader2Receiver;
import net.pelrolor.apklauncher.permissions.UnknownAppSourceRequester;
import net.pelrolor.apklauncher.storage.StorageFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageParser;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.Host;
import stubs.StubServers;

/**
 * Job 5 to 7 through MainActivity's cards with the GDN stand-in and the host stand-in: install,
 * run, update, network checks, failures, stop, a second game, the background notification.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallFlowTest {
    /**
     * Default stub tree; its mw folder holds latest.apk and the newer.apk that reports version
     * 1.1.0.
     */
    private static final Path GDN = Paths.get("target/stubs/gdn");
    private static final String MW = "com.artstorm.mw";

    @Rule
    public final TemporaryFolder _folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so these bind to the current test's application.
     */
    private final Application _context = RuntimeEnvironment.getApplication();
    private final PackageManager _pm = _context.getPackageManager();
    private final ShadowDownloadManager _downloads = shadowOf(_context.getSystemService(DownloadManager.class));
    /**
     * Set only by start; card and the notification test read it.
     */
    private ActivityController<MainActivity> _controller;

    @Before
    public void setUp() throws Exception {
        // The sandbox keeps the app's statics between tests: the factories would keep an earlier
        // test's cache files, and the receiver the results of download ids the host hands out again.
        ReflectionHelpers.setStaticField(DownloaderFactory.class, "_instance", null);
        ReflectionHelpers.setStaticField(StorageFactory.class, "_instance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(GdnDownloader2Receiver.class, "_results").clear();
        // Robolectric runs no manifest providers: androidx.startup would have started this one.
        Robolectric.setupContentProvider(InitializationProvider.class);
        // Granted so the background-install notification can be posted.
        shadowOf(_context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        StubServers.start();
        StubServers.gdnRoot(GDN);
        // Lets the startup work triggered above finish before any test begins.
        Host.settle(_context);
        // Allowed by default; the first test refuses it to reach the unknown-sources request.
        shadowOf(_pm).setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() {
        StubServers.gdnRoot(GDN);
    }

    @Test
    public void mainButtonDownloadsWithProgressAsksForUnknownSourcesInstallsFromCacheAndRuns() throws Exception {
        shadowOf(_pm).setCanRequestPackageInstalls(false);
        start(TRANSPORT_WIFI);
        assertLabel(R.string.locale_install_app, 0);

        button(0).performClick();
        ShadowDownloadManager.ShadowRequest request = shadowOf(_downloads.getRequest(enqueued()));
        assertEquals("with DOWNLOAD_WITHOUT_NOTIFICATION, granted at install", DownloadManager.Request.VISIBILITY_HIDDEN, request.getNotificationVisibility());
        // 500 of 1000 bytes gives 50%, so the progress label must end in "(50%)".
        request.setTotalSize(1000);
        request.setBytesSoFar(500);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        TextView progress = card(0).findViewById(R.id.LoadingProgressText);
        await(() -> progress.getText().toString().endsWith("(50%)"));
        // Back to pending, the progress layout must stay visible. After bytes reset and
        // Host.settle, the flow must have reached the unknown-sources request.
        request.setStatus(DownloadManager.STATUS_PENDING);
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.LoadingProgressLayout).getVisibility());
        request.setBytesSoFar(0);
        Host.settle(_context);

        AlertDialog ask = assertDialog(R.string.locale_unknown_app_source_request_title);
        // Host.settingsApp is set up before the positive button, which starts
        // ACTION_MANAGE_UNKNOWN_APP_SOURCES.
        Host.settingsApp(_context);
        ask.getButton(BUTTON_POSITIVE).performClick();
        Host.settle(_context);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(_context).getNextStartedActivity().getAction());
        // Permission is still refused on return, so the card falls back to Install.
        assertLabel(R.string.locale_install_app, 0);

        shadowOf(_pm).setCanRequestPackageInstalls(true);
        button(0).performClick();
        Host.settle(_context);
        assertEquals("the cached APK is downloaded again", 1, _downloads.getRequestCount());
        assertLabel(R.string.locale_run_app, 0);
        // The activity is in the foreground, so no notification may be posted.
        assertTrue("notified in the foreground", notifications().getAllNotifications().isEmpty());

        button(0).performClick();
        Host.settle(_context);
        // Run must start exactly the game's launch intent.
        assertTrue(shadowOf(_context).getNextStartedActivity().filterEquals(_pm.getLaunchIntentForPackage(MW)));
    }

    @Test
    public void startSettlesInstalledGameAndNewerServerApkUpdatesIt() throws Exception {
        // Installed in the shadow package manager before the activity starts, so the first state
        // is Run, not Install.
        install("latest.apk");
        start(TRANSPORT_WIFI);
        settleAtStart();
        assertLabel(R.string.locale_run_app, 0);

        // Once a newer APK is served as latest, rerunning the start check must switch the label to
        // Update.
        serve("newer.apk");
        settleAtStart();
        assertLabel(R.string.locale_update_app, 0);

        button(0).performClick();
        Host.settle(_context);
        assertLabel(R.string.locale_run_app, 0);
        assertEquals("1.1.0", _pm.getPackageInfo(MW, 0).versionName);
    }

    @Test
    public void mobileDataAsksOnceAndRemembers() throws Exception {
        start(TRANSPORT_CELLULAR);
        button(0).performClick();
        // Dismissed with back, the download is declined: the next tap asks again
        assertDialog(R.string.locale_attention_internet_mobile_title).cancel();
        // Idling runs the cancel handlers before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
        button(0).performClick();
        AlertDialog ask = assertDialog(R.string.locale_attention_internet_mobile_title);
        ask.getButton(BUTTON_POSITIVE).performClick();
        Host.settle(_context);
        // Yes is stored under use_carrier_network in the "settings" preferences.
        assertTrue(_context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("use_carrier_network", false));
        assertLabel(R.string.locale_run_app, 0);

        button(1).performClick();
        // The second game must not ask again: the latest dialog is still the one answered.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        Host.settle(_context);
        assertLabel(R.string.locale_run_app, 1);
    }

    @Test
    public void noNetworkShowsDialogAndStateStays() throws Exception {
        // -1 means no transport, the same as the lost network in the app-level tests.
        start(-1);
        button(0).performClick();
        assertDialog(R.string.locale_attention_internet_no_title).getButton(BUTTON_POSITIVE).performClick();
        Host.settle(_context);
        assertLabel(R.string.locale_install_app, 0);
        // No request may be enqueued while offline.
        assertEquals(0, _downloads.getRequestCount());

        // Dismissed with back, the process ends too: the next tap tells again
        button(0).performClick();
        assertDialog(R.string.locale_attention_internet_no_title).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        button(0).performClick();
        assertDialog(R.string.locale_attention_internet_no_title);
    }

    @Test
    public void unknownSourcesForAnotherPackageIsNotTakenFromThisApp() {
        // An array serves as a mutable holder for the lambda. The callback runs before request
        // returns, and it gives false even though setUp let this app request installs, since the
        // grant is for another package.
        Boolean[] granted = new Boolean[1];
        new UnknownAppSourceRequester(_context, MW).request(isGranted -> granted[0] = isGranted);
        assertEquals(Boolean.FALSE, granted[0]);
    }

    @Test
    public void refusedDownloadEndsInFailedToastAndState() throws Exception {
        start(TRANSPORT_WIFI);
        button(0).performClick();
        enqueued();
        // The root points at an empty folder after the request is enqueued, so the server has
        // nothing to serve and the download fails.
        StubServers.gdnRoot(_folder.getRoot().toPath());
        Host.settle(_context);
        assertEquals(_context.getString(R.string.locale_error_download_failed), ShadowToast.getTextOfLatestToast());
        assertLabel(R.string.locale_install_app, 0);
        assertFalse(installed());
    }

    @Test
    public void stopCancelsDownloadInProgress() throws Exception {
        start(TRANSPORT_WIFI);
        button(0).performClick();
        enqueued();
        View stop = card(0).findViewById(R.id.StopButton);
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        // Stop must remove the request from DownloadManager before the cancelled toast and state
        // are checked.
        await(() -> _downloads.getRequestCount() == 0);
        Host.settle(_context);
        assertEquals(_context.getString(R.string.locale_error_download_cancelled), ShadowToast.getTextOfLatestToast());
        assertLabel(R.string.locale_install_app, 0);
        // Invisible rather than gone, so the card layout keeps its place.
        assertEquals(View.INVISIBLE, stop.getVisibility());
        assertFalse(installed());
    }

    @Test
    public void secondGameAsksFirstAndYesStopsTheFirst() throws Exception {
        start(TRANSPORT_WIFI);
        button(0).performClick();
        long first = enqueued();
        button(1).performClick();
        AlertDialog ask = assertDialog(R.string.locale_attention_app_in_progress_title);
        // The message names the game whose process is running, here the first.
        assertEquals(_context.getString(R.string.locale_attention_app_in_progress_message, "Game MW"), shadowOf(ask).getMessage().toString());
        ask.getButton(BUTTON_POSITIVE).performClick();
        // Yes must remove the first game's request before the second game's download goes ahead.
        await(() -> _downloads.getRequest(first) == null);
        Host.settle(_context);
        assertLabel(R.string.locale_install_app, 0);
        assertLabel(R.string.locale_run_app, 1);
        assertFalse(installed());
    }

    @Test
    public void refusedDowngradeShowsDialogAndRestoresState() throws Exception {
        // The installed build is newer than the served latest, so Update appears but the install
        // is refused as a downgrade and 1.1.0 stays.
        install("newer.apk");
        start(TRANSPORT_WIFI);
        settleAtStart();
        assertLabel(R.string.locale_update_app, 0);

        button(0).performClick();
        Host.settle(_context);
        assertDialog(R.string.locale_error_installation_failed_downgrade_detected_title);
        assertLabel(R.string.locale_update_app, 0);
        assertEquals("1.1.0", _pm.getPackageInfo(MW, 0).versionName);
    }

    @Test
    public void installFinishedInBackgroundPostsNotificationWhoseTapRunsTheGame() throws Exception {
        start(TRANSPORT_WIFI);
        button(0).performClick();
        enqueued();
        // Once a session exists, the activity goes home before settling, so the install finishes
        // in the background and posts the notification.
        Host.runDownloads(_context);
        await(() -> !_pm.getPackageInstaller().getMySessions().isEmpty());
        Host.home(_controller);
        Host.settle(_context);

        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("channel_main", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap relaunches MainActivity from the saved intent, and it must then start the game.
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        Host.settle(_context);
        assertTrue(shadowOf(_context).getNextStartedActivity().filterEquals(_pm.getLaunchIntentForPackage(MW)));
    }

    //region Helpers
    private void start(int transport) {
        // The transport is set before the activity is built, so the first state already reflects
        // it.
        Host.network(_context, transport);
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** What the app class does at creation, again now that the test has set up the host. */
    private void settleAtStart() throws Exception {
        // Fully qualified because android.app.Application is imported under the same short name.
        for (net.pelrolor.apklauncher.launcher.Application app : AndroidApplication.getApps())
            app.defaultProcess(_context);
        Host.settle(_context);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(_context.getSystemService(NotificationManager.class));
    }

    private View card(int game) {
        // Cards sit at even child indices, so game n is child 2n.
        return ((ViewGroup) _controller.get().findViewById(R.id.AppCardLayout)).getChildAt(game * 2);
    }

    private Button button(int game) {
        return card(game).findViewById(R.id.MainButton);
    }

    private void assertLabel(int label, int game) {
        assertEquals(_context.getString(label), button(game).getText().toString());
    }

    private AlertDialog assertDialog(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(_context.getString(title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private void install(String apk) throws Exception {
        // Parses the APK from the mw folder and adds it to the shadow package manager as
        // installed.
        shadowOf(_pm).addPackageInternal(ShadowPackageParser.callParsePackage(GDN.resolve("mw").resolve(apk)));
    }

    private boolean installed() {
        // Installed is judged by whether a launch intent resolves for the game.
        return _pm.getLaunchIntentForPackage(MW) != null;
    }

    /** Serves the given APK as the mw game's latest. */
    private void serve(String apk) throws Exception {
        // Files.copy without REPLACE_EXISTING throws if latest.apk is already there, so this runs
        // at most once per test.
        Path mw = Files.createDirectories(_folder.getRoot().toPath().resolve("mw"));
        Files.copy(GDN.resolve("mw").resolve(apk), mw.resolve("latest.apk"));
        StubServers.gdnRoot(_folder.getRoot().toPath());
    }

    /** Waits for the app's download thread to enqueue its request and returns its id. */
    private long enqueued() throws Exception {
        await(() -> _downloads.getRequestCount() > 0);
        // Reads the id from the first row of an unfiltered query, which is the only request in
        // these tests.
        try (android.database.Cursor cursor = _context.getSystemService(DownloadManager.class).query(new DownloadManager.Query())) {
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds, idling the main looper each round so callbacks
        // posted from the download thread run; it fails with "timed out".
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
    //endregion
}
