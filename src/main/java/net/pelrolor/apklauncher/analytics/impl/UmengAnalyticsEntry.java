/*
 * Reports events and crashes to Umeng, gated by a consent flag in SharedPreferences. The
 * constructor always runs preInit and crash setup, then completes init either at once when the
 * flag is already true or later through the callback handed to onConsentRequested. Each event and
 * exception reads the flag again and drops the call while it is false.
 */
package net.pelrolor.apklauncher.analytics.impl;

import android.content.Context;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.umcrash.UMCrash;

import java.util.HashMap;
import java.util.Map;

import net.pelrolor.apklauncher.analytics.IAnalyticsEntry;

public class UmengAnalyticsEntry implements IAnalyticsEntry {

	// MARK: Fields

	private final Context _context;

	private final String _appKey;

	private final String _channel;

	private final Consent _consent;

	// MARK: Constructors

	public UmengAnalyticsEntry(Context context, String appKey, String channel, Consent consent, OnConsentRequested onConsentRequested) {

		this._context = context;
		this._appKey = appKey;
		this._channel = channel;
		this._consent = consent;

		UMConfigure.preInit(context, appKey, channel);
		UMCrash.init(context, appKey, channel);

		boolean isConsentGranted = context
			.getSharedPreferences(consent._preferenceName, Context.MODE_PRIVATE)
			.getBoolean(consent._preferenceKey, false);

		if (isConsentGranted) {
			this.onConsentGranted();
		}
		else {
			// The callback only runs init and does not write the preference, so events keep being
			// dropped until something else stores true under the consent key.
			onConsentRequested.run(this::onConsentGranted);
		}
	}

	// MARK: Methods

	private void onConsentGranted() {
		UMConfigure.init(this._context, this._appKey, this._channel, UMConfigure.DEVICE_TYPE_PHONE, "");
	}

	// MARK: Overrides

	@Override
	public void event(String eventName, Bundle bundle, int extra) {

		boolean isConsentGranted = this._context
			.getSharedPreferences(this._consent._preferenceName, Context.MODE_PRIVATE)
			.getBoolean(this._consent._preferenceKey, false);

		if (!isConsentGranted) {
			return;
		}

		Map<String, String> map = new HashMap<>();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			// Umeng receives a string map, so each value is converted with toString and a null
			// value becomes an empty string.
			map.put(key, value != null ? value.toString() : "");
		}

		MobclickAgent.onEvent(this._context, eventName, map);
	}

	@Override
	public void exception(Throwable exception) {

		boolean isConsentGranted = this._context
			.getSharedPreferences(this._consent._preferenceName, Context.MODE_PRIVATE)
			.getBoolean(this._consent._preferenceKey, false);

		if (!isConsentGranted) {
			return;
		}

		// The throwable's class name is passed as the log type.
		UMCrash.generateCustomLog(exception, exception.getClass().getName());
	}

	// MARK: Nested classes

	public interface OnConsentRequested {

		void run(Runnable callback);
	}

	public static class Consent {

		/**
		 * Holds the name of the SharedPreferences file and the key of the boolean read as consent.
		 * The outer class reads these private fields directly.
		 */
		private final String _preferenceName;

		private final String _preferenceKey;

		public Consent(String preferenceName, String preferenceKey) {
			this._preferenceName = preferenceName;
			this._preferenceKey = preferenceKey;
		}
	}
}
