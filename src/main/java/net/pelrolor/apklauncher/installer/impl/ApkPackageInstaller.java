/*
 * Installs an APK through the platform PackageInstaller on a background thread and reports the
 * outcome through OnInstalledDelegate. install reads the package name with ApkParser. The worker
 * then abandons leftover sessions of this app, creates a new session and copies the APK into it,
 * checking the shared handle for cancellation between chunks. It commits the session with a
 * PendingIntent aimed at ApkPackageInstallerReceiver, which later delivers the final status to the
 * delegate by callback id. Local failures and cancellation call the delegate directly from the
 * worker thread.
 */
package net.pelrolor.apklauncher.installer.impl;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.io.OutputStream;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.AnalyticsEvent;
import net.pelrolor.apklauncher.handle.IHandle;
import net.pelrolor.apklauncher.installer.IInstaller;
import net.pelrolor.apklauncher.storage.IStorageEntry;
import net.pelrolor.apklauncher.utils.AndroidUtility;
import net.pelrolor.apklauncher.utils.ApkParser;

public class ApkPackageInstaller implements IInstaller {
    private static final String TAG = ApkPackageInstaller.class.getName();
    /**
     * Every install call on this instance returns this same handle. The worker checks it after
     * each chunk and gives it the session before commit, so a later cancel can abandon that
     * session.
     */
    private final ApkPackageInstallerHandle _handle;
    /**
     * Non-null once a worker has been started, and only assigned in install. After that, any
     * further install on this instance reports Failed with the package name and no exception.
     */
    private Thread _thread;

    public ApkPackageInstaller() {
        _handle = new ApkPackageInstallerHandle();
    }

    @Override
    public IHandle install(Context context, IStorageEntry storageEntry, OnInstalledDelegate delegate) {
        String packageName = null;
        try {
            // A parse failure reports Failed with the exception and a null package name, and no
            // thread is started.
            packageName = new ApkParser(storageEntry).getPackageName();
        } catch (Exception e) {
            delegate.run(context, Result.Failed, null, e);
            Analytics.exception(e);
            return _handle;
        }

        if (_thread != null) {
            delegate.run(context, Result.Failed, packageName, null);
            return _handle;
        }

        final String finalPackageName = packageName;
        _thread = new Thread(() -> {
            Log.i(TAG, "install: prepare to install package " + finalPackageName);

            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            // MODE_FULL_INSTALL replaces the whole package with the single APK written into the
            // session below.
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

            params.setAppPackageName(finalPackageName);
            // The declared size equals the requiredBytes passed to openWrite, so the system can
            // check free space for the whole file up front.
            params.setSize(storageEntry.getLength());
            params.setInstallLocation(PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL);

            // A silent update is requested only on Android 12 and later, and only when this app
            // holds UPDATE_PACKAGES_WITHOUT_USER_ACTION. Otherwise the system may ask the user,
            // and the receiver handles that as a pending user action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.UPDATE_PACKAGES_WITHOUT_USER_ACTION) == PackageManager.PERMISSION_GRANTED) {
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.setInstallReason(PackageManager.INSTALL_REASON_USER);
            }

            // abandon sessions of this app left from previous installs
            int closedSessions = 0;
            // On Android 10 and later only sealed sessions are abandoned; below that isSealed is
            // unavailable, so every session of this app is abandoned.
            for (PackageInstaller.SessionInfo info : packageInstaller.getMySessions()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !info.isSealed()) {
                    continue;
                }

                int sessionId = info.getSessionId();
                try {
                    packageInstaller.abandonSession(sessionId);
                } catch (Exception e) {
                    Log.e(TAG, "install", e);
                    Analytics.exception(e);
                }

                // The id is marked even when abandonSession throws, so the receiver drops any
                // status broadcast that still arrives for the old session.
                ApkPackageInstallerReceiver.markAbandoned(sessionId);
                closedSessions++;
            }

            Log.i(TAG, "install: closed " + closedSessions + " previously opened sessions");
            PackageInstaller.Session session = null;
            try {
                int sessionId = packageInstaller.createSession(params);
                session = packageInstaller.openSession(sessionId);

                long requiredBytes = storageEntry.getLength();
                long writtenBytes = 0;
                // The name of the entry inside the session, e.g. launcher_com.example.app for
                // package com.example.app.
                String sessionFileName = "launcher_" + finalPackageName;

                Log.i(TAG, "install: load apk file (" + requiredBytes + " bytes) from disk into " + PackageInstaller.class.getName());

                boolean isCancelled = false;
                // The try block closes the write stream before the session is abandoned or
                // committed.
                try (OutputStream sessionStream = session.openWrite(sessionFileName, 0, requiredBytes)) {
                    try {
                        storageEntry.setOperation(IStorageEntry.Operation.Read, "install apk");
                    } catch (Exception e) {
                        // A failure to switch the entry into read mode is wrapped with 0 bytes
                        // written, so the message still shows the progress format.
                        throw new OperationException(finalPackageName, 0, requiredBytes, e);
                    }

                    try {
                        try (var inputStream = storageEntry.getInputStream()) {
                            // The buffer holds 10 MiB, but a read may return fewer bytes. The loop
                            // ends only when read returns -1, or on cancel.
                            byte[] bytes = new byte[10 * 1024 * 1024];
                            int read;
                            while ((read = inputStream.read(bytes)) >= 0) {
                                sessionStream.write(bytes, 0, read);
                                writtenBytes += read;

                                // Cancellation is checked after each chunk is written, so one more
                                // chunk can be copied after cancel is called. On cancel, flush and
                                // fsync are skipped.
                                if (_handle.isCancelled()) {
                                    isCancelled = true;
                                    break;
                                }
                            }

                            if (!isCancelled) {
                                sessionStream.flush();
                            }
                        }
                    } catch (IOException | RuntimeException e) {
                        // Wraps copy errors together with progress. For example,
                        // packageName=com.example.app, bytes=1048576/5242880 means 1 MiB of a 5
                        // MiB APK was written before the failure.
                        throw new OperationException(finalPackageName, writtenBytes, requiredBytes, e);
                    } finally {
                        // Once the copy has started, this resets the entry to Operation.None on
                        // success, failure and cancel alike.
                        storageEntry.setOperation(IStorageEntry.Operation.None, "install apk");
                    }

                    if (!isCancelled) {
                        session.fsync(sessionStream);
                    }
                }

                // A cancelled copy abandons and closes its own session here, because the handle
                // has not been given the session yet. It then reports Cancelled without
                // committing.
                if (isCancelled) {
                    session.abandon();
                    session.close();
                    Log.w(TAG, "install: loading is cancelled");

                    Analytics.event(new AnalyticsEvent("onInstallCancelled")
                            .add("reason", _handle.getClass().getName()));

                    delegate.run(context, Result.Cancelled, finalPackageName, null);
                    return;
                }

                Log.i(TAG, "install: load is completed");

                // The session is marked before commit, so the receiver already recognises this id
                // when the status broadcast arrives.
                ApkPackageInstallerReceiver.markAwaited(sessionId);
                _handle.setSession(session);

                // The result comes back in a separate broadcast, not on this thread. So the
                // delegate and context are stored in the receiver under a fresh id, and that id
                // travels in the intent.
                int callbackId = ApkPackageInstallerReceiver.registerCallback(delegate, context);
                Intent intent = new Intent(context, ApkPackageInstallerReceiver.class);
                intent.putExtra(ApkPackageInstallerReceiver.EXTRA_CALLBACK_ID, callbackId);
                intent.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, finalPackageName);

                // From Android 12 a PendingIntent must declare its mutability. This one is mutable
                // so the installer can add its status and session extras to the broadcast.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT;

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, AndroidUtility.getNextRequestCode(), intent, flags);

                session.commit(pendingIntent.getIntentSender());
                session.close();

            } catch (IOException | OperationException e) {
                // I/O and copy failures report Failed with the cause; the session is let go.
                delegate.run(context, Result.Failed, finalPackageName, e);
                Analytics.exception(e);
                // Once a session has been opened, any failure abandons and closes it. If
                // createSession fails, session stays null and there is nothing to release.
                if (session != null) {
                    session.abandon();
                    session.close();
                }
            } catch (RuntimeException e) {
                // A runtime or security failure of the session reports Failed too.
                Log.e(TAG, "install", e);
                Analytics.exception(e);
                delegate.run(context, Result.Failed, finalPackageName, e);
                if (session != null) {
                    session.abandon();
                    session.close();
                }
            }
        });

        _thread.start();
        return _handle;
    }

    /**
     * A checked exception that carries the package name and the byte progress of a failed copy.
     * toString appends the cause, so a single log entry shows both messages.
     */
    private static class OperationException extends Exception {
        private final Exception _innerException;

        public OperationException(String packageName, long currentCount, long totalCount, Exception innerException) {
            super("packageName=" + packageName + ", bytes=" + currentCount + "/" + totalCount, innerException);
            _innerException = innerException;
        }

        @NonNull
        @Override
        public String toString() {
            String result = super.toString();
            if (_innerException != null) {
                result += "\n";
                result += _innerException.toString();
            }
            return result;
        }
    }
}
