package net.pelrolor.apklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.pelrolor.apklauncher.application.AndroidApplication;
import net.pelrolor.apklauncher.launcher.Application;
import net.pelrolor.apklauncher.storage.impl.AndroidStorageEntry;
import net.pelrolor.apklauncher.utils.ApkParser;

@RunWith(RobolectricTestRunner.class)
public class AndroidApplicationTest {
    @Test
    public void listsGamesFromRawSettingsAndFindsThemByPackage() {
        List<Application> apps = AndroidApplication.getApps();
        assertEquals(2, apps.size());
        assertEquals("com.artstorm.mw", apps.get(0).getAppSettings().getGamePackageName());
        assertEquals("com.artstorm.mwt", apps.get(1).getAppSettings().getGamePackageName());
        assertSame(apps.get(1), AndroidApplication.getApp("com.artstorm.mwt"));
        assertNull(AndroidApplication.getApp("com.example.unknown"));
    }

    @Test
    public void apkParserReadsPackageAndVersion() throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(),
            "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example.game\"" +
            " android:versionCode=\"49\" android:versionName=\"1.2.3\"/>");
        File apk = new File(dir, "game.apk");
        Process aapt = new ProcessBuilder("/usr/bin/aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, aapt.waitFor());

        ApkParser parser = new ApkParser(new AndroidStorageEntry(RuntimeEnvironment.getApplication(), "game.apk", apk.getPath()));
        assertEquals("com.example.game", parser.getPackageName());
        assertEquals("1.2.3", parser.getVersionName());
        assertEquals(49, parser.getVersionCode());
    }
}
