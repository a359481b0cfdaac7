package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubserver.ContentAccount;

/**
 * The main screen: content streams, drawer, browsing, filters, search and the status cloud,
 * run from the program's start against the stub server.
 */
public class MainScreenTest extends AppTestCase {

	private String preset;

	@Override
	protected String newUserName() {
		return preset != null ? preset : super.newUserName();
	}

	private MainActivity signInWithContent() {
		preset = super.newUserName();
		ContentAccount a = server.account(preset);
		a.addDevice("Laptop", "pc", "windows");
		a.addFolder("/devices/Laptop/Photos/Summer");
		a.addFile("/devices/Laptop/Photos/a.jpg", new byte[] { 1, 2, 3 });
		a.addFile("/devices/Laptop/Photos/Summer/b.jpg", new byte[] { 4, 5 });
		a.addFile("/devices/Laptop/Videos/clip.mp4", new byte[] { 6 });
		a.addFile("/devices/Laptop/Music/song.mp3", new byte[] { 7 });
		a.addFile("/devices/Laptop/Docs/report.pdf", new byte[] { 8 });
		a.addFile("/devices/Laptop/notes.zip", "hello".getBytes());
		return signIn();
	}

	@Test
	public void probe() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		MainActivity main = signInWithContent();
		driver.settle(3000);
		System.out.println("PROBE fragment " + main.getMainFragment());
		android.database.Cursor c = ((SyncApplication) AppDriver.app()).getPrimaryDatabase().rawQuery("SELECT * FROM files", null);
		while (c.moveToNext()) {
			StringBuilder sb = new StringBuilder("PROBE ");
			for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
			System.out.println(sb);
		}
		c.close();
		c = ((SyncApplication) AppDriver.app()).getPrimaryDatabase().rawQuery("SELECT * FROM device_mapping", null);
		while (c.moveToNext()) {
			StringBuilder sb = new StringBuilder("PROBE ");
			for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
			System.out.println(sb);
		}
		c.close();
		org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
		final boolean[] done = new boolean[1];
		((AnimatedLinearLayout) main.findViewById(R.id.actionsMenuLayoutMain)).showAnimated(() -> done[0] = true);
		driver.settle(1500);
		System.out.println("PROBE anim end " + done[0]);
		System.out.println("PROBE screen " + AppDriver.texts(main.getWindow().getDecorView()));
	}
}
