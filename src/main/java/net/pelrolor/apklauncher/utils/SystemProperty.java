/*
 * Reads Android system properties through reflection on the hidden android.os.SystemProperties
 * class. Its get(String) method is resolved once, when the class loads.
 */
package net.pelrolor.apklauncher.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.pelrolor.apklauncher.analytics.Analytics;

public class SystemProperty {

    private static Class<?> _class;
    private static Method _method;

    static {
        // A failed lookup is reported and leaves the fields null, so get returns null from then
        // on.
        try {
            _class = Class.forName("android.os.SystemProperties");
            _method = _class.getMethod("get", String.class);
        } catch (Exception e) {
            Analytics.exception(e);
        }
    }

    public static String get(String property) {
        if (_class == null || _method == null) {
            return null;
        }

        try {
            // get is static, so the receiver passed to invoke is ignored. Access or invocation
            // errors yield null.
            return (String) _method.invoke(_class, property);
        } catch (IllegalAccessException | InvocationTargetException ignored) {
        }

        return null;
    }
}
