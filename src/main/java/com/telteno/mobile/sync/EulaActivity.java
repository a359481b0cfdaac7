/*
 * Shows the licence agreement page in a WebView, together with a clickable privacy-policy link.
 * The accept button stays disabled and a loading text shows while the page loads. The static
 * helpers and showLoadingState switch the button between accept and retry listeners. EulaWebClient
 * and the listeners get this activity so they can drive these states.
 */
package com.telteno.mobile.sync;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteno.mobile.sync.util.Logger;

import java.util.concurrent.ExecutionException;

public class EulaActivity extends Activity {

	WebView webView;
	Button acceptButton;
	LinearLayout progressLayout;
	TextView progressText;
	ProgressBar progressBar;
	String eulaUrl;
	boolean accepted;
	
	private View poweredByLogo;

	/** Shows that the EULA could not be loaded and lets the user try again. */
	static void showUnavailableState(EulaActivity activity) {
		activity.progressBar.setVisibility(View.GONE);
		activity.progressText.setText(R.string.EULA_UNAVAILABLE);
		activity.acceptButton.setText(R.string.ACTION_EULA_TRY_AGAIN_TITLE);
		activity.acceptButton.setEnabled(true);
		// The retry listener replaces the accept listener, so the same button means try again
		// until showLoadingState restores the accept listener.
		activity.acceptButton.setOnClickListener(new EulaRetryListener(activity));
	}

	/** Reloads the current page of the EULA view. */
	static void reloadEula(EulaActivity activity) {
		// The URL is read before the blank page replaces it, then loaded again.
		String url = activity.webView.getUrl();
		activity.webView.loadUrl("about:blank");
		activity.webView.loadUrl(url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.info("EulaActivity", "onCreate");
		
		setContentView(R.layout.eula);
		
		TextView textview = (TextView) this.findViewById(R.id.privacypolicytext);
		// LinkMovementMethod is what makes the anchor built below respond to taps.
		textview.setMovementMethod(LinkMovementMethod.getInstance());
		String t = "<a href='" + this.getString(R.string.URL_PRIVACY_POLICY) + "'>" + 
		this.getString(R.string.READ_PRIVACY_POLICY)  + "</a>";
		
		textview.setText(Html.fromHtml(t));
		progressLayout = (LinearLayout) this.findViewById(R.id.progresslayout);
		
		eulaUrl = this.getString(R.string.URL_EULA);
		Logger.info("EulaActivity", "url: " + eulaUrl);
		
		acceptButton = (Button) this.findViewById(R.id.Accept_button);		
		poweredByLogo = findViewById(R.id.poweredByLogo);
		progressBar = (ProgressBar) this.findViewById(R.id.progress);
		progressText = (TextView) this.findViewById(R.id.progresstext);		
		webView = (WebView) this.findViewById(R.id.eula_webview);
		webView.setWebViewClient(new EulaWebClient(this));		

		// Keep the accept button disabled until the EULA has been loaded.
		showLoadingState();
		webView.loadUrl(eulaUrl);
		
		// Landscape passes true, which hides the logo.
		setPoweredByLogoVisible(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}
	
	private void setPoweredByLogoVisible(boolean visible) {
		poweredByLogo.setVisibility(View.GONE);
		// The logo is shown only when the argument is false and the resource flag is true, so in
		// practice only outside landscape.
		if (!visible && getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO)) {
			poweredByLogo.setVisibility(View.VISIBLE);
		}
	}
	
	/** Stores the acceptance and continues the startup, as the accept button of the EULA. */
	final void acceptEula() {
		// Calls the commit listener directly, as if the accept button had been clicked.
		new EulaAcceptCommitListener(this).onClick(acceptButton);
	}

	final void showLoadingState() {
		
		progressBar.setVisibility(View.VISIBLE);
		progressText.setText(R.string.LOADING);
		
		acceptButton.setText(R.string.ACTION_ACCEPT_EULA_TITLE);
		acceptButton.setEnabled(false);
		acceptButton.setOnClickListener(new EulaAcceptListener(this));
	}


	final boolean checkEulaAvailable() {

		EulaConnectionCheckTask task = new EulaConnectionCheckTask(EulaActivity.this);
		// The calling thread waits on get for the task's result, and false is returned if the wait
		// is interrupted or the task throws.
		task.execute(eulaUrl);

		try {
			return task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return false;
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repeats the onCreate check so the logo follows each rotation.
        setPoweredByLogoVisible(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }
}
