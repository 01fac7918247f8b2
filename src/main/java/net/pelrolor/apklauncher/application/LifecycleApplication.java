/*
 * Tracks whether the whole app process is in the foreground or background, and which activity
 * counts as the current one, so subclasses can read both through getState and getActivity.
 * onCreate registers the instance twice: as activity lifecycle callbacks, which pick the current
 * activity, and as an observer of the process lifecycle, whose ON_START and ON_STOP events set the
 * state. An activity that is created or started becomes current only when none is set. A resumed
 * activity always replaces the current one. A destroyed activity is cleared only if it is the
 * current one.
 */
package net.pelrolor.apklauncher.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

public class LifecycleApplication extends Application implements
	LifecycleObserver,
	Application.ActivityLifecycleCallbacks {
	//region Static
	private static final String TAG = LifecycleApplication.class.getName();
	//endregion

	//region Private members
	private Activity _activity;
	/**
	 * Stays Unknown until the process lifecycle delivers its first ON_START or ON_STOP.
	 */
	private State _state;
	//endregion

	//region Protected members
	protected State getState() { return _state; }
	protected Activity getActivity() { return _activity; }
	//endregion

	//region State enum
	protected enum State {
		/**
		 * Only the value set by the constructor; no lifecycle handler assigns it.
		 */
		Unknown(0),
		Foreground(1),
		Background(2);

		final int _value;
		State(int value) { _value = value; }
		public int getValue() { return _value; }
	}
	//endregion

	//region Public methods
	public LifecycleApplication() {
		_state = State.Unknown;
	}
	//endregion

	//region Private methods
	@SuppressLint("LogNotTimber")
	private void setActivity(Activity activity, boolean stickyActivity) {
		// Sticky calls never replace a current activity. For example, with A current, creating or
		// starting B leaves A; resuming B makes B current.
		if(stickyActivity && _activity != null)
			return;
		// Same instance: nothing changes and nothing is logged.
		if(_activity == activity)
			return;
		_activity = activity;
		Log.i(TAG, "setActivity: "+activity);
	}
	//endregion

	//region Overridden methods
	@Override
	public void onCreate() {
		super.onCreate();
		// Both registrations must happen here for the state and activity fields to update at all.
		registerActivityLifecycleCallbacks(this);
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Undoes both registrations made in onCreate, in the same pairing.
		unregisterActivityLifecycleCallbacks(this);
		ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void onAppBackgrounded() {
		// ProcessLifecycleOwner reports ON_STOP for the process as a whole, not for each activity.
		_state = State.Background;
		onStateChanged(_state);
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onAppForegrounded() {
		_state = State.Foreground;
		onStateChanged(_state);
	}

	@SuppressLint("LogNotTimber")
	private void onStateChanged(State state) {
		Log.i(TAG, "onStateChanged: state="+state);
	}

	@SuppressLint("LogNotTimber")
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		Log.i(TAG, "onActivityCreated: activity="+activity);
		setActivity(activity, true);
	}

	@SuppressLint("LogNotTimber")
	@Override
	public void onActivityStarted(Activity activity) {
		Log.i(TAG, "onActivityStarted: activity="+activity);
		setActivity(activity, true);
	}

	@SuppressLint("LogNotTimber")
	@Override
	public void onActivityResumed(Activity activity) {
		Log.i(TAG, "onActivityResumed: activity="+activity);
		// Non-sticky, so the activity the user is interacting with takes over from one recorded at
		// create or start.
		setActivity(activity, false);
	}

	@SuppressLint("LogNotTimber")
	@Override
	public void onActivityPaused(Activity activity) {
		Log.i(TAG, "onActivityPaused: activity="+activity);
	}

	@SuppressLint("LogNotTimber")
	@Override
	public void onActivityStopped(Activity activity) {
		Log.i(TAG, "onActivityStopped: activity="+activity);
	}

	@SuppressLint("LogNotTimber")
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		Log.i(TAG, "onActivitySaveInstanceState: activity="+activity);
	}

	@SuppressLint("LogNotTimber")
	@Override
	public void onActivityDestroyed(Activity activity) {
		Log.i(TAG, "onActivityDestroyed: activity="+activity);
		// A destroyed activity is no longer current.
		if(_activity == activity)
			setActivity(null, false);
	}
	//endregion
}
