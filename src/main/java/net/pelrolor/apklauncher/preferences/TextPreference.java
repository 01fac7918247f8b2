/*
 * A preference whose summary is built from a string resource filled in with String.format
 * arguments.
 */
package net.pelrolor.apklauncher.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class TextPreference extends Preference
{
  public TextPreference(Context context,AttributeSet attrs)
  {
    super(context,attrs);
  }

  public void setSummary(int resId, Object... formatArgs)
  {
    // Uses the preference manager's context, so this works only once the preference is attached to
    // a hierarchy.
    String summary = getPreferenceManager().getContext().getString(resId);
    summary = String.format(summary,formatArgs);

    super.setSummary(summary);
  }
}
