/*
 * Receives PackageInstaller status broadcasts for sessions committed by ApkPackageInstaller and
 * turns them into IInstaller results for the delegates registered earlier. Static state links the
 * two sides: an id counter and a map from callback id to delegate and context, plus a set of
 * session ids awaited after commit and a set of ids abandoned before a new install. onReceive
 * drops sessions that are missing, abandoned or not awaited. It starts the system confirmation
 * screen when user action is pending; otherwise it maps the status with getResult and then removes
 * and calls the matching callback.
 */
package net.pelrolor.apklauncher.installer.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.AnalyticsEvent;
import net.pelrolor.apklauncher.installer.IInstaller;
import net.pelrolor.apklauncher.utils.AndroidUtility;

public class ApkPackageInstallerReceiver extends BroadcastReceiver {
    private static final String TAG = ApkPackageInstallerReceiver.class.getName();
    /**
     * The intent extra that carries the id from registerCallback back into onReceive.
     */
    public static final String EXTRA_CALLBACK_ID = "callback_id";
    private static final AtomicInteger _counter = new AtomicInteger(0);
    private static final HashMap<Integer, Callback> _callbacks = new HashMap<>();
    private static final HashSet<Integer> _awaited = new HashSet<>();
    private static final HashSet<Integer> _abandoned = new HashSet<>();

    /**
     * The default used when the broadcast carries no status; getResult maps it to UnknownError.
     */
    public static final int STATUS_UNKNOWN = -999; // specific code for unknown status
    /**
     * Returns -1 for a null delegate, which unregisterCallback treats as "no callback". Real ids
     * start at 1 and grow by one on each call.
     */
    public static int registerCallback(IInstaller.OnInstalledDelegate callback, Context context) {
        if (callback == null) {
            return -1;
        }

        int id = _counter.incrementAndGet();
        _callbacks.put(id, new Callback(callback, context));
        return id;
    }

    /**
     * Removes and returns the callback, so each id is delivered at most once. A negative or
     * unknown id yields null, e.g. the -1 default when the extra is missing.
     */
    private static Callback unregisterCallback(int callbackId) {
        if (callbackId < 0) {
            return null;
        }
        if (_callbacks.containsKey(callbackId)) {
            return _callbacks.remove(callbackId);
        }

        return null;
    }

    public static void markAwaited(int sessionId) {
        _awaited.add(sessionId);
        Log.i(TAG, "markAwaited: sessionId=" + sessionId + " will be awaited");
    }

    public static void markAbandoned(int sessionId) {
        _abandoned.add(sessionId);
        Log.i(TAG, "markAbandoned: sessionId=" + sessionId + " will be ignored");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int intentSessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, 0);
        // 0 is the default when the session id extra is missing, so such broadcasts are dropped.
        // An id found in both sets is dropped too, because this abandoned check comes first.
        if (intentSessionId == 0 || _abandoned.contains(intentSessionId)) {
            Log.i(TAG, "onReceive: session " + intentSessionId + " is ignored");
            return;
        }

        // Only sessions marked after a finished copy are handled, so status broadcasts for other
        // sessions of this app do nothing here.
        if (!_awaited.contains(intentSessionId)) {
            Log.i(TAG, "onReceive: session " + intentSessionId + " is not awaited and should be skipped");
            return;
        }

        String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        int callbackId = intent.getIntExtra(EXTRA_CALLBACK_ID, -1);
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, STATUS_UNKNOWN);
        Intent confirmationIntent;

        // Only terminal outcomes unregister the callback. When the confirmation screen starts, the
        // pending-user-action case keeps the callback, so the later status broadcast for the same
        // session can still reach the delegate.
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // From Android 13 the typed getParcelableExtra overload is used; older releases
                // only have the untyped one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    confirmationIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                } else {
                    confirmationIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                }
                if (confirmationIntent == null) {
                    Log.e(TAG, "onReceive: confirmationIntent is null");
                    Analytics.event(new AnalyticsEvent("onPackageInstallerReceived")
                            .add("status", status)
                            .add("issue", "confirmationIntent is null")
                            .add("packageName", packageName));

                    var unregisteredCallback = unregisterCallback(callbackId);
                    if (unregisteredCallback != null) {
                        // getResult has no case for the pending status, so it falls to the default
                        // and the delegate gets Failed with no exception.
                        unregisteredCallback.onInstall(getResult(status, null), packageName, null);
                    }
                } else {
                    // The receiver's context is not an activity, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        // If no activity resolves the confirmation intent, the delegate gets
                        // Failed with an exception that names the intent.
                        if (AndroidUtility.isResolved(context, confirmationIntent)) {
                            context.startActivity(confirmationIntent);
                        } else {
                            Exception exception = new Exception("activity is not resolved for intent " + confirmationIntent);
                            Log.e(TAG, "onReceive: confirmationIntent cannot be started as activity", exception);
                            Analytics.event(AnalyticsEvent.activityNotResolved(context, confirmationIntent));
                            Analytics.event(new AnalyticsEvent("onPackageInstallerReceived")
                                    .add("status", status)
                                    .add("issue", "confirmationIntent cannot be started as activity")
                                    .add("packageName", packageName)
                                    .add("exception", exception));

                            var unregisteredCallback = unregisterCallback(callbackId);
                            if (unregisteredCallback != null) {
                                unregisteredCallback.onInstall(IInstaller.Result.Failed, packageName, exception);
                            }
                        }
                    } catch (Exception e) {
                        // Any error thrown while resolving or starting the activity is reported
                        // the same way as an unresolved intent, with that error passed to the
                        // delegate.
                        Log.e(TAG, "onReceive: confirmationIntent cannot be started as activity", e);
                        Analytics.event(new AnalyticsEvent("onPackageInstallerReceived")
                                .add("status", status)
                                .add("issue", "confirmationIntent cannot be started as activity")
                                .add("packageName", packageName)
                                .add("exception", e));
                        var unregisteredCallback = unregisterCallback(callbackId);
                        if (unregisteredCallback != null) {
                            unregisteredCallback.onInstall(IInstaller.Result.Failed, packageName, e);
                        }
                    }
                }
                break;

            case PackageInstaller.STATUS_SUCCESS:
                IInstaller.Result result = getResult(status, null);
                Log.i(TAG, "onReceive: status=" + status + ", it means app is installed");
                Analytics.event(new AnalyticsEvent("onPackageInstallerReceived")
                        .add("status", status)
                        .add("result", result)
                        .add("packageName", packageName));

                var unregisteredCallback = unregisterCallback(callbackId);
                if (unregisteredCallback != null) {
                    unregisteredCallback.onInstall(result, packageName, null);
                }

                break;

            default:
                // The status message is read only in this case, because getResult needs it to tell
                // a version downgrade apart from other invalid-package failures.
                String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                result = getResult(status, statusMessage);
                Log.e(TAG, "onReceive: status=" + status + ", message=" + statusMessage);
                Analytics.event(new AnalyticsEvent("onPackageInstallerReceived")
                        .add("status", status)
                        .add("result", result)
                        .add("message", statusMessage)
                        .add("packageName", packageName));

                // This reuses the result and unregisteredCallback variables declared in the
                // success case, because all cases of the switch share one scope.
                unregisteredCallback = unregisterCallback(callbackId);
                if (unregisteredCallback != null) {
                    unregisteredCallback.onInstall(result, packageName, null);
                }

                break;
                
        }

    }

    /**
     * Maps a platform status to an IInstaller result. For example, STATUS_FAILURE_INVALID with a
     * message starting "INSTALL_FAILED_VERSION_DOWNGRADE" gives DowngradeDetected. The same status
     * with another message or a null message gives Failed, and any status not listed here also
     * gives Failed.
     */
    private static IInstaller.Result getResult(int statusCode, String statusMessage) {
        IInstaller.Result result;
        switch (statusCode) {
            case PackageInstaller.STATUS_SUCCESS:
                result = IInstaller.Result.Success;
                break;

            case STATUS_UNKNOWN:
                result = IInstaller.Result.UnknownError;
                break;

            case PackageInstaller.STATUS_FAILURE_STORAGE:
                result = IInstaller.Result.InsufficientSpace;
                break;

            case PackageInstaller.STATUS_FAILURE_ABORTED:
                result = IInstaller.Result.Cancelled;
                break;

            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                result = IInstaller.Result.Conflicted;
                break;

            case PackageInstaller.STATUS_FAILURE_INVALID:
                if (statusMessage != null && statusMessage.startsWith("INSTALL_FAILED_VERSION_DOWNGRADE")) {
                    result = IInstaller.Result.DowngradeDetected;
                } else {
                    result = IInstaller.Result.Failed;
                }
                break;

            default:
                result = IInstaller.Result.Failed;
                break;
        }

        return result;
    }

    /**
     * Pairs a delegate with the context that was passed to install, so the delegate runs with that
     * context rather than the receiver's own. onInstall returns without doing anything if the
     * delegate is null.
     */
    private static class Callback {
        private final IInstaller.OnInstalledDelegate _onInstalled;
        private final Context _context;
        private Callback(IInstaller.OnInstalledDelegate onInstalled, Context context) {
            _onInstalled = onInstalled;
            _context = context;
        }

        private void onInstall(IInstaller.Result result, String packageName, Exception error) {
            if (_onInstalled == null) {
                return;
            }

            _onInstalled.run(_context, result, packageName, error);
        }
    }
}
