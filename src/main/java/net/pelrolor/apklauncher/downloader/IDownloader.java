/*
 * Contract for downloaders: start a download of a URI for a context, get back a handle, and
 * receive progress and a final result through two delegates.
 */
package net.pelrolor.apklauncher.downloader;

import android.content.Context;
import android.net.Uri;

import net.pelrolor.apklauncher.handle.IHandle;
import net.pelrolor.apklauncher.storage.IStorageEntry;

public interface IDownloader {
    //region Enums
    enum Result {
        Failed(0),
        Success(1),
        Cancelled(2);

        final int _value;
        Result(int value) { _value = value; }
        public int getValue() { return _value; }
    }
    //endregion

    //region Interfaces
    interface OnProgressDelegate {
        /**
         * In GdnDownloader, total comes from Content-Length and is 0 when the header is missing;
         * done marks the final progress report.
         */
        void run(Context context, boolean done, long current, long total);
    }

    interface OnResultDelegate {
        /**
         * GdnDownloader passes an entry only with Success and an exception only with Failed.
         */
        void run(Context context, Result result, IStorageEntry storageEntry, Exception exception);
    }
    //endregion

    //region Public methods
    IHandle download(Context context, Uri uri, OnProgressDelegate onProgressDelegate, OnResultDelegate onResultDelegate);
    //endregion
}
