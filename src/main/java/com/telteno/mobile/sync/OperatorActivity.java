/*
 * Hosts a WebView that shows the operator login page given in the OPERATOR_URI extra and returns
 * the outcome to the calling activity. OperatorWebViewClient reports back through the
 * OperatorCallback methods. A received token finishes with RESULT_OK and the token extra. A
 * finished authentication sets RESULT_FIRST_USER and reloads the page, or finishes when there is
 * no URI. The menu key opens OperatorActivityMenuDialog.
 */
package com.telteno.mobile.sync;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.telteno.mobile.analytics.AnalyticsEvent;
import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.sync.dialogs.OperatorActivityMenuDialog;
import com.telteno.mobile.sync.util.Logger;

public class OperatorActivity extends FragmentActivity implements OperatorCallback {

	private WebView webView;
	private String operatorUri;
	/**
	 * Replaced on each page reload, so onDestroy dismisses the dialogs of the client in use at
	 * that time.
	 */
	private JsDialogChromeClient chromeClient;
    private ImageButton menuButton;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.operator);

		webView = (WebView) findViewById(R.id.operator_webview);

		webView.setScrollContainer(true);
		webView.setDrawingCacheEnabled(true);

        menuButton = (ImageButton) findViewById(R.id.operator_menu_button);
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(new OperatorMenuClickListener(this));

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Scripts may open windows, while form data and passwords are not stored by the WebView.
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);

		webView.setWebViewClient(new OperatorWebViewClient(this, this));
		chromeClient = new JsDialogChromeClient(this);
		webView.setWebChromeClient(chromeClient);

		// Stored web data is cleared before the first load.
		OperatorWebViewClient.clearWebViewData(this);
		operatorUri = getIntent().getStringExtra(
		        "com.telteno.mobile.sync.OperatorActivity.OPERATOR_URI");
		if (operatorUri != null) {
			Logger.info("OperatorActivity", "Displaying URI: " + Logger.sanitize(operatorUri));
			webView.loadUrl(operatorUri);
		} else {
			Logger.info("OperatorActivity", "No URI to display.");
		}

		AnalyticsWrapper.trackEvent(AnalyticsEvent.LOGIN_PAGE_DISPLAYED);
	}

	@Override
	public final void onTokenReceived(String oneIdToken) {
		Intent intent = new Intent();
		intent.putExtra("com.telteno.mobile.backend.sync.OperatorLoginActivity.ONEID_TOKEN",
		        oneIdToken);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public final void onAuthFinished() {
		// The result is set before reloading, so if the activity later finishes normally the
		// caller gets RESULT_FIRST_USER.
		setResult(RESULT_FIRST_USER);
		if (operatorUri != null) {
			Logger.info("OperatorActivity", "Re-displaying URI: " + Logger.sanitize(operatorUri));
			webView.setVisibility(View.VISIBLE);
			reloadPage();
		} else {
			Logger.info("OperatorActivity", "No URI to display.");
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		chromeClient.dismissDialogs();

		// Destroyed without finishing, for example by the system: the WebView is torn down and the
		// caller sees RESULT_CANCELED.
		if (!isFinishing()) {
			// Activity was terminated.
			webView.destroy();
			setResult(RESULT_CANCELED);
			finish();
		}
	}


	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		boolean processed = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
			   OperatorActivityMenuDialog.show(this);
			   processed = true;
			   break;

			default:
			    // Other keys keep their default handling.
			    processed = super.onKeyUp(keyCode, event);
		}

		return processed;
	}

	public final void reloadPage() {
		// Does nothing before onCreate has set the view, or when no URI was given.
		if (webView == null || operatorUri == null)
			return;

		webView.clearView();
		// Fresh clients are installed before the URI is loaded again, so the reloaded page starts
		// with new client state.
		webView.setWebViewClient(new OperatorWebViewClient(this, this));
		chromeClient = new JsDialogChromeClient(this);
		webView.setWebChromeClient(chromeClient);
		webView.loadUrl(operatorUri);
	}
}
