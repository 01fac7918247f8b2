/*
 * Builds an analytics event from a name, an int flag word and a Bundle of parameters, using
 * chained add calls that store most values as strings. The Bundle is created on the first add, so
 * an event with no parameters reports Bundle.EMPTY. The static factories fill fixed keys for
 * common failure and click events, ready to pass to Analytics.event.
 */
package net.pelrolor.apklauncher.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

@SuppressWarnings("unused")
public class AnalyticsEvent {

	private final String _eventName;
	private final int _extra;
	private Bundle _bundle;

	public String getEventName() {
		return _eventName;
	}

	public int getExtra() {
		return _extra;
	}

	public Bundle getBundle() {
		// Returns the shared empty Bundle instead of null when no parameter was ever added.
		return _bundle == null ? Bundle.EMPTY : _bundle;
	}

	public AnalyticsEvent(String eventName) {
		this(eventName, 0);
	}

	public AnalyticsEvent(String eventName, int extra) {
		this._eventName = eventName;
		this._extra = extra;
	}

	/**
	 * Stores only the class name of the context, not its toString, so the value reads as a fully
	 * qualified class name.
	 */
	public AnalyticsEvent add(String key, Context context) {
		if (this._bundle == null) {
			this._bundle = new Bundle();
		}
		this._bundle.putString(key, context.getClass().getName());
		return this;
	}

	public AnalyticsEvent add(String key, Exception exception) {
		if (exception == null) {
			return this;
		}
		if (this._bundle == null) {
			this._bundle = new Bundle();
		}
		this._bundle.putString(key, exception.toString());
		return this;
	}

	public AnalyticsEvent add(String key, String value) {
		if (this._bundle == null) {
			this._bundle = new Bundle();
		}
		// A null value is stored as the text "null", unlike addOptional, which leaves the key out.
		this._bundle.putString(key, value == null ? "null" : value);
		return this;
	}

	public AnalyticsEvent addOptional(String key, String value) {
		if (value == null) {
			return this;
		}
		if (this._bundle == null) {
			this._bundle = new Bundle();
		}
		this._bundle.putString(key, value);
		return this;
	}

	public AnalyticsEvent add(String key, Enum<?> value) {
		if (this._bundle == null) {
			this._bundle = new Bundle();
		}
		this._bundle.putString(key, value == null ? "null" : value.toString());
		return this;
	}

	/**
	 * Takes any reference type that has no more specific overload, such as the Intent in
	 * activityNotResolved. Java picks the Context, Exception, Enum or String overload when the
	 * static type matches one of them.
	 */
	public AnalyticsEvent add(String key, Object value) {
		if (this._bundle == null) {
			this._bundle = new Bundle();
		}
		this._bundle.putString(key, value == null ? "null" : value.toString());
		return this;
	}

	public AnalyticsEvent addOptional(String key, Object value) {
		if (value == null) {
			return this;
		}
		if (this._bundle == null) {
			this._bundle = new Bundle();
		}
		this._bundle.putString(key, value.toString());
		return this;
	}

	public AnalyticsEvent add(String key, int value) {
		if (this._bundle == null) {
			this._bundle = new Bundle();
		}
		// The numeric and boolean overloads keep the typed value rather than a string. As with
		// every put on a Bundle, a repeated key replaces the earlier value.
		this._bundle.putInt(key, value);
		return this;
	}

	public AnalyticsEvent add(String key, long value) {
		if (this._bundle == null) {
			this._bundle = new Bundle();
		}
		this._bundle.putLong(key, value);
		return this;
	}

	public AnalyticsEvent add(String key, boolean value) {
		if (this._bundle == null) {
			this._bundle = new Bundle();
		}
		this._bundle.putBoolean(key, value);
		return this;
	}

	public AnalyticsEvent add(String key, byte value) {
		if (this._bundle == null) {
			this._bundle = new Bundle();
		}
		this._bundle.putByte(key, value);
		return this;
	}

	public AnalyticsEvent add(String key, float value) {
		if (this._bundle == null) {
			this._bundle = new Bundle();
		}
		this._bundle.putFloat(key, value);
		return this;
	}

	// static

	public static AnalyticsEvent click(View element) {

		AnalyticsEvent event = new AnalyticsEvent("click");
		event.add("context", element.getContext());
		event.add("name", getName(element));

		return event;
	}

	public static AnalyticsEvent malformedUrl(Context context, Uri uri) {
		return malformedUrl(context, uri.toString());
	}

	public static AnalyticsEvent malformedUrl(Context context, String uri) {

		AnalyticsEvent event = new AnalyticsEvent("malformedUrl");
		event.add("context", context);
		event.add("url", uri);

		return event;
	}

	public static AnalyticsEvent activityNotResolved(Context context, Intent intent) {

		AnalyticsEvent event = new AnalyticsEvent("activityNotResolved");
		event.add("context", context);
		event.add("intent", intent);

		return event;
	}

	public static AnalyticsEvent nullReference(Context context, String method, String variable) {
		// Passes the context twice, so "context" gets its class name through add(String, Context)
		// while "object" gets its toString through the Object overload.
		return nullReference(context, context, method, variable);
	}

	public static AnalyticsEvent nullReference(Context context, Object sender, String method, String variable) {

		AnalyticsEvent event = new AnalyticsEvent("nullReference");
		event.add("context", context);
		event.add("object", sender);
		event.add("method", method);
		event.add("variable", variable);

		return event;
	}

	private static String getName(View element) {

		int id = element.getId();

		// A view without an id yields an empty name, and no resource lookup is made.
		if (id == View.NO_ID) {
			return "";
		}

		String resourceName;
		try {
			resourceName = element.getContext().getResources().getResourceName(id);
		} catch (Resources.NotFoundException e) {
			// An id generated at runtime has no resource name either.
			return "";
		}

		// Keeps only the entry part of the resource name; for example, "pkg:id/start_button"
		// becomes "start_button".
		if (resourceName.contains("/")) {
			resourceName = resourceName.substring(resourceName.lastIndexOf("/") + 1);
		}

		return resourceName;
	}
}
