package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.Date;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings the screens write are read back by their readers from the stored preferences, as
 * a new start of the app reads them.
 */
public class SettingsStoreTest extends AppTestCase {

	@Test
	public void settingsWrittenAtSignInAreReadAfterANewLoad() {
		signIn();
		AutoBackupWizardActivity wizard = null;
		for (android.app.Activity activity : driver.history) {
			if (activity instanceof AutoBackupWizardActivity) {
				wizard = (AutoBackupWizardActivity) activity;
			}
		}
		boolean photos = wizard.photosCheckBox.isChecked();
		boolean contacts = wizard.contactsCheckBox.isChecked();
		String token = SyncSettings.getOneIdToken(null);
		assertTrue(token.length() > 0);

		reloadSettings();
		assertEquals(token, SyncSettings.getOneIdToken(null));
		assertTrue(SyncSettings.getTokenRefreshDate().after(new Date()));
		assertEquals(account.userId(), SyncSettings.getUserId());
		assertTrue(SyncSettings.isEulaAccepted());
		assertTrue(SyncSettings.isTrackingEnabled());
		assertEquals("My phone", SyncSettings.getDeviceName());
		assertEquals(photos, SyncSettings.isBackupEnabled(ContentType.MEDIA_IMAGE));
		assertEquals(contacts, SyncSettings.isBackupEnabled(ContentType.CONTACTS));
		assertTrue(SyncSettings.isBackupConfigured());
		assertTrue(SyncSettings.isInitialJournalDone());
		assertTrue(SyncSettings.getCloudConfigUpdateTime() > 0);

		// A returning user goes straight to the main screen.
		AppDriver again = new AppDriver().launch();
		again.waitForActivity(MainActivity.class);
		assertFalse(again.history.stream().anyMatch(a -> a instanceof EulaActivity || a instanceof OperatorActivity));
	}

	/**
	 * Writes what is pending to disk, as Android does when the app goes to the background, and
	 * drops the preferences held in memory, so that they are loaded from the file again.
	 */
	private static void reloadSettings() {
		ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(SettingsStoreTest.class.getClassLoader(),
				"android.app.QueuedWork"), "waitToFinish");
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(SettingsStoreTest.class.getClassLoader(),
				"android.app.ContextImpl"), "sSharedPrefsCache", null);
		SyncSettings.init();
	}
}
