/*
 * Checks on a background thread whether a patch is available for an APK already stored from a
 * given download Uri. patch finds the stored file by hashing the Uri, confirms its version name
 * matches the requested one, hashes the file, and sends a HEAD request to a patch URL built from
 * the original Uri. Results reach the delegate from the worker thread. The returned
 * CancellableHandle is checked once after the work ends, and when it is cancelled a Cancelled
 * report is added.
 */
package net.pelrolor.apklauncher.patcher.impl;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.handle.IHandle;
import net.pelrolor.apklauncher.handle.impl.CancellableHandle;
import net.pelrolor.apklauncher.patcher.IPatcher;
import net.pelrolor.apklauncher.storage.IStorage;
import net.pelrolor.apklauncher.storage.IStorageEntry;
import net.pelrolor.apklauncher.utils.ApkParser;
import net.pelrolor.apklauncher.utils.Hashes;
import net.pelrolor.apklauncher.utils.Hex;

public class GdnPatcher implements IPatcher {
    private static final String TAG = GdnPatcher.class.getName();

    /**
     * Set by the first patch call and never cleared, so each instance patches once; later calls
     * report Failed and return null instead of a handle.
     */
    private Thread _thread;
    private final IStorage _storage;
    private final CancellableHandle _handle;

    private static class OperationException extends Exception {
        private final Exception _innerException;

        public OperationException(Uri uri, long dataLength, long contentLength, Exception innerException) {
            super("url=" + uri + ", bytes=" + dataLength + "/" + contentLength, innerException);
            _innerException = innerException;
        }

        /**
         * Appends the inner exception's own text after a newline, so a log shows both the url and
         * byte counts and the cause.
         */
        public String toString() {
            String message = super.toString();

            if (_innerException != null) {
                message += "\n";
                message += _innerException.toString();
            }

            return message;
        }
    }

    public GdnPatcher(IStorage storage) {
        _storage = storage;
        _handle = new CancellableHandle();
    }

    @Override
    public IHandle patch(Context context, Uri uri, String version, String pathToApk, OnPatchResultDelegate delegate) {
        if (_thread != null) {
            delegate.run(context, Result.Failed, null, new Exception("Already started"));
            return null;
        }

        Log.i(TAG, "patch: uri=" + uri);
        _thread = new Thread(() -> {
            try {
                // The stored APK's name is the hex MD5 of the full Uri text plus ".apk", so the
                // same Uri text used when the file was saved must be passed here.
                String urlHash = Hex.toString(Hashes.md5(uri.toString().getBytes(StandardCharsets.UTF_8)));
                IStorageEntry apkStorageEntry = _storage.getEntry(context, urlHash + ".apk");
                if (!apkStorageEntry.exists()) {
                    delegate.run(context, Result.ApkDoNotExists, uri, null);
                    return;
                }

                ApkParser apkParser = new ApkParser(apkStorageEntry);
                String apkVersionName = apkParser.getVersionName();
                // A file that exists but yields no version name is reported the same way as a
                // missing APK.
                if (apkVersionName == null) {
                    delegate.run(context, Result.ApkDoNotExists, uri, null);
                    return;
                }

                // The comparison ignores case, so a stored "1.2.0-RC" matches a requested
                // "1.2.0-rc".
                if (!apkVersionName.equalsIgnoreCase(version)) {
                    delegate.run(context, Result.Failed,
                            uri,
                            new RuntimeException("Apk on storage has different version to be parched, actual=" + apkVersionName + ", expected=" + version));
                    return;
                }

                // The SHA-256 of the stored file tells the server which base the patch must start
                // from.
                String apkHash = Hex.toString(Hashes.sha256(apkStorageEntry.getFile()));
                Uri patchUrl = getPatchUrl(uri, apkHash);
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(patchUrl.toString()).openConnection();
                // HEAD only asks whether the patch exists; no patch body is downloaded here.
                urlConnection.setRequestMethod("HEAD");

                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    delegate.run(context, Result.Failed,
                            uri,
                            new Exception("Wrong response code " + responseCode));
                    return;
                }
                urlConnection.disconnect();

                delegate.run(context, Result.Failed, uri, null);
            } catch (IOException | NoSuchAlgorithmException ex) {
                delegate.run(context, Result.Failed, null, ex);
                Analytics.exception(ex);
            }

            if (_handle.isCancelled()) {
                delegate.run(context, Result.Cancelled, uri, null);
            }
        });

        _thread.start();

        return _handle;
    }

    private static Uri getPatchUrl(Uri uri, String hash) {
        String proj = uri.getQueryParameter("proj");
        String tag = uri.getQueryParameter("tag");
        return uri.buildUpon()
                .clearQuery()
                .path("apk/download/patch")
                .appendQueryParameter("proj", proj)
                .appendQueryParameter("tag", tag)
                .appendQueryParameter("base_hash", hash)
                .build();
    }
}
