/*
 * Holds one news item's title, link and creation time, all set once in the constructor;
 * getCreatedAt returns the stored Date instance itself.
 */
package net.pelrolor.apklauncher.newsfeed;

import android.net.Uri;

import java.util.Date;

public class NewsFeedEntry {

    private final String _title;
    private final Uri _url;
    private final Date _createdAt;

    public NewsFeedEntry(String title, Uri url, Date createdAt) {
        _title = title;
        _url = url;
        _createdAt = createdAt;
    }

    public String getTitle() {
        return _title;
    }

    public Uri getUrl() {
        return _url;
    }

    public Date getCreatedAt() {
        return _createdAt;
    }
}
