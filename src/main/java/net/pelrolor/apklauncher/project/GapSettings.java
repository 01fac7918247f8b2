/*
 * Turns an optional gap element into a project name plus two optional service addresses. A
 * download address is built when gdn/use is true, and a newsfeed address when newsfeed/use is
 * true. Both addresses embed project_name, which the gap element must contain.
 */
package net.pelrolor.apklauncher.project;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class GapSettings extends BaseSettings {
    private String _projectName;
    private Uri _downloadUrl;
    private Uri _newsfeedUrl;

    /**
     * Returns null only for a null node; otherwise it returns an object, possibly with both URLs
     * null.
     */
    public static GapSettings loadFromNode(Node node) {
        if (node == null)
            return null;

        String projectName = getChildNode(node, "project_name").getTextContent();

        Uri downloadUrl = null;
        Uri newsfeedUrl = null;

        Node gdn = getChildNode(node, "gdn");
        if (gdn != null) {
            Node useGdn = getChildNode(gdn, "use");
            boolean use = getBoolean(useGdn);

            if (use) {
                Node tag = getChildNode(gdn, "tag");
                // Without a tag element the release defaults to "latest", so project demo yields
                // the query proj=demo&tag=latest; values are appended exactly as read.
                String release = "latest";

                if (tag != null) {
                    release = tag.getTextContent();
                }

                List<String> params = new ArrayList<>();
                params.add("proj=" + projectName);
                params.add("tag=" + release);

                String paramsString = String.join("&", params);
                downloadUrl = Uri.parse("https://gdn.pelrolor.net/apk/download?" + paramsString);
            }
        }

        Node newsFeed = getChildNode(node, "newsfeed");
        if (newsFeed != null) {
            Node useNewsfeed = getChildNode(newsFeed, "use");
            boolean use = getBoolean(useNewsfeed);

            if (use) {
                Node newsCount = getChildNode(newsFeed, "news_count");
                // Page size defaults to 3 when news_count is absent or not an integer; the
                // language segment is fixed to en and skip is always 0.
                int count = getInt(newsCount, 3);

                newsfeedUrl = Uri.parse(
                        "https://newsfeed.gap.pelrolor.net/api/site/news/" +
                                projectName + "/en" +
                                "?format=pagination" +
                                "&limit=" + count +
                                "&skip=0");
            }
        }

        GapSettings result = new GapSettings();
        result._projectName = projectName;
        result._downloadUrl = downloadUrl;
        result._newsfeedUrl = newsfeedUrl;

        return result;
    }

    public String getProjectName() {
        return _projectName;
    }

    public Uri downloadUrl() {
        return _downloadUrl;
    }

    public Uri newsfeedUrl() {
        return _newsfeedUrl;
    }
}
