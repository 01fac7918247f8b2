/*
 * Asks for one Android runtime permission and reports the outcome through a delegate. request
 * answers at once when the permission is unsupported on this OS level, when no activity is
 * current, or when it is already held. Otherwise it may show a rationale dialog first and then
 * calls ActivityCompat.requestPermissions. The delegate is parked in a static map under this
 * instance's request code, and the static onResult must be given the activity's permission result
 * so it can find, remove and run that callback.
 */
package net.pelrolor.apklauncher.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;

import net.pelrolor.apklauncher.R;
import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.AnalyticsEvent;
import net.pelrolor.apklauncher.application.AndroidApplication;
import net.pelrolor.apklauncher.utils.AndroidUtility;

public class PermissionRequester
{
  private final static String TAG = PermissionRequester.class.getName();

  private final String _permission;
  private final boolean _isSupported;
  private final int _requestCode;

  private static final HashMap<String,RationaleLocalization> _rationaleLocalizations = new HashMap<>();
  /**
   * Keyed by request code, so a second request from the same instance before its result arrives
   * replaces the earlier callback and only the latest delegate is run.
   */
  private static final HashMap<Integer,Callback> _callbacks = new HashMap<>();

  public static class RationaleLocalization
  {
    private final int _titleId;
    private final int _messageId;

    public RationaleLocalization(int titleId,int messageId)
    {
      _titleId = titleId;
      _messageId = messageId;
    }
  }

  public PermissionRequester(String permission)
  {
    _permission = permission;
    _isSupported = isSupported(permission);
    // Each instance takes its own code so that onResult can tell results from different requesters
    // apart.
    _requestCode = AndroidUtility.getNextRequestCode();
  }

  public static void setRationaleTitleAndMessage(String permission, RationaleLocalization rationaleLocalization)
  {
    _rationaleLocalizations.put(permission,rationaleLocalization);
  }

  public interface OnPermissionRequestedDelegate
  {
    void run(String permission,boolean isGranted);
  }

  private static class Callback
  {
    private final String _permission;
    private final OnPermissionRequestedDelegate _callback;

    public Callback(String permission,OnPermissionRequestedDelegate callback)
    {
      _permission = permission;
      _callback = callback;
    }

    public void run(boolean isGranted)
    {
      _callback.run(_permission,isGranted);
    }
  }

  public void request(OnPermissionRequestedDelegate delegate)
  {
    if (!_isSupported)
    {
      delegate.run(_permission,false);
      return;
    }

    // Without a foreground activity nothing can be asked, so the request is reported as denied.
    Activity activity = AndroidApplication.currentActivity();
    if (activity == null)
    {
      delegate.run(_permission,false);
      return;
    }

    if (ActivityCompat.checkSelfPermission(activity, _permission) == PackageManager.PERMISSION_GRANTED)
    {
      delegate.run(_permission,true);
    }
    else if (ActivityCompat.shouldShowRequestPermissionRationale(activity,_permission))
    {
      // A permission with no registered texts falls back to the generic rationale title and
      // message.
      RationaleLocalization rationaleLocalization = _rationaleLocalizations.getOrDefault(_permission,null);

      int titleId = rationaleLocalization != null ? rationaleLocalization._titleId : R.string.locale_rationale_request_title_id;
      int messageId = rationaleLocalization != null ? rationaleLocalization._messageId : R.string.locale_rationale_request_message_id;

      // Agreeing goes on to the system prompt, while declining reports false without asking the
      // system at all.
      AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(titleId)
        .setMessage(messageId)
        .setCancelable(false)
        .setPositiveButton(R.string.locale_agree, (dialogInterface, which) ->
        {
          requestInternal(activity,delegate);
        })
        .setNegativeButton(R.string.locale_no, (dialogInterface, which) ->
        {
          delegate.run(_permission,false);
        })
        .create();
      // If the dialog cannot be shown, the request is reported as denied rather than left without
      // any answer.
      try
      {
        dialog.show();
      }
      catch (Exception e)
      {
        Analytics.exception(e);
        delegate.run(_permission,false);
      }
    }
    else
    {
      requestInternal(activity,delegate);
    }
  }

  private void requestInternal(Activity activity,OnPermissionRequestedDelegate delegate)
  {
    // The callback must be stored before requestPermissions, because the answer comes back later
    // through onResult, which looks it up by this code.
    _callbacks.put(_requestCode,new Callback(_permission,delegate));

    ActivityCompat.requestPermissions(activity,new String[]{_permission},_requestCode);
  }

  public static void onResult(int requestCode,String[] permissions,int[] results)
  {
    // A code not registered here gives null; the results are still logged, and then nothing more
    // happens.
    Callback callback = _callbacks.containsKey(requestCode) ? _callbacks.get(requestCode) : null;
    if (callback != null)
      _callbacks.remove(requestCode);

    ArrayList<String> permissionResults = new ArrayList<>();
    boolean grant = false;
    int index = -1;
    for (int i=0;i<permissions.length;i++)
    {
      permissionResults.add(permissions[i] + "=" + results[i]);
      // Only the first entry whose name matches ignoring case decides the result, e.g. permissions
      // [A, B] with results [0, -1] and a callback for B give index 1 and grant false, since
      // PERMISSION_GRANTED is 0.
      if (callback != null && index < 0)
      {
        if (permissions[i].equalsIgnoreCase(callback._permission))
        {
          index = i;
          grant = results[i] == PackageManager.PERMISSION_GRANTED;
        }
      }
    }
    Log.d(TAG,"onRequestPermissionsResult: requestCode=" + requestCode + ", grantPermissions=" + String.join(";", permissionResults));

    if (callback == null)
      return;

    // When the permission is absent from the result, for example with empty arrays, the callback
    // gets false and no analytics event is sent.
    if (index < 0)
    {
      callback.run(false);
      return;
    }

    callback.run(grant);

    Analytics.event(new AnalyticsEvent("onPermissionResult")
      .add("permission", callback._permission)
      .add("isGranted", grant)
    );
  }

  private static boolean isSupported(String permission)
  {
    // Only POST_NOTIFICATIONS is gated: below API 33 it counts as unsupported, so request answers
    // false without prompting. Every other permission counts as supported.
    switch (permission)
    {
      case Manifest.permission.POST_NOTIFICATIONS:
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
          return false;
    }
    return true;
  }
}
