/*
 * A preference that opens the URL from its url XML attribute in the app's WebViewActivity when
 * clicked. The listener reads the public url field on each click, so later changes to it take
 * effect. The click counts as handled only when the activity was actually started.
 */
package net.pelrolor.apklauncher.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.Preference;

import net.pelrolor.apklauncher.WebViewActivity;
import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.AnalyticsEvent;
import net.pelrolor.apklauncher.utils.AndroidUtility;

public class UrlButtonPreference extends Preference
{
  private final static String TAG = UrlButtonPreference.class.getName();

  public String url;

  public UrlButtonPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    url = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto","url");

    setOnPreferenceClickListener(preference ->
    {
      Uri uri = null;
      try
      {
        // A null url makes parse throw; the error is logged and the click is left unhandled.
        uri = Uri.parse(url);
      }
      catch (Exception e)
      {
        Log.e(TAG,null,e);
        Analytics.exception(e);
      }

      if (uri == null)
        return false;

      // Explicit intent for WebViewActivity that carries the parsed uri as its data.
      Intent intent = new Intent(Intent.ACTION_VIEW,uri,context,WebViewActivity.class);
      if (AndroidUtility.isResolved(context,intent))
      {
        context.startActivity(intent);
      }
      else
      {
        Analytics.event(AnalyticsEvent.activityNotResolved(context,intent));

        return false;
      }

      return true;
    });
  }
}
