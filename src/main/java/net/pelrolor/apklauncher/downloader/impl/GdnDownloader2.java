/*
 * Downloads an APK from a URL into a storage entry through the Android DownloadManager on a
 * background thread, reusing the stored copy when its size and ETag match the server's. download
 * checks the URL with a HEAD request and names the apk and checksum entries after the MD5 hex of
 * the URL. It then either reports the cached file or clears unfinished system downloads, enqueues
 * a new one and polls until a terminal state. That state comes from results stored by
 * GdnDownloader2Receiver or from a DownloadManager query, both turned into Parsed by parse. The
 * apk entry is held under an exclusive operation while the download runs.
 */
package net.pelrolor.apklauncher.downloader.impl;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.application.AndroidApplication;
import net.pelrolor.apklauncher.downloader.IDownloader;
import net.pelrolor.apklauncher.handle.IHandle;
import net.pelrolor.apklauncher.handle.impl.CancellableHandle;
import net.pelrolor.apklauncher.storage.IStorage;
import net.pelrolor.apklauncher.storage.IStorageEntry;
import net.pelrolor.apklauncher.utils.Hashes;
import net.pelrolor.apklauncher.utils.Hex;
import net.pelrolor.apklauncher.utils.HttpUtility;

public class GdnDownloader2 implements IDownloader
{
    private static final String TAG = GdnDownloader2.class.getName();
    /**
     * Only when this permission is granted can a release build hide the system download
     * notification completely.
     */
    private static final String DOWNLOAD_WITHOUT_NOTIFICATION = "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION";

    /**
     * Fallback key for reasons missing from ERRORS; parse also yields 0 when the reason column is
     * absent.
     */
    private static final int ERROR_UNDEFINED = 0;
    /**
     * Maps DownloadManager failure reason codes to readable names, used only by
     * Parsed.getException.
     */
    private static final Map<Integer, String> ERRORS = new HashMap<>();
    static
    {
        ERRORS.put(ERROR_UNDEFINED, "ERROR_UNDEFINED");
        ERRORS.put(DownloadManager.ERROR_UNKNOWN, "ERROR_UNKNOWN");
        ERRORS.put(DownloadManager.ERROR_FILE_ERROR, "ERROR_FILE_ERROR");
        ERRORS.put(DownloadManager.ERROR_UNHANDLED_HTTP_CODE, "ERROR_UNHANDLED_HTTP_CODE");
        ERRORS.put(DownloadManager.ERROR_HTTP_DATA_ERROR, "ERROR_HTTP_DATA_ERROR");
        ERRORS.put(DownloadManager.ERROR_TOO_MANY_REDIRECTS, "ERROR_TOO_MANY_REDIRECTS");
        ERRORS.put(DownloadManager.ERROR_INSUFFICIENT_SPACE, "ERROR_INSUFFICIENT_SPACE");
        ERRORS.put(DownloadManager.ERROR_DEVICE_NOT_FOUND, "ERROR_DEVICE_NOT_FOUND");
        ERRORS.put(DownloadManager.ERROR_CANNOT_RESUME, "ERROR_CANNOT_RESUME");
        ERRORS.put(DownloadManager.ERROR_FILE_ALREADY_EXISTS, "ERROR_FILE_ALREADY_EXISTS");
    }

    /**
     * The same handle is returned from every download call; the polling loop reads isCancelled to
     * stop and remove the system download.
     */
    private final CancellableHandle _handle;
    private final IStorage _storage;
    private final DownloadManager _downloadManager;

    /**
     * Set on the first download call and never cleared, so any later call on this instance fails
     * with "Already started".
     */
    private Thread _thread;

    public GdnDownloader2(IStorage storage, DownloadManager downloadManager)
    {
        _storage = storage;
        _downloadManager = downloadManager;
        _handle = new CancellableHandle();
    }

    @Override
    public IHandle download(Context context, Uri uri, OnProgressDelegate onProgressDelegate, OnResultDelegate onResultDelegate)
    {
        // Debug builds always show the progress notification; otherwise it is hidden when the
        // permission is granted, and shown only on completion when it is not.
        final int downloadVisibility =
                AndroidApplication.isDebug() ? DownloadManager.Request.VISIBILITY_VISIBLE :
                hasPermission(context, DOWNLOAD_WITHOUT_NOTIFICATION) ? DownloadManager.Request.VISIBILITY_HIDDEN :
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION;

        // This failure callback runs on the caller's thread, while every other callback runs on
        // the worker thread.
        if (_thread != null)
        {
            onResultDelegate.run(context, Result.Failed, null, new Exception("Already started"));
            return _handle;
        }

        Log.i(TAG, "download: uri=" + uri);

        _thread = new Thread(() ->
        {
            try
            {
                // validate url
                final HttpURLConnection connection = (HttpURLConnection)new URL(uri.toString()).openConnection();
                // A HEAD request fetches size and ETag without the body; any code other than 200,
                // such as 206 or 404, ends the call as Failed.
                connection.setRequestMethod("HEAD");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    final Exception exception = new Exception("Wrong response code " + connection.getResponseCode());
                    onResultDelegate.run(context, Result.Failed, null, exception);
                    return;
                }

                // get entries
                final String md5 = Hex.toString(Hashes.md5(uri.toString().getBytes(StandardCharsets.UTF_8)));
                // Naming by the URL hash maps the same URL to the same pair of entries across
                // calls, so a second download of an unchanged file can be served from storage.
                final IStorageEntry apk = _storage.getEntry(context, md5 + ".apk");
                final IStorageEntry checksumEntry = _storage.getEntry(context, md5 + ".checksum");

                // get server properties
                final long length = connection.getHeaderFieldLong("Content-Length", 0);
                // A missing Content-Length gives 0, and a missing ETag gives null, which never
                // equals a stored checksum, so such a file is always downloaded again.
                final String eTagHeader = connection.getHeaderField("ETag");
                // Only headers are needed, so the connection is closed before any long-running
                // work.
                connection.disconnect();

                // check if apk already exists with the same size
                if (apk.exists() && apk.getLength() == length)
                {
                    // compute etag of the cached apk if there is none stored
                    if (!checksumEntry.exists())
                    {
                        try
                        {
                            // If storage refuses the read operation, the wrapped exception reaches
                            // the outer catch and the call ends as Failed with 0 bytes reported.
                            apk.setOperation(IStorageEntry.Operation.Read, "etag of cached apk");
                        }
                        catch (Exception ex)
                        {
                            throw new OperationException(uri, 0, length, ex);
                        }

                        // Hashes the cached file and stores the hex as its checksum; a failure
                        // here is only reported to analytics, and the comparison below then
                        // decides whether to download again.
                        try (InputStream input = apk.getInputStream())
                        {
                            final byte[] content = Hex.toString(Hashes.etag(input)).getBytes(StandardCharsets.UTF_8);
                            checksumEntry.setOperation(IStorageEntry.Operation.Write, "write checksum");
                            checksumEntry.write(content, 0, content.length);
                            checksumEntry.setOperation(IStorageEntry.Operation.None, "write checksum");
                        }
                        catch (Exception ex)
                        {
                            Analytics.exception(ex);
                        }
                        finally
                        {
                            apk.setOperation(IStorageEntry.Operation.None, "etag of cached apk");
                        }
                    }

                    // check local etag
                    final String localEtag = checksumEntry.getContent();
                    // A match reports progress as complete, length of length, and returns the
                    // cached entry without downloading.
                    if (localEtag != null && localEtag.equalsIgnoreCase(eTagHeader))
                    {
                        onProgressDelegate.run(context, true, length, length);
                        onResultDelegate.run(context, Result.Success, apk, null);
                        return;
                    }
                }

                // clean previous downloads
                removeActiveDownloads();

                // enqueue download
                Result downloadResult = null;
                // Holds the last polled byte count, used in the OperationException message and in
                // the final progress callbacks.
                long lastBytesDownloaded = 0;
                Exception downloadException = null;
                Uri downloadUri = null;
                try
                {
                    // The exclusive operation is held from before enqueue until the finally block
                    // below, on every exit path of the polling loop.
                    apk.setOperation(IStorageEntry.Operation.Exclusive, "copy downloaded apk");
                }
                catch (Exception ex)
                {
                    throw new OperationException(uri, 0, length, ex);
                }

                final String filename = apk.getFile().getName();
                final Uri destUri = apk.getUri(IStorageEntry.UriType.File);
                // The system saves straight to the entry's file URI; Wi-Fi and mobile networks are
                // allowed, roaming is not.
                final DownloadManager.Request request = new DownloadManager.Request(uri)
                        .setTitle(filename)
                        .setDescription(destUri.toString())
                        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setDestinationUri(destUri)
                        .setNotificationVisibility(downloadVisibility);
                HttpUtility.applyUserAgent(request);

                // check result
                final long id = _downloadManager.enqueue(request);
                // Each pass sets downloadResult or sleeps; a result ends the loop through the
                // continue or break that follows it.
                try
                {
                    while (downloadResult == null)
                    {
                        // The receiver stores only failed or successful states, so a hit here ends
                        // the loop without querying the DownloadManager.
                        Parsed parsed = GdnDownloader2Receiver.getResult(id);
                        if (parsed != null)
                        {
                            final int status = parsed.getStatus();
                            if (status == DownloadManager.STATUS_SUCCESSFUL)
                            {
                                downloadResult = Result.Success;
                                downloadUri = parsed._uri;
                                downloadException = null;
                                continue;
                            }
                            else if (status == DownloadManager.STATUS_FAILED)
                            {
                                downloadResult = Result.Failed;
                                downloadException = parsed.getException();
                                continue;
                            }
                        }

                        final DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
                        try (Cursor cursor = _downloadManager.query(query))
                        {
                            if (cursor == null)
                            {
                                downloadResult = Result.Failed;
                                downloadException = new Exception("Cursor is null");
                                continue;
                            }

                            // Cancellation is seen at most one poll, about 100 ms, after the
                            // handle is cancelled; the system download is then removed and the
                            // result is Cancelled.
                            if (_handle.isCancelled())
                            {
                                _downloadManager.remove(id);
                                downloadResult = Result.Cancelled;
                                downloadException = new Exception("Cancelled by handle");
                                continue;
                            }

                            // No row for this id means the system download no longer exists, which
                            // is treated as a cancellation.
                            if (!cursor.moveToFirst())
                            {
                                _downloadManager.remove(id);
                                downloadResult = Result.Cancelled;
                                downloadException = new Exception("Cancelled because no active downloads found");
                                continue;
                            }

                            // Reusing parse keeps the status and reason reading the same as in
                            // GdnDownloader2Receiver.
                            parsed = parse(cursor);
                            if (parsed == null)
                            {
                                _downloadManager.remove(id);
                                downloadResult = Result.Cancelled;
                                downloadException = new Exception("Cancelled because cursor cannot be parsed");
                                continue;
                            }

                            switch (parsed.getStatus())
                            {
                                case DownloadManager.STATUS_FAILED:
                                {
                                    downloadResult = Result.Failed;
                                    downloadException = parsed.getException();
                                    break;
                                }
                                case DownloadManager.STATUS_SUCCESSFUL:
                                {
                                    downloadResult = Result.Success;
                                    downloadUri = parsed._uri;
                                    downloadException = null;
                                    break;
                                }
                                case DownloadManager.STATUS_PAUSED:
                                case DownloadManager.STATUS_PENDING:
                                case DownloadManager.STATUS_RUNNING:
                                {
                                    // Paused, pending and running all report progress and wait;
                                    // for example, 5000 of 20000 bytes gives a progress call of
                                    // (false, 5000, 20000).
                                    lastBytesDownloaded = parsed._bytesDownloaded;
                                    onProgressDelegate.run(context, false, parsed._bytesDownloaded, parsed._bytesTotal);
                                    // Polls the download manager a few times a second, not in a busy loop
                                    Thread.sleep(100);
                                    break;
                                }
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Any exception, including InterruptedException from the sleep, is wrapped
                    // with the progress so far, for example "bytes=5000/20000", and handled by the
                    // outer catch.
                    throw new OperationException(uri, lastBytesDownloaded, length, ex);
                }
                finally
                {
                    apk.setOperation(IStorageEntry.Operation.None, "copy downloaded apk");
                }

                // A failed or cancelled download still marks progress as finished and passes the
                // apk entry with the exception.
                if (downloadResult != Result.Success)
                {
                    onProgressDelegate.run(context, true, lastBytesDownloaded, lastBytesDownloaded);
                    onResultDelegate.run(context, downloadResult, apk, downloadException);
                    return;
                }

                // The DownloadManager may report a local URI other than the requested destination;
                // the file is then renamed to the expected path, replacing any file already there.
                // A null downloadUri never equals destUri, so it takes the skip branch.
                if (!destUri.equals(downloadUri))
                {
                    Log.w(TAG, "download: file was saved at wrong path, actual=" + downloadUri + ", expected=" + destUri);
                    if (downloadUri != null)
                    {
                        try
                        {
                            // Delete and rename results are only logged, so the apk.exists check
                            // below is what decides whether the download counts.
                            final File actualFile = new File(downloadUri.getPath());
                            final File expectedFile = new File(destUri.getPath());

                            if (expectedFile.exists())
                            {
                                Log.w(TAG, "download: " + expectedFile + " already exists and should be deleted");
                                final boolean deleted = expectedFile.delete();
                                Log.w(TAG, "download: " + expectedFile + " deleted (" + deleted + ")");
                            }

                            final boolean renamed = actualFile.renameTo(expectedFile);
                            Log.w(TAG, "download: " + actualFile + " moved to " + expectedFile + " (" + renamed + ")");
                        }
                        catch (Exception ex)
                        {
                            Log.e(TAG, "download", ex);
                            Analytics.exception(ex);
                        }
                    }
                    else
                    {
                        Log.w(TAG, "download: file moving is skipped");
                    }
                }

                // A file that could not be moved to its path is no download
                if (!apk.exists())
                    throw new FileNotFoundException(destUri.toString());

                // save etag, if the server sent one
                if (eTagHeader != null)
                {
                    // The raw server ETag is stored, so the next call with a matching size
                    // compares header to header without hashing the file.
                    byte[] content = eTagHeader.getBytes(StandardCharsets.UTF_8);
                    checksumEntry.setOperation(IStorageEntry.Operation.Write, "write checksum");
                    checksumEntry.write(content, 0, content.length);
                    checksumEntry.setOperation(IStorageEntry.Operation.None, "write checksum");
                }

                // lastBytesDownloaded is only the last polled value; if the receiver's result
                // ended the first pass, this reports 0 of 0.
                onProgressDelegate.run(context, true, lastBytesDownloaded, lastBytesDownloaded);
                onResultDelegate.run(context, Result.Success, apk, null);
            }
            catch (Exception ex)
            {
                // Every failure, including OperationException and the FileNotFoundException above,
                // reports 0 of 0 progress and Failed with no entry.
                onProgressDelegate.run(context, true, 0, 0);
                onResultDelegate.run(context, Result.Failed, null, ex);
                Analytics.exception(ex);
            }
        });

        _thread.start();
        return _handle;
    }

    /**
     * Removes each download the unfiltered query returns unless it finished successfully, so an
     * interrupted earlier transfer cannot compete with the new one. An exception stops the loop,
     * but the count removed so far is still logged.
     */
    private void removeActiveDownloads()
    {
        final DownloadManager.Query query = new DownloadManager.Query();
        try (Cursor cursor = _downloadManager.query(query))
        {
            if (cursor == null)
                return;

            int counter = 0;
            try
            {
                while (cursor.moveToNext())
                {
                    // A missing column gives index -1, which makes the read throw and lands in the
                    // catch below.
                    final long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    if (status == DownloadManager.STATUS_SUCCESSFUL)
                        continue;

                    counter += _downloadManager.remove(id);
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, "removeDownloads", ex);
                Analytics.exception(ex);
            }

            Log.i(TAG, "removeDownloads: removed " + counter + " previous downloads");
        }
    }

    /**
     * Turns the current cursor row into a Parsed snapshot, or null when there is no status column.
     * Missing byte columns read as 0, the local URI is read only for success, and the reason is
     * read for failed and unknown statuses. For example, a running row with 5000 of 20000 bytes
     * gives Parsed(RUNNING, 0, 5000, 20000, null).
     */
    public static Parsed parse(Cursor cursor)
    {
        int column = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        if (column < 0)
            return null;
        int status = cursor.getInt(column);

        column = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
        long bytesDownloaded = column >= 0 ? cursor.getLong(column) : 0;

        column = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
        long totalBytes = column >= 0 ? cursor.getLong(column) : 0;

        switch (status)
        {
            case DownloadManager.STATUS_SUCCESSFUL:
            {
                column = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                String uri = column >= 0 ? cursor.getString(column) : null;
                return new Parsed(status, 0, bytesDownloaded, totalBytes, uri);
            }

            case DownloadManager.STATUS_PAUSED:
            case DownloadManager.STATUS_PENDING:
            case DownloadManager.STATUS_RUNNING:
            {
                return new Parsed(status, 0, bytesDownloaded, totalBytes, null);
            }

            // An unknown status keeps its own value, so getException returns null for it and the
            // polling loop passes it by without waiting.
            case DownloadManager.STATUS_FAILED:
            default:
            {
                column = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int reason = column >= 0 ? cursor.getInt(column) : 0;
                return new Parsed(status, reason, bytesDownloaded, totalBytes, null);
            }
        }
    }

    /**
     * One immutable row of download state; the local URI string is parsed into a Uri once, in the
     * constructor.
     */
    public static class Parsed
    {
        private final int _status;
        private final int _reason;
        private final long _bytesDownloaded;
        private final long _bytesTotal;
        private final Uri _uri;

        public Parsed(int status, int reason, long bytesDownloaded, long bytesTotal, String uri)
        {
            _status = status;
            _reason = reason;
            _bytesDownloaded = bytesDownloaded;
            _bytesTotal = bytesTotal;
            _uri = uri != null ? Uri.parse(uri) : null;
        }

        public int getStatus()
        {
            return _status;
        }

        /**
         * A reason with no entry in ERRORS, such as an HTTP status code, is named ERROR_UNDEFINED
         * in the message.
         */
        public Exception getException()
        {
            if (_status != DownloadManager.STATUS_FAILED)
                return null;

            final String error = ERRORS.getOrDefault(_reason, ERRORS.getOrDefault(ERROR_UNDEFINED, "null"));
            return new Exception("Failed because of DownloadManager's reason: " + error);
        }
    }

    /**
     * The message carries the URL and the bytes written so far out of the expected length, and
     * toString adds the inner exception on a second line.
     */
    private static class OperationException extends Exception
    {
        private final Exception _innerException;

        public OperationException(Uri url, long written, long length, Exception innerException)
        {
            super("url=" + url + ", bytes=" + written + "/" + length, innerException);
            _innerException = innerException;
        }

        @Override
        public String toString()
        {
            String result = super.toString();
            if (_innerException != null)
                result += "\n" + _innerException.toString();
            return result;
        }
    }

    /**
     * Used only to decide whether the download notification may be hidden.
     */
    private static boolean hasPermission(Context context, String permission)
    {
        final int permissionState = ActivityCompat.checkSelfPermission(context, permission);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }
}
