package com.telteno.mobile.sync;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.AccountDetails;
import com.telteno.mobile.sync.dialogs.LogConfirmationDialog;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.StringUtils;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class AboutActivity extends FragmentActivity implements SyncListener {
	/**
	 * The full class name serves as a prefix, so the extra key and the dialog tag below cannot
	 * clash with keys from other classes.
	 */
	private static final String PACKAGE_PREFIX = AboutActivity.class.getName();
	
	public static final String LICENSES_TEXT_EXTRA = PACKAGE_PREFIX + "_LICENSES_TEXT";
	/**
	 * Used both to show the delete dialog and to find it again through the fragment manager in
	 * hideLogConfirmation, for example after the activity is recreated.
	 */
	public static final String LOG_CONFIRMATION_DLG_TAG = PACKAGE_PREFIX + "_LOG_CONFIRMATION_DLG";
	
	// Request code of the log sending chooser.
	private static final int SEND_LOGS_REQUEST_CODE = 48879;
	
	private TextView copyrightAboutText;
	private TextView copyrightText;
	
	private TextView privacyPolicyLink;
	private TextView eulaLink;
	private TextView licensesLink;
	private TextView loginInfoText;
	private View loginInfoTitleView;
	
	private TextView subscriptionExpirationText;
	
	private View customerIdTitleView;
	private TextView customerIdText;
	
	private View userIdTitleView;
	private TextView userIdText;
	
	private View licenseIdTitleView;
	private TextView licenseIdText;
	
	private View operatorIdTitleView;
	private TextView operatorIdText;
	
	/**
	 * Created in onCreate, refreshed in onStart only while logged in, and cancelled in onStop.
	 */
	private SyncTimer logPresenter;
	
	/**
	 * Its selected state reflects Logger.isLoggingEnabled() at the time onCreate runs.
	 */
	ImageButton logButton;
	
	/**
	 * The most recently shown delete dialog. It is null after recreation, and hideLogConfirmation
	 * then looks the dialog up by tag.
	 */
	LogConfirmationDialog logConfirmationDialog;
	
	/**
	 * Sends the log files by e-mail through a chooser, if there is a log.
	 */
	static void sendLogs(AboutActivity activity) {
		// Without a log file no chooser starts, so onActivityResult is never reached and no delete
		// prompt follows.
		if (Logger.getLogFile() != null) {
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			String subject = String.format("%s Android v.%s %s", activity.getString(R.string.PRODUCT_NAME),
					SyncApplication.getAppVersion(), new Date().toString());
			String supportAddress = activity.getString(R.string.TROUBLESHOOTING_EMAIL_ADDRESS);
			// A recipient is preset only when the resource is non-empty; otherwise the user enters
			// one in the mail app.
			if (supportAddress != null && !supportAddress.isEmpty()) {
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { supportAddress });
			}
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, subject);
			// ACTION_SEND_MULTIPLE expects an ArrayList of Uris in EXTRA_STREAM, so the array from
			// getLogUris is copied into one.
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(Logger.getLogUris())));
			intent.setType("text/plain");
			// Started for a result under SEND_LOGS_REQUEST_CODE so onActivityResult can tell this
			// return apart and offer log deletion.
			activity.startActivityForResult(Intent.createChooser(intent,
					activity.getString(R.string.SEND_LOGS_BUTTON_LABEL_ANDROID)), SEND_LOGS_REQUEST_CODE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// Privacy policy
		privacyPolicyLink = (TextView) findViewById(R.id.privacypolicylink);
		privacyPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());
		String linkUrl = getString(R.string.URL_PRIVACY_POLICY);
		String linkText = getString(R.string.PRIVACY_POLICY);
		// The HTML anchor becomes a tappable link only because LinkMovementMethod was set on the
		// view above.
		privacyPolicyLink.setText(Html.fromHtml("<a href='" + linkUrl + "'>" + linkText + "</a>"));
		
		// EULA
		eulaLink = (TextView) findViewById(R.id.eulalink);
		eulaLink.setMovementMethod(LinkMovementMethod.getInstance());
		String eulaUrl = getString(R.string.URL_EULA);
		String eulaText = getString(R.string.TERMS_AND_CONDITIONS_LABEL);
		eulaLink.setText(Html.fromHtml("<a href='" + eulaUrl + "'>" + eulaText + "</a>"));
		
		// Licenses
		licensesLink = (TextView) findViewById(R.id.view_licenses);
		findViewById(R.id.upButton).setOnClickListener(new UpButtonListener(this));
		
		licensesLink.setVisibility(View.VISIBLE);
		licensesLink.setMovementMethod(LinkMovementMethod.getInstance());
		licensesLink.setText(Html.fromHtml("<u>" + getString(R.string.LICENSES_LABEL) + "</u>"));
		licensesLink.setClickable(true);
		// The underline is just styling; the tap itself is handled by LicensesClickListener, not
		// by an anchor.
		licensesLink.setOnClickListener(new LicensesClickListener(this));
		
		copyrightText = (TextView) findViewById(R.id.copyrightTitle);
		copyrightAboutText = (TextView) findViewById(R.id.copyrightAbout);
		loginInfoTitleView = findViewById(R.id.loginInfoAboutTitle);
		loginInfoText = (TextView) findViewById(R.id.loginInfoAbout);

		subscriptionExpirationText = (TextView) findViewById(R.id.about_subscription_expiration_text);
		
		customerIdTitleView = findViewById(R.id.about_customer_id_title);
		customerIdText = (TextView) findViewById(R.id.about_customer_id_text);
		
		userIdTitleView = findViewById(R.id.about_user_id_title);
		userIdText = (TextView) findViewById(R.id.about_user_id_text);
		
		licenseIdTitleView = findViewById(R.id.about_license_id_title);
		licenseIdText = (TextView) findViewById(R.id.about_license_id_text);
		
		operatorIdTitleView = findViewById(R.id.about_operator_id_title);
		operatorIdText = (TextView) findViewById(R.id.about_operator_id_text);

		// hide the powered by logo if necessary.
		View poweredByLogo = findViewById(R.id.poweredByLogo);
		// INVISIBLE keeps the logo's space in the layout, so the surrounding views do not shift.
		if (!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO)) {
			poweredByLogo.setVisibility(View.INVISIBLE);
		}
		
		FsioSessionWrapper session = ((SyncApplication)this.getApplication()).getApiClient();
		logButton = (ImageButton)this.findViewById(R.id.about_log_button);
		logButton.setSelected(Logger.isLoggingEnabled());
		// The timer gets the API session and 0L, and addListener registers this activity as a
		// SyncListener so onAccountInfoUpdated can receive the account details.
		logPresenter = new SyncTimer(session, 0L);
		logPresenter.addListener(this);
	}
	
	@Override
	protected void onStop() {
		if (logPresenter != null) {
			// Stops pending work while the screen is hidden; onStart refreshes again when it
			// returns.
			logPresenter.cancel();
		}

		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Update the version information
		String versionText = SyncSettings.getVersionText(this);
		String currentYear = this.getString(R.string.ABOUT_COPYRIGHT_YEARS);
		
		if (this.getString(R.string.COPYRIGHT_TEXT_YEAR_PARAM).equals("")) {
			copyrightText.setVisibility(View.GONE);
		} else {
			copyrightText.setText(getString(R.string.COPYRIGHT_TEXT_YEAR_PARAM, currentYear));
		}
		
		copyrightAboutText.setText(getString(R.string.ABOUT_VIEW_VERSION_TITLE) + versionText);
		// The listener is attached again on every start, replacing the previous one.
		logButton.setOnClickListener(new AboutLogClickListener(this));
		if (SyncSettings.isLoggedIn()) {
			// Show login info
			String loginInfo = SyncSettings.getAccountEmail();
			// Every info row below follows the same rule: the title and the text are shown only
			// for a non-empty value and are otherwise GONE.
			if (loginInfo.length() > 0) {
				loginInfoTitleView.setVisibility(View.VISIBLE);
				loginInfoText.setVisibility(View.VISIBLE);
				loginInfoText.setText(loginInfo);
			} else {
				loginInfoTitleView.setVisibility(View.GONE);
				loginInfoText.setVisibility(View.GONE);
			}
			Date subscriptionEnd = SyncSettings.getSubscriptionEnd();
			String subscriptionType = SyncSettings.getSubscriptionType();
			if (subscriptionEnd != null) {
				// A timestamp of -1 makes isSubscriptionNagging return false, so a non-trial type
				// first shows the continuous text until onAccountInfoUpdated supplies a real
				// timestamp.
				this.showSubscriptionInfo(subscriptionEnd, -1, subscriptionType);
			}

			// The refresh runs after the stored values are shown, so the screen shows cached data
			// until fresher details arrive.
			logPresenter.refresh();
			
			// Show user ID if any
			String userId = SyncSettings.getUserId();
			if (userId.length() > 0) {
				userIdTitleView.setVisibility(View.VISIBLE);
				userIdText.setVisibility(View.VISIBLE);
				userIdText.setText(userId);
			} else {
				userIdTitleView.setVisibility(View.GONE);
				userIdText.setVisibility(View.GONE);
			}

			String customerId = SyncSettings.getCustomerId();
			if (customerId.length() > 0) {
				customerIdTitleView.setVisibility(View.VISIBLE);
				customerIdText.setVisibility(View.VISIBLE);
				customerIdText.setText(customerId);
			} else {
				customerIdTitleView.setVisibility(View.GONE);
				customerIdText.setVisibility(View.GONE);
			}
			
			// then the license ID.
			String licenseId = SyncSettings.getLicenseId();
			if (licenseId.length() > 0) {
				licenseIdTitleView.setVisibility(View.VISIBLE);
				licenseIdText.setVisibility(View.VISIBLE);
				licenseIdText.setText(licenseId);
			} else {
				licenseIdTitleView.setVisibility(View.GONE);
				licenseIdText.setVisibility(View.GONE);
			}
			
			// finally, add the operator Id.
			String operatorId = SyncSettings.getOperatorId();
			// A null operator ID falls back to the OPERATOR_ID resource; if that is empty too, the
			// row is hidden.
			if (operatorId == null) {
				operatorId = getResources().getString(R.string.OPERATOR_ID);
			}
			if (operatorId.length() > 0) {
				operatorIdTitleView.setVisibility(View.VISIBLE);
				operatorIdText.setVisibility(View.VISIBLE);
				operatorIdText.setText(operatorId);
			} else {
				operatorIdTitleView.setVisibility(View.GONE);
				operatorIdText.setVisibility(View.GONE);	
			}

			
		} else {
			// Logged out: only the rows listed here are set to GONE.
			loginInfoTitleView.setVisibility(View.GONE);
			loginInfoText.setVisibility(View.GONE);
			userIdTitleView.setVisibility(View.GONE);
			customerIdText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Picks the subscription text. A blank formatted date gives no text; a null type gives the
	 * valid-until default; "trial" gives the trial text; within the nagging gate the end date is
	 * shown; otherwise the continuous text without a date is shown. The login info title also
	 * heads this line.
	 */
	private void showSubscriptionInfo(Date endDate, long timestamp, String subscriptionType) {

		String subscriptionString = null;
		String formattedEndDate = DateFormat.getDateFormat(this.getApplicationContext()).format(endDate);
		if (StringUtils.isBlank(formattedEndDate)) {
			Logger.e("AboutActivity", "Could not interpret subscription exp date.");
		} else if (subscriptionType == null) {
			Logger.e("AboutActivity", "Subscription type is null.");
			subscriptionString = String.format(getString(R.string.SUBSCRIPTION_VALID_UNTIL), formattedEndDate); // Default.
		} else if (subscriptionType.equals("trial")) {
			subscriptionString = String.format(getString(R.string.TRIAL_VALID_UNTIL), formattedEndDate);
		} else if (this.isSubscriptionNagging(endDate.getTime(), timestamp)) {
			subscriptionString = String.format(getString(R.string.SUBSCRIPTION_VALID_UNTIL), formattedEndDate);
		} else {
			// The expiration is not within the nagging gate, so no expiration date is shown.
			subscriptionString = getString(R.string.CONTINUOUS_SUBSCRIPTION_VALID);
		}
		
		// The shared title is hidden only when the login text is already GONE, because the title
		// still heads that row.
		if (subscriptionString == null || subscriptionString.length() <= 0) {
			this.subscriptionExpirationText.setVisibility(View.GONE);
			if (View.GONE == this.loginInfoText.getVisibility()) {
				this.loginInfoTitleView.setVisibility(View.GONE);
			}
		} else {
			this.loginInfoTitleView.setVisibility(View.VISIBLE);
			this.subscriptionExpirationText.setVisibility(View.VISIBLE);
			this.subscriptionExpirationText.setText(subscriptionString);
		}
	}
	
	/**
	 * Example: with a gate of "30" and timestamp T, diff = T + 30 × 86,400,000 = T + 2,592,000,000
	 * ms, and the result is true when the end date is before that, so a subscription ending within
	 * 30 days counts, and so does one already expired. The product is computed as a long because
	 * nagDays comes first. A timestamp of -1, or a blank or non-numeric gate, returns false.
	 */
	private boolean isSubscriptionNagging(Long endDate, long timestamp) {
		if (timestamp > -1) {
			String nagDaysString =  getString(R.string.SUBSCRIPTION_NAGGING_DAY_GATE);
			if (!StringUtils.isBlank(nagDaysString)) {
				try {
					long nagDays = Long.parseLong(nagDaysString);
					long diff = timestamp + (nagDays * 24 * 3600 * 1000);
					if ( diff > endDate) {
						return true;
					}
				} catch (NumberFormatException e) {
					Logger.e("AboutActivity", "SUBSCRIPTION_NAGGING_DAY_GATE not a number: " + e.getMessage());
				}
			}
		} 
		
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any result code, including a cancelled chooser, leads to the delete prompt.
		if (SEND_LOGS_REQUEST_CODE == requestCode) {
			// Logs have been sent, offer to delete them.
			showLogConfirmation();
		}
	}

	@Override
	public final void onAccountInfoUpdated(AccountDetails accountdetails) {
		// Details without an end date leave the subscription line as onStart set it.
		final Date endDate = accountdetails.getSubscriptionEnd();
		if (endDate != null) {
			this.showSubscriptionInfo(endDate, accountdetails.getTimestamp(), accountdetails.getSubscriptionType());
		}
	}
	
	/**
	 * The user chose to send the logs recorded so far.
	 */
	final void onLogDialogAccepted() {
		// Deletion is offered only after the chooser returns, through onActivityResult.
		sendLogs(this);
	}

	/**
	 * The user chose not to send the logs; deleting them is offered instead.
	 */
	final void onLogDialogDeclined() {
		showLogConfirmation();
	}

	/**
	 * Displays confirmation dialog for log deletion.
	 */
	final void showLogConfirmation() {
		// Any earlier dialog is dismissed first, so at most one delete prompt is on screen.
		hideLogConfirmation();
		
		logConfirmationDialog = new LogConfirmationDialog();
		// The callback receives this activity so that the dialog's answer is routed back here.
		logConfirmationDialog.setListener(new AboutDialogCallback(this));
		
		Bundle arguments = new Bundle();
		arguments.putString(LogConfirmationDialog.TITLE_ARG, getString(R.string.DELETE_LOGS_TITLE_ANDROID));
		// The log file name is formatted into the body label.
		arguments.putString(LogConfirmationDialog.BODY_TEXT_ARG, String.format(getString(R.string.DELETE_LOGS_LABEL_ANDROID), Logger.getLogFileName()));
		arguments.putString(LogConfirmationDialog.POSITIVE_BUTTON_ARG, getString(R.string.YES));
		arguments.putString(LogConfirmationDialog.NEGATIVE_BUTTON_ARG, getString(R.string.NO));
		
		logConfirmationDialog.setArguments(arguments);
		logConfirmationDialog.show(getSupportFragmentManager(), LOG_CONFIRMATION_DLG_TAG);
	}
	
	final void hideLogConfirmation() {
		// The cached field is tried first; the tag lookup finds a dialog that the fragment manager
		// restored.
		if (logConfirmationDialog == null) {
			logConfirmationDialog = (LogConfirmationDialog) getSupportFragmentManager().findFragmentByTag(LOG_CONFIRMATION_DLG_TAG);
		}
		if (logConfirmationDialog != null) {
			logConfirmationDialog.dismiss();
		}
	}
}
