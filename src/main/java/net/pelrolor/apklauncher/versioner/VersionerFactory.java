/*
 * A lazily created singleton that maps a download URL's host to a constructor for the versioner
 * serving that host. getVersioner builds a new instance on each call, so every comparison gets its
 * own IVersioner.
 */
package net.pelrolor.apklauncher.versioner;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pelrolor.apklauncher.versioner.impl.GdnVersioner;

public class VersionerFactory {

    private static final String TAG = VersionerFactory.class.getName();
    private static VersionerFactory _instance;

    private final HashMap<String, Callable<IVersioner>> _versioners = new HashMap<>();

    private VersionerFactory() {
        _versioners.put("gdn.pelrolor.net", GdnVersioner::new);
    }

    public static VersionerFactory getInstance() {
        if (_instance == null) {
            _instance = new VersionerFactory();
        }
        return _instance;
    }

    public IVersioner getVersioner(Uri uri) {
        // Unknown or missing hosts, and constructors that throw, all fall back to
        // getDefaultVersioner. That method returns null, so callers must handle a null versioner.
        if (!_versioners.containsKey(uri.getHost())) {
            return getDefaultVersioner();
        }

        Callable<IVersioner> versionerCreator = _versioners.get(uri.getHost());
        if (versionerCreator == null) {
            return getDefaultVersioner();
        }

        try {
            return versionerCreator.call();
        } catch (Exception e) {
            Log.e(TAG, null, e);
            return getDefaultVersioner();
        }
    }

    private IVersioner getDefaultVersioner() {
        return null;
    }
}
