/*
 * Contract for a news feed source: download fetches the feed at a URI and reports through the
 * delegate with a Result, the parsed entries and any exception.
 */
package net.pelrolor.apklauncher.newsfeed;

import android.content.Context;
import android.net.Uri;

import java.util.List;

public interface INewsFeed {
    void download(Context context, Uri url, OnDownloadDelegate delegate);

    interface OnDownloadDelegate {
        void run(Context context, Result result, List<NewsFeedEntry> entries, Exception error);
    }

    enum Result {
        Failed(0),
        Success(1);

        final int _value;

        Result(int value) {
            this._value = value;
        }

        public int getValue() {
            return _value;
        }
    }
}
