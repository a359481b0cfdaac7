package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.telteno.mobile.sync.dialogs.OperatorActivityMenuDialog;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Logging to the device log and to the log file, switched by the flog marker at start and by
 * About's diagnostics button; About sends the log files and clears them.
 */
public class LoggingTest extends AppTestCase {

	private static final String TAG = "LoggingTest";

	/** The app as it starts with the flog marker in its external files folder. */
	public static class FlogMarkedApplication extends SyncApplication {
		@Override
		public void onCreate() {
			// The logger is static: the folder of an earlier test's app is forgotten, as a new
			// process has none.
			Logger.init(this);
			try {
				new File(getExternalFilesDir(null), "flog").createNewFile();
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			super.onCreate();
		}
	}

	@After
	public void stopFileLogging() {
		// The logger is static: the next test's app must not find it recording.
		Logger.setEnabled(false);
	}

	@Test
	public void withoutMarkerEntriesGoToTheDeviceLogOnly() {
		assertFalse(Logger.isEnabled());
		Logger.info(TAG, "not recorded");
		assertEquals("not recorded", ShadowLog.getLogsForTag(TAG).get(0).msg);
		new AppDriver().settle(100);
		for (File file : Logger.getLogFiles()) {
			assertFalse(text(file).contains("not recorded"));
		}
	}

	@Test
	@Config(application = FlogMarkedApplication.class)
	public void withMarkerEntriesGoToTheLogFileThatAboutSendsClearsAndRecordsAgain() {
		assertTrue(Logger.isEnabled());
		Logger.info(TAG, "recorded from the start");
		assertEquals("recorded from the start", ShadowLog.getLogsForTag(TAG).get(0).msg);
		AboutActivity about = openAboutFromSignInPage();
		waitFor("entry in the log file", () -> logText().contains("I/" + TAG + ": recorded from the start"));
		File log = Logger.getLogFile();

		// Stopping the recording offers to send the logs: a mail with every log file attached.
		tapLogButton(about);
		assertEquals(about.getString(R.string.RECORD_DIAGNOSTICS_STOPPED_LABEL_ANDROID), dialogText());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(Logger.isEnabled());
		assertFalse(about.logButton.isSelected());
		Intent chooser = driver.otherApps.get(driver.otherApps.size() - 1);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		List<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertTrue(attached.contains(Uri.fromFile(log)));

		// Back from the mail app, About offers to delete the logs it sent: kept.
		shadowOf(about).receiveResult(chooser, Activity.RESULT_OK, null);
		driver.pump();
		assertTrue(dialogText().contains(log.getName()));
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		Logger.info(TAG, "not recorded");
		driver.settle(100);
		assertFalse(text(log).contains("not recorded"));

		// The next tap lists the old logs for deletion, then offers a new recording.
		tapLogButton(about);
		assertTrue(dialogText().contains(log.getName()));
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(log.exists());
		assertEquals(about.getString(R.string.RECORD_DIAGNOSTICS_LABEL_ANDROID), dialogText());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Logger.isEnabled());
		assertTrue(about.logButton.isSelected());
		Logger.info(TAG, "recorded again");
		waitFor("entry in the new log file", () -> logText().contains("I/" + TAG + ": recorded again"));
	}

	private void tapLogButton(AboutActivity about) {
		about.logButton.performClick();
		driver.pump();
	}

	/** First start up to the sign-in page, whose menu opens About. */
	private AboutActivity openAboutFromSignInPage() {
		driver = new AppDriver().launch();
		driver.waitForActivity(DialogActivity.class);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		EulaActivity eula = driver.waitForActivity(EulaActivity.class);
		waitFor("EULA loaded", () -> eula.acceptButton.isEnabled());
		eula.acceptButton.performClick();
		OperatorActivity operator = driver.waitForActivity(OperatorActivity.class);
		operator.findViewById(R.id.operator_menu_button).performClick();
		driver.pump();
		for (Fragment fragment : operator.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof OperatorActivityMenuDialog) {
				ListView menu = fragment.getView().findViewById(R.id.operator_menu_list);
				menu.performItemClick(null, 1, 1);
			}
		}
		return driver.waitForActivity(AboutActivity.class);
	}

	/** The text of the log dialog on top. */
	private static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) dialog.findViewById(R.id.logRecordDialogText)).getText().toString();
	}

	private static String logText() {
		File log = Logger.getLogFile();
		return log == null ? "" : text(log);
	}

	private static String text(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
