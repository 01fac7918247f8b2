/*
 * Downloads a JSON news feed over HTTP on a background thread and turns its items into
 * NewsFeedEntry objects for a callback. download starts one worker thread that sends a GET, reads
 * the whole body into memory, and parses it with Gson into the private FeedResponse tree. It
 * checks both the HTTP code and the status field inside the body, then maps each item to a title,
 * an optional launcher Uri and a date. Every outcome, success or failure, reaches the caller only
 * through the delegate, which runs on the worker thread rather than on the caller's thread.
 */
package net.pelrolor.apklauncher.newsfeed.impl;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.newsfeed.INewsFeed;
import net.pelrolor.apklauncher.newsfeed.NewsFeedEntry;
import net.pelrolor.apklauncher.utils.Bytes;
import net.pelrolor.apklauncher.utils.HttpUtility;
import net.pelrolor.apklauncher.utils.Strings;

public class GapNewsFeed implements INewsFeed {
    private static final String TAG = GapNewsFeed.class.getName();

    /**
     * Set on the first download call and never cleared, so each instance runs at most one
     * download; any later call fails at once with "Already started".
     */
    private Thread _thread;

    @Override
    public void download(final Context context, final Uri uri, final OnDownloadDelegate delegate) {
        if (_thread != null) {
            delegate.run(context, Result.Failed, null, new Exception("Already started"));
            return;
        }

        Log.i(TAG, "download: uri=" + uri);
        _thread = new Thread(() -> {
            try {
                URL url = new URL(uri.toString());
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                HttpUtility.applyUserAgent(urlConnection);
                // Any code other than 200, such as 204 or 404, ends the download as Failed before
                // the body is read.
                final int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    delegate.run(context, Result.Failed, null, new Exception("Wrong response code " + responseCode));
                    return;
                }

                final InputStream inputStream = urlConnection.getInputStream();

                // A negative length means the server sent no Content-Length, so Bytes.read decides
                // the size. Otherwise exactly that many bytes are expected, and a short body, e.g.
                // 512 of 1024, is reported as Failed rather than parsed.
                int contentLength = urlConnection.getContentLength();
                byte[] bytes;
                final int BUFFER_SIZE = 8 * 1024;
                if (contentLength < 0) {
                    bytes = Bytes.read(inputStream, BUFFER_SIZE);
                } else {
                    bytes = new byte[contentLength];
                    int actualContentLength = Bytes.read(inputStream, BUFFER_SIZE, bytes);
                    if (actualContentLength != contentLength) {
                        delegate.run(context, Result.Failed, null, new Exception("Wrong byte amount, actual=" + actualContentLength + ", expected=" + contentLength));
                        return;
                    }
                }

                // The body is decoded as UTF-8 whatever charset the response headers name.
                String json = new String(bytes, StandardCharsets.UTF_8);
                FeedResponse feedResponse = new Gson().fromJson(json, FeedResponse.class);

                // The body carries its own status, separate from the HTTP code, so an HTTP 200
                // response whose JSON holds status 500 still fails here.
                if (feedResponse.status != 200) {
                    delegate.run(context, Result.Failed, null, new Exception("Wrong response status " + feedResponse.status));
                    return;
                }

                List<NewsFeedEntry> newsFeedEntries = new ArrayList<>();

                // Gson fills the private fields by name, so JSON keys must match the field names
                // declared in FeedResponse.
                for (FeedResponse.Result.Item feedItem : feedResponse.result.items) {
                    String title = feedItem.title;
                    String launcherUrlString = Strings.trim(feedItem.launcherUrl);
                    // The long is taken as milliseconds since the epoch, which is what the
                    // java.sql.Date constructor expects.
                    Date date = new Date(feedItem.date);

                    // An empty or blank launcherUrl leaves the Uri null. A parse failure is only
                    // logged and reported, so one bad link never drops its item or the rest of the
                    // feed.
                    Uri launcherUri = null;
                    if (launcherUrlString != null && !launcherUrlString.isEmpty()) {
                        try {
                            launcherUri = Uri.parse(launcherUrlString);
                        } catch (Exception ex) {
                            Log.e(TAG, "error while parsing launcher url for item with id=" + feedItem.id + ", and title=" + feedItem.title, ex);
                            Analytics.exception(ex);
                        }
                    }

                    newsFeedEntries.add(new NewsFeedEntry(title, launcherUri, date));
                }

                delegate.run(context, Result.Success, newsFeedEntries, null);
            } catch (Exception ex) {
                // Also a body that is no feed: malformed JSON, empty, or without result or items.
                delegate.run(context, Result.Failed, null, ex);
                Analytics.exception(ex);
            }
        });
        _thread.start();
    }

    /**
     * Mirrors the JSON body: a status code plus a result object that holds the array of items.
     */
    private static class FeedResponse {
        private int status;
        private Result result;

        private static class Result {
            private int total;
            private Item[] items;

            private static class Item {
                private long date;
                private String id;
                private String launcherUrl;
                private int rev;
                private String description;
                private String title;
                private int pinned;
                private Forum forum;

                private static class Forum {
                    private String link;
                    private boolean enabled;
                }
            }
        }
    }
}
