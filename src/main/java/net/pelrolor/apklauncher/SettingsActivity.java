/*
 * Runs the app's settings screen. The activity adds a preference fragment, and once that fragment
 * has inflated its preference tree it calls back into the activity. The activity then binds each
 * preference by key, loads the three switches from the private "settings" shared preferences and
 * attaches change or click listeners. When the fragment is destroyed it calls back again so the
 * activity detaches those listeners and drops its references. Switch changes are written straight
 * to shared preferences, clear-cache deletes downloaded files per app, and two click countdowns
 * open a developer screen or show a toast.
 */
package net.pelrolor.apklauncher;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.AnalyticsEvent;
import net.pelrolor.apklauncher.analytics.impl.UmengAnalyticsEntry;
import net.pelrolor.apklauncher.application.AndroidApplication;
import net.pelrolor.apklauncher.launcher.Application;
import net.pelrolor.apklauncher.preferences.TextPreference;
import net.pelrolor.apklauncher.storage.IStorage;
import net.pelrolor.apklauncher.storage.IStorageEntry;
import net.pelrolor.apklauncher.storage.StorageFactory;
import net.pelrolor.apklauncher.utils.Hashes;
import net.pelrolor.apklauncher.utils.Hex;

public class SettingsActivity extends AppCompatActivity
{
	/**
	 * Preference screen that, besides inflating the XML, only reports its creation and destruction
	 * to the owning activity.
	 */
	public static class SettingsFragment extends PreferenceFragmentCompat
	{
		/**
		 * Activity to notify; null when the framework recreates the fragment through the
		 * no-argument constructor, then looked up in onCreatePreferences.
		 */
		private SettingsActivity _activity;



		/**
		 * The framework needs this constructor to re-instantiate the fragment after state restore.
		 */
		public SettingsFragment()
		{
			this(null);
		}



		@SuppressWarnings("WeakerAccess")
		public SettingsFragment(SettingsActivity activity)
		{
			_activity = activity;
		}



		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			// The preferences must exist before the activity looks them up by key.
			setPreferencesFromResource(R.xml.root_preferences, rootKey);

			// A fragment restored after a configuration change is made with no activity
			if(_activity == null)
				_activity = (SettingsActivity) getActivity();

			// getActivity returns null while the fragment is not attached, so the callback is
			// skipped.
			if(_activity == null)
			{
				Log.e(TAG, "onCreatePreferences: activity is null, wtf?");
				return;
			}

			_activity.onPreferencesCreated(this);
		}



		@Override
		public void onDestroy()
		{
			super.onDestroy();

			if(_activity == null)
			{
				Log.e(TAG, "onDestroyPreferences: activity is null, wtf?");
				return;
			}

			// Lets the activity detach listeners from preferences owned by this fragment instance.
			_activity.onPreferencesDestroyed(this);
		}
	}





	private static final String TAG = SettingsActivity.class.getName();

	// Conditionally access to internal logs screen
	// If user clicks the versions entry 7 times then access granted
	private static final int CLICKS_TO_INTERNAL_LOGS = 6;
	// Conditionally display a toast with author details
	private static final int CLICKS_TO_AUTHOR_TOAST = 10;


	private Toolbar _toolbar;

	/**
	 * Bound in onPreferencesCreated and cleared in onPreferencesDestroyed; each stays null if its
	 * key is absent from the XML.
	 */
	private SwitchPreferenceCompat _autoUpdates;
	private SwitchPreferenceCompat _useCarrierNetwork;
	private SwitchPreferenceCompat _umengMobileSdkConsent;
	private TextPreference _clearCache;
	private Preference _betaVersion;
	private TextPreference _developer;
	private TextPreference _versions;

	/**
	 * Backing file for the three switches, fetched in onCreate or, for a restored fragment,
	 * earlier in onPreferencesCreated.
	 */
	private SharedPreferences _preferences;



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		EdgeToEdge.enable(this);
		setContentView(R.layout.settings_activity);

		// With edge-to-edge on, content would draw under the system bars; padding the root by
		// their insets keeps it in the visible area.
		ViewCompat.setOnApplyWindowInsetsListener(
				findViewById(R.id.main),
				(v, insets) ->
				{
					Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
					v.setPadding(
							systemBars.left,
							systemBars.top,
							systemBars.right,
							systemBars.bottom
					);

					return insets;
				}
		);

		_preferences = getSharedPreferences("settings", MODE_PRIVATE);

		// On recreation the fragment manager restores the existing fragment, so adding a new one
		// would stack two copies.
		if(savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment(this)).commit();

		{
			ActionBar actionBar = getSupportActionBar();
			if(actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The toolbar's navigation icon leads to onClickBackButton.
		_toolbar = findViewById(R.id.toolbar);
		_toolbar.setNavigationOnClickListener(this::onClickBackButton);
	}



	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Removing the listener drops the method reference that holds this activity.
		if(_toolbar != null)
		{
			_toolbar.setNavigationOnClickListener(null);
			_toolbar = null;
		}
	}



	private void onPreferencesCreated(PreferenceFragmentCompat fragment)
	{
		// A restored fragment comes here from super.onCreate, before onCreate sets the preferences
		if(_preferences == null)
			_preferences = getSharedPreferences("settings", MODE_PRIVATE);

		// Each switch shows the value stored under its own key, defaulting to false, and persists
		// user changes through its listener.
		_autoUpdates = fragment.findPreference("auto_updates");
		if(_autoUpdates != null)
		{
			_autoUpdates.setChecked(_preferences.getBoolean("auto_updates", false));
			_autoUpdates.setOnPreferenceChangeListener(this::onAutoUpdatesChanged);
		}

		_useCarrierNetwork = fragment.findPreference("use_carrier_network");
		if(_useCarrierNetwork != null)
		{
			_useCarrierNetwork.setChecked(_preferences.getBoolean("use_carrier_network", false));
			_useCarrierNetwork.setOnPreferenceChangeListener(this::onUseCarrierNetworkChanged);
		}

		_umengMobileSdkConsent = fragment.findPreference("umeng_mobile_sdk_consent");
		if(_umengMobileSdkConsent != null)
		{
			// The consent switch is shown only when that analytics entry type is registered, but
			// its stored value is loaded either way.
			_umengMobileSdkConsent.setVisible(Analytics.isRegistered(UmengAnalyticsEntry.class));
			_umengMobileSdkConsent.setChecked(_preferences.getBoolean("umeng_mobile_sdk_consent", false));
			_umengMobileSdkConsent.setOnPreferenceChangeListener(this::onUmengMobileSdkConsentChanged);
		}

		_clearCache = fragment.findPreference("clear_cache");
		if(_clearCache != null)
		{
			_clearCache.setOnPreferenceClickListener(this::onClearCacheClicked);
		}

		// A resource flag decides whether the beta disclaimer entry is visible.
		boolean isBetaVersion = getResources().getBoolean(R.bool.is_beta_version);

		_betaVersion = fragment.findPreference("beta_version");
		if(_betaVersion != null)
		{
			_betaVersion.setVisible(isBetaVersion);
			_betaVersion.setOnPreferenceClickListener(this::onBetaVersionClicked);
		}

		_developer = fragment.findPreference("developer");
		if(_developer != null)
		{
			_developer.setOnPreferenceClickListener(this::onDeveloperClicked);
		}

		_versions = fragment.findPreference("versions");
		if(_versions != null)
		{
			// The summary is formatted from the string resource with version name, version code
			// and build type.
			_versions.setSummary(
					R.string.locale_settings_about_version_summary,
					BuildConfig.VERSION_NAME,
					BuildConfig.VERSION_CODE,
					BuildConfig.BUILD_TYPE
			);

			_versions.setOnPreferenceClickListener(this::onVersionsClicked);
		}
	}



	private void onPreferencesDestroyed(PreferenceFragmentCompat fragment)
	{
		// Mirrors onPreferencesCreated; each field is nulled so a later fragment instance binds
		// from scratch.
		if(_autoUpdates != null)
		{
			_autoUpdates.setOnPreferenceChangeListener(null);
			_autoUpdates = null;
		}

		if(_useCarrierNetwork != null)
		{
			_useCarrierNetwork.setOnPreferenceChangeListener(null);
			_useCarrierNetwork = null;
		}

		if(_umengMobileSdkConsent != null)
		{
			_umengMobileSdkConsent.setOnPreferenceChangeListener(null);
			_umengMobileSdkConsent = null;
		}

		if(_clearCache != null)
		{
			_clearCache.setOnPreferenceClickListener(null);
			_clearCache = null;
		}

		if(_betaVersion != null)
		{
			_betaVersion.setOnPreferenceClickListener(null);
			_betaVersion = null;
		}

		if(_developer != null)
		{
			_developer.setOnPreferenceClickListener(null);
			_developer = null;
		}

		if(_versions != null)
		{
			_versions.setOnPreferenceClickListener(null);
			_versions = null;
		}
	}



	/**
	 * Returning true lets the switch take the new state; a non-Boolean value is logged and false
	 * keeps the switch unchanged.
	 */
	private boolean onAutoUpdatesChanged(Preference preference, Object value)
	{
		if(value instanceof Boolean)
		{
			SharedPreferences.Editor editor = _preferences.edit();
			editor.putBoolean("auto_updates", (boolean)value);
			// apply updates the in-memory values at once and writes to disk in the background.
			editor.apply();

			return true;
		}

		errorWrongClass("onAutoUpdatesChanged", value, Boolean.class);
		return false;
	}



	private boolean onUseCarrierNetworkChanged(Preference preference, Object value)
	{
		if(value instanceof Boolean)
		{
			SharedPreferences.Editor editor = _preferences.edit();
			editor.putBoolean("use_carrier_network", (boolean)value);
			editor.apply();

			return true;
		}

		errorWrongClass("onUseCarrierNetworkChanged", value, Boolean.class);
		return false;
	}



	private boolean onUmengMobileSdkConsentChanged(Preference preference, Object value)
	{
		if(value instanceof Boolean)
		{
			SharedPreferences.Editor editor = _preferences.edit();
			editor.putBoolean("umeng_mobile_sdk_consent", (boolean)value);
			editor.apply();

			return true;
		}

		errorWrongClass("onUmengMobileSdkConsentChanged", value, Boolean.class);
		return false;
	}



	private static void errorWrongClass(String method, Object value, Class<?> expected)
	{
		// A null value is logged as actual=null.
		Class<?> actual = value != null ? value.getClass() : null;
		Log.e(TAG, method + ": wrong new value type, actual=" + actual + ", expected=" + expected);
	}



	/**
	 * For each app, the cache key is the hex MD5 of the UTF-8 bytes of its download URL. Files
	 * named key plus ".apk" and key plus ".checksum" are deleted when present. The toast counts
	 * deleted files, so one app adds 0, 1 or 2.
	 */
	private boolean onClearCacheClicked(@NonNull Preference preference)
	{
		IStorage storage = StorageFactory.getInstance().getStorage();
		int deleted = 0;

		for(Application app : AndroidApplication.getApps())
		{
			// Apps in the InProgress state keep their files.
			if(app.getActualState() == Application.State.InProgress)
				continue;

			String md5;
			try
			{
				md5 = Hex.toString(Hashes.md5(app.getAppSettings().getDownloadUrl().toString().getBytes(StandardCharsets.UTF_8)));
			}
			catch(NoSuchAlgorithmException e)
			{
				// A failure to compute the hash skips only this app.
				Log.e(TAG, "onClearCacheClicked", e);
				Analytics.exception(e);
				continue;
			}

			IStorageEntry entry = storage.getEntry(this, md5 + ".apk");
			if(entry.exists())
			{
				try
				{
					String reason = "clear cache";

					// The entry is marked Delete around the deletion and reset to None after it;
					// if delete throws, the reset is skipped and the error goes to analytics
					// without raising the count.
					entry.setOperation(IStorageEntry.Operation.Delete, reason);
					entry.delete();
					entry.setOperation(IStorageEntry.Operation.None, reason);

					++deleted;
				}
				catch(Exception e)
				{
					Analytics.exception(e);
				}
			}

			// Same steps for the checksum file stored under the same key.
			entry = storage.getEntry(this, md5 + ".checksum");
			if(entry.exists())
			{
				try
				{
					String reason = "clear cache";

					entry.setOperation(IStorageEntry.Operation.Delete, reason);
					entry.delete();
					entry.setOperation(IStorageEntry.Operation.None, reason);

					++deleted;
				}
				catch(Exception e)
				{
					Analytics.exception(e);
				}
			}
		}

		String formatted = getString(R.string.locale_notify_cache_cleared, deleted);
		Toast.makeText(this, formatted, Toast.LENGTH_SHORT).show();
		return true;
	}



	private boolean onBetaVersionClicked(@NonNull Preference preference)
	{
		LayoutInflater layoutInflater = getLayoutInflater();
		// The dialog's only button just dismisses it.
		new AlertDialog.Builder(this)
				.setView(layoutInflater.inflate(R.layout.beta_version_disclaimer_dialog, null))
				.setCancelable(true)
				.setPositiveButton(R.string.locale_got_it, (dialog, which) -> {})
				.create()
				.show();

		return true;
	}



	/**
	 * Countdown to the developer screen; held per activity instance, so it starts over whenever
	 * the activity is recreated.
	 */
	private int _accessToInternalLogs = CLICKS_TO_INTERNAL_LOGS;

	/**
	 * While the counter is above zero, a click decrements it and returns false. At zero the
	 * counter is refilled and the developer activity starts. Starting from 6, clicks one to six
	 * bring it to 0 and the seventh opens the screen.
	 */
	private boolean onVersionsClicked(@NonNull Preference preference)
	{
		if(_accessToInternalLogs > 0)
		{
			--_accessToInternalLogs;
			return false;
		}
		else
			_accessToInternalLogs = CLICKS_TO_INTERNAL_LOGS;

		Intent intent = new Intent(this, DeveloperActivity.class);
		startActivity(intent);
		return true;
	}



	/**
	 * Same countdown for the credit toast: starting from 10, the eleventh click shows it and
	 * refills the counter.
	 */
	private int _accessToAuthorToast = CLICKS_TO_AUTHOR_TOAST;

	private boolean onDeveloperClicked(@NonNull Preference preference)
	{
		if(_accessToAuthorToast > 0)
		{
			--_accessToAuthorToast;
			return false;
		}
		else
			_accessToAuthorToast = CLICKS_TO_AUTHOR_TOAST;

		Toast.makeText(this, "Alex \"coder\" Smith", Toast.LENGTH_SHORT).show();
		return true;
	}



	private void onClickBackButton(View view)
	{
		// The back click is recorded as an analytics event before the activity closes.
		Analytics.event(AnalyticsEvent.click(view));

		finish();
	}
}
