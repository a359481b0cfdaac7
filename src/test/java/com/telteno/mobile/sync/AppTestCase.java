package com.telteno.mobile.sync;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.EditText;

import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.contentstreams.ContentStreamsFragment;
import com.telteno.mobile.sync.contentstreams.StreamGridView;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ContentAccount;
import stubserver.StubServer;

/**
 * Base of the tests that run the program from its start against the stub server: the app is
 * created from the manifest by Robolectric, the launcher activity is started and the user's
 * taps are made on the screens the app shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSyncStatusResolver.class, ShadowAnimationEndLayout.class })
public abstract class AppTestCase {

	private static final AtomicInteger users = new AtomicInteger();

	protected static StubServer server;
	protected AppDriver driver;
	/** The signed-in user's server-side state, after {@link #signIn()}. */
	protected ContentAccount account;
	protected String userName;

	@BeforeClass
	public static void startServer() {
		server = StubServer.start();
	}

	/**
	 * Each test is a new process: the app's static windows of the home streams, which would still
	 * read the last test's closed database, and a stream added from a search are dropped, and the
	 * backup is neither running nor paused.
	 */
	@Before
	public void newProcess() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(StreamGridView.class, "adapterCache")).clear();
		ContentStreamsFragment.sources.clear();
		for (String flag : new String[] { "running", "paused", "quotaExceeded" }) {
			ReflectionHelpers.setStaticField(BackupService.class, flag, false);
		}
	}

	/** The app's background tasks end within the test that started them, as its process would. */
	@After
	public void letBackgroundTasksEnd() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		if (driver != null) {
			driver.waitFor("background tasks", () -> tasks.getActiveCount() == 0 && tasks.getCompletedTaskCount() == tasks.getTaskCount());
		}
		// An ending process gives its file watches back, and its crash handler and its recording of
		// a log file go with it.
		ReflectionHelpers.callInstanceMethod(AppDriver.app(), "unregisterBackupFolderObservers");
		com.telteno.mobile.sync.util.Logger.setEnabled(false);
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** A user name of its own for each test, so tests don't see each other's files. */
	protected String newUserName() {
		return getClass().getSimpleName().toLowerCase() + users.incrementAndGet();
	}

	/**
	 * First start as a new user taps through it: tracking opt-in, EULA, sign-in page, backup
	 * wizard, up to the main screen.
	 */
	protected MainActivity signIn() {
		userName = newUserName();
		account = server.account(userName);
		driver = new AppDriver().launch();
		passFirstStart();
		MainActivity main = driver.waitForActivity(MainActivity.class);
		waitFor("initial journal", () -> com.telteno.mobile.sync.util.SyncSettings.isInitialJournalDone());
		return main;
	}

	/**
	 * The taps of a first start, from the tracking opt-in to the backup wizard's continue button,
	 * as {@link #userName}, ticking the wizard's check boxes of the given ids.
	 */
	protected void passFirstStart(int... wizardBoxes) {
		driver.waitForActivity(DialogActivity.class);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		EulaActivity eula = driver.waitForActivity(EulaActivity.class);
		waitFor("EULA loaded", () -> eula.acceptButton.isEnabled());
		eula.acceptButton.performClick();
		submitLogin(userName);
		AutoBackupWizardActivity wizard = driver.waitForActivity(AutoBackupWizardActivity.class);
		for (int box : wizardBoxes) {
			wizard.findViewById(box).performClick();
		}
		((EditText) wizard.findViewById(R.id.autoBackupWizardDeviceNameField)).setText("My phone");
		wizard.findViewById(R.id.autoBackupWizardContinueButton).performClick();
	}

	/** Fills the sign-in page's form with the user name and sends it. */
	protected void submitLogin(String user) {
		OperatorActivity operator = driver.waitForActivity(OperatorActivity.class);
		WebView web = operator.findViewById(R.id.operator_webview);
		waitFor("login page", () -> web.getUrl() != null);
		web.loadUrl(web.getUrl() + "&user=" + user);
	}

	/** Taps a button of the alert dialog on top. */
	protected void clickDialogButton(int which) {
		waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog.getButton(which));
		dialog.getButton(which).performClick();
		driver.pump();
	}

	/** The message of the alert dialog on top, or null. */
	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	protected void waitFor(String what, Callable<Boolean> condition) {
		driver.waitFor(what, condition);
	}
}
