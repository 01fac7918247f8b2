/*
 * Shows a web page in a full-screen WebView. Only an ACTION_VIEW intent that carries a data URI is
 * accepted. A missing intent, any other action or a missing URI is reported as an analytics event
 * and the activity finishes. Otherwise the URI is loaded with JavaScript on and zoom off.
 */
package net.pelrolor.apklauncher;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Objects;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.AnalyticsEvent;

public class WebViewActivity extends AppCompatActivity
{
	public static final String TAG = WebViewActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		EdgeToEdge.enable(this);
		setContentView(R.layout.webview_activity);

		// Pads the root by the system-bar insets so edge-to-edge content stays clear of the bars.
		ViewCompat.setOnApplyWindowInsetsListener(
				findViewById(R.id.main),
				(v, insets) ->
				{
					Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
					v.setPadding(
							systemBars.left,
							systemBars.top,
							systemBars.right,
							systemBars.bottom
					);

					return insets;
				}
		);

		Intent intent = getIntent();
		if(intent == null)
		{
			Analytics.event(
					AnalyticsEvent.nullReference(
							this,
							"onCreate",
							"intent"
					)
			);

			finish();
			return;
		}

		String action = intent.getAction();
		// Objects.equals handles a null action, which counts as unsupported.
		if(!Objects.equals(action, Intent.ACTION_VIEW))
		{
			Analytics.event(
					new AnalyticsEvent("unsupportedAction")
							.add("context", this)
							.add("method", "onCreate")
							.add("actual", action)
							.add("expected", Intent.ACTION_VIEW)
			);

			finish();
			return;
		}

		Uri uri = intent.getData();
		if(uri == null)
		{
			Analytics.event(
					AnalyticsEvent.nullReference(
							this,
							"onCreate",
							"uri"
					)
			);

			finish();
			return;
		}

		WebView webView = findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		// JavaScript is enabled for the loaded page, while pinch zoom and on-screen zoom controls
		// are both turned off.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);

		webView.loadUrl(uri.toString());
	}
}
