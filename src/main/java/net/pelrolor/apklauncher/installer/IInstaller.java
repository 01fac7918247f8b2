package net.pelrolor.apklauncher.installer;

import android.content.Context;

import net.pelrolor.apklauncher.handle.IHandle;
import net.pelrolor.apklauncher.storage.IStorageEntry;

public interface IInstaller {
    /**
     * Outcome passed to OnInstalledDelegate; each value carries a fixed integer code from
     * getValue, for example Cancelled is 3.
     */
    enum Result {
        Success(0),
        Failed(1),
        InsufficientSpace(2),
        Cancelled(3),
        Conflicted(4),
        UnknownError(5),
        DowngradeDetected(6);

        final int _value;

        Result(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Delegate is called when APK is installed.
     * Required.
     * @param context       the android context to start new activities.
     * @param result        the install result.
     * @param packageName   the name of package as was detected withing APK.
     * @param e             the exception that caused the result (can be null).
     */
    interface OnInstalledDelegate {
        /**
         * packageName is null when the APK could not be parsed, and e is null for most outcomes.
         */
        void run(Context context, Result result, String packageName, Exception e);
    }

    /**
     * Install apk by provided callback
     * @param context       the android context to start new activities and broadcast receivers.
     * @param storageEntry  the apk to be installed.
     * @param callback      the pointer on delegate to be called when APK is installed.
     * @return  the handle that can be used to proceed or cancel installation.
     */
    IHandle install(Context context, IStorageEntry storageEntry, OnInstalledDelegate callback);
}
