/*
 * Checks a download link against the version endpoint on the same server. The URL is rewritten,
 * fetched on a new thread, parsed from JSON and compared with the installed version. Every
 * outcome, errors included, reaches the delegate on that worker thread, not on the caller's
 * thread.
 */
package net.pelrolor.apklauncher.versioner.impl;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.utils.Bytes;
import net.pelrolor.apklauncher.utils.HttpUtility;
import net.pelrolor.apklauncher.utils.VersionUtility;
import net.pelrolor.apklauncher.versioner.IVersioner;

public class GdnVersioner implements IVersioner {

    private static final String TAG = GdnVersioner.class.getName();

    /**
     * Set on the first compareVersion call and never cleared, so each instance serves exactly one
     * comparison.
     */
    private Thread _thread;

    @Override
    public void compareVersion(Context context, Uri uri, String installedVersion, OnVersionComparedDelegate delegate) {
        // A second call fails at once, on the caller's thread, with an "Already started"
        // exception.
        if (_thread != null) {
            delegate.run(context, State.failed(installedVersion), uri, new Exception("Already started"));
            return;
        }

        Log.i(TAG, "compareVersion: url=" + uri);

        // Turns .../download?query into .../version?query and keeps the query. A URL without
        // "/download?" is requested unchanged.
        Uri infoUri = Uri.parse(uri.toString().replace("/download?", "/version?"));

        _thread = new Thread(() -> {
            try {
                URL url = new URL(infoUri.toString());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                HttpUtility.applyUserAgent(connection);

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    delegate.run(context, State.failed(installedVersion), uri, new Exception("Wrong response code " + connection.getResponseCode()));
                    return;
                }

                InputStream inputStream = connection.getInputStream();
                int contentLength = connection.getContentLength();
                byte[] data;
                // A negative length means the server declared none, so the stream is read to its
                // end in 8192-byte chunks. Otherwise the body must fill the declared length
                // exactly, and a short read counts as a failure.
                if (contentLength < 0) {
                    data = Bytes.read(inputStream, 8192);
                } else {
                    data = new byte[contentLength];
                    int read = Bytes.read(inputStream, 8192, data);
                    if (read != contentLength) {
                        delegate.run(context, State.failed(installedVersion), uri, new Exception("Wrong byte amount, actual=" + read + ", expected=" + contentLength));
                        return;
                    }
                }

                String dataString = new String(data, StandardCharsets.UTF_8);
                // Gson fills VersionResponse by field name. An empty body or a missing status
                // field ends in the catch block as a failure.
                VersionResponse response = new Gson().fromJson(dataString, VersionResponse.class);

                if (!response.status.equalsIgnoreCase("OK")) {
                    delegate.run(context, State.failed(installedVersion), uri, new Exception("Wrong response status "+response.status));
                    return;
                }

                Log.i(TAG, "compareVersion: installedVersion="+installedVersion+", responseVersion="+response.version);
                Result result  = getResult(installedVersion, response.version);

                delegate.run(context, new State(result, installedVersion, response.version, response.hash), uri, null);
            } catch (Exception e) {
                delegate.run(context, State.failed(installedVersion), uri, e);
                Analytics.exception(e);
            }
        });

        _thread.start();
    }

    /**
     * VersionUtility.compare(installed, remote) gives -1 when the installed version is older,
     * which maps to Outdated; for example, installed 1.2 against 1.10 gives -1. RESULT_ERROR, or
     * any other value, becomes Failed.
     */
    private static Result getResult(String installedVersion, String responseVersion) {
        int result = VersionUtility.compare(installedVersion, responseVersion);
        switch (result) {
            case VersionUtility.RESULT_OUTDATED:
                return Result.Outdated;

            case VersionUtility.RESULT_EQUALS:
                return Result.Equals;

            case VersionUtility.RESULT_FUTURE:
                return Result.FromFuture;
        }

        return Result.Failed;
    }

    /**
     * The field names must match the JSON keys status, version and hash.
     */
    private static class VersionResponse {
        private String status;
        private String version;
        private String hash;
    }
}
