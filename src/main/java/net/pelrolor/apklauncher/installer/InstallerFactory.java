/*
 * Keeps one lazily created factory that maps string keys to constructors of IInstaller
 * implementations, and builds an installer from the package_installer entry each time getInstaller
 * is called.
 */
package net.pelrolor.apklauncher.installer;

import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pelrolor.apklauncher.installer.impl.ApkIntentInstaller;
import net.pelrolor.apklauncher.installer.impl.ApkPackageInstaller;

public class InstallerFactory {
    private static final String TAG = InstallerFactory.class.getName();

    private static InstallerFactory _instance;
    private final HashMap<String, Callable<IInstaller>> _installers = new HashMap<>();

    /**
     * Each entry is a Callable, so an installer is built only when it is asked for, and every call
     * gets a new instance.
     */
    private InstallerFactory() {
        _installers.put("intent", () -> new ApkIntentInstaller());
        _installers.put("package_installer", () -> new ApkPackageInstaller());
    }

    public static InstallerFactory getInstance() {
        if (_instance == null) {
            _instance = new InstallerFactory();
        }
        return _instance;
    }

    public IInstaller getInstaller() {
        try {
            Callable<IInstaller> callable = _installers.get("package_installer");
            if (callable == null) {
                return null;
            }

            // A failure inside the constructor is logged and rethrown unchecked. getInstaller
            // returns null only when the key is absent from the map.
            return callable.call();
        } catch (Exception e) {
            Log.e(TAG, null, e);
            throw new RuntimeException(e);
        }
    }
}
