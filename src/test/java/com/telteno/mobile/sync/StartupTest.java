package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telteno.mobile.sync.util.SyncSettings;

import org.junit.Test;

/**
 * Start-up and sign-in, run from the launcher as a user would.
 */
public class StartupTest extends AppTestCase {

	@Test
	public void firstStartSignsInAndSecondStartGoesStraightToMain() {
		signIn();
		assertTrue(SyncSettings.isEulaAccepted());
		assertTrue(SyncSettings.isTrackingEnabled());
		assertTrue(SyncSettings.getCloudConfigUpdateTime() > 0);
		assertFalse(server.issuedTickets().isEmpty());
		assertEquals("My phone", SyncSettings.getDeviceName());
		assertEquals(2, account.devices().size());

		AppDriver again = new AppDriver().launch();
		again.waitForActivity(MainActivity.class);
		assertFalse(again.history.stream().anyMatch(a -> a instanceof EulaActivity || a instanceof OperatorActivity));
	}
}
