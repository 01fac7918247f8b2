/*
 * Builds the launcher's main screen. It inflates one card per application from AndroidApplication,
 * hands each card's views to an ApplicationView, and puts spacers between the cards. It follows
 * the launcher-update state from AndroidApplication, showing an update banner while a state is
 * present. Tapping the banner downloads the update through DownloadManager, or opens the download
 * URL in another app when DownloadManager is unusable. On the first creation in the process it
 * asks for notification permission and then works through queued custom requests one at a time.
 * The Back key is swallowed, permission results are forwarded, and install or uninstall results
 * are shown as toasts.
 */
package net.pelrolor.apklauncher;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.AnalyticsEvent;
import net.pelrolor.apklauncher.application.AndroidApplication;
import net.pelrolor.apklauncher.launcher.Application;
import net.pelrolor.apklauncher.launcher.ApplicationView;
import net.pelrolor.apklauncher.notifications.NotificationRequester;
import net.pelrolor.apklauncher.permissions.CustomRequester;
import net.pelrolor.apklauncher.permissions.PermissionRequester;
import net.pelrolor.apklauncher.project.ProjectSettings;
import net.pelrolor.apklauncher.utils.AndroidUtility;
import net.pelrolor.apklauncher.utils.HttpUtility;
import net.pelrolor.apklauncher.versioner.IVersioner;

/**
 * Launcher activity
 */
public class MainActivity extends AppCompatActivity {

  private static final String TAG = MainActivity.class.getName();

  /**
   * Static, so it outlives activity recreation within the process: the permission flow runs on the
   * first onCreate only, not on each new instance.
   */
  private static boolean _isFirstRun = true;

  /**
   * Latest update state. Null means no update: the banner is hidden and a click on the update text
   * does nothing.
   */
  private IVersioner.State _hasUpdate;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    EdgeToEdge.enable(this);
    setContentView(R.layout.main_activity);
    // Edge-to-edge draws content under the status and navigation bars, so the root view is padded
    // by their insets to keep the content clear of them.
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
      Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
      return insets;
    });

    ImageButton settingsButton = findViewById(R.id.SettingsButton);
    settingsButton.setOnClickListener(this::onClickSettingsButton);

    TextView launcherUpdateText = findViewById(R.id.LauncherUpdateText);
    launcherUpdateText.setOnClickListener(this::onClickLauncherUpdateText);
    // The underline comes from the paint flags, added to whatever flags the text view already has.
    launcherUpdateText.setPaintFlags(launcherUpdateText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    // Register ApplicationViews
    ViewGroup appCardLayout = findViewById(R.id.AppCardLayout);

    List<Application> applications = AndroidApplication.getApps();

    for (int i = 0; i < applications.size(); i++) {
      Application application = applications.get(i);
      String packageName = application.getAppSettings().getGamePackageName();

      // With a null parent the card's root layout params are not applied, so addView gives it the
      // container's default params.
      View appCard = LayoutInflater.from(this).inflate(R.layout.app_card, null);
      appCardLayout.addView(appCard);

      ImageView thumbnail = appCard.findViewById(R.id.Thumbnail);
      ImageView icon = appCard.findViewById(R.id.Icon);
      TextView appName = appCard.findViewById(R.id.AppNameText);
      ViewGroup loading = appCard.findViewById(R.id.LoadingProgressLayout);
      ProgressBar loadingProgressBar = appCard.findViewById(R.id.LoadingProgressBar);
      TextView loadingProgressText = appCard.findViewById(R.id.LoadingProgressText);
      Button mainButton = appCard.findViewById(R.id.MainButton);
      ImageButton stopButton = appCard.findViewById(R.id.StopButton);
      ProgressBar stopProgressBar = appCard.findViewById(R.id.StopProgressBar);
      TextView appTraits = appCard.findViewById(R.id.AppTraitsText);

      // The card's views go to ApplicationView for this application. The activity keeps no
      // reference to the instance.
      new ApplicationView(this, application,
                          thumbnail, icon, appName,
                          loading, loadingProgressBar,
                          loadingProgressText,
                          mainButton, stopButton,
                          stopProgressBar, appTraits);

      Log.i(TAG, "onCreate: packageName=" + packageName + " is registered in this app");

      // Spacers go only between cards. With three apps, i = 0 and 1 each add a 32-pixel Space and
      // i = 2 adds none, giving card, space, card, space, card.
      if (i != applications.size() - 1) {
        Space space = new Space(this);
        space.setMinimumWidth(32);
        space.setMinimumHeight(32);
        appCardLayout.addView(space);
      }
    }

    // The launching intent goes to NotificationRequester on every creation, before the first-run
    // check.
    NotificationRequester.onResult(this, getIntent());
    // Paired with removeOnHasUpdateChanged in onDestroy, using this activity as the key.
    AndroidApplication.addOnHasUpdateChanged(this, this::onHasUpdateChanged);

    // The flag is checked before it is cleared, so a recreated activity skips the permission flow.
    if (!_isFirstRun) return;
    _isFirstRun = false;
    new PermissionRequester(Manifest.permission.POST_NOTIFICATIONS)
      .request((permission, isGranted) -> {
        Log.i(TAG, "onFirstRun: permission=" + permission + ", granted=" + isGranted);
        // Custom requests start only after the notification permission is answered, whether
        // granted or not.
        processCustomRequests();
      });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    AndroidApplication.removeOnHasUpdateChanged(this);
  }

  private void processCustomRequests() {
    // Requests run one after another: each gets this method as its completion callback, so the
    // next is dequeued only when the previous finishes. The chain ends when the queue returns
    // null.
    CustomRequester request = CustomRequester.dequeue();
    if (null == request) return;
    request.request(this::processCustomRequests);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The current state is pulled on each resume, so the banner matches it even if no change
    // callback arrived.
    onHasUpdateChanged(AndroidApplication.hasUpdate());
  }

  private void onHasUpdateChanged(@Nullable IVersioner.State hasUpdate) {
    _hasUpdate = hasUpdate;

    Log.i(TAG, "onHasUpdateChanged: hasUpdate=" + (null != _hasUpdate));

    ViewGroup layout = findViewById(R.id.LauncherUpdateLayout);
    // GONE rather than INVISIBLE, so a hidden banner takes no room in the layout.
    layout.setVisibility(null != _hasUpdate ? View.VISIBLE : View.GONE);
  }

  private void onClickSettingsButton(final View view) {
    Analytics.event(AnalyticsEvent.click(view));
    Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
    startActivity(intent);
  }

  private void onClickLauncherUpdateText(View view) {
    Analytics.event(AnalyticsEvent.click(view));

    if (null == _hasUpdate) {
      Log.e(TAG, "onClickLauncherUpdateText: there is no update info");
      return;
    }

    Uri downloadUrl = ProjectSettings.getInstance(this).getDownloadUrl();
    if (null == downloadUrl) {
      Analytics.event(AnalyticsEvent.nullReference(this,
                                                   "onClickLauncherUpdateText",
                                                   "downloadUrl"));
      return;
    }

    // The update's hash is added as a query parameter, so a URL ending in app.apk with hash abc
    // becomes app.apk?hash=abc. With no hash, the URL is used unchanged.
    String actualHash = _hasUpdate.getActualHash();
    if (null != actualHash) {
      Uri.Builder builder = downloadUrl.buildUpon();
      if (null != builder) {
        builder.appendQueryParameter("hash", actualHash);
        downloadUrl = builder.build();
      }
    }
    try {
      String latestVersion = _hasUpdate.getActualVersion();
      DownloadManager downloadManager =
        (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
      // When DownloadManager is usable the file is enqueued and the downloads screen opened;
      // otherwise the URL is handed to any app that handles ACTION_VIEW.
      if (AndroidUtility.isAvailable(downloadManager)) {
        String title = getString(R.string.app_name) + " (" + latestVersion + ")";
        // If the app name were Launcher and the version 1.2, the title would be "Launcher (1.2)"
        // and the file "Launcher 1.2.apk" in the public Downloads folder.
        String fileName = getString(R.string.app_name) + " " + latestVersion + ".apk";

        DownloadManager.Request request =
          new DownloadManager.Request(downloadUrl)
            .setTitle(title)
            .setDescription(downloadUrl.toString())
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
                                    DownloadManager.Request.NETWORK_WIFI)
            .setAllowedOverRoaming(false)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        HttpUtility.applyUserAgent(request);

        // enqueue returns the download's id, which is passed as an extra to the downloads screen.
        long downloadId = downloadManager.enqueue(request);

        Intent openDownloadsIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        openDownloadsIntent.putExtra("downloadId", downloadId);
        // NEW_TASK starts the target activity in its own task.
        openDownloadsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(openDownloadsIntent);
      } else {
        Intent intent = new Intent(Intent.ACTION_VIEW, downloadUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      }
    } catch (Exception e) {
      // Any failure in building, enqueueing or starting the intent is logged and reported to
      // analytics instead of crashing the activity.
      Log.e(TAG, "onClickLauncherUpdateText: downloadUrl=" + downloadUrl, e);
      Analytics.exception(e);
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Back is consumed for every event of that key, so Back never leaves this screen.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  @Deprecated
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Every permission result this activity receives is passed to PermissionRequester as it came
    // in.
    PermissionRequester.onResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d(TAG, "onActivityResult: " +
               "requestCode=" + requestCode +
               ", resultCode=" + resultCode +
               ", intent=" + (data != null ? data.getAction() : null));

    // Request code 1 reports an install outcome and code 2 an uninstall. Any result other than OK
    // or CANCELED counts as a failure, and other request codes are only logged.
    if (requestCode == 1) {
      if (resultCode == RESULT_OK) {
        Toast.makeText(this, "Install succeeded!", Toast.LENGTH_SHORT).show();
      } else if (resultCode == RESULT_CANCELED) {
        Toast.makeText(this, "Install canceled!", Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(this, "Install Failed!", Toast.LENGTH_SHORT).show();
      }
    } else if (requestCode == 2) {
      if (resultCode == RESULT_OK) {
        Toast.makeText(this, "Uninstall succeeded!", Toast.LENGTH_SHORT).show();
      } else if (resultCode == RESULT_CANCELED) {
        Toast.makeText(this, "Uninstall canceled!", Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(this, "Uninstall Failed!", Toast.LENGTH_SHORT).show();
      }
    }
  }
}
