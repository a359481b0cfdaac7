/*
 * Launches the app, waits for the tracking question shown by DialogActivity, and compares its
 * title, message and negative button with the app's strings. It then answers No and checks the
 * results: the activity finishes, the EULA comes next, and the settings record the question as
 * answered with tracking off.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.telteno.mobile.sync.util.SyncSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * DialogActivity hosts a SyncDialog fragment, which builds its dialog and hands the answer to
 * its listener.
 */
public class DialogActivityTest extends AppTestCase {

	@Test
	public void optInQuestionIsBuiltBySyncDialogAndItsAnswerStored() {
		driver = new AppDriver().launch();
		DialogActivity activity = driver.waitForActivity(DialogActivity.class);
		waitFor("dialog", () -> dialogMessage() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.APP_TRACKING_TITLE_ANDROID), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.APP_TRACKING_DESCRIPTION), dialogMessage());
		assertEquals(activity.getString(R.string.NO), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		// The answer No both marks the question as done and leaves tracking disabled.
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		driver.waitForActivity(EulaActivity.class);
		assertTrue(activity.isFinishing());
		assertTrue(SyncSettings.isTrackingOptInDone());
		assertFalse(SyncSettings.isTrackingEnabled());
	}
}
