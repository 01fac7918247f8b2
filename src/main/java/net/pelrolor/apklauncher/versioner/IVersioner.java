/*
 * Declares how an installed version is checked against a remote one. An implementation reports
 * back through OnVersionComparedDelegate with a State that holds the Result, both versions and the
 * remote hash.
 */
package net.pelrolor.apklauncher.versioner;

import android.content.Context;
import android.net.Uri;

public interface IVersioner {

    void compareVersion(Context context, Uri url, String installedVersion, OnVersionComparedDelegate onComplete);

    /**
     * These numeric codes differ from VersionUtility's -1/0/1 results: Outdated is 1 here, not -1.
     */
    enum Result {
        Failed(-1),
        Equals(0),
        Outdated(1),
        FromFuture(2);

        final int _value;

        Result(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    class State {
        private final Result _result;
        private final String _installedVersion;
        private final String _actualVersion;
        private final String _actualHash;

        public Result getResult() {
            return _result;
        }

        public String getInstalledVersion() {
            return _installedVersion;
        }

        public String getActualVersion() {
            return _actualVersion;
        }

        public String getActualHash() {
            return _actualHash;
        }

        public State(Result result, String installedVersion, String actualVersion, String actualHash) {
            _result = result;
            _installedVersion = installedVersion;
            _actualVersion = actualVersion;
            _actualHash = actualHash;
        }

        /**
         * A failure state keeps only the installed version. The actual version and hash stay null,
         * so callers must not rely on them after a failure.
         */
        public static State failed(String installedVersion) {
            return new State(Result.Failed, installedVersion, null, null);
        }
    }

    interface OnVersionComparedDelegate {
        /**
         * In GdnVersioner the exception is null on success and non-null on every failure path.
         */
        void run(Context context, State state, Uri url, Exception exception);
    }
}
