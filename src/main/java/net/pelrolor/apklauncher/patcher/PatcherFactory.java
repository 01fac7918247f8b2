/*
 * Chooses an IPatcher by the host of a Uri, using a lazily built singleton that maps host names to
 * constructors. Each lookup builds a fresh patcher. A host without an entry, or a constructor that
 * throws, yields null.
 */
package net.pelrolor.apklauncher.patcher;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pelrolor.apklauncher.patcher.impl.GdnPatcher;
import net.pelrolor.apklauncher.storage.IStorage;
import net.pelrolor.apklauncher.storage.StorageFactory;

public class PatcherFactory {
    private static final String TAG = PatcherFactory.class.getName();
    private static PatcherFactory _instance;
    private final HashMap<String, Callable<IPatcher>> _patchers;

    private PatcherFactory() {
        _patchers = new HashMap<>();
        IStorage storage = StorageFactory.getInstance().getStorage();
        // The storage is fetched once, here, and shared by every GdnPatcher this factory builds.
        _patchers.put("gdn.pelrolor.net", () -> new GdnPatcher(storage));
    }

    public static PatcherFactory getInstance() {
        if (_instance == null) {
            _instance = new PatcherFactory();
        }

        return _instance;
    }

    public IPatcher getPatcher(Uri uri) {
        // A Uri with no host gives a null key, which is not in the map, so it also gets the null
        // default.
        if (!_patchers.containsKey(uri.getHost())) {
            return getDefaultPatcher();
        }

        Callable<IPatcher> patcher = _patchers.get(uri.getHost());
        if (patcher == null) {
            return getDefaultPatcher();
        }

        try {
            return patcher.call();
        } catch (Exception ex) {
            Log.e(TAG, null, ex);
        }

        return getDefaultPatcher();
    }

    private IPatcher getDefaultPatcher() {
        return null;
    }
}
