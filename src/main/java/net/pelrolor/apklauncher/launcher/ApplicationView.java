/*
 * Binds one Application to a set of launcher widgets: the constructor fills the images, name and
 * trait text from the app's settings, subscribes to the app's state and progress events, and then
 * replays the current state so the buttons match it at once. State events switch between a running
 * layout, with the stop button and its spinner shown and the main button hidden, and an idle
 * layout, where the main button's label comes from getStatusId and any error appears as a toast.
 * Each click is logged through Analytics before it opens the details screen or starts or cancels
 * the app's process. The public static helpers take their views as arguments and touch no instance
 * state.
 */
package net.pelrolor.apklauncher.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.pelrolor.apklauncher.AppDetailsActivity;
import net.pelrolor.apklauncher.R;
import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.AnalyticsEvent;
import net.pelrolor.apklauncher.application.AndroidApplication;
import net.pelrolor.apklauncher.project.AppSettings;
import net.pelrolor.apklauncher.utils.AndroidUtility;
import net.pelrolor.apklauncher.utils.RatingUtility;

public class ApplicationView {

    final private static String TAG = ApplicationView.class.getName();

    private final Context _context;

    private final Application _app;
    private final ImageView _thumbnail;
    private final ImageView _icon;
    private final TextView _appNameText;
    private final ViewGroup _loadingProgressLayout;
    private final ProgressBar _loadingProgressBar;
    private final TextView _loadingProgressText;

    private final Button _mainButton;

    private final ImageButton _stopButton;
    private final ProgressBar _stopProgressBar;

    private final TextView _appTraitsText;

    public ApplicationView(
        Context context, Application app,
        ImageView thumbnail, ImageView icon, TextView appNameText,
        ViewGroup loadingProgressLayout, ProgressBar loadingProgressBar, TextView loadingProgressText,
        Button mainButton,
        ImageButton stopButton, ProgressBar stopProgressBar,
        TextView appTraitsText
    ) {
        final var appSettings = app.getAppSettings();
        final var resources = context.getResources();

        // getIdentifier resolves a drawable by its name in this package and returns 0 when no
        // drawable of that name exists.
        final var thumbnailResource = resources.getIdentifier(appSettings.getThumbnail(), "drawable", context.getPackageName());
        final var iconResource = resources.getIdentifier(appSettings.getIcon(), "drawable", context.getPackageName());

        _context = context;

        _app = app;
        // Both method references capture this view, so the app keeps it reachable for as long as
        // these listeners stay registered.
        _app.addOnStateChanged(this, this::onStateChanged);
        _app.addOnProgressChanged(this, this::onProgressChanged);

        _thumbnail = thumbnail;
        _thumbnail.setImageResource(thumbnailResource);
        _thumbnail.setOnClickListener(this::onClickThumbnail);

        _icon = icon;
        _icon.setImageResource(iconResource);
        _icon.setOnClickListener(this::onClickIcon);

        _appNameText = appNameText;
        _appNameText.setText(appSettings.getGameName());

        _loadingProgressLayout = loadingProgressLayout;
        _loadingProgressLayout.setVisibility(View.INVISIBLE);

        _loadingProgressBar = loadingProgressBar;
        _loadingProgressBar.setProgress(0);

        _loadingProgressText = loadingProgressText;
        _loadingProgressText.setText("");

        _mainButton = mainButton;
        // The state replay at the end of the constructor always overwrites this label, with an
        // empty text for InProgress and the getStatusId label otherwise.
        _mainButton.setText(R.string.locale_try_again);
        _mainButton.setOnClickListener(this::onClickMainButton);

        _stopButton = stopButton;
        _stopButton.setOnClickListener(this::onClickStopButton);

        _stopProgressBar = stopProgressBar;

        _appTraitsText = appTraitsText;
        // Only the InAppPurchases trait is shown here; when the settings lack it, the view is
        // removed from the layout with GONE.
        setTrait(_appTraitsText, appSettings.getTraits(), AppSettings.Trait.InAppPurchases);

        // Every widget field must be assigned before this call, because onStateChanged reaches the
        // main button, the stop button and the stop spinner.
        onStateChanged(app.getActualState(), Application.Error.none());
        Log.i(TAG, "onCreate: created with state " + app.getActualState());
    }

    /**
     * InProgress hides the main button, clears its label and shows the stop controls, and the
     * error is ignored in that case; every other state goes through onCancelProcess, which
     * restores the main button.
     */
    private void onStateChanged(Application.State newState, Application.Error error) {
        if (newState == Application.State.InProgress) {
            setMainButton(false, 0);
            setStopButton(true);
            return;
        }

        onCancelProcess(newState, error);
    }

    private void onProgressChanged(int actualProgress, String message) {
        // Only a value of exactly 100 hides the progress row; 42, for example, shows it with the
        // bar at 42 and the message as its text, and 0 also shows it.
        final var visibility = actualProgress == 100 ? View.INVISIBLE : View.VISIBLE;

        _loadingProgressLayout.setVisibility(visibility);
        _loadingProgressBar.setProgress(actualProgress);
        _loadingProgressText.setText(message);
    }

    /**
     * An Error carries either a string or an int resource id; an id of 0 or less means no toast,
     * and a positive id is looked up with getString, which throws Resources.NotFoundException for
     * an unknown id.
     */
    private void onCancelProcess(Application.State state, Application.Error error) {
        if (error.isString()) {
            onCancelProcess(state, error.getStringValue());
            return;
        }

        int errorValue = error.getIntValue();
        if (errorValue <= 0) {
            // The cast selects the String overload, and null there makes it skip the toast.
            onCancelProcess(state, (String) null);
            return;
        }

        onCancelProcess(state, _context.getResources().getString(errorValue));
    }

    private void onCancelProcess(Application.State state, String error) {
        setMainButton(true, getStatusId(state));
        setStopButton(false);

        if (error != null)
            Toast.makeText(_context, error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Because generated resource ids are positive, a labelId of 0 or less serves as "no label" and
     * clears the text; INVISIBLE keeps the button's space in the layout.
     */
    private void setMainButton(boolean isVisible, int labelId) {
        _mainButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);

        if (labelId <= 0)
            _mainButton.setText("");
        else
            _mainButton.setText(labelId);
    }

    /**
     * The stop button and its spinner are always shown or hidden together.
     */
    private void setStopButton(boolean isRunning) {
        _stopButton.setVisibility(isRunning ? View.VISIBLE : View.INVISIBLE);
        _stopProgressBar.setVisibility(isRunning ? View.VISIBLE : View.INVISIBLE);
    }

    private void onClickThumbnail(View view) {
        Analytics.event(AnalyticsEvent.click(view));
        openAppDetails();
    }

    private void onClickIcon(View view) {
        Analytics.event(AnalyticsEvent.click(view));
        openAppDetails();
    }

    /**
     * The details screen opens only when an installed Android app with the configured package name
     * is found and the intent resolves; in either failing case the problem is logged as an
     * analytics event and nothing opens.
     */
    private void openAppDetails() {

        final var packageName = _app.getAppSettings().getGamePackageName();
        final var app = AndroidApplication.getApp(packageName);

        if (app == null) {
            Analytics.event(AnalyticsEvent.nullReference(_context, this, "onClickThumbnail", "app"));
            return;
        }

        final var intent = new Intent(_context, AppDetailsActivity.class);
        // The package name travels to AppDetailsActivity under the "package_name" extra.
        intent.putExtra("package_name", packageName);
        if (AndroidUtility.isResolved(_context, intent))
            _context.startActivity(intent);
        else
            Analytics.event(AnalyticsEvent.activityNotResolved(_context, intent));
    }

    private void onClickMainButton(View view) {
        Analytics.event(AnalyticsEvent.click(view));
        _app.startProcessOrAsk(_context);
    }

    private void onClickStopButton(View view) {
        Analytics.event(AnalyticsEvent.click(view));
        _app.cancelProcess();
    }


    /* additional utilities */

    public static int getStatusId(Application.State state) {
        // ReadyToDownload and ReadyToInstall share the install label, and every other state,
        // InProgress among them, falls back to "try again"; a null state throws a
        // NullPointerException in the switch.
        return switch (state) {
            case ReadyToRun -> R.string.locale_run_app;
            case ReadyToDownload, ReadyToInstall -> R.string.locale_install_app;
            case ReadyToUpdate -> R.string.locale_update_app;
            default -> R.string.locale_try_again;
        };
    }

    /**
     * A present trait makes the view visible with that trait's localized label; otherwise the view
     * is set to GONE.
     */
    public static void setTrait(TextView view, Set<AppSettings.Trait> traits, AppSettings.Trait trait) {
        if (traits.contains(trait)) {
            view.setVisibility(View.VISIBLE);
            view.setText(trait.getLocaleResId());
            return;
        }

        view.setVisibility(View.GONE);
    }

    /**
     * Keeps the traits whose priority is at least minPriority, in the set's iteration order; with
     * priorities 1 and 3 and a minPriority of 2, only the second is shown, and if none pass the
     * view is set to GONE.
     */
    public static void setTraits(TextView view, Set<AppSettings.Trait> traits, int minPriority) {
        final List<AppSettings.Trait> filteredTraits = new ArrayList<>();
        for (final AppSettings.Trait trait : traits) {
            if (trait.getPriority() < minPriority)
                continue;

            filteredTraits.add(trait);
        }

        if (!filteredTraits.isEmpty()) {
            final var traitsText = localizeTraits(view.getContext(), filteredTraits);

            view.setVisibility(View.VISIBLE);
            view.setText(traitsText);
            return;
        }

        view.setVisibility(View.GONE);
    }

    public static void setRating(ImageView view, AppSettings.Rating rating) {
        // A positive icon id means a drawable was found for this rating; any other value hides the
        // view with GONE.
        final var icon = RatingUtility.getIcon(rating, 0);
        if (icon > 0) {
            view.setVisibility(View.VISIBLE);
            view.setImageResource(icon);
            return;
        }

        view.setVisibility(View.GONE);
    }

    /**
     * Each trait's label is resolved with the given context and joined with ", ", so two traits
     * give "A, B".
     */
    private static String localizeTraits(Context context, List<AppSettings.Trait> traits) {
        final List<String> localizedTraits = new ArrayList<>();
        for (final var trait : traits)
            localizedTraits.add(context.getString(trait.getLocaleResId()));

        return String.join(", ", localizedTraits);
    }
}
