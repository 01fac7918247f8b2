/*
 * Extends the cancellable handle so that, after the base delegate runs, a cancel also abandons and
 * closes the installer session it was given. Failures in either step are logged instead of thrown.
 */
package net.pelrolor.apklauncher.installer.impl;

import android.content.pm.PackageInstaller;
import android.util.Log;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.AnalyticsEvent;
import net.pelrolor.apklauncher.handle.impl.CancellableHandle;

/**
 * Handle that abandons and closes the package installer session on cancel.
 */
public class ApkPackageInstallerHandle extends CancellableHandle {
    private static final String TAG = ApkPackageInstallerHandle.class.getName();
    private PackageInstaller.Session _session;

    /**
     * The installer worker sets this just before commit. Until then, a cancel only marks the
     * handle and runs the base delegate.
     */
    public void setSession(PackageInstaller.Session session) {
        _session = session;
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        if (_session != null) {
            try {
                _session.abandon();
            } catch (Exception e) {
                Log.e(TAG, "onCancel: exception during abandon function", e);
            } finally {
                // The analytics event is sent whether or not abandon succeeded.
                Analytics.event(new AnalyticsEvent("onCancel")
                        .add("reason", ApkPackageInstallerHandle.class.getName()));
            }
            try {
                _session.close();
            } catch (Exception e) {
                Log.e(TAG, "onCancel: exception during close function", e);
            } finally {
                // The field is cleared even when close throws, so the session object is not kept
                // after a cancel.
                _session = null;
            }
        }
    }
}
