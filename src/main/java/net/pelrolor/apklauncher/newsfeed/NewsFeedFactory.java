/*
 * Maps URI hosts to suppliers of INewsFeed implementations, and getInstance creates one shared
 * factory lazily on its first call. getNewsFeed chooses a supplier by the URI's host and builds a
 * new feed on every call. A null URI, an unknown host or a failing supplier all end in
 * getDefaultNewsfeed, which returns null, so callers must handle null.
 */
package net.pelrolor.apklauncher.newsfeed;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pelrolor.apklauncher.newsfeed.impl.GapNewsFeed;

public class NewsFeedFactory {

    final private static String TAG = NewsFeedFactory.class.getName();

    private static NewsFeedFactory _instance;

    private final HashMap<String, Callable<INewsFeed>> _newsfeeds = new HashMap<>();

    public NewsFeedFactory() {
        // Only the URI's host is compared, as an exact string key, so the scheme and path make no
        // difference to the choice.
        _newsfeeds.put("newsfeed.gap.pelrolor.net", () -> new GapNewsFeed());
    }

    public static NewsFeedFactory getInstance() {
        if (_instance == null)
            _instance = new NewsFeedFactory();

        return _instance;
    }

    public INewsFeed getNewsFeed(Uri uri) {
        if (uri == null)
            return null;

        if (!_newsfeeds.containsKey(uri.getHost()))
            return getDefaultNewsfeed();

        final var factory = _newsfeeds.get(uri.getHost());
        // This check also covers a host that is present as a key but mapped to a null supplier.
        if (factory == null)
            return getDefaultNewsfeed();

        // Any exception thrown while building the feed is logged and turned into the null default
        // rather than passed on to the caller.
        try {
            return factory.call();
        } catch (Exception e) {
            Log.e(TAG, null, e);
            return getDefaultNewsfeed();
        }
    }

    private INewsFeed getDefaultNewsfeed() {
        // No default news feed implementation exists.
        return null;
    }
}
