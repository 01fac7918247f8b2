/*
 * Shows each analytics event or exception as a toast, so the stream of calls can be seen on
 * screen.
 */
package net.pelrolor.apklauncher.analytics.impl;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.pelrolor.apklauncher.analytics.IAnalyticsEntry;
import net.pelrolor.apklauncher.application.AndroidApplication;

public class ToastAnalyticsEntry implements IAnalyticsEntry {

	private final Context _context;

	public ToastAnalyticsEntry(Context context) {
		this._context = context;
	}

	@Override
	public void event(String eventName, Bundle bundle, int extra) {

		List<String> args = new ArrayList<>();

		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			args.add(key + "=" + (value != null ? value.toString() : "null"));
		}

		// Builds the text on the calling thread in the same layout as InternalAnalyticsEntry's
		// Event, one key=value line per parameter. Only the display of the toast is posted to the
		// UI thread.
		String message = "eventName: " + eventName + "\nparameters:\n" + String.join("\n", args);

		AndroidApplication.runOnUiThread(() -> {
			Toast.makeText(this._context, message, Toast.LENGTH_SHORT).show();
		});
	}

	@Override
	public void exception(Throwable exception) {
		// Exceptions stay on screen with LENGTH_LONG, while events use LENGTH_SHORT.
		AndroidApplication.runOnUiThread(() -> Toast.makeText(this._context, exception.toString(), Toast.LENGTH_LONG).show());
	}
}
