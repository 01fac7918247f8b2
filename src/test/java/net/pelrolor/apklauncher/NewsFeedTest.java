/*
 * Checks the news feed from two sides. Inside AppDetailsActivity, the local server's feed for one
 * game is listed, and a tap either opens the item's URL in WebViewActivity or shows a
 * not-available toast. Called directly, GapNewsFeed must report a JSON body without a feed as
 * Failed. The class-level hook starts the local servers. The second test runs its own plain HTTP
 * server and waits on a latch for the feed's callback from another thread.
 */
package net.pelrolor.apklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import net.pelrolor.apklauncher.newsfeed.INewsFeed;
import net.pelrolor.apklauncher.newsfeed.impl.GapNewsFeed;
import stubs.Host;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @Test
    public void detailsListNewsAndTapsOpenUrlOrToast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AppDetailsActivity.class).putExtra("package_name", "com.artstorm.mw");
        AppDetailsActivity activity = Robolectric.buildActivity(AppDetailsActivity.class, intent).setup().get();
        // Settling after the build lets the feed request the activity starts be answered and its
        // rows be added before they are read.
        Host.settle(app);

        // stubs/news/mw.json, cut to the feed's default count of 3.
        ViewGroup news = activity.findViewById(R.id.NewsfeedLayout);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.NewsLayout).getVisibility());
        assertEquals(3, news.getChildCount());
        assertEquals("Season two begins", ((TextView) news.getChildAt(0).findViewById(R.id.TitleText)).getText().toString());
        // The expected text comes from java.sql.Date.toString on the same instant, so it matches
        // whatever that formatting gives in the default time zone.
        assertEquals(new Date(1733011200000L).toString(), ((TextView) news.getChildAt(0).findViewById(R.id.CreatedAtText)).getText().toString());
        assertEquals("Servers back online", ((TextView) news.getChildAt(1).findViewById(R.id.TitleText)).getText().toString());

        news.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is run through a real WebViewActivity, so the URL is checked as the
        // WebView received it, not just as the intent holds it.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        assertEquals("https://example.com/news/season-two", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        news.getChildAt(1).performClick();
        // The second row's tap starts no page and only shows the not-available toast.
        assertEquals(activity.getString(R.string.locale_error_news_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bodyWithoutFeedFails() throws Exception {
        // A 200 answer whose JSON has a status field but no feed entries.
        HttpServer server = GdnDownloaderTest.plainServer(200, "{\"status\":200}".getBytes(StandardCharsets.UTF_8));
        try {
            // The delegate runs off the test thread, so the latch and the one-element array carry
            // the result back. The 10 s await fails the test instead of hanging it.
            CountDownLatch done = new CountDownLatch(1);
            INewsFeed.Result[] result = new INewsFeed.Result[1];
            GapNewsFeed feed = new GapNewsFeed();
            feed.download(RuntimeEnvironment.getApplication(), Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/"),
                (context, feedResult, entries, exception) -> {
                    result[0] = feedResult;
                    done.countDown();
                });
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(INewsFeed.Result.Failed, result[0]);
            // The feed reports the exception to analytics after the delegate; the next test's app
            // registers its analytics anew.
            ReflectionHelpers.<Thread>getField(feed, "_thread").join(10_000);
        } finally {
            // Stopped in finally with no delay, so a failed assertion still frees the server
            // before later tests.
            server.stop(0);
        }
    }
}
