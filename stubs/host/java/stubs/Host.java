package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageParser;
import org.robolectric.util.ReflectionHelpers;

/**
 * A stand-in for the host's part of Android's network callbacks, DownloadManager and
 * PackageInstaller, which Robolectric does not do: it tells the registered network callbacks which
 * network is up, fetches enqueued downloads to their destination, installs committed sessions from
 * the written APK, and reports each as the system does; it also grants the app's install-time
 * permissions. Called on the main looper thread by tests and the start command; installs need the
 * session shadow and the permissions the instrumentation shadow, both named in
 * robolectric.properties.
 */
public class Host {
    private static final String TAG = Host.class.getName();

    //region Network
    /**
     * Tells the app which network is up: TRANSPORT_WIFI, TRANSPORT_CELLULAR, or -1 for none.
     * Callbacks whose request the network satisfies get onAvailable and onCapabilitiesChanged,
     * those it no longer satisfies get onLost.
     */
    public static void network(Context context, int transport) {
        final ShadowConnectivityManager manager = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        manager.setActiveNetworkInfo(transport < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                transport == NetworkCapabilities.TRANSPORT_WIFI ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
                0, true, NetworkInfo.State.CONNECTED));
        for (int type : new int[] { NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR }) {
            final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            if (type == transport) {
                shadowOf(capabilities).addTransportType(type);
                shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED);
            }
            // Robolectric's network ids: 1 for Wi-Fi, 0 for mobile.
            manager.setNetworkCapabilities(ShadowNetwork.newInstance(type == NetworkCapabilities.TRANSPORT_WIFI ? 1 : 0), capabilities);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
    //endregion

    //region Home key
    /**
     * The user presses Home: the screen is paused and stopped, and the process lifecycle reports
     * the app in the background, which it does 700 ms after the last activity stops.
     */
    public static void home(ActivityController<? extends Activity> screen) {
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
    //endregion

    //region Settings
    /**
     * The device's settings app, with the page where the user allows a package to install unknown
     * apps, so that the app's ACTION_MANAGE_UNKNOWN_APP_SOURCES intent resolves.
     */
    public static void settingsApp(Context context) throws Exception {
        final ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings$ManageAppExternalSourcesActivity");
        final IntentFilter filter = new IntentFilter(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(settings, filter);
    }
    //endregion

    //region Install-time permissions
    /**
     * Android grants the normal permissions that an app's manifest requests when it installs the
     * app; Robolectric grants none. This grants them before the app class's onCreate, as the app
     * finds them on a device. The runtime one stays a request, unknown sources a settings page.
     */
    @Implements(Instrumentation.class)
    public static class Installed extends ShadowInstrumentation {
        private static final Set<String> NOT_AT_INSTALL = Set.of(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.REQUEST_INSTALL_PACKAGES);

        @Implementation
        protected void callApplicationOnCreate(Application application) throws PackageManager.NameNotFoundException {
            final PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (String permission : info.requestedPermissions) {
                if (!NOT_AT_INSTALL.contains(permission))
                    shadowOf(application).grantPermissions(permission);
            }
            application.onCreate();
        }
    }
    //endregion

    //region DownloadManager
    /**
     * Fetches each enqueued download that is not done to its destination, marks it successful with
     * its sizes or failed, and sends ACTION_DOWNLOAD_COMPLETE. Returns whether there was any.
     */
    public static boolean runDownloads(Context context) {
        final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        final List<Long> ids = new ArrayList<>();
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED)
                    ids.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
        }

        for (long id : ids) {
            final DownloadManager.Request request = shadowOf(manager).getRequest(id);
            if (request == null)
                continue;

            final int status = fetch(shadowOf(request));
            synchronized (ShadowDownloadManager.class) {
                shadowOf(request).setStatus(status);
            }
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(context.getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        return !ids.isEmpty();
    }

    private static int fetch(ShadowDownloadManager.ShadowRequest request) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            for (Pair<String, String> header : request.getRequestHeaders())
                connection.setRequestProperty(header.first, header.second);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "fetch: " + request.getUri() + " answered " + connection.getResponseCode());
                return DownloadManager.STATUS_FAILED;
            }

            final File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            request.setTotalSize(connection.getContentLengthLong());
            request.setStatus(DownloadManager.STATUS_RUNNING);
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                final byte[] buffer = new byte[64 * 1024];
                for (int read; (read = input.read(buffer)) >= 0; ) {
                    output.write(buffer, 0, read);
                    request.setBytesSoFar(request.getBytesSoFar() + read);
                }
            }
            return DownloadManager.STATUS_SUCCESSFUL;
        } catch (IOException e) {
            Log.e(TAG, "fetch: " + request.getUri(), e);
            return DownloadManager.STATUS_FAILED;
        }
    }
    //endregion

    //region PackageInstaller
    /**
     * Robolectric's session drops the written bytes and reports success on commit; this one keeps
     * the APK and leaves the commit to runInstalls.
     */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        private static final List<Session> _committed = new ArrayList<>();
        private File _apk;
        private IntentSender _statusReceiver;

        @Implementation
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
            _apk = File.createTempFile("session", ".apk");
            return new FileOutputStream(_apk);
        }

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            _statusReceiver = statusReceiver;
            synchronized (_committed) {
                _committed.add(this);
            }
        }
    }

    /**
     * Installs each committed session's APK with its activities, or refuses a downgrade or an
     * abandoned session, and sends the session's status. Returns whether there was any.
     */
    public static boolean runInstalls(Context context) throws IntentSender.SendIntentException {
        final List<Session> sessions;
        synchronized (Session._committed) {
            sessions = new ArrayList<>(Session._committed);
            Session._committed.clear();
        }

        final PackageManager packageManager = context.getPackageManager();
        for (Session session : sessions) {
            final PackageParser.Package apk = ShadowPackageParser.callParsePackage(session._apk.toPath());
            long installed = -1;
            try {
                installed = packageManager.getPackageInfo(apk.packageName, 0).getLongVersionCode();
            } catch (PackageManager.NameNotFoundException e) {
                // not installed yet
            }

            final int sessionId = ReflectionHelpers.getField(session, "sessionId");
            final Intent status = new Intent()
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                    .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, apk.packageName);
            if (packageManager.getPackageInstaller().getSessionInfo(sessionId) == null) {
                status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED)
                        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Session was abandoned");
            } else if (apk.getLongVersionCode() < installed) {
                status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
                        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_VERSION_DOWNGRADE: Downgrade detected: Update version code "
                                + apk.getLongVersionCode() + " is older than current " + installed);
            } else {
                shadowOf(packageManager).addPackageInternal(apk);
                status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
            }
            session._statusReceiver.sendIntent(context, 0, status, null, null);
        }
        return !sessions.isEmpty();
    }
    //endregion

    //region Settle
    /**
     * Runs the main looper, the downloads and the installs until the app's plain threads are done
     * and nothing changes, for at most 20 s.
     */
    public static void settle(Context context) throws Exception {
        final long end = System.currentTimeMillis() + 20_000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            final boolean looped = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            final boolean worked = looped | runDownloads(context) | runInstalls(context);
            quiet = worked || isBusy() ? 0 : quiet + 1;
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().matches("Thread-\\d+") && thread.getState() == Thread.State.RUNNABLE)
                return true;
        }
        return false;
    }
    //endregion
}
