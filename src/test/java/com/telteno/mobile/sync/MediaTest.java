/*
 * Drives the app through Robolectric against the stub server to check offline copies, thumbnail
 * and preview caching, the full-screen photo pager, audio and video playback, and the choice of
 * stream. Each test first fills the files map, which newUserName stores under the laptop device,
 * then signs in and opens one of the laptop's folders from the drawer. The grid helpers find items
 * by name through the adapter and map adapter positions to child views. The pager helpers build
 * raw MotionEvents, so gestures go through the views' own touch handling. The media helpers hook
 * Robolectric's player so a test can register playable sources and then check the newest player's
 * state and data source.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.drawer.DrawerItem;
import com.telteno.mobile.sync.fullscreen.FullScreenActivity;
import com.telteno.mobile.sync.fullscreen.FullScreenMediaActivity;
import com.telteno.mobile.sync.fullscreen.FullScreenPageView;
import com.telteno.mobile.sync.fullscreen.FullScreenPagerAdapter;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.stream.AudioStream;
import com.telteno.mobile.sync.stream.StreamDetails;
import com.telteno.mobile.sync.stream.VideoStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/**
 * Offline copies, thumbnails and previews, the full-screen photo pager and the media player, from
 * the program's start against the stub server. Robolectric's media player stands for the device's:
 * a file it is given plays as the text the file holds, a stream as its URL.
 */
public class MediaTest extends AppTestCase {

	/** The files of the user's laptop, stored on the server before the first start. */
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	/**
	 * Every MediaPlayer the app creates after mediaPlayer() installed its listener, in creation
	 * order; player() reads the last one.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * Set by openFolder; the grid helpers and several tests read strings and views from it.
	 */
	private MainActivity main;
	/**
	 * Looked up again on each names() call, so it follows whichever grid the current fragment
	 * shows.
	 */
	private GridView grid;

	@Override
	protected String newUserName() {
		String name = super.newUserName();
		server.account(name).addDevice("Laptop", "pc", "windows");
		// The map is a LinkedHashMap, so files reach the server in the order the test put them.
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			server.account(name).addFile("/devices/Laptop/" + file.getKey(), file.getValue());
		}
		return name;
	}

	/** A PNG photo of the given size: of the colour's pattern, or of random pixels for -1. */
	private static byte[] photo(int width, int height, int rgb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Seeding with the width gives the same random pixels on every run for a given size, so
		// the 1400x1400 photo is always the same image.
		Random random = new Random(width);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// For a colour, each pixel is the colour XORed with x*y; at (2, 3) it is rgb ^ 6,
				// so the photo varies from pixel to pixel and is not one flat colour.
				image.setRGB(x, y, rgb == -1 ? random.nextInt() : rgb ^ (x * y));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			// Writing to memory should not fail; if it does, the test fails here.
			throw new AssertionError(e);
		}
		return out.toByteArray();
	}

	private static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			// Returning null instead of throwing lets the wait conditions poll for a file that
			// does not exist yet; Arrays.equals with null is simply false.
			return null;
		}
	}

	private static byte[] text(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	// ---- the main screen's grid ----

	/** Signs in and opens the laptop's folder of the given name from the drawer. */
	private void openFolder(String folder) {
		main = signIn();
		ExpandableListView list = main.drawerList;
		// The sources group is found by its title's string id and expanded, so its children get
		// flat list positions that can be clicked.
		int group = main.sidebarAdapter.indexOfId(R.string.SIDEBAR_SOURCES_TITLE);
		list.expandGroup(group);
		// Each child is compared by title, and the one titled Laptop is clicked through its flat
		// position.
		for (int c = 0; c < main.sidebarAdapter.getChildrenCount(group); c++) {
			if ("Laptop".equals(((DrawerItem) main.sidebarAdapter.getChild(group, c)).getTitle())) {
				list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, c)), 0);
			}
		}
		// The click's work has to run before the grid can show the laptop's folders.
		driver.pump();
		openGridFolder(folder);
	}

	private void openGridFolder(String folder) {
		// The device's contents load asynchronously, so the test waits until the grid fragment
		// lists the folder.
		waitFor("grid with " + folder, () -> main.getMainFragment() instanceof GridFragment && names().contains(folder));
		// names() is in adapter order, so the folder's index is also its position.
		grid.performItemClick(null, names().indexOf(folder), 0);
		driver.pump();
		// The folder counts as open once its own name is gone, there is at least one item, and
		// every adapter item has a child view; with three photos that means three names and three
		// children.
		waitFor("folder " + folder, () -> !names().contains(folder) && names().size() == grid.getChildCount()
				&& grid.getChildCount() > 0);
	}

	/** The names of the grid's items, in order. */
	private List<String> names() {
		// The grid may be missing or have no adapter yet; the list is then empty rather than an
		// error.
		grid = main.findViewById(R.id.grid);
		List<String> names = new ArrayList<String>();
		for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			names.add(((AbstractItemAdapter) grid.getAdapter()).getItemAt(i).name);
		}
		return names;
	}

	private View item(String name) {
		// Child views only cover the visible positions, so the adapter index is shifted by the
		// first visible one: index 5 with position 2 first on screen is child 3.
		return grid.getChildAt(names().indexOf(name) - grid.getFirstVisiblePosition());
	}

	/** Long-presses the first item and taps the others, as a user selects them. */
	private void select(String... names) {
		for (int i = 0; i < names.length; i++) {
			View child = item(names[i]);
			if (i == 0) {
				// The long press starts selection mode on the first item; the taps that follow add
				// the other items to it.
				grid.getOnItemLongClickListener().onItemLongClick(grid, child, grid.getPositionForView(child), 0);
			} else {
				grid.performItemClick(child, grid.getPositionForView(child), 0);
			}
			driver.pump();
		}
	}

	/** Selects the items, taps Offline and waits until the grid shows them stored offline. */
	private void makeOffline(String... names) {
		select(names);
		main.findViewById(R.id.mainOfflineButton).performClick();
		driver.pump();
		// The Offline tap opens a dialog, and its neutral button is the one pressed to go on.
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		for (String name : names) {
			// Each file must have both a complete copy on disk and the settled icon in the grid.
			waitFor(name + " offline", () -> offlineCopy(name) != null && shownOffline(name));
		}
	}

	/** True when the grid item shows the settled offline icon. */
	private boolean shownOffline(String name) {
		// The offline icon may sit in any of the four status slots.
		for (int slot : new int[] { R.id.grid_status_icon_1, R.id.grid_status_icon_2, R.id.grid_status_icon_3, R.id.grid_status_icon_4 }) {
			ImageView icon = item(name).findViewById(slot);
			// An icon that is still animating does not count. Drawables are compared by constant
			// state, because each getDrawable call may give a new object that shares the same
			// state.
			if (icon.getVisibility() == View.VISIBLE && icon.getAnimation() == null && icon.getDrawable() != null
					&& icon.getDrawable().getConstantState() == main.getDrawable(R.drawable.filestatus_grid_offline).getConstantState()) {
				return true;
			}
		}
		return false;
	}

	/** The item's folder in the offline folder (named by its key) when its copy is complete. */
	private static File offlineCopy(String name) {
		// listFiles gives null when the offline folder does not exist, and the method then returns
		// null.
		File[] folders = new File(OfflineState.getFolder()).listFiles();
		for (int i = 0; folders != null && i < folders.length; i++) {
			// A copy counts as complete only once the file and its "version" file are both in the
			// same folder.
			if (new File(folders[i], name).exists() && new File(folders[i], "version").exists()) {
				return folders[i];
			}
		}
		return null;
	}

	/**
	 * Taps the grid item of the given file: the full-screen pager opens on it. After full screen
	 * the grid first scrolls back to the file shown last (then clears it), as a user sees.
	 */
	private FullScreenActivity open(String name) {
		// The test waits until the adapter's item total is negative, the state it takes as
		// settled, so that the tap lands on a stable position.
		waitFor("grid settled", () -> ((AbstractItemAdapter) grid.getAdapter()).getItemTotal() < 0);
		grid.performItemClick(item(name), names().indexOf(name), 0);
		driver.pump();
		return driver.waitForActivity(FullScreenActivity.class);
	}

	private static void clickText(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view may carry the text; the text doubles as the failure message.
		assertEquals(text, 1, found.size());
		found.get(0).performClick();
	}

	private static View latestDialog() {
		// clickText searches this decor view of the newest dialog.
		return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
	}

	/** Takes the network away or gives Wi-Fi back, and tells the app as Android does. */
	private void setNetwork(boolean connected) {
		ConnectivityManager connectivity = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection; otherwise the active network is a connected
		// Wi-Fi one.
		shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// The app learns of the change from this broadcast, as it would from the system.
		AppDriver.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		driver.pump();
	}

	// ---- gestures on the full-screen pager ----

	/** Sends one touch event of the given pointers (x, y pairs) to the view, at the given time. */
	private static void touch(View view, int action, long down, long at, float... xy) {
		// The values come in x, y pairs: four values make two pointers.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids run 0, 1, …, so the second finger keeps id 1 across all the events of a
			// gesture.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The event has no meta or button state, a precision of 1, device 0, no edge flags and no
		// flags; its source is the touchscreen.
		MotionEvent event = MotionEvent.obtain(down, at, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.dispatchTouchEvent(event);
		// MotionEvent.obtain takes events from a pool, so each one is handed back once it has been
		// dispatched.
		event.recycle();
	}

	/** A finger's taps on the view's centre, 150 ms apart. */
	private static void tap(View view, int taps) {
		long start = SystemClock.uptimeMillis();
		for (int i = 0; i < taps; i++) {
			// Each tap lasts 50 ms and starts 150 ms after the previous one, so two taps are close
			// enough to count as the double tap the photo test uses.
			long down = start + i * 150;
			touch(view, MotionEvent.ACTION_DOWN, down, down, view.getWidth() / 2f, view.getHeight() / 2f);
			touch(view, MotionEvent.ACTION_UP, down, down + 50, view.getWidth() / 2f, view.getHeight() / 2f);
		}
	}

	/** A finger's quick swipe from right to left across the view, drawn to its end. */
	private void swipeLeft(View view) {
		long down = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		touch(view, MotionEvent.ACTION_DOWN, down, down, view.getWidth() * 0.9f, y);
		// Eight moves 10 ms apart, each 10% of the width further left; at step 8 the finger is at
		// 0.9 - 0.8 = 10%. That is 80% of the width in 90 ms, fast enough to fling the pager.
		for (int step = 1; step <= 8; step++) {
			touch(view, MotionEvent.ACTION_MOVE, down, down + step * 10, view.getWidth() * (0.9f - step * 0.1f), y);
		}
		touch(view, MotionEvent.ACTION_UP, down, down + 90, view.getWidth() * 0.1f, y);
		// The pager's scroll must finish before the caller reads the position label.
		frames(1000);
	}

	/** Two fingers moving apart, up and down from the view's centre. */
	private static void pinchOpen(View view) {
		long down = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		// Pointer index 1, shifted into the action bits, makes POINTER_DOWN and POINTER_UP refer
		// to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(view, MotionEvent.ACTION_DOWN, down, down, x, y - 100);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | second, down, down + 10, x, y - 100, x, y + 100);
		for (int step = 1; step <= 6; step++) {
			// Each step moves both fingers another 20 px from the centre; after six steps each is
			// 120 px further out, so the gap grows from 200 to 440 px, which matches the 220 px
			// offsets at the lift.
			touch(view, MotionEvent.ACTION_MOVE, down, down + 10 + step * 10, x, y - 100 - step * 20, x, y + 100 + step * 20);
		}
		touch(view, MotionEvent.ACTION_POINTER_UP | second, down, down + 80, x, y - 220, x, y + 220);
		// The final UP carries only the first finger, because the second finger has already
		// lifted.
		touch(view, MotionEvent.ACTION_UP, down, down + 90, x, y - 220);
	}

	/**
	 * Runs the app for a while as the display does, drawing the screen on top each frame, so that
	 * scrolls and flings run to their end.
	 */
	private void frames(long ms) {
		// Drawing the decor view into this bitmap runs the views' draw passes, which is where
		// scroll animations such as the pager's advance.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		// Wall-clock time bounds the loop. Each frame pumps, draws and settles for 15 ms, roughly
		// the display's pace.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			driver.pump();
			driver.current().getWindow().getDecorView().draw(canvas);
			driver.settle(15);
		}
	}

	// ---- the media player ----

	/**
	 * Stands the device's player in: a file descriptor plays as the text its file holds; each
	 * source plays as its media info says, or fails as its exception says.
	 */
	private void mediaPlayer() {
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			// Only up to 64 bytes from the offset are read, which is enough for the short texts
			// the tests store as media.
			ByteBuffer data = ByteBuffer.allocate(64);
			try {
				new FileInputStream(fd).getChannel().read(data, offset);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			// position() is the number of bytes read, so a file holding "ID3 song" becomes the
			// source string "ID3 song", which playable() registered.
			return new String(data.array(), 0, data.position(), StandardCharsets.UTF_8);
		});
		// Every player the app creates from now on is appended to players.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private static void playable(String source, int duration) {
		// The source plays for the given duration in milliseconds, after a preparation delay of
		// 100 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(duration, 100));
	}

	/** The URL of the file's stream of the given kind, as the server lists it. */
	private String stream(String path, String kind) throws Exception {
		JSONArray streams = account.metadata("/devices/Laptop/" + path).getJSONArray("streams");
		for (int i = 0; i < streams.length(); i++) {
			// The stream is matched by the end of its URL; kind "128k" picks the URL ending in
			// "stream=128k".
			if (streams.getJSONObject(i).getString("url").endsWith("stream=" + kind)) {
				return streams.getJSONObject(i).getString("url");
			}
		}
		// A missing stream fails the test, with the kind as the message.
		throw new AssertionError(kind);
	}

	/** The newest player the app made. */
	private MediaPlayer player() {
		// This throws when no player exists yet, so callers use it only after playback should have
		// started.
		return players.get(players.size() - 1);
	}

	private boolean playing(String source) {
		// Only the newest player counts: it must be playing, and its data source must equal the
		// one built from the given source.
		return !players.isEmpty() && player().isPlaying()
				&& DataSource.toDataSource(source).equals(shadowOf(player()).getDataSource());
	}

	/** Opens the file from the grid in full screen and taps its play icon: the player opens. */
	private FullScreenMediaActivity play(String name) {
		FullScreenActivity full = open(name);
		FullScreenPagerAdapter pages = (FullScreenPagerAdapter) ((ViewPager) full.findViewById(R.id.fullscreenPager)).getAdapter();
		// The pager sets its active page asynchronously, so the test waits for it before tapping
		// the play icon.
		waitFor("page", () -> pages.getActivePage() != null);
		pages.getActivePage().findViewById(R.id.fullscreenPlayIcon).performClick();
		driver.pump();
		return driver.waitForActivity(FullScreenMediaActivity.class);
	}

	/** A button of the playback controls on screen (the platform's media controller window). */
	private View control(String name) {
		WindowManager manager = (WindowManager) driver.current().getSystemService(Context.WINDOW_SERVICE);
		// The platform's id is resolved by name in the android package, for example "pause" or
		// "ffwd".
		int id = Resources.getSystem().getIdentifier(name, "id", "android");
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
			// Windows that are not shown are skipped, so a hidden controller window is not
			// matched.
			if (root.isShown() && root.findViewById(id) != null) {
				return root.findViewById(id);
			}
		}
		throw new AssertionError("no control " + name);
	}

	/** Pauses, resumes and fast-forwards with the controls, as a listener does. */
	private void pauseResumeAndSeek() {
		View pause = control("pause");
		// The same button pauses and then resumes.
		pause.performClick();
		assertFalse(player().isPlaying());
		pause.performClick();
		assertTrue(player().isPlaying());
		// The position is read before the fast-forward, and the wait needs playback at least 15000
		// ms past it.
		int position = player().getCurrentPosition();
		control("ffwd").performClick();
		waitFor("playing on after the seek", () -> player().isPlaying() && player().getCurrentPosition() >= position + 15000);
	}

	/** The ongoing notification in the status bar, or null. */
	private static Notification ongoing() {
		NotificationManager manager = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			// The first notification that has the ongoing flag is returned.
			if ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
				return notification;
			}
		}
		return null;
	}

	/** What the display does when the player's video surface is shown: the surface is made. */
	private void showSurface(FullScreenMediaActivity media) {
		SurfaceView view = media.findViewById(R.id.fullscreenVideoSurfaceView);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
		// The callbacks are copied first, so a callback that registers or removes callbacks while
		// it runs does not disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// Once the surface exists, it reports a 320x240 RGBA size to the same callbacks.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 240);
		driver.pump();
	}

	// ---- the jobs ----

	@Test
	public void offlineCopiesAreKeptCurrentAndOpenWithoutNetwork() throws Exception {
		// The photo is kept so the offline copy can be compared with it byte for byte.
		byte[] photo = photo(64, 48, 0x336699);
		files.put("Trip/a.png", photo);
		files.put("Trip/b.png", photo(40, 30, 0x993366));
		files.put("Trip/report.pdf", text("%PDF-1.4 report"));
		openFolder("Trip");
		makeOffline("a.png", "report.pdf");
		File copy = offlineCopy("a.png");
		assertArrayEquals(photo, read(new File(copy, "a.png")));
		// The copy's folder holds exactly two files whose names end in "_jpg".
		assertEquals(2, copy.list((dir, name) -> name.endsWith("_jpg")).length);
		// The "version" file holds the server's version id of the file as text.
		assertEquals(account.metadata("/devices/Laptop/Trip/a.png").getString("version_id"), new String(read(new File(copy, "version"))));
		assertFalse(shownOffline("b.png"));

		byte[] edited = photo(64, 48, 0x22aa44);
		// Storing new bytes under the same path gives the file a new version on the server.
		account.addFile("/devices/Laptop/Trip/a.png", edited);
		// The app has up to 20 seconds to replace the copy on its own.
		driver.waitFor("new version offline", () -> Arrays.equals(edited, read(new File(copy, "a.png"))), 20000);
		assertEquals(account.metadata("/devices/Laptop/Trip/a.png").getString("version_id"), new String(read(new File(copy, "version"))));

		setNetwork(false);
		assertTrue(OfflineState.isOffline());
		// Without a network, the main screen shows the OFFLINE text.
		assertTrue(AppDriver.texts(main.getWindow().getDecorView()).contains(main.getString(R.string.OFFLINE)));
		// An item without an offline copy is faded; a.png has a copy and is not faded.
		assertEquals(View.VISIBLE, item("b.png").findViewById(R.id.gridColumnFade).getVisibility());
		assertEquals(View.GONE, item("a.png").findViewById(R.id.gridColumnFade).getVisibility());
		FullScreenActivity full = open("report.pdf");
		full.findViewById(R.id.mainMoreActionsButton).performClick();
		driver.pump();
		clickText(latestDialog(), main.getString(R.string.OPEN_WITH));
		waitFor("viewer", () -> !driver.otherApps.isEmpty());
		assertEquals(Intent.ACTION_VIEW, driver.otherApps.get(0).getAction());
		// Open with gives the viewer the file URI of the offline copy, since there is no network
		// to fetch the file.
		assertEquals(Uri.fromFile(new File(offlineCopy("report.pdf"), "report.pdf")), driver.otherApps.get(0).getData());

		// Back closes the full-screen view before the network comes back.
		driver.back();
		setNetwork(true);
		waitFor("online again", () -> !OfflineState.isOffline()
				&& !AppDriver.texts(main.getWindow().getDecorView()).contains(main.getString(R.string.OFFLINE)));
		// Once the app is online again, b.png is no longer faded.
		assertEquals(View.GONE, item("b.png").findViewById(R.id.gridColumnFade).getVisibility());
	}

	@Test
	public void thumbnailsAndPreviewsComeFromServerAndAreCachedAndTrimmed() throws Exception {
		// The thumbnail cache lives in the THUMB folder of the app's cache directory.
		File thumbs = new File(AppDriver.app().getCacheDir(), "THUMB");
		files.put("Camera/p1.png", photo(64, 48, 0x336699));
		files.put("Camera/p2.png", photo(50, 40, 0x993366));
		// Random pixels: its preview stays large.
		files.put("Large/big.png", photo(1400, 1400, -1));
		openFolder("Camera");
		// The home screen's stream of the newest photos asked for big.png's thumbnail as well.
		waitFor("thumbnails", () -> bitmapWidth(item("p1.png")) == 64 && bitmapWidth(item("p2.png")) == 50
				&& previewRequests().contains("/me/files/devices/Laptop/Large/big.png preview=160x160.jpg"));
		List<String> requests = previewRequests();
		assertTrue(requests.toString(), requests.contains("/me/files/devices/Laptop/Camera/p1.png preview=160x160.jpg"));
		for (String name : new String[] { "p1.png", "p2.png" }) {
			ContentMedia media = ((AbstractItemAdapter) grid.getAdapter()).getItemAt(names().indexOf(name));
			// Cache files are named key_version_size; a version change gives a new name.
			byte[] cached = read(new File(thumbs, media.uniqueKey + "_" + media.versionId + "_160x160"));
			assertNotNull(media.uniqueKey + "_" + media.versionId + " in " + Arrays.toString(thumbs.list()), cached);
			// 0xFF is the first byte of any JPEG file.
			assertEquals("a JPEG preview of " + name, (byte) 0xFF, cached[0]);
		}

		FullScreenActivity full = open("p2.png");
		// The pager asks for the preview of the page beside it too.
		waitFor("previews in the pager", () -> previewRequests().containsAll(Arrays.asList(
				"/me/files/devices/Laptop/Camera/p2.png preview=2048x2048.jpg", "/me/files/devices/Laptop/Camera/p1.png preview=2048x2048.jpg"))
				&& bitmapWidth(((FullScreenPagerAdapter) ((ViewPager) full.findViewById(R.id.fullscreenPager)).getAdapter()).getActivePage()) > 0);
		full.findViewById(R.id.upButton).performClick();
		driver.waitForActivity(MainActivity.class);
		// The request count is taken before the file is opened again; an unchanged count
		// afterwards shows the preview came from the cache.
		int served = previewRequests().size();
		FullScreenActivity again = open("p2.png");
		waitFor("preview from the cache", () -> bitmapWidth(
				((FullScreenPagerAdapter) ((ViewPager) again.findViewById(R.id.fullscreenPager)).getAdapter()).getActivePage()) > 0);
		assertEquals(served, previewRequests().size());

		// The disk fills up, 4 kB short of the tenth the janitor keeps free. The big photo's preview
		// passes the janitor's budget: the oldest files go.
		ShadowStatFs.registerStats(thumbs, 1000, 99, 99);
		again.findViewById(R.id.upButton).performClick();
		driver.waitForActivity(MainActivity.class);
		// Back leaves Camera for the listing that holds the Large folder.
		driver.back();
		openGridFolder("Large");
		// Records each cached file's modification time before big.png opens, so the order of
		// deletion can be checked later.
		Map<String, Long> before = new HashMap<String, Long>();
		long bytes = 0;
		for (File file : thumbs.listFiles()) {
			before.put(file.getName(), file.lastModified());
			bytes += file.length();
		}
		// The lambda below needs an effectively final copy of the total.
		long cached = bytes;
		open("big.png");
		// The janitor deletes one file after another: its harvest is done once 4 kB are gone.
		waitFor("cache trimmed", () -> {
			long kept = 0;
			for (String name : before.keySet()) {
				// File.length() is 0 for a deleted file, so deleted files count as freed bytes.
				kept += new File(thumbs, name).length();
			}
			return cached - kept >= 4096;
		});
		long oldestKept = Long.MAX_VALUE;
		long newestDeleted = 0;
		// After the loop, bytes is what the deleted files held. Every deleted file must be no
		// newer than every kept file, which means the oldest files went first.
		for (Map.Entry<String, Long> file : before.entrySet()) {
			if (new File(thumbs, file.getKey()).exists()) {
				oldestKept = Math.min(oldestKept, file.getValue());
				bytes -= new File(thumbs, file.getKey()).length();
			} else {
				newestDeleted = Math.max(newestDeleted, file.getValue());
			}
		}
		assertTrue(newestDeleted <= oldestKept);
		assertTrue(bytes >= 4096);
	}

	/** The width of the bitmap the grid item or pager page shows, or -1. */
	private static int bitmapWidth(View item) {
		// A pager page and a grid item use different image view ids.
		ImageView image = item.findViewById(item instanceof FullScreenPageView ? R.id.fullscreenImage : R.id.gridColumnImage);
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : -1;
	}

	/** The previews the server has served: "key preview=WxH.ext". */
	private List<String> previewRequests() {
		List<String> found = new ArrayList<String>();
		for (String line : account.requests()) {
			// The server logs previews as "GET data <key> preview=<WxH>.<ext>"; the prefix is
			// stripped.
			if (line.startsWith("GET data ") && line.contains(" preview=")) {
				found.add(line.substring("GET data ".length()));
			}
		}
		return found;
	}

	@Test
	public void fullScreenPhotosSwipeZoomShowControlsAndAct() throws Exception {
		files.put("Photos/p1.png", photo(64, 48, 0x336699));
		files.put("Photos/p2.png", photo(50, 40, 0x993366));
		files.put("Photos/p3.png", photo(30, 20, 0x669933));
		openFolder("Photos");
		// The grid's order is the pager's order, so index 0 opens on the first page.
		List<String> order = names();
		FullScreenActivity full = open(order.get(0));
		ViewPager pager = full.findViewById(R.id.fullscreenPager);
		FullScreenPagerAdapter pages = (FullScreenPagerAdapter) pager.getAdapter();
		TextView position = full.findViewById(R.id.fullscreenPosition);
		// The position label counts from 1.
		assertEquals("1 / 3", position.getText().toString());
		swipeLeft(pager);
		assertEquals("2 / 3", position.getText().toString());
		swipeLeft(pager);
		assertEquals("3 / 3", position.getText().toString());
		String shown = order.get(2);
		// The third file's name shows on screen after two swipes.
		assertTrue(AppDriver.texts(full.getWindow().getDecorView()).contains(shown));
		FullScreenPageView page = pages.getActivePage();
		waitFor("photo shown", () -> bitmapWidth(page) > 0);

		pinchOpen(pager);
		assertTrue(page.isZoomed());
		// A double tap resets the zoom, and the frames let its animation finish.
		tap(pager, 2);
		frames(500);
		assertFalse(page.isZoomed());
		View title = full.findViewById(R.id.fullscreenTitlebar);
		View footer = full.findViewById(R.id.fullscreenFooterbar);
		assertEquals(View.VISIBLE, title.getVisibility());
		// A single tap toggles the title and footer bars.
		tap(pager, 1);
		waitFor("controls hidden", () -> title.getVisibility() == View.GONE && footer.getVisibility() == View.GONE);
		tap(pager, 1);
		waitFor("controls shown", () -> title.getVisibility() == View.VISIBLE && footer.getVisibility() == View.VISIBLE);

		full.findViewById(R.id.mainStarButton).performClick();
		// The server's metadata must mark the file starred, and the page must show the star.
		waitFor("starred", () -> account.metadata("/devices/Laptop/Photos/" + shown).toString().contains("\"starred\":\"true\"")
				&& full.findViewById(R.id.fullscreenStarred).getVisibility() == View.VISIBLE);
		full.findViewById(R.id.mainOfflineButton).performClick();
		driver.pump();
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		waitFor("offline copy", () -> offlineCopy(shown) != null && full.findViewById(R.id.fullscreenOffline).getVisibility() == View.VISIBLE);
		full.findViewById(R.id.mainShareButton).performClick();
		driver.pump();
		// Picks the first entry of the share dialog, which sends the share link to another app.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("mail", () -> !driver.otherApps.isEmpty());
		assertTrue(driver.otherApps.get(0).getStringExtra(Intent.EXTRA_TEXT).contains("/share/"));
		full.findViewById(R.id.mainMoreActionsButton).performClick();
		driver.pump();
		clickText(latestDialog(), main.getString(R.string.ACTION_DOWNLOAD_TITLE));
		// The download goes to the Downloads folder of external storage, under the file's name.
		File downloaded = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/" + shown);
		waitFor("downloaded", () -> downloaded.exists());
		assertArrayEquals(account.fileBytes("/devices/Laptop/Photos/" + shown), read(downloaded));
	}

	@Test
	public void audioPlaysOfflineCopyAndStreamWithControlsAndNotification() throws Exception {
		files.put("Music/song.mp3", text("ID3 song"));
		files.put("Music/tune.mp3", text("ID3 tune"));
		// The hooks must be in place before the app creates its first player.
		mediaPlayer();
		playable("ID3 song", 180000);
		openFolder("Music");
		// The stream URL comes from the server's metadata, so this step follows openFolder.
		playable(stream("Music/tune.mp3", "128k"), 240000);
		makeOffline("song.mp3");
		FullScreenMediaActivity media = play("song.mp3");
		waitFor("song from its offline copy", () -> playing("ID3 song"));
		pauseResumeAndSeek();

		// With the app sent home, playback goes on and an ongoing notification shows it.
		driver.home();
		Notification notification = ongoing();
		assertNotNull(notification);
		assertEquals("song.mp3", String.valueOf(notification.extras.get(Notification.EXTRA_TITLE)));
		assertTrue(player().isPlaying());
		// The notification's intent opens a new media activity for the same file.
		notification.contentIntent.send();
		driver.pump();
		FullScreenMediaActivity back = driver.waitForActivity(FullScreenMediaActivity.class);
		assertTrue(back != media);
		assertEquals("song.mp3", ((ContentMedia) back.getIntent().getSerializableExtra(FullScreenMediaActivity.mediaExtra)).name);
		waitFor("song again", () -> playing("ID3 song"));
		// Two backs leave the player, and its notification is then removed.
		driver.back();
		driver.waitForActivity(FullScreenMediaActivity.class);
		driver.back();
		driver.waitForActivity(FullScreenActivity.class);
		waitFor("notification gone", () -> ongoing() == null);

		driver.back();
		driver.waitForActivity(MainActivity.class);
		play("tune.mp3");
		waitFor("tune streamed at the highest bit rate", () -> playing(stream("Music/tune.mp3", "128k")));
	}

	@Test
	public void videoPlaysOnItsSurfaceAndAFileThatCannotPlayShowsItsError() throws Exception {
		files.put("Videos/clip.mp4", text("MP4 clip"));
		files.put("Videos/movie.mp4", text("MP4 movie"));
		files.put("Videos/bad.mp4", text("MP4 bad"));
		mediaPlayer();
		playable("MP4 clip", 60000);
		openFolder("Videos");
		// Both streams are larger than the screen: the smaller one is taken.
		playable(stream("Videos/movie.mp4", "360p"), 90000);
		// The bad file's stream fails with an IOException as soon as the player is given it.
		ShadowMediaPlayer.addException(DataSource.toDataSource(stream("Videos/bad.mp4", "360p")), new IOException("unsupported codec"));
		makeOffline("clip.mp4");

		FullScreenMediaActivity media = play("clip.mp4");
		// A video must not start before its surface exists.
		driver.settle(300);
		assertFalse("no surface yet", playing("MP4 clip"));
		showSurface(media);
		waitFor("clip from its offline copy", () -> playing("MP4 clip"));
		// Tapping the video surface shows the playback controls.
		media.findViewById(R.id.fullscreenVideoSurfaceView).performClick();
		driver.pump();
		pauseResumeAndSeek();
		driver.back();
		driver.waitForActivity(FullScreenActivity.class);
		driver.back();
		driver.waitForActivity(MainActivity.class);

		showSurface(play("movie.mp4"));
		waitFor("movie streamed", () -> playing(stream("Videos/movie.mp4", "360p")));
		driver.back();
		driver.waitForActivity(FullScreenActivity.class);
		driver.back();
		driver.waitForActivity(MainActivity.class);

		showSurface(play("bad.mp4"));
		waitFor("error shown", () -> main.getString(R.string.ERROR_UNABLE_TO_OPEN_FILE).equals(dialogMessage()));
		// A file that failed to play leaves no ongoing notification.
		assertNull(ongoing());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Pressing OK on the error returns to the pager.
		driver.waitForActivity(FullScreenActivity.class);
	}

	/**
	 * The stream chosen: for audio the highest bit rate, for video the largest that the screen
	 * (320x470 here) holds, else the smallest; only progressive http streams count.
	 */
	@Test
	public void streamChoiceFollowsBitRateAndScreen() throws Exception {
		// Of seven entries, the live one and the https one are dropped, which leaves five.
		List<?> streams = StreamDetails.parseStreams(new JSONArray("["
				+ "{format:progressive, url:'http://h/a64', bitrate:64000},"
				+ "{format:progressive, url:'https://h/a320', bitrate:320000},"
				+ "{format:live, url:'http://h/a500', bitrate:500000},"
				+ "{format:progressive, url:'http://h/a128', bitrate:128000},"
				+ "{format:progressive, url:'http://h/v180', width:240, height:180},"
				+ "{format:progressive, url:'http://h/v240', width:320, height:240},"
				+ "{format:progressive, url:'http://h/v360', width:640, height:360}]"));
		assertEquals(5, streams.size());
		// Of a64 and a128, the higher bit rate wins; a320 is excluded because it is served over
		// https.
		assertEquals("http://h/a128", AudioStream.selectAudioStream(streams).getUrl());
		// On a 320x470 screen, v240 (320x240) fits and v360 (640x360) does not, so v240 is the
		// largest that fits.
		assertEquals("http://h/v240", VideoStream.selectVideoStream(streams).getUrl());
		// Neither 1280x720 nor 640x360 fits, so the smaller one is taken.
		assertEquals("http://h/v360", VideoStream.selectVideoStream(StreamDetails.parseStreams(new JSONArray("["
				+ "{format:progressive, url:'http://h/v720', width:1280, height:720},"
				+ "{format:progressive, url:'http://h/v360', width:640, height:360}]"))).getUrl());
	}
}
