/*
 * Drives the app from its launcher against the stub server and checks which screens open and in
 * what order, what ends up in SyncSettings and which texts the dialogs and the retry screen show.
 * The driver, server, account and userName fields, and helpers such as signIn, submitLogin,
 * waitFor and clickDialogButton, come from AppTestCase and are shared by each test's steps. Tests
 * that stop the server start a new one in a finally block, and tests that change server settings
 * set them back to null there, so a failed assertion does not leave the change behind. The preset
 * field lets a test create a user's devices and folders before the sign-in flow asks for a user
 * name.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.telteno.mobile.sync.cloudconfiguration.CloudConfigurationDownloadActivity;
import com.telteno.mobile.sync.util.CloudConfiguration;
import com.telteno.mobile.sync.util.SyncSettings;
import com.telteno.mobile.sync.versioncheck.VersionCheckActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.ContentAccount;
import stubserver.StubServer;

/**
 * Start-up and sign-in, run from the launcher as a user would.
 */
public class StartupTest extends AppTestCase {

	/**
	 * One hour in milliseconds: 3600 * 1000 = 3,600,000. It is used to push the stored
	 * configuration time back six hours and to check that the new time falls within the last hour.
	 */
	private static final long HOUR = 3600 * 1000L;

	/** The next new user's name, when the test has set up that user's files first. */
	private String preset;

	/** Lets the app's background tasks end, so that none finishes into the next test's app. */
	@Test
	public void firstStartSignsInAndSecondStartGoesStraightToMain() {
		// signIn runs the whole first start from the launcher and returns once MainActivity is up,
		// so everything the flow stores can be checked right after it.
		signIn();
		assertTrue(SyncSettings.isEulaAccepted());
		assertTrue(SyncSettings.isTrackingEnabled());
		assertTrue(SyncSettings.getCloudConfigUpdateTime() > 0);
		assertFalse(server.issuedTickets().isEmpty());
		assertEquals("My phone", SyncSettings.getDeviceName());
		assertEquals(2, account.devices().size());
		// Each step returns to the routing screen, which picks the next one.
		assertEquals(Arrays.asList(StartupActivity.class, CloudConfigurationDownloadActivity.class,
				StartupActivity.class, DialogActivity.class, StartupActivity.class, EulaActivity.class,
				StartupActivity.class, VersionCheckActivity.class, StartupActivity.class, IdPQueryActivity.class,
				OperatorLoginActivity.class, OperatorActivity.class, CloudConfigurationDownloadActivity.class,
				StartupActivity.class, AutoBackupWizardActivity.class, StartupActivity.class, MainActivity.class),
				screens(driver.history));

		// A new driver starts with an empty history, so the list below holds only the second
		// start. With the stored settings, the routing screen goes straight to MainActivity.
		AppDriver again = new AppDriver().launch();
		again.waitForActivity(MainActivity.class);
		assertEquals(Arrays.asList(StartupActivity.class, MainActivity.class), screens(again.history));
	}

	@Test
	public void serverDownAtFirstStartShowsErrorsAndRetryGoesOn() {
		// The cloud configuration can't be fetched: its error, and Retry fetches it.
		server.stop();
		// The restart in finally also runs when the wait or the assertion fails, so later tests
		// still get a server.
		try {
			driver = new AppDriver().launch();
			waitFor("configuration error", () -> dialogMessage() != null);
			assertEquals(string(R.string.ERROR_INTERNET_CONNECTION_REQUIRED_IN_FIRST_USE), dialogMessage());
		} finally {
			// StubServer.start returns a new server, and the field is replaced so that later steps
			// and the base class use the running one.
			server = StubServer.start();
		}
		// The positive button is Retry. With the server back, the download succeeds and routing
		// moves on to the opt-in dialog.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		driver.waitForActivity(DialogActivity.class);
		assertTrue(SyncSettings.getCloudConfigUpdateTime() > 0);

		// The EULA can't be loaded: its error state, and Retry loads it.
		server.stop();
		// Declared outside the try so that the clicks after the server restart can use it. Because
		// it is assigned only once, the lambdas may still capture it.
		EulaActivity eula;
		try {
			// Accepting the opt-in while the server is down opens the EULA screen, whose load
			// fails. Its accept button is then enabled again, now as Try again.
			clickDialogButton(AlertDialog.BUTTON_POSITIVE);
			eula = driver.waitForActivity(EulaActivity.class);
			waitFor("EULA error", () -> eula.acceptButton.isEnabled());
			assertEquals(string(R.string.EULA_UNAVAILABLE), eula.progressText.getText().toString());
			assertEquals(string(R.string.ACTION_EULA_TRY_AGAIN_TITLE), eula.acceptButton.getText().toString());
		} finally {
			server = StubServer.start();
		}
		eula.acceptButton.performClick();
		// The tap disables the button at once while the EULA loads, and it is enabled again once
		// loading ends.
		assertFalse(eula.acceptButton.isEnabled());
		waitFor("EULA loaded", () -> eula.acceptButton.isEnabled());
		assertEquals(string(R.string.ACTION_ACCEPT_EULA_TITLE), eula.acceptButton.getText().toString());
		eula.acceptButton.performClick();
		driver.waitForActivity(OperatorActivity.class);
		assertTrue(SyncSettings.isEulaAccepted());
	}

	@Test
	public void withoutConnectionTheRetryScreenWaitsForOne() {
		ConnectivityManager connectivity = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network at start is kept so it can be brought back later as the mobile
		// connection.
		NetworkInfo mobile = connectivity.getActiveNetworkInfo();
		driver = new AppDriver().launch();
		driver.waitForActivity(DialogActivity.class);
		// With no active network, the sign-in step that follows the opt-in fails on the connection
		// check and opens the retry screen.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertRetryScreen(R.string.ERROR_LOGIN_FAILED_TITLE, R.string.NEED_CONNECTION);

		// A mobile connection comes while only Wi-Fi may be used: the screen offers mobile data.
		SyncSettings.setWifiOnly(true);
		shadowOf(connectivity).setActiveNetworkInfo(mobile);
		// The retry screen learns of the new network only from this broadcast. pump runs the
		// main-looper work that the broadcast causes.
		AppDriver.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		driver.pump();
		RetryActivity retry = driver.current(RetryActivity.class);
		assertEquals(string(R.string.CONNECTION_BLOCKED_MOBILE_DATA), text(retry, R.id.retry_title));
		// Same 1.5 s wait as in tapRetry, so the first button reacts to the tap.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		// On the mobile-data message, the first button turns wifi-only off, which the next
		// assertion checks.
		retry.findViewById(R.id.retry_first_button).performClick();
		assertFalse(SyncSettings.isWifiOnly());
		tapRetry();
		driver.waitForActivity(EulaActivity.class);
	}

	@Test
	public void logoutReturnsToSignIn() {
		tapDrawer(signIn(), R.string.SIDEBAR_SETTINGS_TITLE);
		SettingsActivity settings = driver.waitForActivity(SettingsActivity.class);
		// The history size before logout marks where the logout's screens begin, so the check
		// below looks only at what follows the tap.
		int before = driver.history.size();
		settings.findViewById(R.id.settingsLogout).performClick();
		ContentAccount first = account;
		// Taken before the second user signs in. The last assertion compares it with the first
		// account's requests afterwards.
		List<String> firstRequests = first.requests();
		driver.waitForActivity(OperatorActivity.class);
		assertTrue(screens(driver.history.subList(before, driver.history.size())).contains(StartupActivity.class));
		// Logout leaves the token and the user id as empty strings, not null.
		assertEquals("", SyncSettings.getOneIdToken(null));
		assertEquals("", SyncSettings.getUserId());

		// Another user signs in: the wizard again, and only that user's account is asked from now on.
		userName = newUserName();
		account = server.account(userName);
		submitLogin(userName);
		AutoBackupWizardActivity wizard = driver.waitForActivity(AutoBackupWizardActivity.class);
		((EditText) wizard.findViewById(R.id.autoBackupWizardDeviceNameField)).setText("My phone");
		wizard.findViewById(R.id.autoBackupWizardContinueButton).performClick();
		driver.waitForActivity(MainActivity.class);
		waitFor("initial journal", () -> SyncSettings.isInitialJournalDone());
		assertEquals(2, account.devices().size());
		assertEquals(firstRequests, first.requests());
	}

	@Test
	public void failedLoginsShowTheirErrorOnTheRetryScreen() {
		// The sign-in page redirects with an error code: its message, then the caller's error.
		toLoginPage();
		submitLogin("");
		waitFor("error dialog", () -> dialogMessage() != null);
		assertEquals(string(R.string.ERROR_OAUTH_LOGIN_1), dialogMessage());
		// The neutral button dismisses the sign-in page's error and passes the failure on to the
		// retry screen.
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertRetryScreen(R.string.ERROR_LOGIN_FAILED_TITLE, R.string.ERROR_BAD_SERVER_RESPONSE);
		tapRetry();
		submitLogin(newUserName());
		driver.waitForActivity(AutoBackupWizardActivity.class);

		// Another user signs in on this installation: refused, and the first one logged out.
		SyncSettings.clearTokens();
		driver = new AppDriver().launch();
		submitLogin(newUserName());
		assertRetryScreen(R.string.ERROR_LOGIN_FAILED_TITLE, R.string.ERROR_AUTHENTICATION_FAILED);
		assertEquals("", SyncSettings.getUserId());
	}

	@Test
	public void revokedTokenFailsTheNextRequestWithLoginError() {
		signIn();
		server.revokeOneIdToken(SyncSettings.getOneIdToken(null));
		// The token's refresh date (ten minutes after sign-in) has come.
		SyncSettings.setTokenRefreshDate(new Date(System.currentTimeMillis() - 1));
		driver.launch();
		assertRetryScreen(R.string.ERROR_LOGIN_FAILED_TITLE, R.string.ERROR_AUTHENTICATION_FAILED);
	}

	@Test
	public void versionCheckOffersTheUpgrade() {
		// "999.0" lies above the app's version, so every check finds an upgrade. The finally block
		// sets it back to null for later tests.
		server.setLatestAppVersion("999.0");
		try {
			// First start: the check finds an upgrade, sign-in goes on and the prompt follows.
			toLoginPage();
			driver.waitForActivity(OperatorActivity.class);
			// Moves the main looper's clock five seconds, so that work posted with a delay of up
			// to five seconds runs before the prompt is awaited.
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
			waitFor("upgrade prompt", () -> string(R.string.UPGRADE_AVAILABLE_LABEL).equals(dialogMessage()));
			clickDialogButton(AlertDialog.BUTTON_POSITIVE);
			// driver.otherApps records the intents that left the app. The upgrade button's intent
			// is the last one, a store link for this package.
			assertEquals("market://details?id=" + AppDriver.app().getPackageName(),
					driver.otherApps.get(driver.otherApps.size() - 1).getDataString());

			// Before the next screen the check runs again, and declining goes on to it.
			submitLogin(userName);
			waitFor("upgrade prompt", () -> string(R.string.UPGRADE_AVAILABLE_LABEL).equals(dialogMessage()));
			clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
			driver.waitForActivity(AutoBackupWizardActivity.class);
		} finally {
			server.setLatestAppVersion(null);
		}
	}

	@Test
	public void cloudConfigurationIsFetchedAgainEverySixHours() throws Exception {
		signIn();
		// The only change is that in-app purchase is turned off for all categories, which
		// isInAppPurchaseEnabled then reports as FALSE.
		String changed = "{\"common\":{\"all_categories\":{\"features\":{\"in_app_purchase\":{\"enabled\":false}}}}}";
		server.setCloudConfiguration(changed);
		try {
			// Six hours pass since the last download.
			SyncSettings.setCloudConfigUpdateTime(System.currentTimeMillis() - 6 * HOUR - 1);
			ShadowLooper.idleMainLooper(6, TimeUnit.HOURS);
			waitFor("new configuration", () -> Boolean.FALSE.equals(
					CloudConfiguration.isInAppPurchaseEnabled(SyncSettings.getAccountCategory())));
			assertTrue(SyncSettings.getCloudConfigUpdateTime() > System.currentTimeMillis() - HOUR);
		} finally {
			server.setCloudConfiguration(null);
		}
	}

	@Test
	public void uncaughtExceptionIsWrittenToTheCrashLog() throws Exception {
		driver = new AppDriver().launch();
		// The exception is uncaught on a plain thread, so it reaches the thread's default
		// uncaught-exception handler. join waits until that handler has finished on the thread
		// before the log is read.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("crash for the log");
		});
		thread.start();
		thread.join();
		File log = new File(AppDriver.app().getExternalFilesDir(null), "MobileCANCrash.log");
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("crash for the log"));
	}

	@Test
	public void backendErrorCodeIsShownAsItsText() {
		// Calls super directly for a fresh name. signIn's later call to newUserName then returns
		// this same name, so the Laptop device and its Docs folder already exist when the user
		// signs in.
		preset = super.newUserName();
		server.account(preset).addDevice("Laptop", "pc", "windows");
		server.account(preset).addFolder("/devices/Laptop/Docs");
		MainActivity main = signIn();
		tapDrawer(main, R.string.SIDEBAR_SOURCES_TITLE);
		GridView grid = main.findViewById(R.id.grid);
		waitFor("devices", () -> grid.getChildCount() > 0);
		tapText(grid, "Laptop");
		waitFor("Laptop's folder", () -> "/me/files/devices/Laptop".equals(main.getCurrentPath()));
		// Creating a folder that is there already: the service refuses it with code 111.
		main.findViewById(R.id.mainAddButton).performClick();
		driver.pump();
		tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), string(R.string.ACTION_ADD_FOLDER_TITLE_ANDROID));
		driver.pump();
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.createContainerName)).setText("Docs");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The service's refusal opens a DialogActivity. Its body view may not exist yet, so the
		// test waits for it before reading the text.
		driver.waitForActivity(DialogActivity.class);
		waitFor("error dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.errorDialogBodyText) != null);
		assertEquals(string(R.string.ERROR_ALREADY_EXISTS),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.errorDialogBodyText)).getText().toString());
	}

	/** A new user from the launcher to the sign-in page: opt-in and EULA accepted. */
	private void toLoginPage() {
		// userName is set here because later steps such as submitLogin(userName) reuse it. The
		// method returns right after the accept tap, and each caller waits for the screen it
		// expects.
		userName = newUserName();
		driver = new AppDriver().launch();
		driver.waitForActivity(DialogActivity.class);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		EulaActivity eula = driver.waitForActivity(EulaActivity.class);
		waitFor("EULA loaded", () -> eula.acceptButton.isEnabled());
		eula.acceptButton.performClick();
	}

	@Override
	protected String newUserName() {
		// A preset name is handed out once and then cleared, so any call after it gives a fresh
		// name.
		String name = preset != null ? preset : super.newUserName();
		preset = null;
		return name;
	}

	private void tapDrawer(MainActivity main, int title) {
		// The drawer is an expandable list, so the group index is turned into a packed position
		// and then into the flat position that performItemClick takes. The title id is passed as
		// the item id.
		int group = main.sidebarAdapter.indexOfId(title);
		main.drawerList.performItemClick(null,
				main.drawerList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), title);
		driver.pump();
	}

	/** Taps the view that shows the text, or the item of the grid or list it is in. */
	private static boolean tapText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			View item = view;
			// Walks up to the item view that is a direct child of an AdapterView, if there is one.
			// Such items are clicked through the AdapterView, so its listener gets the position.
			while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
				item = (View) item.getParent();
			}
			if (item.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) item.getParent();
				int position = list.getPositionForView(item);
				list.performItemClick(item, position, list.getItemIdAtPosition(position));
			} else {
				view.performClick();
			}
			// The search is depth-first and stops at the first view whose text matches exactly, so
			// only that one is tapped.
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tapText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private void assertRetryScreen(int title, int description) {
		RetryActivity retry = driver.waitForActivity(RetryActivity.class);
		assertEquals(string(title), text(retry, R.id.retry_title));
		assertEquals(string(description), text(retry, R.id.retry_description));
	}

	/** Taps Retry once the retry screen's buttons are live. */
	private void tapRetry() {
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		driver.current(RetryActivity.class).findViewById(R.id.retry_first_button).performClick();
		// pump runs the work that the Retry tap posted.
		driver.pump();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String string(int id) {
		return AppDriver.app().getString(id);
	}

	/**
	 * The history becomes a list of classes, so it can be compared with expected screen lists
	 * using equals.
	 */
	private static List<Class<?>> screens(List<Activity> activities) {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Activity activity : activities) {
			classes.add(activity.getClass());
		}
		return classes;
	}
}
