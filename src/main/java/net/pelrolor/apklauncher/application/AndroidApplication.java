package net.pelrolor.apklauncher.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.pelrolor.apklauncher.BuildConfig;
import net.pelrolor.apklauncher.R;
import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.impl.FirebaseAnalyticsEntry;
import net.pelrolor.apklauncher.analytics.impl.InternalAnalyticsEntry;
import net.pelrolor.apklauncher.analytics.impl.ToastAnalyticsEntry;
import net.pelrolor.apklauncher.analytics.impl.UmengAnalyticsEntry;
import net.pelrolor.apklauncher.callbacks.Callbacks;
import net.pelrolor.apklauncher.launcher.Application;
import net.pelrolor.apklauncher.network.AndroidNetwork;
import net.pelrolor.apklauncher.network.AndroidNetworkCallback;
import net.pelrolor.apklauncher.permissions.CustomRequester;
import net.pelrolor.apklauncher.project.AppSettings;
import net.pelrolor.apklauncher.project.ProjectSettings;
import net.pelrolor.apklauncher.utils.ApkVersion;
import net.pelrolor.apklauncher.versioner.IVersioner;
import net.pelrolor.apklauncher.versioner.VersionerFactory;

/**
 * The app class: registers analytics, the notification channel and the network callbacks, makes
 * one launcher Application per game and checks the launcher's own version, all in onCreate.
 */
public class AndroidApplication extends LifecycleApplication {
	//region Static
	private static final String TAG = AndroidApplication.class.getName();
	private static final String NOTIFICATION_CHANNEL_MAIN = "channel_main";
	private static final int ANALYTICS_CAPACITY = 1000;
	/**
	 * The Umeng app key is the maker's own and is not part of this source.
	 */
	private static final String UMENG_APP_KEY = "000000000000000000000000";
	private static final String UMENG_CHANNEL = BuildConfig.BUILD_TYPE;

	private static AndroidApplication _instance;
	//endregion

	//region Delegates
	public interface OnHasUpdateChangedDelegate {
		void run(IVersioner.State hasUpdate);
	}
	//endregion

	//region Private members
	private final List<Application> _apps = new ArrayList<>();
	private final Callbacks<OnHasUpdateChangedDelegate> _onHasUpdateChanged = new Callbacks<>();
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private PowerManager.WakeLock _wakeLock;
	/**
	 * Null unless the server has a newer launcher than this one.
	 */
	private IVersioner.State _hasUpdate;
	//endregion

	//region Public static methods
	public static List<Application> getApps() {
		return _instance._apps;
	}

	public static void getApps(Application.State state, List<Application> out) {
		for(Application app : _instance._apps) {
			if(app.getActualState() == state)
				out.add(app);
		}
	}

	public static Application getApp(String packageName) {
		for(Application app : _instance._apps) {
			if(app.getAppSettings().getGamePackageName().equals(packageName))
				return app;
		}
		return null;
	}

	/**
	 * The device language code, e.g. "en", as AppSettings keys its descriptions.
	 */
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static Activity currentActivity() {
		return _instance.getActivity();
	}

	public static boolean isInForeground() {
		return _instance.getState() == State.Foreground;
	}

	public static boolean isInBackground() {
		return _instance.getState() == State.Background;
	}

	/**
	 * Always posts, so the runnable runs later even when called on the main thread.
	 */
	public static void runOnUiThread(Runnable runnable) {
		_instance._handler.post(runnable);
	}

	/**
	 * The wake lock is not reference counted: one release undoes any number of acquires.
	 */
	@SuppressLint({"LogNotTimber", "WakelockTimeout"})
	public static void setWakeLock(boolean lock) {
		PowerManager.WakeLock wakeLock = _instance._wakeLock;
		if(lock && !wakeLock.isHeld())
			wakeLock.acquire();
		else if(!lock && wakeLock.isHeld())
			wakeLock.release();
		Log.i(TAG, "setWakeLock: lock=" + lock);
	}

	public static boolean isDebug() {
		return BuildConfig.DEBUG;
	}

	public static IVersioner.State hasUpdate() {
		return _instance._hasUpdate;
	}

	public static void addOnHasUpdateChanged(Object owner, OnHasUpdateChangedDelegate delegate) {
		_instance._onHasUpdateChanged.add(owner, delegate);
	}

	public static void removeOnHasUpdateChanged(Object owner) {
		_instance._onHasUpdateChanged.remove(owner);
	}

	/**
	 * Plain text for support: launcher, device, network and each game's state.
	 */
	public static String getSummary() {
		StringBuilder sb = new StringBuilder();
		sb.append("Launcher: ").append(BuildConfig.APPLICATION_NAME).append(" (").append(BuildConfig.APPLICATION_ID).append(")\n");
		sb.append("Version: ").append(BuildConfig.VERSION_NAME).append(" (").append(BuildConfig.VERSION_CODE).append(") ").append(BuildConfig.BUILD_TYPE).append("\n");
		sb.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
		sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
		sb.append("Network: ").append(AndroidNetwork.getState()).append("\n");
		for(Application app : _instance._apps) {
			String packageName = app.getAppSettings().getGamePackageName();
			ApkVersion.VersionInfo installed = ApkVersion.getInstalledVersion(_instance, packageName);
			sb.append("App: ").append(packageName)
				.append(", state=").append(app.getActualState())
				.append(", installed=").append(installed != null ? installed.getVersionName() + " (" + installed.getVersionCode() + ")" : "none")
				.append("\n");
		}
		return sb.toString();
	}
	//endregion

	//region Private methods
	private void registerAnalytics() {
		// FirebaseCrashlytics needs the default FirebaseApp, which a host may not have made yet
		FirebaseApp.initializeApp(this);
		Analytics.add(new InternalAnalyticsEntry(this, ANALYTICS_CAPACITY));
		Analytics.add(new FirebaseAnalyticsEntry(this));
		Analytics.add(new UmengAnalyticsEntry(this, UMENG_APP_KEY, UMENG_CHANNEL,
			new UmengAnalyticsEntry.Consent("settings", "umeng_mobile_sdk_consent"),
			this::onUmengConsentRequested));
		if(BuildConfig.DEBUG)
			Analytics.add(new ToastAnalyticsEntry(this));
	}

	/**
	 * Queued, not shown at once: MainActivity runs the queue after the notification permission.
	 * Agreeing stores the consent SettingsActivity shows and then runs Umeng's init.
	 */
	private void onUmengConsentRequested(Runnable onConsentGranted) {
		new CustomRequester(this::requestUmengConsent, isGranted -> {
			Log.i(TAG, "onUmengConsentRequested: granted=" + isGranted);
			if(!isGranted)
				return;
			getSharedPreferences("settings", Context.MODE_PRIVATE)
				.edit()
				.putBoolean("umeng_mobile_sdk_consent", true)
				.apply();
			onConsentGranted.run();
		}).enqueue();
	}

	private void requestUmengConsent(CustomRequester.OnRequestedDelegate callback) {
		Activity activity = currentActivity();
		if(activity == null) {
			callback.run(false);
			return;
		}

		// Not cancellable, so one of the buttons always reports and the queue goes on.
		new AlertDialog.Builder(activity)
			.setView(R.layout.umeng_consent_dialog)
			.setCancelable(false)
			.setPositiveButton(R.string.locale_agree, (dialog, which) -> callback.run(true))
			.setNegativeButton(R.string.locale_cancel, (dialog, which) -> callback.run(false))
			.create().show();
	}

	private void createNotificationChannel() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;
		NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_MAIN,
			getString(R.string.notification_channel_main_name), NotificationManager.IMPORTANCE_HIGH);
		channel.setDescription(getString(R.string.notification_channel_main_description));
		getSystemService(NotificationManager.class).createNotificationChannel(channel);
	}

	/**
	 * AndroidNetwork's state comes only from these two callbacks.
	 */
	private void registerNetworkCallbacks() {
		ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
		for(int transportType : new int[] { NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR }) {
			AndroidNetworkCallback callback = new AndroidNetworkCallback(transportType);
			connectivityManager.registerNetworkCallback(callback.createRequest(), callback);
		}
	}

	/**
	 * Compares this launcher's version with the one on the project's download server.
	 */
	@SuppressLint("LogNotTimber")
	private void checkLauncherUpdate(ProjectSettings projectSettings) {
		Uri downloadUrl = projectSettings.getDownloadUrl();
		if(downloadUrl == null)
			return;

		IVersioner versioner = VersionerFactory.getInstance().getVersioner(downloadUrl);
		if(versioner == null) {
			Log.w(TAG, "checkLauncherUpdate: versioner is null for url=" + downloadUrl);
			return;
		}

		versioner.compareVersion(this, downloadUrl, BuildConfig.VERSION_NAME, (context, state, uri, e) -> {
			Log.i(TAG, "checkLauncherUpdate: result=" + state.getResult() + ", actualVersion=" + state.getActualVersion());
			// Outdated means the server's version is newer than this one.
			IVersioner.State hasUpdate = state.getResult() == IVersioner.Result.Outdated ? state : null;
			runOnUiThread(() -> {
				_hasUpdate = hasUpdate;
				for(OnHasUpdateChangedDelegate delegate : _onHasUpdateChanged)
					delegate.run(_hasUpdate);
			});
		});
	}
	//endregion

	//region Overridden methods
	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;

		PowerManager powerManager = getSystemService(PowerManager.class);
		_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "apklauncher:app_in_progress");
		_wakeLock.setReferenceCounted(false);

		registerAnalytics();
		createNotificationChannel();
		registerNetworkCallbacks();

		// ProjectSettings is null when the raw settings fail to load; the launcher then lists no
		// games.
		ProjectSettings projectSettings = ProjectSettings.getInstance(this);
		if(projectSettings == null)
			return;

		for(AppSettings appSettings : projectSettings.getApps())
			_apps.add(new Application(projectSettings, appSettings));

		for(Application app : _apps)
			app.defaultProcess(this);

		checkLauncherUpdate(projectSettings);
	}
	//endregion
}
