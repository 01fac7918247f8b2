/*
 * Resolves entry names to files under a fixed subfolder and caches one entry object per name.
 * getEntry first computes both candidate folders: the app's internal files directory, and either
 * the first removable volume's app data directory or the app's external files directory. Then, for
 * a name not yet cached, it picks external when that is allowed and mounted, and internal
 * otherwise. The cache is guarded by a lock on the map, so the first lookup for a name fixes its
 * path for the life of this object.
 */
package net.pelrolor.apklauncher.storage.impl;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

import net.pelrolor.apklauncher.storage.IStorage;
import net.pelrolor.apklauncher.storage.IStorageEntry;

public class AndroidStorage implements IStorage
{
    private static final String TAG = AndroidStorage.class.getName();

    /**
     * Pair of absolute folder paths, each already ending with the subfolder.
     */
    private static class Folders
    {
        private final String _internal;
        private final String _external;

        public Folders(String internal, String external)
        {
            _internal = internal;
            _external = external;
        }
    }

    /**
     * Entries by name, reused so every caller of one name shares one entry and its operation
     * state.
     */
    private final HashMap<String, IStorageEntry> _entries = new HashMap<>();
    private final String _folder;
    private final boolean _forceInternalFolder;

    public AndroidStorage(String folder, boolean forceInternalFolder)
    {
        _folder = folder;
        _forceInternalFolder = forceInternalFolder;
    }

    private Folders getFolders(Context applicationContext)
    {
        // Plain string concatenation, so the subfolder must begin with a separator, e.g. the files
        // directory plus "/cache".
        String path = applicationContext.getFilesDir() + _folder;
        File extCardDir = getExternalCardDirectory(applicationContext);
        String extPath = (extCardDir != null ? extCardDir.getAbsolutePath() : applicationContext.getExternalFilesDir(null)) + _folder;
        return new Folders(path, extPath);
    }

    @Override
    public IStorageEntry getEntry(Context context, String name)
    {
        IStorageEntry entry;

        Context applicationContext = context.getApplicationContext();
        Folders folders = getFolders(applicationContext);

        synchronized(_entries)
        {
            // A cached entry is returned even if the mount state has changed since it was created.
            if (_entries.containsKey(name))
            {
                entry = _entries.get(name);
            }
            else
            {
                // External is used only when internal is not forced and external storage reports
                // MEDIA_MOUNTED.
                if (!_forceInternalFolder &&
                    android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
                {
                    String path = folders._external + File.separator + name;
                    entry = new AndroidStorageEntry(applicationContext, name, path);
                    Log.i(TAG, "getEntry: " + path);
                }
                else
                {
                    String path = folders._internal + File.separator + name;
                    entry = new AndroidStorageEntry(applicationContext, name, path);
                    Log.i(TAG, "getEntry: " + path);
                }
                _entries.put(name, entry);
            }
        }

        return entry;
    }

    private static File getExternalCardDirectory(Context context)
    {
        File baseDir = getBaseExternalCardDirectory(context);
        if (baseDir == null)
            return null;
        else
            return new File(baseDir.getAbsolutePath() + "/Android/data/" + context.getPackageName());
    }

    // Only the first removable volume is considered, and only where its directory is available (API 30+)
    private static File getBaseExternalCardDirectory(Context context)
    {
        StorageManager storageManager =
                (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume storageVolume : storageManager.getStorageVolumes())
        {
            if (!storageVolume.isRemovable())
            {
                continue;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                return storageVolume.getDirectory();
            }

            break;
        }

        return null;
    }
}
