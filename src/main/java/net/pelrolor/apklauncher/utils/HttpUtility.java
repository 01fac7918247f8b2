/*
 * Adds the app name and version to the User-Agent header of downloads and URL connections, and
 * trims trailing path segments off a URI.
 */
package net.pelrolor.apklauncher.utils;

import android.app.DownloadManager;
import android.net.Uri;

import java.net.URLConnection;

import net.pelrolor.apklauncher.BuildConfig;

public class HttpUtility
{
	private static final String USER_AGENT = "User-Agent";

	private static String getUserAgent()
	{
		return System.getProperty("http.agent");
	}

	public static void applyUserAgent(DownloadManager.Request request)
	{
		final String ua = getUserAgent();
		if (ua == null)
			return;
		request.addRequestHeader(USER_AGENT, ua + " " + BuildConfig.APPLICATION_NAME + "/" + BuildConfig.VERSION_NAME);
	}

	public static void applyUserAgent(URLConnection conn)
	{
		// A User-Agent already set on the connection is kept and extended. Otherwise the
		// http.agent system property is used, and with neither, no header is set.
		String ua = conn.getRequestProperty(USER_AGENT);
		if (ua == null)
			ua = getUserAgent();

		if (ua == null)
			return;

		conn.setRequestProperty(USER_AGENT, ua + " " + BuildConfig.APPLICATION_NAME + "/" + BuildConfig.VERSION_NAME);
	}

	public static Uri removeSegments(Uri uri, int deep)
	{
		String url = uri.toString();
		for (int i = 0; i < deep; i++)
		{
			final int pos = url.lastIndexOf('/');
			if (pos >= 0)
				url = url.substring(0, pos);
		}
		return Uri.parse(url);
	}
}
