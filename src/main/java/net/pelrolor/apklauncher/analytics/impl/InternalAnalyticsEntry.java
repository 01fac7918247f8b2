/*
 * Keeps a bounded in-memory history of analytics events and exceptions, wrapped as IEvent objects
 * that carry a time, a colour and display text. All instances share one static list and one static
 * callback set, guarded by a single lock. Each add appends the event, trims the oldest entry past
 * the instance's capacity, then notifies every registered delegate. Readers take a copy through
 * getEvents or subscribe with addOnReceivedCallback.
 */
package net.pelrolor.apklauncher.analytics.impl;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.IAnalyticsEntry;
import net.pelrolor.apklauncher.callbacks.Callbacks;
import net.pelrolor.apklauncher.utils.AndroidUtility;

public class InternalAnalyticsEntry implements IAnalyticsEntry {

	public interface OnReceivedDelegate {
		void run(IEvent event);
	}

	// MARK: Fields

	private static final Object _lock = new Object();

	/**
	 * Static, so entries from every instance go into the same list, oldest first.
	 */
	private static final List<IEvent> _events = new ArrayList<>();

	private static final Callbacks<OnReceivedDelegate> _onReceived = new Callbacks<>();

	private final Context _context;

	private final int _capacity;

	// MARK: Constructors

	public InternalAnalyticsEntry(Context context, int capacity) {
		this._context = context;
		this._capacity = capacity;
	}

	// MARK: Methods

	public static void addOnReceivedCallback(Object owner, OnReceivedDelegate delegate) {
		_onReceived.add(owner, delegate);
	}

	public static void removeOnReceivedCallback(Object owner) {
		_onReceived.remove(owner);
	}

	public static List<IEvent> getEvents() {

		synchronized (_lock) {
			// Returns a copy so callers can iterate without holding the lock while new events
			// arrive.
			return new ArrayList<>(_events);
		}
	}

	// MARK: Overrides

	@Override
	public void event(String eventName, Bundle bundle, int extra) {

		// Captures a stack trace only when the flag bit is set; for example, extra 1 includes it
		// and extra 0 leaves it null.
		String stackTrace = (extra & Analytics.EXTRA_INCLUDE_STACKTRACE) != 0 ? AndroidUtility.getStackTrace() : null;
		this.add(new Event(eventName, bundle, stackTrace));
	}

	@Override
	public void exception(Throwable exception) {
		this.add(new ExceptionEvent(exception));
	}

	// MARK: Private methods

	private void add(IEvent event) {

		synchronized (_lock) {

			_events.add(event);

			// Removes one element per add, so the size stays at most capacity when only this
			// instance adds. With capacity 0 the new event is dropped at once, but delegates still
			// receive it.
			if (_events.size() > this._capacity) {
				_events.remove(0);
			}

			// Delegates run on the calling thread while the lock is held, so a slow delegate
			// delays other adds and getEvents.
			for (OnReceivedDelegate delegate : _onReceived) {
				delegate.run(event);
			}
		}
	}

	public interface IEvent {
		Date getCreatedAt();

		@ColorInt
		int getColor();

		String getDisplayMessage();

		String getFullMessage();
	}

	private static class Event implements IEvent {

		// MARK: Fields

		private final Date _createdAt;

		private final String _eventName;

		private final Bundle _bundle;

		private final String _stacktrace;

		@ColorInt
		private final static int _color = Color.WHITE;

		private final String _message;

		// MARK: Constructors

		public Event(String eventName, Bundle bundle, String stacktrace) {

			this._createdAt = new Date();

			this._eventName = eventName;
			this._bundle = bundle;
			this._stacktrace = stacktrace;

			List<String> args = new ArrayList<>();

			// The message text is built here, so later changes to the Bundle do not show in it.
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				args.add(key + "=" + (value != null ? value.toString() : "null"));
			}

			this._message = "eventName: " + eventName + "\nparameters:\n" + String.join("\n", args);
		}

		@Override
		public Date getCreatedAt() {
			return this._createdAt;
		}

		@Override
		public int getColor() {
			return _color;
		}

		@Override
		public String getDisplayMessage() {
			return this._message;
		}

		@Override
		public String getFullMessage() {
			// The stack trace is appended only to the full message, which keeps the display text
			// short.
			return this._stacktrace != null
				? this._message + "\n" + this._stacktrace
				: this._message;
		}

		// MARK: Overrides

		@NonNull
		@Override
		public String toString() {
			return getDisplayMessage();
		}
	}

	private static class ExceptionEvent implements IEvent {

		// MARK: Fields

		@ColorInt
		private final static int _color = Color.RED;

		private final Date _createdAt;

		private final Throwable _throwable;

		// MARK: Constructors

		private ExceptionEvent(Throwable throwable) {

			this._createdAt = new Date();
			this._throwable = throwable;
		}

		// MARK: Properties

		@Override
		public Date getCreatedAt() {
			return this._createdAt;
		}

		@Override
		public int getColor() {
			return _color;
		}

		@Override
		public String getDisplayMessage() {
			return this._throwable.toString();
		}

		@Override
		public String getFullMessage() {
			return getDisplayMessage();
		}

		// MARK: Overrides

		@NonNull
		@Override
		public String toString() {
			return getDisplayMessage();
		}
	}
}
