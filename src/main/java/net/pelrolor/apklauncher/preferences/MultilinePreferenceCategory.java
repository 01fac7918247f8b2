/*
 * A preference category whose summary can wrap over several lines when the multiLineSummary
 * attribute in the app namespace is true; otherwise the summary stays on a single line.
 */
package net.pelrolor.apklauncher.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

public class MultilinePreferenceCategory extends PreferenceCategory
{
  private final boolean _multiLineSummary;

  public MultilinePreferenceCategory(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    _multiLineSummary = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "multiLineSummary", false);
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder)
  {
    super.onBindViewHolder(holder);

    boolean singleLineSummary = !_multiLineSummary;

    TextView summary = (TextView)holder.findViewById(android.R.id.summary);
    if (summary != null)
    {
      // Both calls run on every bind, so a reused view is reset to this category's setting either
      // way; MAX_VALUE lifts the line limit.
      summary.setSingleLine(singleLineSummary);
      summary.setMaxLines(singleLineSummary ? 1 : Integer.MAX_VALUE);
    }
  }
}
