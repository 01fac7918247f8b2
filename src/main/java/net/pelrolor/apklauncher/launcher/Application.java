/*
 * Drives one downloadable app through version checking, downloading, patching, installing and
 * launching, and publishes the result as a State plus an Error message. defaultProcess only picks
 * the Ready state to show. It compares the installed version with the server through a versioner,
 * or falls back to the cached APK file. startProcess goes further and downloads, installs or runs
 * as needed. Nearly every step ends in onStateChanged, usually through cancelProcess, which
 * records the state, releases the wake lock and cancels the IHandle objects kept in _handles by
 * the running downloader, patcher or installer. Completion callbacks post listener dispatch,
 * dialogs and app launches through runOnUiThread.
 */
package net.pelrolor.apklauncher.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.pelrolor.apklauncher.MainActivity;
import net.pelrolor.apklauncher.R;
import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.AnalyticsEvent;
import net.pelrolor.apklauncher.application.AndroidApplication;
import net.pelrolor.apklauncher.callbacks.Callbacks;
import net.pelrolor.apklauncher.downloader.DownloaderFactory;
import net.pelrolor.apklauncher.downloader.IDownloader;
import net.pelrolor.apklauncher.handle.IHandle;
import net.pelrolor.apklauncher.installer.IInstaller;
import net.pelrolor.apklauncher.installer.InstallerFactory;
import net.pelrolor.apklauncher.network.AndroidNetwork;
import net.pelrolor.apklauncher.notifications.NotificationRequester;
import net.pelrolor.apklauncher.patcher.IPatcher;
import net.pelrolor.apklauncher.patcher.PatcherFactory;
import net.pelrolor.apklauncher.permissions.UnknownAppSourceRequester;
import net.pelrolor.apklauncher.project.AppSettings;
import net.pelrolor.apklauncher.project.ProjectSettings;
import net.pelrolor.apklauncher.storage.IStorageEntry;
import net.pelrolor.apklauncher.storage.StorageFactory;
import net.pelrolor.apklauncher.utils.AndroidUtility;
import net.pelrolor.apklauncher.utils.ApkVersion;
import net.pelrolor.apklauncher.utils.ByteHumanizer;
import net.pelrolor.apklauncher.utils.Hashes;
import net.pelrolor.apklauncher.utils.Hex;
import net.pelrolor.apklauncher.versioner.IVersioner;
import net.pelrolor.apklauncher.versioner.VersionerFactory;

public class Application
{
    /**
     * Position in the lifecycle as seen by listeners. InProgress marks a running step; each of the
     * other values is a settled state and is also stored as the last state.
     */
    public enum State
    {
        /**
         * InProgress carries -1, apart from the settled states numbered 0 to 3; getValue exposes
         * the number.
         */
        InProgress(-1),

        ReadyToRun(0),
        ReadyToDownload(1),
        ReadyToInstall(2),
        ReadyToUpdate(3);

        final int _value;

        State(int value)
        {
            _value = value;
        }

        public int getValue() { return _value; }
    }

    /**
     * Message attached to a state change. Besides failures, it carries status text such as the
     * downloading or installing message while the state is InProgress. It holds either a literal
     * string or a string resource id that is resolved at construction.
     */
    public static class Error
    {
        private final boolean _isString;
        private final String _stringValue;
        private final int _intValue;

        public Error(String value)
        {
            // Literal messages keep an id of 0, so getIntValue is meaningful only when isString is
            // false.
            _isString = true;
            _stringValue = value;
            _intValue = 0;
        }

        public Error(Context context, int value)
        {
            _isString = false;
            // The text is looked up at once, so the context is needed only here, and an unknown id
            // makes Resources throw right away.
            _stringValue = context.getResources().getString(value);
            _intValue = value;
        }

        /**
         * Represents "no error" as a string Error whose text is null. Each call returns a new
         * instance, so comparing references with another none() result is never true.
         */
        public static Error none() { return new Error(null); }

        public boolean isString() { return _isString; }

        public String getStringValue() { return _stringValue; }

        public int getIntValue() { return _intValue; }

        @Override
        public String toString()
        {
            // Example: none() prints "null", while a resource error prints its text followed by "
            // (ResID=" and the numeric id.
            String string = (_stringValue != null) ? _stringValue : "null";
            return _isString ? string : string + " (ResID=" + _intValue + ")";
        }
    }

    /**
     * Listener for state changes. It runs on the UI thread with the new state and the message that
     * came with it.
     */
    public interface OnStateChangedDelegate
    {
        void run(State state, Error error);
    }

    /**
     * Progress listener. percent is normally 0 to 100, and text is the byte-count line built in
     * onDownloadProgress, or empty when the total size is unknown.
     */
    public interface OnProgressChangedDelegate
    {
        void run(int percent, String text);
    }

    private final ProjectSettings _projectSettings;
    private final AppSettings _appSettings;
    /**
     * Delegates are registered together with an owner object, and the remove methods take that
     * same object to drop them.
     */
    private final Callbacks<OnStateChangedDelegate> _onStateChanged;
    private final Callbacks<OnProgressChangedDelegate> _onProgressChanged;
    /**
     * Cancel handles of the running downloader, patcher or installer. They are added by
     * startPatch, installApp and startDownload and cleared in cancelProcess, in each case while
     * holding a lock on this list.
     */
    private final List<IHandle> _handles = new ArrayList<>();
    private State _actualState;
    /**
     * Both fields start as ReadyToInstall. _lastState is updated only for settled states, so
     * cancelProcess() can return to it after an interrupted step.
     */
    private State _lastState = _actualState = State.ReadyToInstall;
    private Error _lastError = Error.none();

    private static final String TAG = Application.class.getName();
    /**
     * Extra key in notification intents. onNotificationReceived reads it back with -1 as the
     * absent value, so the two action codes below must stay distinct from -1.
     */
    private static final String NOTIFICATION_ACTION = "notification_action";
    private static final int NOTIFICATION_ACTION_RUN_APP = 100;
    private static final int NOTIFICATION_ACTION_INSTALL_APP = 101;

    public Application(ProjectSettings projectSettings, AppSettings appSettings)
    {
        _projectSettings = projectSettings;
        _appSettings = appSettings;
        _onStateChanged = new Callbacks<>();
        _onProgressChanged = new Callbacks<>();
    }

    // region Getters & Setters

    public State getActualState() { return _actualState; }

    public State getLastState() { return _lastState; }

    public Error getLastError() { return _lastError; }

    public ProjectSettings getProjectSettings() { return _projectSettings; }

    public AppSettings getAppSettings() { return _appSettings; }

    // endregion

    // region Callbacks

    public void addOnStateChanged(Object context, OnStateChangedDelegate delegate)
    {
        _onStateChanged.add(context, delegate);
    }

    public void removeOnStateChanged(Object context)
    {
        _onStateChanged.remove(context);
    }

    public void addOnProgressChanged(Object context, OnProgressChangedDelegate delegate)
    {
        _onProgressChanged.add(context, delegate);
    }

    public void removeOnProgressChanged(Object context)
    {
        _onProgressChanged.remove(context);
    }

    /**
     * Central state setter. It records the state and message and keeps _lastState for settled
     * states only. It logs and reports analytics only when the state actually changes, but it
     * notifies listeners on every call, so a new status message under an unchanged InProgress
     * state still reaches them.
     */
    private void onStateChanged(final State state, final Error error)
    {
        State prevState = _actualState;

        _actualState = state;
        _lastError = error;
        if (state != State.InProgress) _lastState = state;

        // Repeated states are not logged. For example, switching from the downloading message to
        // the installing message while staying InProgress produces no log line or analytics event.
        if (prevState != _actualState)
        {
            Log.i(TAG, "onStateChanged: prevState=" + prevState +
                    ", nextState=" + _actualState);
            Analytics.event(new AnalyticsEvent("onStateChanged", Analytics.EXTRA_INCLUDE_STACKTRACE)
                    .add("prevState", prevState)
                    .add("newState", _actualState)
                    .add("error", error));
        }

        // Dispatch is posted to the UI thread, so listeners may run after this method returns; the
        // state fields are already updated by then.
        runOnUiThread(() ->
        {
            for (OnStateChangedDelegate delegate : _onStateChanged)
            {
                delegate.run(state, error);
            }
        });
    }

    /**
     * Progress is not stored anywhere, only forwarded to listeners on the UI thread.
     */
    private void onProgressChanged(final int percent, final String text)
    {
        runOnUiThread(() ->
        {
            for (OnProgressChangedDelegate delegate : _onProgressChanged)
            {
                delegate.run(percent, text);
            }
        });
    }

    // endregion

    // region Actions

    public void defaultProcess(Context context)
    {
        // Works out the Ready state to display without downloading anything. First, leftover
        // handles are cancelled and the wake lock released while the app shows InProgress. Because
        // InProgress does not touch _lastState, the previous settled state survives until a result
        // arrives.
        cancelProcess(State.InProgress, Error.none());

        Uri downloadUrl = _appSettings.getDownloadUrl();
        IVersioner versioner = VersionerFactory.getInstance().getVersioner(downloadUrl);

        // Without a versioner for this URL, or without an installed copy, the server cannot be
        // asked, so the choice rests on the cached file in fallbackProcess.
        if (versioner == null)
        {
            Log.w(TAG, "defaultProcess: versioner is null for url=" + downloadUrl);
            fallbackProcess(context);
            return;
        }

        final String gamePackageName = _appSettings.getGamePackageName();
        ApkVersion.VersionInfo versionInfo = ApkVersion.getInstalledVersion(context, gamePackageName);
        if (versionInfo == null)
        {
            Log.i(TAG, "defaultProcess: installed version is not found");
            fallbackProcess(context);
            return;
        }

        Log.i(TAG, "defaultProcess: installed version is " + versionInfo.getVersionName() +
                ", trying to compare it with on-server version");
        // The callback maps the comparison. Equals gives ReadyToRun, FromFuture and Outdated both
        // give ReadyToUpdate, and any other result falls back to the cached-file check.
        versioner.compareVersion(context, downloadUrl, versionInfo.getVersionName(),
                (c, r, uri, e) ->
                {
                    switch (r.getResult())
                    {
                        case Equals:
                            cancelProcess(State.ReadyToRun, Error.none());
                            break;
                        case FromFuture:
                        case Outdated:
                            cancelProcess(State.ReadyToUpdate, Error.none());
                            break;
                        default:
                            fallbackProcess(context);
                            break;
                    }
                });
    }

    /**
     * Chooses a state from the cached APK. Example: with nothing cached, or with installed.compare
     * against the cached file's version reporting false, the result is ReadyToInstall. A match
     * with auto_updates off gives ReadyToRun.
     */
    private void fallbackProcess(Context context)
    {
        if (!isAlreadyDownloaded(context, _appSettings))
        {
            cancelProcess(State.ReadyToInstall, Error.none());
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // auto_updates reads false when it was never set. It lives in the same private "settings"
        // file as use_carrier_network.
        boolean autoUpdatesEnabled = preferences.getBoolean("auto_updates", false);

        if (autoUpdatesEnabled)
        {
            cancelProcess(State.InProgress, Error.none());
            // With auto updates on, the server is asked again through the download-only callback.
            // That callback settles on ReadyToRun, ReadyToUpdate or ReadyToInstall without
            // downloading; only a missing versioner or installed copy inside checkDownloadability
            // starts a download.
            checkDownloadability(context, _appSettings.getDownloadUrl(), this::onVersionComparedDownloadOnly);
        }
        else
        {
            cancelProcess(State.ReadyToRun, Error.none());
        }
    }

    public void startProcessOrAsk(Context context)
    {
        // Collects the apps AndroidApplication passes back for the InProgress state; if there are
        // none, the process starts directly without asking.
        List<Application> apps = new ArrayList<>();
        AndroidApplication.getApps(State.InProgress, apps);

        // No in progress apps
        if (apps.isEmpty())
        {
            startProcess(context);
            return;
        }

        Activity activity = AndroidApplication.currentActivity();
        // Without a current activity no dialog can be shown, and the request is dropped.
        if (activity == null) return;

        // The message names only the first busy app, even when several are returned.
        String message = context.getString(R.string.locale_attention_app_in_progress_message,
                apps.get(0).getAppSettings().getGameName());
        new AlertDialog.Builder(activity)
                .setTitle(R.string.locale_attention_app_in_progress_title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.locale_yes, (dialog, which) ->
                {
                    for (Application app : apps)
                    {
                        // The state is checked again because an app may have settled while the
                        // dialog was open. cancelProcess() returns each busy app to its own last
                        // settled state.
                        if(app.getActualState() == State.InProgress)
                        {
                            app.cancelProcess();
                        }
                    }
                    startProcess(context);
                })
                .setNegativeButton(R.string.locale_no, null)
                .create().show();
    }

    public void startProcess(Context context)
    {
        // Full run. It marks the app busy, holds the wake lock until a later cancelProcess
        // releases it, and lets the version comparison decide whether to run, download or install.
        onStateChanged(State.InProgress, Error.none());
        setWakeLock(true);

        checkDownloadability(context, _appSettings.getDownloadUrl(), this::onVersionComparedDownloadAndRun);
    }

    public void cancelProcess()
    {
        // Returns to _lastState, the last settled state, with no message.
        cancelProcess(Error.none());
    }

    public void cancelProcess(Error error)
    {
        // Keeps the last settled state but shows the given error. onInstallCompleted and
        // onDownloadCompleted use it for failures, so the Ready state from before startProcess
        // stays available.
        cancelProcess(_lastState, error);
    }

    /**
     * Most steps end here. It publishes the state, releases the wake lock, then cancels and
     * forgets every registered handle. Passing InProgress, as defaultProcess and fallbackProcess
     * do, clears the old work while leaving the app marked busy.
     */
    public void cancelProcess(State state, Error error)
    {
        onStateChanged(state, error);
        setWakeLock(false);

        // Handles are added under the same lock, so clearing the list cannot interleave with an
        // add from another thread.
        synchronized (_handles)
        {
            for (IHandle handle : _handles)
            {
                handle.cancel();
            }
            _handles.clear();
        }

        Log.i(TAG, "cancelProcess: state=" + state);
        Analytics.event(new AnalyticsEvent("cancelProcess")
                .add("state", state)
                .add("error", error));
    }

    /**
     * Asks the server whether the installed version is current and hands the answer to callback.
     * With no versioner for the URL, or no installed copy to compare, there is nothing to compare,
     * and a download starts after the network checks.
     */
    private void checkDownloadability(Context context, Uri uri, IVersioner.OnVersionComparedDelegate callback)
    {
        IVersioner versioner = VersionerFactory.getInstance().getVersioner(uri);
        if (versioner == null)
        {
            Analytics.event(AnalyticsEvent.nullReference(context, this, "checkDownloadability", "versioner"));
            startDownloadWithChecks(context, uri);
            return;
        }

        final String gamePackageName = _appSettings.getGamePackageName();
        ApkVersion.VersionInfo versionInfo = ApkVersion.getInstalledVersion(context, gamePackageName);
        if (versionInfo == null)
        {
            startDownloadWithChecks(context, uri);
            return;
        }

        versioner.compareVersion(context, uri, versionInfo.getVersionName(), callback);
    }

    /**
     * Wraps startPatch in the network checks. The onCancel runnable returns the state to
     * ReadyToUpdate.
     */
    private void startPatchWithChecks(Context context, Uri baseUrl, String baseHash, String version)
    {
        Runnable onProceed = () -> startPatch(context, baseUrl, baseHash, version);
        Runnable onCancel = () -> cancelProcess(State.ReadyToUpdate, Error.none());
        startSomethingWithChecks(context, baseUrl, onProceed, onCancel);
    }

    private void startPatch(final Context context,
                            Uri baseUrl, String baseHash, String version)
    {
        // Without a patcher for this URL, a full download is used instead, and it goes through the
        // network checks again.
        IPatcher patcher = PatcherFactory.getInstance().getPatcher(baseUrl);
        if (patcher == null)
        {
            Log.w(TAG, "startPatch: patch is null for url=" + baseUrl);
            startDownloadWithChecks(context, baseUrl);
            return;
        }

        // The Error here is status text, not a failure: the downloading message is shown while the
        // patch runs, and the patcher reports to onPatchCompleted.
        onStateChanged(State.InProgress, new Error(context, R.string.locale_downloading_in_progress));
        IHandle handle = patcher.patch(context, baseUrl, baseHash, version, this::onPatchCompleted);
        if (handle != null)
        {
            synchronized (_handles)
            {
                _handles.add(handle);
            }
        }
    }

    /**
     * Wraps startDownload in the network checks. The onCancel runnable returns the state to
     * ReadyToDownload.
     */
    private void startDownloadWithChecks(Context context, Uri uri)
    {
        Runnable onProceed = () -> startDownload(context, uri);
        Runnable onCancel = () -> cancelProcess(State.ReadyToDownload, Error.none());
        startSomethingWithChecks(context, uri, onProceed, onCancel);
    }

    /**
     * Gate for network use. Wi-Fi proceeds at once. Mobile data proceeds only when
     * use_carrier_network is stored as true; otherwise the user is asked. With no network, the
     * user is told and onCancel runs. The switch has no default branch, so any other network state
     * runs neither runnable.
     */
    private void startSomethingWithChecks(Context context, Uri uri, Runnable onProceed, Runnable onCancel)
    {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        switch (AndroidNetwork.getState())
        {
            case Wifi:
                onProceed.run();
                break;
            case Mobile:
                if (preferences.getBoolean("use_carrier_network", false))
                {
                    onProceed.run();
                }
                else
                {
                    Analytics.event(new AnalyticsEvent("requestMobileAccess").add("url", uri));
                    Activity activity = AndroidApplication.currentActivity();
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.locale_attention_internet_mobile_title)
                            .setMessage(R.string.locale_attention_internal_mobile_message)
                            .setPositiveButton(R.string.locale_agree, (dialog, which) ->
                            {
                                // apply writes the flag to disk in the background, but
                                // SharedPreferences updates its in-memory copy at once, so the
                                // next mobile check already sees the consent and skips the dialog.
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("use_carrier_network", true);
                                editor.apply();

                                onProceed.run();

                                Analytics.event(new AnalyticsEvent("onMobileAccessGranted")
                                        .add("url", uri));
                            })
                            .setNegativeButton(R.string.locale_no, (dialog, which) ->
                            {
                                cancelProcess(State.ReadyToDownload, Error.none());

                                Analytics.event(new AnalyticsEvent("onMobileAccessDenied")
                                        .add("url", uri));
                            })
                            // Dismissed with back or an outside tap, it is declined the same way.
                            .setOnCancelListener(dialog -> cancelProcess(State.ReadyToDownload, Error.none()))
                            .create().show();
                }
                break;
            case None:
                // Both the OK button and dismissing the dialog run onCancel, so either way the
                // state leaves InProgress for the Ready state the caller chose.
                Activity activity = AndroidApplication.currentActivity();
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.locale_attention_internet_no_title)
                        .setMessage(R.string.locale_attention_internet_no_message)
                        .setPositiveButton(R.string.locale_okay, (dialog, which) ->
                        {
                            onCancel.run();
                        })
                        .setOnCancelListener(dialog -> onCancel.run())
                        .create().show();
                break;
        }
    }

    private void installAppWithChecks(Context context, IStorageEntry file)
    {
        // Installation waits for the unknown-sources permission; a refusal returns the state to
        // ReadyToInstall.
        UnknownAppSourceRequester requester = new UnknownAppSourceRequester(context);
        requester.request((granted) ->
        {
            Log.i(TAG, "installAppWithChecks: permission granted=" + granted);
            if (granted) installApp(context, file);
            else cancelProcess(State.ReadyToInstall, Error.none());
        });
    }

    private void installApp(final Context context, final IStorageEntry file)
    {
        // Shows the installing message as InProgress text. The installer reports back through
        // onInstallCompleted, and its handle lets cancelProcess stop it.
        onStateChanged(State.InProgress, new Error(context, R.string.locale_installation_in_progress));
        IHandle handle = InstallerFactory.getInstance().getInstaller().install(context, file, this::onInstallCompleted);
        if (handle != null)
        {
            synchronized (_handles)
            {
                _handles.add(handle);
            }
        }
    }

    private void startDownload(final Context context, final Uri url)
    {
        onStateChanged(State.InProgress, new Error(context, R.string.locale_downloading_in_progress));
        // The downloader is chosen per URL. Progress goes to onDownloadProgress and the result to
        // onDownloadCompleted.
        IHandle handle = DownloaderFactory.getInstance(context).getDownloader(url)
                .download(context, url, this::onDownloadProgress, this::onDownloadCompleted);
        if (handle != null)
        {
            synchronized (_handles)
            {
                _handles.add(handle);
            }
        }
    }

    private void runApp(Context context, final String packageName)
    {
        // Launches the managed app. If no activity of the package can be found, the state becomes
        // ReadyToRun with a not-found error and analytics records the failure.
        Intent intent = findIntentForPackage(context, packageName);
        if (intent == null)
        {
            Log.e(TAG, "runApp: intent not found for packageName " + packageName);
            cancelProcess(State.ReadyToRun, new Error(context, R.string.locale_error_app_to_run_not_found));
            Analytics.event(new AnalyticsEvent("onRunAppFailed")
                    .add("packageName", packageName)
                    .add("reason", "intent not found"));
            return;
        }

        if (!AndroidUtility.isResolved(context, intent))
        {
            Analytics.event(AnalyticsEvent.activityNotResolved(context, intent));
            return;
        }

        // The running message shows only briefly. Right after startActivity the state settles on
        // ReadyToRun, which also releases the wake lock and cancels any handles left over from the
        // download or install.
        onStateChanged(State.InProgress, new Error(context, R.string.locale_running_in_progress));

        Log.i(TAG, "runApp: intent found for packageName " + packageName +
                ". Trying to start the app.");
        context.startActivity(intent);
        cancelProcess(State.ReadyToRun, Error.none());

        Analytics.event(new AnalyticsEvent("onRunAppCompleted")
                .add("packageName", packageName));
    }

    /**
     * Finds an activity to start for the package. The package's launch intent is preferred;
     * otherwise, the activities the package exposes are listed, and the one whose label sorts
     * first is started explicitly with ACTION_MAIN.
     */
    private Intent findIntentForPackage(Context context, String packageName)
    {
        Intent intent;
        PackageManager packageManager = context.getPackageManager();

        intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null)
        {
            // NEW_TASK lets the intent start from a context that is not an Activity, and
            // RESET_TASK_IF_NEEDED brings an existing task of the app back to its root state.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            return intent;
        }

        // No launch intent found. Searching for other activities of the package
        Intent resolveIntent = new Intent();
        resolveIntent.setPackage(packageName);

        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(resolveIntent, 0);
        // No activities means there is nothing to launch, and runApp then reports the not-found
        // error.
        if (resolveInfoList.size() <= 0) return null;

        // DisplayNameComparator orders activities by the labels the package manager loads. For
        // example, activities labelled "Settings" and "Game" sort so that "Game" is chosen.
        Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(packageManager));
        ResolveInfo info = resolveInfoList.get(0);
        ActivityInfo activity = info.activityInfo;
        // The component is built from the activity's own application package and class name, so
        // the intent is explicit.
        ComponentName name = new ComponentName(
                activity.applicationInfo.packageName, activity.name);
        intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setComponent(name);
        return intent;
    }

    // endregion

    // region OnCompleted

    private void onVersionComparedDownloadOnly(Context context, IVersioner.State result, Uri uri, Exception exception)
    {
        // Used by fallbackProcess. This path only settles a state and never downloads or runs the
        // app.
        onVersionCompared(context, result, uri, exception, false);
    }

    private void onVersionComparedDownloadAndRun(Context context, IVersioner.State result, Uri uri, Exception exception)
    {
        // Used by startProcess. This path acts on the comparison by running the app or starting a
        // download.
        onVersionCompared(context, result, uri, exception, true);
    }

    /**
     * Shared handler for the version check. Example with download set to true: Equals runs the
     * app, while Outdated or FromFuture starts a download after the network checks. With download
     * set to false, the same results become ReadyToRun and ReadyToUpdate. Any other result ends at
     * ReadyToInstall in both modes.
     */
    private void onVersionCompared(Context context, IVersioner.State result, Uri uri,
                                   Exception exception, boolean download)
    {
        Log.i(TAG, "onVersionCompared: result=" + result.getResult());
        switch (result.getResult())
        {
            case Equals:
                if(download)
                {
                    String gamePackageName = _appSettings.getGamePackageName();
                    // Both actions go through the UI thread because they start an activity or may
                    // show dialogs.
                    runOnUiThread(() -> runApp(context, gamePackageName));
                }
                else
                {
                    cancelProcess(State.ReadyToRun, Error.none());
                }
                break;
            case FromFuture:
            case Outdated:
                if(download)
                {
                    runOnUiThread(() -> startDownloadWithChecks(context, uri));
                }
                else
                {
                    cancelProcess(State.ReadyToUpdate, Error.none());
                }
                break;
            default:
                cancelProcess(State.ReadyToInstall, Error.none());
                break;
        }

        // The exception is only logged, after the state has already been chosen from result.
        if(exception != null)
        {
            Log.e(TAG, null, exception);
        }
    }

    private void onDownloadProgress(
            Context context, boolean isConnected, final long downloaded, final long total)
    {
        // Updates are dropped only when disconnected and in the background; a disconnected update
        // in the foreground is still forwarded.
        if (!isConnected && AndroidApplication.isInBackground()) return;

        // A total of zero or less is treated as an unknown size. The bar is shown full with empty
        // text, which also keeps the division below from running with a zero divisor.
        if (total <= 0)
        {
            onProgressChanged(100, "");
            return;
        }

        // Example: 3,500,000 of 10,000,000 bytes gives 0.35 times 100, rounded to 35. The division
        // is done in float, so very large sizes lose some precision before rounding.
        int percent = Math.round(((float)downloaded / total) * 100f);
        String progress;
        // Humanized sizes use the project's SI flag and decimal count. Otherwise raw byte counts
        // are shown, giving text such as "3500000/10000000 (35%)".
        if(_projectSettings.useDownloadSizeHumanizer())
        {
            boolean si = _projectSettings.useSIUnits();
            int decimals = _projectSettings.getDownloadSizeDecimals();
            String first = ByteHumanizer.toString(downloaded, si, decimals);
            String second = ByteHumanizer.toString(total, si, decimals);
            progress = first + "/" + second;
        }
        else
        {
            progress = downloaded + "/" + total;
        }
        onProgressChanged(percent, progress +  " (" + percent + "%)");
    }

    /**
     * Handles the installer result. A report for a different package, compared ignoring case, ends
     * at ReadyToInstall with the generic failure message. Any other failure keeps the last settled
     * state with a result-specific message. Success settles on ReadyToRun and, only when the
     * launcher is not in the foreground, posts a notification offering to run the app.
     */
    private void onInstallCompleted(
            Context context, final IInstaller.Result result, final String actualPackageName, Exception exception)
    {
        final String expectedPackageName = _appSettings.getGamePackageName();
        if (!expectedPackageName.equalsIgnoreCase(actualPackageName))
        {
            cancelProcess(State.ReadyToInstall, new Error(context, R.string.locale_error_installation_failed));

            Log.w(TAG, "onInstallCompleted: wrong package callback, actual=" + actualPackageName +
                    ", expected=" + expectedPackageName);
            Analytics.event(new AnalyticsEvent("onInstallIgnored")
                    .add("result", result)
                    .add("actualPackageName", actualPackageName)
                    .add("expectedPackageName", expectedPackageName)
                    .add("exception", exception));
            return;
        }

        if (result != IInstaller.Result.Success)
        {
            Log.e(TAG, "onInstallCompleted: package " + actualPackageName +
                    " wasn't installed, result=" + result, exception);
            // Insufficient space, conflict and downgrade also show a non-cancelable dialog on the
            // UI thread after the state change.
            switch (result)
            {
                case UnknownError:
                {
                    // Example: an update that started from ReadyToUpdate and fails here goes back
                    // to ReadyToUpdate, now carrying the unknown-error message.
                    cancelProcess(new Error(context, R.string.locale_error_installation_unknown_error));
                    Analytics.event(new AnalyticsEvent("onInstallFailed")
                            .add("packageName", actualPackageName)
                            .add("result", result)
                            .add("exception", exception));
                    break;
                }
                case Cancelled:
                {
                    cancelProcess(new Error(context, R.string.locale_error_installation_cancelled));
                    Analytics.event(new AnalyticsEvent("onInstallFailed")
                            .add("packageName", actualPackageName)
                            .add("result", result)
                            .add("exception", exception));
                    break;
                }
                case InsufficientSpace:
                {
                    cancelProcess(new Error(context, R.string.locale_error_installation_failed_insufficient_space));
                    Analytics.event(new AnalyticsEvent("onInstallFailed")
                            .add("packageName", actualPackageName)
                            .add("result", result)
                            .add("exception", exception));

                    runOnUiThread(() ->
                    {
                        Activity activity = AndroidApplication.currentActivity();
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.locale_error_installation_failed_insufficient_space_title)
                                .setMessage(R.string.locale_error_installation_failed_insufficient_space_message)
                                .setCancelable(false)
                                .setPositiveButton(R.string.locale_go_to_storage, (dialog, which) ->
                                {
                                    // The storage screen is named by its action string. When no
                                    // activity resolves it, the button only records the miss in
                                    // analytics.
                                    Intent intent = new Intent("android.intent.action.MANAGE_PACKAGE_STORAGE");
                                    if (AndroidUtility.isResolved(context, intent))
                                    {
                                        context.startActivity(intent);
                                    }
                                    else
                                    {
                                        Analytics.event(AnalyticsEvent.activityNotResolved(context, intent));
                                    }
                                })
                                .setNeutralButton(R.string.locale_got_it, null)
                                .create().show();
                    });
                    break;
                }
                case Conflicted:
                {
                    cancelProcess(new Error(context, R.string.locale_error_installation_failed_conflicted));
                    Analytics.event(new AnalyticsEvent("onInstallFailed")
                            .add("packageName", actualPackageName)
                            .add("result", result)
                            .add("exception", exception));

                    runOnUiThread(() ->
                    {
                        Activity activity = AndroidApplication.currentActivity();
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.locale_error_installation_failed_conflicted_title)
                                .setMessage(R.string.locale_error_installation_failed_conflicted_message)
                                .setCancelable(false)
                                .setNeutralButton(R.string.locale_got_it, null)
                                .create().show();
                    });
                    break;
                }
                case DowngradeDetected:
                {
                    // Downgrade reuses the conflict message for the state's Error but shows its
                    // own dialog title and text.
                    cancelProcess(new Error(context, R.string.locale_error_installation_failed_conflicted));
                    Analytics.event(new AnalyticsEvent("onInstallFailed")
                            .add("packageName", actualPackageName)
                            .add("result", result)
                            .add("exception", exception));

                    runOnUiThread(() ->
                    {
                        Activity activity = AndroidApplication.currentActivity();
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.locale_error_installation_failed_downgrade_detected_title)
                                .setMessage(R.string.locale_error_installation_failed_downgrade_detected_message)
                                .setCancelable(false)
                                .setNeutralButton(R.string.locale_got_it, null)
                                .create().show();
                    });
                    break;
                }
                default:
                {
                    cancelProcess(new Error(context, R.string.locale_error_installation_failed));
                    Analytics.event(new AnalyticsEvent("onInstallFailed")
                            .add("packageName", actualPackageName)
                            .add("result", result)
                            .add("exception", exception));
                    break;
                }
            }
            return;
        }

        if (!_appSettings.getGamePackageName().equalsIgnoreCase(actualPackageName))
        {
            // This installation is not user's one
            Log.w(TAG, "onInstallCompleted: wrong package installed, actual=" + actualPackageName +
                    ", expected=" + _appSettings.getGamePackageName());
            return;
        }

        // Success releases the wake lock and clears handles through cancelProcess before any
        // notification is built.
        cancelProcess(State.ReadyToRun, Error.none());
        Analytics.event(new AnalyticsEvent("onInstallCompleted").add("packageName", actualPackageName));

        // Push notification only while in background
        if (AndroidApplication.isInForeground())
        {
            return;
        }

        // Showing push notification. Note, application in background
        runOnUiThread(() ->
        {
            // The intent carries the run action and the package name. onNotificationReceived,
            // passed to push as the callback, reads them back.
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra(NOTIFICATION_ACTION, NOTIFICATION_ACTION_RUN_APP);
            intent.putExtra("app_package_name", actualPackageName);

            Resources resources = context.getResources();
            // The icon is found by its drawable name from the app settings; getIdentifier returns
            // 0 when no drawable has that name.
            int icon = resources.getIdentifier(_appSettings.getIcon(), "drawable", context.getPackageName());
            String title = context.getString(R.string.locale_notification_run_app_title, _appSettings.getGameName());
            String text = context.getString(R.string.locale_notification_run_app_text);

            Notification notification = new NotificationCompat.Builder(context, "channel_main")
                    .setLargeIcon(BitmapFactory.decodeResource(resources, icon))
                    .setSmallIcon(icon)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .build();

            new NotificationRequester(notification, intent)
                    .push(context, this::onNotificationReceived);
        });
    }

    /**
     * A failed patch falls back to a full download of the same URL, started directly without the
     * network checks. A successful patch runs the app on the UI thread.
     */
    private void onPatchCompleted(Context context, IPatcher.Result result, Uri uri, Exception exception)
    {
        if (result != IPatcher.Result.Patched)
        {
            Log.e(TAG, "onPatchCompleted: result=" + result + ", url=" + uri, exception);
            Analytics.event(new AnalyticsEvent("OnPatchFailed")
                    .add("result", result)
                    .add("url", uri)
                    .add("exception", exception));

            startDownload(context, uri);
            return;
        }

        final String gamePackageName = _appSettings.getGamePackageName();
        runOnUiThread(() -> runApp(context, gamePackageName));
    }

    /**
     * Handles the download result. On success in the background, the user is notified to install.
     * In the foreground, the app runs when the file matches the installed version; otherwise
     * installation starts after the permission check. Failed, Cancelled and any other result keep
     * the last settled state with a download error.
     */
    private void onDownloadCompleted(Context context, IDownloader.Result result, IStorageEntry file, Exception exception)
    {
        final String gamePackageName = _appSettings.getGamePackageName();
        switch (result)
        {
            case Success:
            {
                Log.i(TAG, "onDownloadCompleted: bytes=byte[" + file.getLength() + "]");
                Analytics.event(new AnalyticsEvent("OnDownloadCompleted")
                        .add("packageName", gamePackageName).add("bytes", file.getLength()));

                if (AndroidApplication.isInBackground())
                {
                    runOnUiThread(() ->
                    {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra(NOTIFICATION_ACTION, NOTIFICATION_ACTION_INSTALL_APP);
                        intent.putExtra("app_package_name", gamePackageName);

                        Resources resources = context.getResources();
                        int icon = resources.getIdentifier(_appSettings.getIcon(), "drawable", context.getPackageName());
                        String title = context.getString(R.string.locale_notification_install_app_title, _appSettings.getGameName());
                        String text = context.getString(R.string.locale_notification_install_app_text);

                        Notification notification = new NotificationCompat.Builder(context, "channel_main")
                                .setLargeIcon(BitmapFactory.decodeResource(resources, icon))
                                .setSmallIcon(icon)
                                .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                                .setContentTitle(title)
                                .setContentText(text)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setAutoCancel(true)
                                .build();

                        new NotificationRequester(notification, intent)
                                .push(context, this::onNotificationReceived);
                    });
                    // Returns to _lastState and releases the wake lock; nothing is installed on
                    // this path.
                    cancelProcess();
                }
                else if (isAlreadyDownloaded(context, gamePackageName, file))
                {
                    // A file that matches the installed copy needs no install, so the app is
                    // launched directly.
                    runOnUiThread(() -> runApp(context, gamePackageName));
                }
                else
                {
                    runOnUiThread(() -> installAppWithChecks(context, file));
                }
                break;
            }
            case Failed:
                Log.e(TAG, "onDownloadCompleted: failed, exception=" + exception);

                // Example: a download started from ReadyToDownload that fails ends back at
                // ReadyToDownload, carrying the download-failed message.
                cancelProcess(new Error(context, R.string.locale_error_download_failed));
                Analytics.event(new AnalyticsEvent("onDownloadFailed")
                        .add("packageName", gamePackageName)
                        .add("result", result)
                        .add("exception", exception));
                break;
            case Cancelled:
                Log.w(TAG, "onDownloadCompleted: cancelled, exception=" + exception);

                cancelProcess(new Error(context, R.string.locale_error_download_cancelled));
                Analytics.event(new AnalyticsEvent("onDownloadFailed")
                        .add("packageName", gamePackageName)
                        .add("result", result)
                        .add("exception", exception));
                break;
            default:
                Log.e(TAG, "onDownloadCompleted: unsupported result " + result);

                cancelProcess(new Error(context, R.string.locale_error_download_failed));
                Analytics.event(new AnalyticsEvent("onDownloadFailed")
                        .add("packageName", gamePackageName)
                        .add("result", result)
                        .add("exception", exception));
                break;
        }
    }

    private void onNotificationReceived(Context context, Intent intent)
    {
        // A missing action extra gives -1, which matches neither case, so the intent is only
        // logged and reported.
        int action = intent.getIntExtra(NOTIFICATION_ACTION, -1);

        Log.i(TAG, "onNotificationReceived: action=" + action);
        Analytics.event(new AnalyticsEvent("onNotificationReceived").add("action", action));

        switch (action)
        {
            case NOTIFICATION_ACTION_RUN_APP:
            {
                String packageName = intent.getStringExtra("app_package_name");
                // A missing package name is logged and reported, and nothing is run.
                if (packageName == null)
                {
                    Log.e(TAG, "onNotificationActionRunApp: packageName is null");
                    Analytics.event(new AnalyticsEvent("onNotificationActionRunApp").add("packageName", "null"));
                    break;
                }

                runApp(context, packageName);
                Analytics.event(new AnalyticsEvent("onNotificationActionRunApp").add("packageName", packageName));
                break;
            }
            case NOTIFICATION_ACTION_INSTALL_APP:
            {
                String packageName = intent.getStringExtra("app_package_name");
                if (packageName == null)
                {
                    Log.e(TAG, "onNotificationActionInstallApp: packageName is null");
                    Analytics.event(new AnalyticsEvent("onNotificationActionInstallApp").add("packageName", "null"));
                    break;
                }

                Analytics.event(new AnalyticsEvent("onNotificationActionInstallApp").add("packageName", packageName));
                break;
            }
        }
    }

    // endregion

    // region Helpers

    private boolean isAlreadyDownloaded(Context context, AppSettings appSettings)
    {
        // Locates the cached APK for the settings' download URL and checks it against the
        // installed app.
        final String packageName = appSettings.getGamePackageName();
        Uri uri = appSettings.getDownloadUrl();

        String md5;
        try
        {
            // The cache entry is named by the hex MD5 of the URL's UTF-8 text plus ".apk". The
            // same URL always maps to the same entry, and a changed URL points to a different
            // entry.
            md5 = Hex.toString(Hashes.md5(uri.toString().getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException e)
        {
            // Without MD5 the entry cannot be named, so the file counts as not downloaded.
            Log.e(TAG, null, e);
            Analytics.exception(e);
            return false;
        }

        IStorageEntry entry = StorageFactory.getInstance().getStorage().getEntry(context, md5 + ".apk");

        return isAlreadyDownloaded(context, packageName, entry);
    }

    private boolean isAlreadyDownloaded(Context context, String packageName, IStorageEntry entry)
    {
        // Returns true only when the app is installed, the entry's version can be read, and
        // VersionInfo.compare between the two returns true. A missing install or an unreadable
        // entry returns false.
        ApkVersion.VersionInfo installed = ApkVersion.getInstalledVersion(context, packageName);
        if (installed == null) return false;

        ApkVersion.VersionInfo entryVersion = ApkVersion.getEntryVersion(context, entry);
        if (entryVersion == null) return false;

        return installed.compare(entryVersion);
    }

    private void setWakeLock(boolean lock)
    {
        // startProcess takes the wake lock and each cancelProcess call releases it.
        AndroidApplication.setWakeLock(lock);
    }

    private void runOnUiThread(Runnable runnable)
    {
        // Listener dispatch, plus the dialogs and app launches started from completion callbacks,
        // go through this helper.
        AndroidApplication.runOnUiThread(runnable);
    }

    // endregion
}
