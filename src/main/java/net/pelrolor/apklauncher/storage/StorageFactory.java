/*
 * Provides a lazily created shared factory whose only storage, keyed "file", keeps entries under a
 * cache subfolder and may use external storage.
 */
package net.pelrolor.apklauncher.storage;

import java.util.HashMap;

import net.pelrolor.apklauncher.storage.impl.AndroidStorage;

public class StorageFactory
{
    static private StorageFactory _instance;
    static public StorageFactory getInstance()
    {
        if (_instance == null)
            _instance = new StorageFactory();
        return _instance;
    }

    /**
     * Static, so every constructor call replaces the "file" storage with a new one whose entry
     * cache is empty.
     */
    private static final HashMap<String, IStorage> _storages = new HashMap<>();
    public StorageFactory()
    {
        _storages.put("file", new AndroidStorage("/cache", false));
    }

    public IStorage getStorage()
    {
        return _storages.get("file");
    }
}
