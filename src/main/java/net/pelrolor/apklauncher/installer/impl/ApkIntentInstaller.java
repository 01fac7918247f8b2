package net.pelrolor.apklauncher.installer.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.application.AndroidApplication;
import net.pelrolor.apklauncher.handle.IHandle;
import net.pelrolor.apklauncher.handle.impl.CancellableHandle;
import net.pelrolor.apklauncher.installer.IInstaller;
import net.pelrolor.apklauncher.storage.IStorageEntry;
import net.pelrolor.apklauncher.utils.ApkParser;

/**
 * Hands the APK to the system installer activity. The outcome arrives in the current activity's
 * onActivityResult with request code 1; only failures to start reach the delegate.
 */
public class ApkIntentInstaller implements IInstaller {
    private static final String TAG = ApkIntentInstaller.class.getName();
    private static final int REQUEST_CODE_INSTALL = 1;
    /**
     * Once the installer activity is started there is nothing left here to cancel.
     */
    private final CancellableHandle _handle = new CancellableHandle();

    @Override
    public IHandle install(Context context, IStorageEntry storageEntry, OnInstalledDelegate delegate) {
        String packageName = null;
        try {
            packageName = new ApkParser(storageEntry).getPackageName();

            Activity activity = AndroidApplication.currentActivity();
            if (activity == null) {
                throw new IllegalStateException("there is no current activity");
            }

            // The content Uri comes from the FileProvider, so the installer needs read permission
            // on it.
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setDataAndType(storageEntry.getUri(IStorageEntry.UriType.Content), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

            Log.i(TAG, "install: start installer activity for package " + packageName);
            activity.startActivityForResult(intent, REQUEST_CODE_INSTALL);
        } catch (Exception e) {
            Log.e(TAG, "install", e);
            delegate.run(context, Result.Failed, packageName, e);
            Analytics.exception(e);
        }

        return _handle;
    }
}
