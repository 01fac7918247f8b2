/*
 * Forwards events to Firebase Analytics and exceptions to Crashlytics, using instances obtained
 * once in the constructor.
 */
package net.pelrolor.apklauncher.analytics.impl;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.pelrolor.apklauncher.analytics.IAnalyticsEntry;

public class FirebaseAnalyticsEntry implements IAnalyticsEntry {

	private final FirebaseAnalytics _analytics;

	private final FirebaseCrashlytics _crashlytics;

	public FirebaseAnalyticsEntry(Context context) {

		this._analytics = FirebaseAnalytics.getInstance(context);
		this._crashlytics = FirebaseCrashlytics.getInstance();
	}

	@Override
	public void event(String eventName, Bundle bundle, int extra) {

		if (this._analytics == null) {
			return;
		}

		// The extra flags are ignored here; only the name and the Bundle reach Firebase.
		this._analytics.logEvent(eventName, bundle);
	}

	@Override
	public void exception(Throwable exception) {

		if (this._crashlytics == null) {
			return;
		}

		// Records the throwable as a non-fatal report instead of rethrowing it.
		this._crashlytics.recordException(exception);
	}
}
