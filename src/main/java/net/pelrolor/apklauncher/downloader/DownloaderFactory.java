/*
 * Chooses a downloader by the host of a URI and builds a fresh instance for each request. One
 * process-wide factory is built on the first getInstance call; its constructor fetches the system
 * DownloadManager and, when it is not available, logs a warning and sends an analytics event with
 * device details. The factory then maps the single known host to a builder for either
 * GdnDownloader2, which uses that DownloadManager, or GdnDownloader. Unknown hosts and builder
 * failures fall back to getDefaultDownloader, which returns null.
 */
package net.pelrolor.apklauncher.downloader;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.AnalyticsEvent;
import net.pelrolor.apklauncher.downloader.impl.GdnDownloader;
import net.pelrolor.apklauncher.downloader.impl.GdnDownloader2;
import net.pelrolor.apklauncher.storage.IStorage;
import net.pelrolor.apklauncher.storage.StorageFactory;
import net.pelrolor.apklauncher.utils.AndroidUtility;
import net.pelrolor.apklauncher.utils.SystemProperty;

public class DownloaderFactory {
    //region Static
    private static final String TAG = DownloaderFactory.class.getName();
    /**
     * Created once. The context passed to later getInstance calls is ignored.
     */
    private static DownloaderFactory _instance;
    //endregion

    //region Private members
    private final HashMap<String, Callable<IDownloader>> _downloaders = new HashMap<>();
    //endregion

    //region Public methods
    public static DownloaderFactory getInstance(Context context) {
        if (_instance == null)
            _instance = new DownloaderFactory(context);
        return _instance;
    }

    public IDownloader getDownloader(Uri uri) {
        // The URI host is used as the map key exactly as returned; a null host finds no entry.
        if (!_downloaders.containsKey(uri.getHost()))
            return getDefaultDownloader();
        Callable<IDownloader> downloader = _downloaders.get(uri.getHost());
        if (downloader == null)
            return getDefaultDownloader();
        try {
            // Each call builds a new instance. GdnDownloader accepts only one download per
            // instance, so callers should not reuse one.
            return downloader.call();
        }
        catch (Exception ex) {
            // A builder that throws is logged and treated like an unknown host.
            Log.e(TAG, null, ex);
        }
        return getDefaultDownloader();
    }
    //endregion

    //region Constructors
    private DownloaderFactory(Context context) {
        IStorage storage = StorageFactory.getInstance().getStorage();
        // The choice between the two downloader types is made here, once, for the life of the
        // factory.
        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        boolean downloadManagerAvailable = AndroidUtility.isAvailable(downloadManager);
        if (!downloadManagerAvailable)
            Log.w(TAG, "onDownloadFactory: "+DownloadManager.class+" is unavailable on this device");

        // Report that the download manager is unavailable
        if (!downloadManagerAvailable) {
            Analytics.event(new AnalyticsEvent("onDownloadManagerUnavailable")
                .add("model", android.os.Build.MODEL)
                .add("brand", android.os.Build.BRAND)
                .add("release", android.os.Build.VERSION.RELEASE)
                .addOptional("miuiVersionName", SystemProperty.get("ro.miui.ui.version.name"))
                .addOptional("miuiVersionCode", SystemProperty.get("ro.miui.ui.version.code")));
        }

        // Register downloaders
        _downloaders.put("gdn.pelrolor.net", downloadManagerAvailable ?
            () -> new GdnDownloader2(storage, downloadManager) :
            () -> new GdnDownloader(storage));
    }
    //endregion

    //region Private methods
    private IDownloader getDefaultDownloader() {
        // Callers must be ready for null from getDownloader.
        return null;
    }
    //endregion
}
