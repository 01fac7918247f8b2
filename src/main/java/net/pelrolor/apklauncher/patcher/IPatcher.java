/*
 * Defines the contract for patching a downloaded APK: patch works asynchronously, returns a
 * handle, and reports a Result with an optional Uri and exception to the delegate.
 */
package net.pelrolor.apklauncher.patcher;

import android.content.Context;
import android.net.Uri;

import net.pelrolor.apklauncher.handle.IHandle;

public interface IPatcher {
    enum Result {
        Failed,
        Patched,
        Cancelled,
        ApkDoNotExists;

        final int _value;

        /**
         * The value equals the declaration position, so Failed is 0 and ApkDoNotExists is 3, and
         * reordering the constants changes it.
         */
        Result() {
            _value = this.ordinal();
        }

        public int getValue() {
            return _value;
        }
    }

    interface OnPatchResultDelegate {
        void run(Context context, Result result, Uri uri, Exception exception);
    }

    IHandle patch(Context context, Uri uri, String version, String pathToApk, OnPatchResultDelegate delegate);
}
