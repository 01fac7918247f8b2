package net.pelrolor.apklauncher.utils;

import android.util.Log;

import net.pelrolor.apklauncher.analytics.Analytics;

import org.apache.maven.artifact.versioning.ComparableVersion;

public class VersionUtility {

    public static final int RESULT_ERROR = Integer.MAX_VALUE;
    public static final int RESULT_EQUALS = 0;
    public static final int RESULT_FUTURE = 1;
    public static final int RESULT_OUTDATED = -1;

    private static final String TAG = VersionUtility.class.getName();

    /**
     * Orders version1 against version2 with ComparableVersion as -1, 0 or 1, so -1 means version1
     * is older. ComparableVersion itself may give other magnitudes, e.g. for qualifiers.
     */
    public static int compare(String version1, String version2) {
        try {
            return Integer.signum(new ComparableVersion(version1).compareTo(new ComparableVersion(version2)));
        } catch (Exception ex) {
            Log.e(TAG, "compare", ex);
            Analytics.exception(ex);
            // Callers can tell a parse failure apart from -1, 0 or 1.
            return RESULT_ERROR;
        }
    }
}
