/*
 * Defines the two calls that each analytics backend receives from Analytics.
 */
package net.pelrolor.apklauncher.analytics;

import android.os.Bundle;

public interface IAnalyticsEntry {

	void event(String eventName, Bundle bundle, int extra);

	void exception(Throwable exception);
}
