/*
 * Checks whether a package may install apps from unknown sources, and when that cannot be
 * confirmed sends the user to the system settings page for that package. On API 26 and above,
 * granted is reported only when the package is this app and canRequestPackageInstalls is true.
 * Every path that opens or offers the settings screen reports false at once, because the screen's
 * outcome is not awaited here. With a current activity, a non-cancelable dialog asks first;
 * without one, or if the dialog fails to show, settings are opened directly.
 */
package net.pelrolor.apklauncher.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import net.pelrolor.apklauncher.R;
import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.AnalyticsEvent;
import net.pelrolor.apklauncher.application.AndroidApplication;
import net.pelrolor.apklauncher.utils.AndroidUtility;

public class UnknownAppSourceRequester
{
  private final String _packageName;
  private final Context _context;

  public UnknownAppSourceRequester(Context context)
  {
    // Defaults to the calling app's own package.
    this(context, context.getPackageName());
  }

  public UnknownAppSourceRequester(Context context,String packageName)
  {
    _context = context;
    _packageName = packageName;
  }

  public interface OnUnknownAppSourceRequestedDelegate
  {
    void run(boolean isGranted);
  }

  public void request(OnUnknownAppSourceRequestedDelegate delegate)
  {
    PackageManager packageManager = _context.getPackageManager();

    // Before API 26 there is no per-app install permission to request, so the result is reported
    // as granted. canRequestPackageInstalls answers for this app only, so another package is
    // always asked for.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      if (_packageName.equals(_context.getPackageName()) && packageManager.canRequestPackageInstalls())
      {
        delegate.run(true);
      }
      else
      {
        // With no foreground activity no dialog can be shown, so the settings screen is started
        // from the stored context instead.
        Activity activity = AndroidApplication.currentActivity();
        if (activity == null)
        {
          Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + _packageName));
          // The intent is started only when some activity can handle it; otherwise only an
          // analytics event records it and the user sees nothing.
          if (AndroidUtility.isResolved(_context,intent))
          {
            _context.startActivity(intent);
          }
          else
          {
            Analytics.event(AnalyticsEvent.activityNotResolved(_context,intent));
          }
          // False even when settings opened, because the choice made there is not known here; the
          // caller must ask again to learn it.
          delegate.run(false);
          return;
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.locale_unknown_app_source_request_title)
            .setMessage(R.string.locale_unknown_app_source_request_message)
            .setCancelable(false)
            .setPositiveButton(R.string.locale_agree, (dialogInterface, which) -> {
              Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + _packageName));
              if (AndroidUtility.isResolved(_context,intent))
              {
                _context.startActivity(intent);
              }
              else
              {
                Analytics.event(AnalyticsEvent.activityNotResolved(_context,intent));
              }
              delegate.run(false);
            })
            .setNegativeButton(R.string.locale_no, (dialogInterface, which) -> {
              delegate.run(false);
            })
            .create();
        try
        {
          dialog.show();
        }
        catch (Exception e)
        {
          // A dialog that cannot be shown falls back to opening settings directly, as in the case
          // with no activity.
          Analytics.exception(e);

          Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + _packageName));
          if (AndroidUtility.isResolved(_context,intent))
          {
            _context.startActivity(intent);
          }
          else
          {
            Analytics.event(AnalyticsEvent.activityNotResolved(_context,intent));
          }
          delegate.run(false);
        }
      }
    }
    else
    {
      delegate.run(true);
    }
  }
}
