/*
 * Drives MainActivity from system properties. start() prepares the device, the app and the
 * network, launches the first screen, then feeds each tap through tap() and prints the result with
 * show(). Activities are kept as controllers on the _screens stack, whose top is the visible one:
 * launch() pushes, show() pops finished ones, and _background marks that Home was pressed while
 * the stack stays. show() repeats Host.settle until no activity starts or finishes, so each
 * printout follows a quiet app. _permission and _toast remember what was already answered or
 * printed, and _shots numbers the screenshots.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import androidx.startup.InitializationProvider;

import net.pelrolor.apklauncher.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageParser;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.StubServers;

/**
 * The start command (see README, "Start"): runs the launcher with Robolectric as its Android host.
 * Starts the server stand-ins and installs the games in -Dinstalled before Robolectric creates the
 * app class from the manifest, reports the network (-Dnetwork=wifi|mobile|none), launches
 * MainActivity, delivers the taps in -Dtaps (comma separated) and after each prints the screen and
 * the notifications and writes target/screen-N.png. It does only the host's part: activities the
 * app starts are launched or printed, the system's permission dialog, the settings page for
 * unknown sources, the Home key and the notification shade are worked as a user would. Not a
 * test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Start {
    /**
     * The top is the activity on screen. The stack is empty once every activity has finished, and
     * start() then skips the remaining taps.
     */
    private final Deque<ActivityController<? extends Activity>> _screens = new ArrayDeque<>();
    private Application _app;
    private Toast _toast;
    /**
     * The last permission request answered with Allow or Don't allow; the same request object is
     * neither printed nor answerable again.
     */
    private ShadowActivity.PermissionsRequest _permission;
    /**
     * Set by the home tap and cleared by the next launch; while it is set, show prints no screen
     * and only notification and publish taps have a target.
     */
    private boolean _background;
    /**
     * Counts the screenshots written, so the start screen is screen-0.png.
     */
    private int _shots;

    @BeforeClass
    public static void startServers() throws Exception {
        // Crashlytics hands an uncaught exception to the default handler, or ends the JVM when
        // there is none, as it would for a killed app process; the host keeps running and says so.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.out.println("uncaught in " + thread.getName() + ": " + e));
        // Runs in @BeforeClass, before getApplication() creates the app class, whose onCreate
        // already asks the download server for the launcher's version.
        StubServers.start();
    }

    @Test
    public void start() throws Exception {
        // Games already on the device: the app class is created after they are installed.
        final Context system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext();
        final PackageManager device = system.getPackageManager();
        // -Dinstalled=a,b reads target/stubs/gdn/a.apk and target/stubs/gdn/b.apk; blank entries
        // are skipped, so an unset property installs nothing.
        for (String apk : System.getProperty("installed", "").split(",")) {
            if (apk.isBlank())
                continue;
            shadowOf(device).addPackageInternal(ShadowPackageParser.callParsePackage(Paths.get("target/stubs/gdn", apk.trim() + ".apk")));
            System.out.println("installed: " + apk.trim());
        }
        // With lazy application loading, this call creates the app class and runs its onCreate, so
        // it must come after the installs above.
        _app = RuntimeEnvironment.getApplication();
        // Robolectric runs no manifest providers: androidx.startup's starts the process lifecycle.
        Robolectric.setupContentProvider(InitializationProvider.class);
        Host.settingsApp(_app);

        final String network = System.getProperty("network", "wifi");
        System.out.println("network: " + network);
        // Every value other than wifi or mobile passes -1, none included.
        Host.network(_app, network.equals("wifi") ? NetworkCapabilities.TRANSPORT_WIFI
                : network.equals("mobile") ? NetworkCapabilities.TRANSPORT_CELLULAR : -1);
        // The intent a home screen sends, so MainActivity sees an ordinary launcher start.
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(_app, MainActivity.class));
        show("start");
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isBlank() || _screens.isEmpty())
                continue;
            // An entry may end in *N to repeat it, e.g. back*3 presses back three times, with
            // Host.settle after each press; without * the count is 1.
            final String[] repeat = tap.trim().split("\\*");
            for (int i = repeat.length > 1 ? Integer.parseInt(repeat[1]) : 1; i > 0; i--) {
                // "a+b": taps in quick succession, before the host runs downloads and installs.
                for (String quick : repeat[0].split("\\+")) {
                    // The first tap that finds no target ends the whole run, so later entries are
                    // not tapped and no further screen is printed.
                    if (!tap(quick)) {
                        System.out.println("nothing to tap for " + quick + (dialogs().isEmpty() ? "" : " (a dialog is showing)"));
                        return;
                    }
                    // Only the main looper is idled between quick taps; Host.settle runs once per
                    // repetition, after the whole group.
                    shadowOf(Looper.getMainLooper()).idle();
                }
                Host.settle(_app);
            }
            // Prints once per comma entry, after all its repetitions, under the entry's own text.
            show(tap.trim());
        }
    }

    //region Host
    private void launch(Intent intent) throws Exception {
        // From the background the previous screen is stopped already.
        final ActivityController<? extends Activity> previous = _background ? null : _screens.peek();
        // Any launch brings the launcher back to the foreground.
        _background = false;
        // Pause the old activity, bring up the new one, then stop the old one: the platform's
        // order when one activity starts another.
        if (previous != null)
            previous.pause();
        // The class comes from the intent's component, so only explicit intents can be launched;
        // setup() brings the activity up to resumed and visible.
        _screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        if (previous != null)
            previous.stop();
    }

    /**
     * Settles the app, launches what it started, returns from finished activities, then prints.
     */
    private void show(String after) throws Exception {
        // Each pass can start or finish activities whose lifecycle posts more work, so passes
        // repeat until one changes nothing.
        for (boolean changed = true; changed; ) {
            Host.settle(_app);
            changed = false;
            // Handles, in order, every activity start recorded on the app since the last pass.
            for (Intent intent; (intent = shadowOf(_app).getNextStartedActivity()) != null; changed = true)
                started(intent);
            // Finished activities are unwound from the top: the one below is restarted and resumed
            // before the finished one is stopped and destroyed, as when the user returns to it.
            while (!_screens.isEmpty() && _screens.peek().get().isFinishing()) {
                final ActivityController<? extends Activity> finished = _screens.pop().pause();
                if (!_screens.isEmpty())
                    _screens.peek().restart().resume();
                finished.stop().destroy();
                changed = true;
            }
        }
        System.out.println("== after " + after + ": " + (_screens.isEmpty() ? "the launcher is closed"
                : _background ? "the launcher is in the background" : current().getClass().getSimpleName()));
        // Notifications print even in the background or after the launcher has closed, so their
        // indexes are known for a notification tap.
        final StatusBarNotification[] posted = notifications().getActiveNotifications();
        for (int i = 0; i < posted.length; i++) {
            System.out.println("  notification:" + i + ":");
            System.out.println("    " + posted[i].getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
            System.out.println("    " + posted[i].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (_screens.isEmpty() || _background)
            return;
        print(current().getWindow().getDecorView(), "  ");
        for (Dialog dialog : dialogs()) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        // A request prints only until it is answered, because _permission then holds the same
        // object.
        final ShadowActivity.PermissionsRequest permission = shadowOf(current()).getLastRequestedPermission();
        if (permission != null && permission != _permission)
            System.out.println("  system dialog: allow " + String.join(", ", permission.requestedPermissions) + "? [Allow] [Don't allow]");
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != _toast)
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        // Remembering the latest toast keeps it from printing again after later taps.
        _toast = ShadowToast.getLatestToast();
        screenshot();
    }

    private void started(Intent intent) throws Exception {
        final ComponentName component = intent.getComponent();
        System.out.println("started " + (intent.getAction() != null ? intent.getAction() + " " : "")
                + (component != null ? component.flattenToShortString() + " " : "") + (intent.getData() != null ? intent.getData() : ""));
        // Components of the app's own package are launched here; other activities, such as the
        // system installer, are only printed.
        if (component != null && component.getPackageName().equals(_app.getPackageName())) {
            launch(intent);
        } else if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
            // Grants the permission the unknown-sources page asks for, as if the user had switched
            // it on; no screen is pushed for the page.
            shadowOf(_app.getPackageManager()).setCanRequestPackageInstalls(true);
            System.out.println("host: the user allows " + intent.getData().getSchemeSpecificPart() + " to install unknown apps and goes back");
        }
    }

    private Activity current() {
        return _screens.peek().get();
    }

    private NotificationManager notifications() {
        return _app.getSystemService(NotificationManager.class);
    }

    private static List<Dialog> dialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
    }
    //endregion

    //region Screen
    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Only ids with top byte 0x7f, the app's own resources, get their entry name as a prefix;
        // framework ids and views without an id print without one.
        final String id = view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
        // CompoundButton is checked before Button because it is a Button, so switches and check
        // boxes print their state instead of a label.
        if (view instanceof CompoundButton)
            System.out.println(indent + id + (((CompoundButton) view).isChecked() ? "(on)" : "(off)"));
        else if (view instanceof Button)
            System.out.println(indent + id + "[" + ((Button) view).getText() + "]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + id + ((TextView) view).getText().toString().replace("\n", "\n" + indent + "  "));
        else if (view instanceof WebView)
            System.out.println(indent + id + "web page " + ((WebView) view).getUrl());
        else if (view.isClickable() && !id.isEmpty())
            System.out.println(indent + "[" + id.substring(0, id.length() - 2) + "]");
        // Children print at the same indent, so the output lists visible views flat; a hidden
        // parent hides its whole subtree through the return above.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    private void screenshot() throws Exception {
        final View decor = current().getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // Dialog windows are not part of the activity's decor view, so each is drawn on top,
        // centered, in the order they were shown.
        for (Dialog dialog : dialogs()) {
            final View window = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        // _shots advances only when a file is written, so screens skipped in the background leave
        // no gap in the numbers.
        final String file = "target/screen-" + _shots++ + ".png";
        try (OutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("  screenshot: " + file);
    }
    //endregion

    //region Taps
    /**
     * A view id name or a label, with ":index" where several match; `back`; `scroll` (down half a
     * screen); `Allow` or `Don't allow` for the system's permission dialog;
     * `publish:<project>/<tag>` makes the GDN stand-in serve that APK as the project's latest;
     * `home` (the Home key); `notification:N` taps the N-th notification in the shade.
     */
    private boolean tap(String tap) throws Exception {
        // Read before dispatching, so the Allow branch can compare it with the request already
        // answered.
        final ShadowActivity.PermissionsRequest permission = shadowOf(current()).getLastRequestedPermission();
        // A bare "notification" means notification:0.
        if (tap.equals("notification") || tap.startsWith("notification:")) {
            final StatusBarNotification[] posted = notifications().getActiveNotifications();
            final int index = tap.contains(":") ? Integer.parseInt(tap.substring(tap.indexOf(':') + 1)) : 0;
            if (posted.length <= index)
                return false;
            final Notification notification = posted[index].getNotification();
            // Auto-cancel is applied by hand, as the shade does on a tap, before the content
            // intent is sent.
            if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                notifications().cancel(posted[index].getTag(), posted[index].getId());
            // An activity this starts is handled by the next show() like one the app started
            // itself.
            if (notification.contentIntent != null)
                notification.contentIntent.send();
        } else if (tap.startsWith("publish:")) {
            publish(tap.substring("publish:".length()));
        } else if (_background) {
            return false;
        } else if (tap.equals("home")) {
            Host.home(_screens.peek());
            _background = true;
        } else if (tap.equals("back")) {
            // The back key goes to the dialog on top, which it cancels if it is cancelable.
            final List<Dialog> dialogs = dialogs();
            // The last dialog in the list is the one on top.
            if (!dialogs.isEmpty()) {
                dialogs.get(dialogs.size() - 1).onBackPressed();
            } else {
                current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        } else if ((tap.equals("Allow") || tap.equals("Don't allow")) && permission != null && permission != _permission) {
            // Recorded before answering, so the same request can be neither printed nor answered
            // twice.
            _permission = permission;
            // Results start as 0, PERMISSION_GRANTED, and Don't allow fills them with -1,
            // PERMISSION_DENIED.
            final int[] results = new int[permission.requestedPermissions.length];
            if (tap.equals("Allow"))
                shadowOf(_app).grantPermissions(permission.requestedPermissions);
            else
                java.util.Arrays.fill(results, -1);
            // Delivered straight to the activity, where the platform would deliver it after its
            // dialog closes.
            current().onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions, results);
        } else if (tap.equals("scroll")) {
            // The first visible view, searched depth first, that can still scroll down.
            final View view = scrollable(current().getWindow().getDecorView());
            if (view == null)
                return false;
            // Half the view's own height, e.g. 400 pixels for an 800-pixel list.
            view.scrollBy(0, view.getHeight() / 2);
        } else {
            // The last colon splits off the index, e.g. play:1 is the second match for play; a
            // colon at position 0 stays part of the name.
            final int colon = tap.lastIndexOf(':');
            final String name = colon > 0 ? tap.substring(0, colon) : tap;
            final int index = colon > 0 ? Integer.parseInt(tap.substring(colon + 1)) : 0;
            // getIdentifier gives 0 when no id has that name, and find then matches the text of
            // shown TextViews instead.
            final int id = _app.getResources().getIdentifier(name, "id", _app.getPackageName());
            final List<View> found = new ArrayList<>();
            final List<Dialog> dialogs = dialogs();
            // While a dialog shows, only the top dialog's window is searched, since it covers the
            // activity.
            find(dialogs.isEmpty() ? current().getWindow().getDecorView() : dialogs.get(dialogs.size() - 1).getWindow().getDecorView(), id, name, found);
            // A match that is not shown still counts for the index but cannot be tapped.
            if (found.size() <= index || !found.get(index).isShown())
                return false;
            View view = found.get(index);
            // Climbs to the nearest clickable ancestor, so tapping a label inside a card clicks
            // the card.
            while (!view.isClickable() && view.getParent() instanceof View)
                view = (View) view.getParent();
            view.performClick();
        }
        return true;
    }

    private static void find(View view, int id, String label, List<View> found) {
        // Hidden views count for an id, so ":index" stays the card's number.
        if (id != 0 ? view.getId() == id : view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(label))
            found.add(view);
        // The search goes depth first in child order, which fixes the index of each match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), id, label, found);
        }
    }

    private static View scrollable(View view) {
        // A hidden view ends its branch, and a visible one that can scroll down is returned before
        // its children are searched.
        if (view.getVisibility() != View.VISIBLE || view.canScrollVertically(1))
            return view.getVisibility() == View.VISIBLE ? view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = scrollable(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    private static void publish(String projectTag) throws Exception {
        // The whole stub tree is copied over target/gdn-start, replacing existing files, and then
        // the named project's latest.apk is overwritten.
        final Path from = Paths.get("target/stubs/gdn"), to = Paths.get("target/gdn-start");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isDirectory(file))
                    Files.createDirectories(to.resolve(from.relativize(file).toString()));
                else
                    Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // E.g. publish:game/v2 copies target/stubs/gdn/game/v2.apk to
        // target/gdn-start/game/latest.apk.
        Files.copy(from.resolve(projectTag + ".apk"), to.resolve(projectTag.split("/")[0]).resolve("latest.apk"), StandardCopyOption.REPLACE_EXISTING);
        // Serves the copy, so target/stubs/gdn itself is never changed by a publish.
        StubServers.gdnRoot(to);
        System.out.println("server: GDN now serves " + projectTag + ".apk as " + projectTag.split("/")[0] + "'s latest");
    }
    //endregion
}
