/*
 * Shows the detail screen for one launcher entry, chosen by the "package_name" intent extra, and
 * tracks that entry's background process as it runs. onCreate looks up the Application and
 * registers state and progress listeners keyed by this activity. It then fills the static views
 * from its AppSettings and starts an optional news feed download, whose entries are inflated on
 * the UI thread. State callbacks switch between the main button and the stop button with its
 * spinner, and every non-running state goes through onCancelProcess to pick a label and an
 * optional toast. onDestroy detaches every listener it set and unregisters from the Application.
 */
package net.pelrolor.apklauncher;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.AnalyticsEvent;
import net.pelrolor.apklauncher.application.AndroidApplication;
import net.pelrolor.apklauncher.launcher.Application;
import net.pelrolor.apklauncher.launcher.ApplicationView;
import net.pelrolor.apklauncher.newsfeed.INewsFeed;
import net.pelrolor.apklauncher.newsfeed.NewsFeedEntry;
import net.pelrolor.apklauncher.newsfeed.NewsFeedFactory;
import net.pelrolor.apklauncher.project.AppSettings;
import net.pelrolor.apklauncher.utils.AndroidUtility;

import org.imaginativeworld.whynotimagecarousel.ImageCarousel;
import org.imaginativeworld.whynotimagecarousel.model.CarouselItem;

public class AppDetailsActivity extends AppCompatActivity {

	private static final String TAG = AppDetailsActivity.class.getName();

	private Application _app;

	private Toolbar _toolbar;
	private Button _mainButton;
	private Button _stopButton;
	private ViewGroup _newsLayout;
	private ProgressBar _stopProgressBar;

	private ViewGroup _loadingProgressLayout;
	private TextView  _loadingProgressText;
	private ProgressBar _loadingProgressBar;
	private ViewGroup _newsfeedLayout;
	/**
	 * Holds the views inflated for news entries so that onDestroy can clear their click listeners.
	 */
	final private List<View> _newsfeedEntries = new ArrayList<>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		setContentView(R.layout.app_details_activity);
		// Pads the root by the system bar insets, because edge-to-edge drawing lets content run
		// under the status and navigation bars.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
			return insets;
		});

		String packageName = getIntent().getStringExtra("package_name");
		Application app = AndroidApplication.getApp(packageName);
		// With no matching application the screen closes at once, and onDestroy still runs
		// afterwards, which is why it null-checks each field.
		if (app == null) {
			Log.e(TAG, "onCreate: app is null for packageName " + packageName);
			finish();
			return;
		}

		_app = app;
		// Both listeners use this activity as the key, and onDestroy removes them with that same
		// key.
		_app.addOnStateChanged(this, this::onStateChanged);
		_app.addOnProgressChanged(this, this::onProgressChanged);

		String lang = AndroidApplication.getLanguage();
		AppSettings settings = _app.getAppSettings();
		// The toolbar shows the name in upper case, while AppNameText below keeps the original
		// case.
		String gameName = settings.getGameName().toUpperCase();
		_toolbar = findViewById(R.id.toolbar);
		_toolbar.setTitle(gameName);
		_toolbar.setNavigationOnClickListener(this::onClickBackButton);

		Resources resources = getResources();

		{
			int resId = getResources().getIdentifier(settings.getThumbnail(), "drawable", getPackageName());
			((ImageView)findViewById(R.id.Thumbnail)).setImageResource(resId);
		}

		{
			ImageCarousel carousel = findViewById(R.id.ScreenshotsCarousel);
			carousel.registerLifecycle(getLifecycle());
			List<CarouselItem> list = new ArrayList<>();
			for (String entry : settings.getScreenshots()) {
				if (entry.startsWith("http://") || entry.startsWith("https://")) {
					list.add(new CarouselItem(entry));
				}
				else {
					int id = resources.getIdentifier(entry, "drawable", getPackageName());
					if (id <= 0) {
						Log.e(TAG, "onCreate: drawable resource with id=" + entry + " not found");
						continue;
					}
					list.add(new CarouselItem(id));
				}
			}
			carousel.setData(list);
		}

		((TextView)findViewById(R.id.AppNameText)).setText(settings.getGameName());
		((TextView)findViewById(R.id.AppDescriptionText)).setText(settings.getGameDescription(lang, "").trim());

		{
			int resId = resources.getIdentifier(settings.getIcon(), "drawable", getPackageName());
			((ImageView)findViewById(R.id.Icon)).setImageResource(resId);
		}

		_loadingProgressLayout = findViewById(R.id.LoadingProgressLayout);
		_loadingProgressBar = findViewById(R.id.LoadingProgressBar);
		_loadingProgressText = findViewById(R.id.LoadingProgressText);

		_newsLayout = findViewById(R.id.NewsLayout);
		_newsLayout.setVisibility(View.GONE);
		_newsfeedLayout = findViewById(R.id.NewsfeedLayout);

		_mainButton = findViewById(R.id.MainButton);
		_mainButton.setOnClickListener(this::onClickMainButton);

		_stopButton = findViewById(R.id.StopButton);
		_stopButton.setOnClickListener(this::onClickStopButton);
		_stopProgressBar = findViewById(R.id.StopProgressBar);

		{
			TextView traits = findViewById(R.id.AppTraitsText);
			ApplicationView.setTraits(traits, settings.getTraits(), 0);
		}
		{
			ImageView rating = findViewById(R.id.AppRatingImage);
			ApplicationView.setRating(rating, settings.getRating());
		}

		// The factory picks a feed reader for the URL, and when it returns null no download starts
		// and the news section stays hidden.
		Uri newsFeedUrl = settings.getNewsfeedUrl();
		INewsFeed newsFeed = NewsFeedFactory.getInstance().getNewsFeed(newsFeedUrl);
		if (newsFeed != null) {
			newsFeed.download(this, newsFeedUrl, this::onNewsFeedDownloaded);
		}

		// Runs both callbacks once by hand so the buttons match the current state before any event
		// arrives, and a progress of 100 hides the loading layout.
		onStateChanged(_app.getActualState(), Application.Error.none());
		onProgressChanged(100, "");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		{
			// Clearing the click listeners releases the lambdas that capture this activity and the
			// download context.
			for (View view : _newsfeedEntries) {
				view.setOnClickListener(null);
			}
			_newsfeedEntries.clear();
		}
		if (_toolbar != null) {
			_toolbar.setNavigationOnClickListener(null);
			_toolbar = null;
		}
		if (_mainButton != null) {
			_mainButton.setOnClickListener(null);
			_mainButton = null;
		}
		if (_stopButton != null) {
			_stopButton.setOnClickListener(null);
			_stopButton = null;
		}
		// Unregisters with the same key that onCreate used.
		if (_app != null) {
			_app.removeOnStateChanged(this);
			_app.removeOnProgressChanged(this);
			_app = null;
		}
	}

	private void onClickBackButton(View view) {
		Analytics.event(AnalyticsEvent.click(view));
		finish();
	}

	private void onStateChanged(Application.State state, Application.Error reason) {
		Log.i(TAG, "onStateChanged: " + state);
		// While a process runs, the main button is hidden and the stop button and its spinner are
		// shown. Every other state goes through onCancelProcess, which restores the main button
		// with a label for that state.
		if (state == Application.State.InProgress) {
			setMainButton(false, 0);
			setStopButton(true);
		}
		else {
			onCancelProcess(state, reason);
		}
	}

	private void onProgressChanged(int value, String msg) {
		// Only a value of exactly 100 hides the loading layout. Any other value, including 0,
		// shows it with the bar at that value and msg as its caption.
		_loadingProgressLayout.setVisibility(value == 100 ? View.GONE : View.VISIBLE);
		_loadingProgressBar.setProgress(value);
		_loadingProgressText.setText(msg);
	}

	private void onNewsFeedDownloaded(final Context context, INewsFeed.Result result, final List<NewsFeedEntry> entries, Exception e) {
		Log.i(TAG, "onNewsFeedDownloaded: result=" + result);
		// On Failed the error is logged and reported and no views change, so the news section
		// stays hidden; any other result reads entries.
		if (result == INewsFeed.Result.Failed) {
			Analytics.event(new AnalyticsEvent("onNewsFeedDownloadedFailed").add("exception", e));
			Log.e(TAG, "onNewsFeedDownloaded: result=" + result, e);
			return;
		}

		Log.i(TAG, "onNewsFeedDownloaded: received " + entries.size() + " news");
		Analytics.event(new AnalyticsEvent("onNewsFeedDownloaded").add("entries", entries.size()));

		// View work is posted to the UI thread because the download callback may arrive off the
		// main thread. The section becomes visible only when there is at least one entry.
		runOnUiThread(() -> {
			_newsLayout.setVisibility(entries.size() > 0 ? View.VISIBLE : View.GONE);
			for (final NewsFeedEntry entry : entries) {
				View newsEntry = LayoutInflater.from(AppDetailsActivity.this)
						.inflate(R.layout.newsfeed_element, null);

				_newsfeedLayout.addView(newsEntry);

				((TextView)newsEntry.findViewById(R.id.TitleText)).setText(entry.getTitle());
				((TextView)newsEntry.findViewById(R.id.CreatedAtText)).setText(entry.getCreatedAt().toString());
				((TextView)newsEntry.findViewById(R.id.ReadText)).setText(R.string.locale_expand_symbols);

				// A missing URL shows a toast instead. Otherwise the link opens inside
				// WebViewActivity, started only when AndroidUtility.isResolved accepts the intent;
				// if it does not, the failure is only reported to analytics.
				newsEntry.setOnClickListener(view -> {
					Uri uri = entry.getUrl();
					if (uri == null) {
						Analytics.event(AnalyticsEvent.nullReference(AppDetailsActivity.this, newsEntry, "onClick", "url"));
						Toast.makeText(context, R.string.locale_error_news_not_available, Toast.LENGTH_SHORT).show();
						return;
					}

					Analytics.event(AnalyticsEvent.click(view));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri, AppDetailsActivity.this, WebViewActivity.class);
					if (AndroidUtility.isResolved(context, intent)) {
						context.startActivity(intent);
					}
					else {
						Analytics.event(AnalyticsEvent.activityNotResolved(context, intent));
					}
				});

				_newsfeedEntries.add(newsEntry);
			}
		});
	}

	private void onCancelProcess(final Application.State state, final Application.Error reason) {
		// Turns the Error into text. A string value is used as is, an int value of 0 or less means
		// no message, and a positive int is looked up as a string resource. For example, an int of
		// 0 gives a null message, so the buttons reset with no toast.
		if (reason.isString()) {
			onCancelProcess(state, reason.getStringValue());
			return;
		}

		int id = reason.getIntValue();
		if (id <= 0) {
			onCancelProcess(state, (String)null);
			return;
		}

		String msg = getResources().getString(id);
		onCancelProcess(state, msg);
	}

	private void onCancelProcess(final Application.State state, String msg) {
		// ApplicationView maps the state to a string resource that becomes the main button's
		// label.
		int id = ApplicationView.getStatusId(state);
		setMainButton(true, id);
		setStopButton(false);

		if (msg != null)
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void setMainButton(final boolean visible, final int id) {
		// INVISIBLE, not GONE, keeps the button's space so the layout does not shift when the two
		// buttons swap.
		_mainButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		// Calling setText with resource id 0 would throw, so a non-positive id clears the label
		// instead.
		if (id <= 0) {
			_mainButton.setText("");
		}
		else {
			_mainButton.setText(id);
		}
	}

	private void setStopButton(boolean visible) {
		_stopButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		_stopProgressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private void onClickMainButton(View view) {
		_app.startProcessOrAsk(this);
	}

	private void onClickStopButton(View view) {
		_app.cancelProcess();
	}


}
