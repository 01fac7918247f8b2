/*
 * Shows the internal analytics event log and lets the developer view or copy it. onCreate replays
 * every event already held by InternalAnalyticsEntry into the list, then registers a callback
 * keyed by this activity so that new events are appended as well. onDestroy unregisters that
 * callback. Each row shows an event's display message in its colour, and tapping a row copies its
 * full message. The summary link opens a dialog with AndroidApplication.getSummary(), and the copy
 * link puts the summary and all events on the clipboard.
 */
package net.pelrolor.apklauncher;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.AnalyticsEvent;
import net.pelrolor.apklauncher.analytics.impl.InternalAnalyticsEntry;
import net.pelrolor.apklauncher.application.AndroidApplication;

public class DeveloperActivity extends AppCompatActivity {

	private static final String TAG = DeveloperActivity.class.getName();

	private TextView _showSummaryText;
	private TextView _copyInformationText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		setContentView(R.layout.developer_activity);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
			return insets;
		});

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(this::onClickBackButton);

		_showSummaryText = findViewById(R.id.ShowSummaryText);
		_showSummaryText.setOnClickListener(this::onClickShowSummaryButton);
		// OR-ing in the underline flag keeps the TextView's existing paint flags and makes both
		// texts look like links.
		_showSummaryText.setPaintFlags(_showSummaryText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		_copyInformationText = findViewById(R.id.CopyInformationText);
		_copyInformationText.setOnClickListener(this::onClickCopyInformationButton);
		_copyInformationText.setPaintFlags(_copyInformationText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		// Events already stored are added before the callback is registered, so the list starts
		// with the backlog and later events follow it.
		for (InternalAnalyticsEntry.IEvent event : InternalAnalyticsEntry.getEvents()) {
			onAnalyticEventReceived(event);
		}

		InternalAnalyticsEntry.addOnReceivedCallback(this, this::onAnalyticEventReceived);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (_showSummaryText != null) {
			_showSummaryText.setOnClickListener(null);
			_showSummaryText = null;
		}
		if (_copyInformationText != null) {
			_copyInformationText.setOnClickListener(null);
			_copyInformationText = null;
		}
		// Removes the callback with the same key that onCreate used.
		InternalAnalyticsEntry.removeOnReceivedCallback(this);
	}

	private void onClickBackButton(View view) {
		Analytics.event(AnalyticsEvent.click(view));
		finish();
	}

	private void onClickShowSummaryButton(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The empty click handler is enough, because an AlertDialog button dismisses the dialog on
		// its own.
		builder.setCancelable(true)
				.setMessage(AndroidApplication.getSummary())
				.setPositiveButton(R.string.locale_okay, (dialogInterface, i) -> {})
				.create().show();
	}

	private void onClickCopyInformationButton(View view) {
		StringBuilder sb = new StringBuilder();
		sb.append("=== Summary ===\n");
		sb.append(AndroidApplication.getSummary());
		sb.append("\n=== Events ===\n");

		for (InternalAnalyticsEntry.IEvent event : InternalAnalyticsEntry.getEvents()) {
			sb.append("date: ").append(event.getCreatedAt()).append("\n").append(event.getFullMessage()).append("\n\n");
		}
		ClipboardManager cbm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		// Without a clipboard service, nothing is copied and no toast appears.
		if (cbm != null) {
			ClipData clipData = ClipData.newPlainText("events", sb.toString());
			cbm.setPrimaryClip(clipData);
			Toast.makeText(this, "The entire log has been copied in clipboard", Toast.LENGTH_SHORT).show();
		}
	}

	private void onAnalyticEventReceived(final InternalAnalyticsEntry.IEvent event) {
		// Row creation is posted to the UI thread because events may be delivered off the main
		// thread. EventsLayout is looked up on each call, and every event appends one row.
		runOnUiThread(() -> {
			ViewGroup eventsLayout = findViewById(R.id.EventsLayout);
			final View view = LayoutInflater.from(DeveloperActivity.this).inflate(R.layout.analytic_event_element, null);
			// The row shows the display message, but a tap copies the full message to the
			// clipboard.
			view.setOnClickListener(clickedView -> {
				ClipboardManager cbm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				if (cbm != null) {
					ClipData clipData = ClipData.newPlainText("event", event.getFullMessage());
					cbm.setPrimaryClip(clipData);
					Toast.makeText(this, "The entry has been copied in clipboard", Toast.LENGTH_SHORT).show();
				}
			});
			eventsLayout.addView(view);
			TextView messageText = view.findViewById(R.id.MessageText);
			messageText.setTextColor(event.getColor());
			messageText.setText(event.getDisplayMessage());
			((TextView)view.findViewById(R.id.CreatedAtText)).setText(event.getCreatedAt().toString());
		});
	}
}
