/*
 * Downloads a URI on a background thread into a storage entry named by the hex MD5 of the URI,
 * with a sibling ".checksum" entry holding a checksum. A HEAD request first reads Content-Length
 * and ETag. If the cached file has that length and its stored checksum equals the ETag, ignoring
 * case, the cached file is reported at once. Otherwise a GET streams the body into the entry in 1
 * MiB chunks, reporting progress and checking the returned handle for cancellation after each
 * chunk. The finished file is hashed with Hashes.etag and compared with the header, and the ETag
 * is stored on success. Every delegate call after the already-started check runs on the worker
 * thread, and each instance starts at most one download.
 */
package net.pelrolor.apklauncher.downloader.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.downloader.IDownloader;
import net.pelrolor.apklauncher.handle.IHandle;
import net.pelrolor.apklauncher.handle.impl.CancellableHandle;
import net.pelrolor.apklauncher.storage.IStorage;
import net.pelrolor.apklauncher.storage.IStorageEntry;
import net.pelrolor.apklauncher.utils.Hashes;
import net.pelrolor.apklauncher.utils.Hex;
import net.pelrolor.apklauncher.utils.HttpUtility;

public class GdnDownloader implements IDownloader {
    //region Static
    private static final String TAG = GdnDownloader.class.getName();
    //endregion

    //region OperationException class
    private static class OperationException extends Exception {
        //region Private members
        final private Exception _innerException;
        //endregion

        //region Constructors
        public OperationException(@NonNull Uri uri, long bytesCurrent, long bytesTotal, @NonNull Exception innerException) {
            // Message example: "url=<uri>, bytes=512/2048" for a failure after 512 of 2048 bytes.
            super("url="+uri+", bytes="+bytesCurrent+"/"+bytesTotal, innerException);
            _innerException = innerException;
        }
        //endregion

        //region Overridden methods
        @NonNull
        @Override
        public String toString() {
            @NonNull
            String text = super.toString();
            // Adds the inner exception's text on its own line after the outer description.
            if (_innerException != null)
                text += ("\n" + _innerException.toString());
            return text;
        }
        //endregion
    }
    //endregion

    //region Private members
    private final IStorage _storage;
    /**
     * One handle per instance, returned by download and polled by the copy loop.
     */
    private final CancellableHandle _handle;
    /**
     * Set by the first download call; any later call is refused.
     */
    private Thread _thread;
    //endregion

    //region Public methods
    public GdnDownloader(IStorage storage) {
        _storage = storage;
        _handle = new CancellableHandle();
    }
    //endregion

    //region Overridden methods
    @SuppressLint("LogNotTimber")
    @Override
    public IHandle download(Context context, Uri uri, OnProgressDelegate onProgressDelegate, OnResultDelegate onResultDelegate) {
		// This refusal runs on the caller's thread, and the method returns null instead of a
		// handle.
		if (_thread != null) {
			onResultDelegate.run(context, Result.Failed, null, new Exception("Already started"));
			return null;
		}

        Log.i(TAG, "download: uri="+uri);

        // Start thread
        _thread = new Thread(() -> {
            long totalBytes = 0;
            try {
                // Request HEAD
                HttpURLConnection httpConnection = (HttpURLConnection) (new URL(uri.toString())).openConnection();
                // HEAD fetches length and ETag without the body, so a valid cache can be used
                // without downloading.
                httpConnection.setRequestMethod("HEAD");

                // Check response code
                if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    onResultDelegate.run(context, Result.Failed, null, new Exception("Wrong response code " + httpConnection.getResponseCode()));
                    return;
                }

                // Cache IStorageEntry
                String cacheEntryName = Hex.toString(Hashes.md5(uri.toString().getBytes(StandardCharsets.UTF_8)));
                IStorageEntry cacheEntry = _storage.getEntry(context, cacheEntryName + ".apk");
                IStorageEntry checksumEntry = _storage.getEntry(context, cacheEntryName + ".checksum");
                // A missing or unparseable Content-Length gives 0, which also becomes the progress
                // total.
                totalBytes = httpConnection.getHeaderFieldLong("Content-Length", 0);

                // Check for cache entry existance and length
                String etag = httpConnection.getHeaderField("ETag");
                // The ETag is read before disconnecting; the later GET opens a new connection.
                httpConnection.disconnect();
                // Example: cached 2048 bytes and Content-Length 2048, so the checksum is checked;
                // with 2000 cached bytes it goes straight to the GET.
                if (cacheEntry.exists() && cacheEntry.getLength() == totalBytes) {
                    // Calculate checksum if missing
                    if (!checksumEntry.exists()) {
                        try {
                            // If the read operation cannot be set, the whole download fails with
                            // the byte counts at zero.
                            cacheEntry.setOperation(IStorageEntry.Operation.Read, "etag of cached apk");
                        }
                        catch (Exception ex) {
                            throw new OperationException(uri, 0, totalBytes, ex);
                        }
                        try (InputStream cacheInputStream = cacheEntry.getInputStream()) {
                            byte[] data = Hex.toString(Hashes.etag(cacheInputStream)).getBytes(StandardCharsets.UTF_8);
                            checksumEntry.setOperation(IStorageEntry.Operation.Write, "write checksum");
                            checksumEntry.write(data, 0, data.length);
                            checksumEntry.setOperation(IStorageEntry.Operation.None, "write checksum");
                        }
                        catch (Exception ex) {
                            Analytics.exception(ex);
                        }
                        finally {
                            cacheEntry.setOperation(IStorageEntry.Operation.None, "etag of cached apk");
                        }
                    }

                    // Compare checksum
                    String checksum = checksumEntry.getContent();
                    // A null checksum or a null ETag never matches, which forces the GET.
                    if (checksum != null && checksum.equalsIgnoreCase(etag)) {
                        // A cache hit reports a single completed progress of total/total.
                        onProgressDelegate.run(context, true, totalBytes, totalBytes);
                        onResultDelegate.run(context, Result.Success, cacheEntry, null);
                        return;
                    }
                }

                // Request GET
                httpConnection = (HttpURLConnection) (new URL(uri.toString())).openConnection();
                httpConnection.setRequestMethod("GET");
                HttpUtility.applyUserAgent(httpConnection);

                // Check response code
                if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    onResultDelegate.run(context, Result.Failed, null, new Exception("Wrong response code " + httpConnection.getResponseCode()));
                    return;
                }

                // Copy data
                long bytesCurrent = 0;
                boolean cancelled = false;
                try {
                    cacheEntry.setOperation(IStorageEntry.Operation.Write, "copy downloaded apk");
                }
                catch (Exception ex) {
                    throw new OperationException(uri, 0, totalBytes, ex);
                }
                try {
                    try (InputStream inputStream = httpConnection.getInputStream()) {
                        byte[] data = new byte[1024 * 1024];
                        for (; ; ) {
                            // Read data
                            int len = inputStream.read(data);
                            // read returns -1 at the end of the stream.
                            if (len < 0)
                                break;

                            // Write data
                            cacheEntry.write(data, 0, len);
                            bytesCurrent += len;

                            // Progress delegate
                            onProgressDelegate.run(context, false, bytesCurrent, totalBytes);

                            // Cancel copy
                            if (_handle.isCancelled()) {
                                cancelled = true;
                                break;
                            }
                        }
                    }
                    catch (IOException | RuntimeException ex) {
                        // The wrapper records how many bytes had been written when the stream
                        // failed.
                        throw new OperationException(uri, bytesCurrent, totalBytes, ex);
                    }
                }
                finally {
                    // The operation is reset to None even when the copy throws.
                    cacheEntry.setOperation(IStorageEntry.Operation.None, "copy downloaded apk");
                }

                // Return if cancelled
                if (cancelled) {
                    // After a cancel, progress ends at current/current, because the real total was
                    // never reached.
                    onProgressDelegate.run(context, true, bytesCurrent, bytesCurrent);
                    onResultDelegate.run(context, Result.Cancelled, null, null);
                    return;
                }

                // Verify downloaded data against etag
                byte[] downloadedChecksum;
                try {
                    cacheEntry.setOperation(IStorageEntry.Operation.Read, "etag of downloaded apk");
                }
                catch (Exception ex) {
                    throw new OperationException(uri, bytesCurrent, totalBytes, ex);
                }
                try (InputStream cacheInputStream = cacheEntry.getInputStream()) {
                    downloadedChecksum = Hashes.etag(cacheInputStream);
                }
                catch (Exception ex) {
                    throw new OperationException(uri, bytesCurrent, totalBytes, ex);
                }
                finally {
                    cacheEntry.setOperation(IStorageEntry.Operation.None, "etag of downloaded apk");
                }
                // The Hashes.etag output is compared as hex text with the header, ignoring case.
                String downloadedEtag = Hex.toString(downloadedChecksum);
                // Without an ETag the data cannot be verified, so it fails; the checksum entry is
                // not updated.
                if (etag == null || !downloadedEtag.equalsIgnoreCase(etag)) {
                    onProgressDelegate.run(context, true, bytesCurrent, bytesCurrent);
                    onResultDelegate.run(context, Result.Failed, null, new Exception("Checksum mismatch for " + uri));
                    return;
                }

                // Store etag in the checksum file
                byte[] etagBytes = etag.getBytes(StandardCharsets.UTF_8);
                checksumEntry.setOperation(IStorageEntry.Operation.Write, "write checksum");
                checksumEntry.write(etagBytes,0, etagBytes.length);
                checksumEntry.setOperation(IStorageEntry.Operation.None, "write checksum");

                // Return result
                onResultDelegate.run(context, Result.Success, cacheEntry, null);
            }
            catch (IOException | NoSuchAlgorithmException | OperationException ex) {
                // Failures end progress at 1/1, so listeners see completion even when no byte
                // counts are known.
                onProgressDelegate.run(context, true, 1, 1);
                onResultDelegate.run(context, Result.Failed, null, ex);
                Analytics.exception(ex);
            }
        });
        // download returns the handle immediately. The handle can cancel only during the GET copy
        // loop.
        _thread.start();
        return _handle;
    }
    //endregion
}
