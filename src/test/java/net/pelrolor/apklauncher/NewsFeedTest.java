package net.pelrolor.apklauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.sql.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
        Host.settle(app);

        // stubs/news/mw.json, cut to the feed's default count of 3.
        ViewGroup news = activity.findViewById(R.id.NewsfeedLayout);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.NewsLayout).getVisibility());
        assertEquals(3, news.getChildCount());
        assertEquals("Season two begins", ((TextView) news.getChildAt(0).findViewById(R.id.TitleText)).getText().toString());
        assertEquals(new Date(1733011200000L).toString(), ((TextView) news.getChildAt(0).findViewById(R.id.CreatedAtText)).getText().toString());
        assertEquals("Servers back online", ((TextView) news.getChildAt(1).findViewById(R.id.TitleText)).getText().toString());

        news.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        assertEquals("https://example.com/news/season-two", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        news.getChildAt(1).performClick();
        assertEquals(activity.getString(R.string.locale_error_news_not_available), ShadowToast.getTextOfLatestToast());
    }
}
