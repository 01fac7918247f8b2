/*
 * Receives DownloadManager broadcasts and records terminal results for GdnDownloader2's polling
 * loop, which reads them through getResult. onReceive queries the download's row, parses it with
 * GdnDownloader2.parse and stores only failed or successful states, keyed by id. One lock guards
 * the static map, because broadcasts and polling run on different threads.
 */
package net.pelrolor.apklauncher.downloader.impl;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public class GdnDownloader2Receiver extends BroadcastReceiver
{
    private static final Object _lock = new Object();
    private static final Map<Long, GdnDownloader2.Parsed> _results = new HashMap<>();

    public static GdnDownloader2.Parsed getResult(long id)
    {
        synchronized (_lock)
        {
            return _results.get(id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        // A broadcast without the id extra gets -1 and is ignored.
        final long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id < 0)
            return;

        final DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        try (Cursor cursor = downloadManager.query(query))
        {
            if (cursor == null || !cursor.moveToFirst())
                return;

            final GdnDownloader2.Parsed result = GdnDownloader2.parse(cursor);
            if (result == null)
                return;

            final int status = result.getStatus();
            if (status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_SUCCESSFUL)
            {
                synchronized (_lock)
                {
                    _results.put(id, result);
                }
            }
        }
    }
}
