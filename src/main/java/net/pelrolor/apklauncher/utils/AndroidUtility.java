/*
 * Static helpers for Android-side checks: whether an intent has an activity to handle it, whether
 * the download service answers a query, a process-wide counter for request codes, and text
 * rendering of stack-trace arrays.
 */
package net.pelrolor.apklauncher.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

import java.util.concurrent.atomic.AtomicInteger;

public class AndroidUtility
{
	/**
	 * Shared by all callers in the process; incrementAndGet gives concurrent callers distinct
	 * values, the first being 1.
	 */
	private static final AtomicInteger _counter = new AtomicInteger(0);

	public static boolean isResolved(final Context context, final Intent intent)
	{
		final PackageManager packageManager = context.getPackageManager();
		if (packageManager == null)
			return false;

		return intent.resolveActivity(packageManager) != null;
	}

	public static boolean isAvailable(final DownloadManager downloadManager)
	{
		if (downloadManager == null)
			return false;

		// Probes the service with an unfiltered query; any exception counts as unavailable, and
		// the cursor is closed only to release it.
		try
		{
			final Cursor cursor = downloadManager.query(new DownloadManager.Query());
			if (cursor != null)
				cursor.close();
			return true;
		}
		catch (final Exception e)
		{
			return false;
		}
	}

	public static int getNextRequestCode()
	{
		return _counter.incrementAndGet();
	}

	public static String getStackTrace()
	{
		return getStackTrace(Thread.currentThread().getStackTrace(), 2);
	}

	public static String getStackTrace(final StackTraceElement[] traces)
	{
		return getStackTrace(traces, 1);
	}

	public static String getStackTrace(final StackTraceElement[] traces, int skip)
	{
		final StringBuilder msg = new StringBuilder("StackTrace:");
		// Starting at skip + 1 drops the first skip + 1 entries: skip 2 begins at index 3, skip 1
		// at index 2.
		for (int i = skip + 1; i < traces.length; i++)
		{
			final StackTraceElement entry = traces[i];
			msg.append("\n")
				.append("\tat " + entry.getClassName() + "." + entry.getMethodName() + "(" + entry.getFileName() + ":" + entry.getLineNumber() + ")");
		}
		return msg.toString();
	}
}
