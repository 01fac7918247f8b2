/*
 * Sends analytics calls to every registered IAnalyticsEntry. add registers an entry once, and each
 * event or exception overload ends in a loop that passes the same arguments to every entry in the
 * static set. Nothing ever removes entries from the set.
 */
package net.pelrolor.apklauncher.analytics;

import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;

public class Analytics {

	/**
	 * Разрешает отсылать стэктрейс
	 */
	public static int EXTRA_INCLUDE_STACKTRACE = 0x1;

	private static final String TAG = Analytics.class.getName();

	/**
	 * Duplicates are found with equals, so an entry that does not override it counts as a
	 * duplicate only when it is the same instance.
	 */
	private static final HashSet<IAnalyticsEntry> _entries = new HashSet<>();

	/**
	 * Holds the class of each added entry so that isRegistered can answer by type.
	 */
	private static final HashSet<Class<?>> _classes = new HashSet<>();

	public static boolean isRegistered(Class<?> clazz) {

		if (clazz == null) {
			return false;
		}

		return _classes.contains(clazz);
	}

	public static boolean add(IAnalyticsEntry entry) {

		if (entry == null) {
			Log.e(TAG, "add: entry is null");
			return false;
		}

		if (_entries.contains(entry)) {
			Log.e(TAG, "add: entry already registered");
			return false;
		}

		_entries.add(entry);
		_classes.add(entry.getClass());

		return true;
	}

	public static void event(AnalyticsEvent event) {
		event(event.getEventName(), event.getBundle(), event.getExtra());
	}

	public static  void event(String eventName, int extra) {
		event(eventName, Bundle.EMPTY, extra);
	}

	public static  void event(String eventName, Bundle bundle, int extra) {

		if (bundle == null) {
			bundle = Bundle.EMPTY;
		}

		for (IAnalyticsEntry entry : _entries) {
			entry.event(eventName, bundle, extra);
		}
	}

	public static  void exception(Throwable exception) {

		for (IAnalyticsEntry entry : _entries) {
			entry.exception(exception);
		}
	}
}
