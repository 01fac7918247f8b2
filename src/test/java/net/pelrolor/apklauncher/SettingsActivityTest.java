/*
 * Checks the settings screen through the PreferenceFragmentCompat that SettingsActivity hosts.
 * setUp builds a fresh activity for each test and idles the main looper, so the fragment and its
 * preferences exist before they are looked up by key. The tests click entries and read back the
 * "settings" shared preferences, cache files, toasts, dialogs and started activities. They cover
 * the switches (also after recreation), clearing the download cache, the beta disclaimer, the
 * version entry's seven-tap developer screen and a link entry that opens WebViewActivity.
 */
package net.pelrolor.apklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.pelrolor.apklauncher.application.AndroidApplication;
import net.pelrolor.apklauncher.launcher.Application;
import net.pelrolor.apklauncher.preferences.UrlButtonPreference;
import net.pelrolor.apklauncher.storage.StorageFactory;
import net.pelrolor.apklauncher.utils.Hashes;
import net.pelrolor.apklauncher.utils.Hex;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity _activity;
    private PreferenceFragmentCompat _fragment;

    @Before
    public void setUp() {
        _activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs queued main-thread work so that the fragment is in place under R.id.settings when
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        _fragment = (PreferenceFragmentCompat)_activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private Preference find(String key) {
        // Gives null for an unknown key, so a misspelt key surfaces as a NullPointerException at
        // the first use.
        return _fragment.findPreference(key);
    }

    @Test
    public void switchesStoreTheirValues() {
        // The consent switch must be shown on this screen.
        assertTrue(find("umeng_mobile_sdk_consent").isVisible());
        for(String key : new String[] { "auto_updates", "use_carrier_network", "umeng_mobile_sdk_consent" }) {
            // One click must leave each key true in the "settings" file, showing the switch writes
            // under its own key.
            find(key).performClick();
            assertTrue(key, _activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean(key, false));
        }
    }

    @Test
    public void switchesStillStoreAfterRecreation() {
        // recreate() destroys and rebuilds the activity, so this checks that the re-attached
        // fragment still writes its switch.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        fragment.findPreference("auto_updates").performClick();
        assertTrue(activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("auto_updates", false));
    }

    @Test
    public void clearCacheDeletesCachedFilesAndToastsCount() throws Exception {
        // Four slots: two files for each of the two apps that the toast count below expects.
        File[] files = new File[4];
        int i = 0;
        for(Application app : AndroidApplication.getApps()) {
            // A cache entry is named by the hex MD5 of the app's download URL plus .apk or
            // .checksum. Clear cache must find the files under that naming.
            String md5 = Hex.toString(Hashes.md5(app.getAppSettings().getDownloadUrl().toString().getBytes(StandardCharsets.UTF_8)));
            for(String ext : new String[] { ".apk", ".checksum" }) {
                File file = files[i++] = StorageFactory.getInstance().getStorage().getEntry(_activity, md5 + ext).getFile();
                file.getParentFile().mkdirs();
                // One byte is enough, since only the files' existence is checked afterwards.
                java.nio.file.Files.write(file.toPath(), new byte[1]);
            }
        }

        find("clear_cache").performClick();
        // The toast counts deleted files: 2 apps × 2 extensions = 4.
        assertEquals("Files deleted: 4", ShadowToast.getTextOfLatestToast());
        for(File file : files)
            assertFalse(file.exists());
    }

    @Test
    public void betaDisclaimerShowsWhenBetaVersion() {
        Preference beta = find("beta_version");
        // Visibility follows the is_beta_version resource. The click is made either way, so the
        // dialog is tested even when the entry is hidden.
        assertEquals(_activity.getResources().getBoolean(R.bool.is_beta_version), beta.isVisible());
        beta.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's view holds the title as its first child, which is where the disclaimer
        // title is read from.
        TextView title = (TextView)((ViewGroup)shadowOf(dialog).getView()).getChildAt(0);
        assertEquals(_activity.getString(R.string.locale_beta_version_disclaimer_title), title.getText().toString());
    }

    @Test
    public void versionReadsReleaseAndSevenTapsOpenDeveloperScreen() {
        Preference versions = find("versions");
        // Version name, version code and build type, as the summary shows them.
        assertEquals("0.9.5.6 (49) release", versions.getSummary().toString());
        // Six taps start nothing; only the seventh opens DeveloperActivity.
        for(int i = 0; i < 6; i++)
            versions.performClick();
        assertNull(shadowOf(_activity).getNextStartedActivity());
        versions.performClick();
        assertEquals(DeveloperActivity.class.getName(), shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkEntryOpensWebViewWhichLoadsItsUrl() {
        PreferenceScreen screen = _fragment.getPreferenceScreen();
        UrlButtonPreference link = null;
        // Walks each top-level category and keeps the first UrlButtonPreference found. The cast
        // expects every top-level entry to be a group.
        for(int c = 0; c < screen.getPreferenceCount(); c++) {
            PreferenceGroup group = (PreferenceGroup)screen.getPreference(c);
            for(int p = 0; p < group.getPreferenceCount(); p++)
                if(link == null && group.getPreference(p) instanceof UrlButtonPreference)
                    link = (UrlButtonPreference)group.getPreference(p);
        }
        link.performClick();
        Intent intent = shadowOf(_activity).getNextStartedActivity();
        // The entry's url travels as the intent's data, which WebViewActivity then loads.
        assertEquals(link.url, intent.getDataString());

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertFalse(web.isFinishing());
        assertEquals(link.url, shadowOf((WebView)web.findViewById(R.id.webView)).getLastLoadedUrl());

        // An intent without a data URL makes WebViewActivity finish at once.
        web = Robolectric.buildActivity(WebViewActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        assertTrue(web.isFinishing());
    }
}
