package com.telteno.mobile.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.mobile.sync.drawer.DrawerItem;
import com.telteno.mobile.sync.offline.OfflineState;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Offline copies, thumbnails and previews, the full-screen photo pager and the media player, from
 * the program's start against the stub server.
 */
public class MediaTest extends AppTestCase {

	/** The files of the user's laptop, stored on the server before the first start. */
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	private MainActivity main;
	private GridView grid;

	@Override
	protected String newUserName() {
		String name = super.newUserName();
		server.account(name).addDevice("Laptop", "pc", "windows");
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			server.account(name).addFile("/devices/Laptop/" + file.getKey(), file.getValue());
		}
		return name;
	}

	/** A PNG image of the given size and colour. */
	private static byte[] png(int width, int height, int rgb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, rgb ^ (x * y));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return out.toByteArray();
	}

	/** Signs in and opens the laptop's folder of the given name from the drawer. */
	private void openFolder(String folder) {
		long t0 = System.currentTimeMillis();
		main = signIn();
		System.out.println("TIMING signIn " + (System.currentTimeMillis() - t0));
		ExpandableListView list = main.drawerList;
		int group = main.sidebarAdapter.indexOfId(R.string.SIDEBAR_SOURCES_TITLE);
		list.expandGroup(group);
		int child = -1;
		for (int c = 0; c < main.sidebarAdapter.getChildrenCount(group); c++) {
			if ("Laptop".equals(((DrawerItem) main.sidebarAdapter.getChild(group, c)).getTitle())) {
				child = c;
			}
		}
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		driver.pump();
		waitForGrid(folder);
		grid.performItemClick(null, names().indexOf(folder), 0);
		driver.pump();
		waitFor("folder " + folder, () -> !names().contains(folder) && names().size() > 0);
	}

	private void waitForGrid(String name) {
		waitFor("grid with " + name, () -> main.getMainFragment() instanceof GridFragment && names().contains(name));
	}

	/** The names of the grid's items, in order. */
	private List<String> names() {
		grid = main.findViewById(R.id.grid);
		List<String> names = new ArrayList<String>();
		for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			names.add(((AbstractItemAdapter) grid.getAdapter()).getItemAt(i).name);
		}
		return names;
	}

	private View item(String name) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (name.equals(((AbstractItemAdapter) grid.getAdapter()).getItemAt(grid.getFirstVisiblePosition() + i).name)) {
				return grid.getChildAt(i);
			}
		}
		throw new AssertionError("no item " + name);
	}

	/** True when the grid item shows the settled offline icon. */
	private boolean shownOffline(String name) {
		View child = item(name);
		for (int slot : new int[] { R.id.grid_status_icon_1, R.id.grid_status_icon_2, R.id.grid_status_icon_3, R.id.grid_status_icon_4 }) {
			ImageView icon = child.findViewById(slot);
			if (icon.getVisibility() == View.VISIBLE && icon.getAnimation() == null && icon.getDrawable() != null
					&& icon.getDrawable().getConstantState() == main.getDrawable(R.drawable.filestatus_grid_offline).getConstantState()) {
				return true;
			}
		}
		return false;
	}

	/** The item's folder in the offline folder (named by its key), or null. */
	private static File offlineCopy(String name) {
		File[] folders = new File(OfflineState.getFolder()).listFiles();
		for (int i = 0; folders != null && i < folders.length; i++) {
			if (new File(folders[i], name).exists()) {
				return folders[i];
			}
		}
		return null;
	}

	private static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	/** Takes the network away or gives it back, and tells the app as Android does. */
	private void setNetwork(boolean connected) {
		ConnectivityManager connectivity = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED) : null);
		AppDriver.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		driver.pump();
	}

	/** Taps the view showing the given text. */
	private void clickText(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(text, 1, found.size());
		found.get(0).performClick();
		driver.pump();
	}

	/** Long-presses the first item and taps the others, as a user selects them. */
	private void select(String... names) {
		for (int i = 0; i < names.length; i++) {
			View child = item(names[i]);
			if (i == 0) {
				grid.getOnItemLongClickListener().onItemLongClick(grid, child, grid.getPositionForView(child), 0);
			} else {
				grid.performItemClick(child, grid.getPositionForView(child), 0);
			}
			driver.pump();
		}
	}

	@Test
	public void offlineCopiesAreKeptCurrentAndOpenWithoutNetwork() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		long t0 = System.currentTimeMillis();
		byte[] photo = png(64, 48, 0x336699);
		byte[] document = "%PDF-1.4 report".getBytes("UTF-8");
		files.put("Trip/a.png", photo);
		files.put("Trip/b.png", png(40, 30, 0x993366));
		files.put("Trip/report.pdf", document);
		openFolder("Trip");
		waitFor("grid items", () -> grid.getChildCount() == 3);
		System.out.println("TIMING open " + (System.currentTimeMillis() - t0));
		select("a.png", "report.pdf");
		main.findViewById(R.id.mainOfflineButton).performClick();
		driver.pump();
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		waitFor("offline copies", () -> offlineCopy("a.png") != null && offlineCopy("report.pdf") != null
				&& shownOffline("a.png") && shownOffline("report.pdf"));
		System.out.println("TIMING offline " + (System.currentTimeMillis() - t0));
		File copy = offlineCopy("a.png");
		System.out.println("OFFLINE " + Arrays.toString(copy.list()));
		assertArrayEquals(photo, read(new File(copy, "a.png")));
		assertTrue(!shownOffline("b.png"));

		byte[] edited = png(64, 48, 0x22aa44);
		account.addFile("/devices/Laptop/Trip/a.png", edited);
		driver.waitFor("new version offline", () -> Arrays.equals(edited, read(new File(copy, "a.png"))), 20000);
		System.out.println("TIMING refreshed " + (System.currentTimeMillis() - t0));

		setNetwork(false);
		assertTrue(OfflineState.isOffline());
		System.out.println("TEXTS " + AppDriver.texts(main.getWindow().getDecorView()));
		assertEquals(View.VISIBLE, item("b.png").findViewById(R.id.gridColumnFade).getVisibility());
		assertEquals(View.GONE, item("report.pdf").findViewById(R.id.gridColumnFade).getVisibility());
		grid.performItemClick(item("report.pdf"), names().indexOf("report.pdf"), 0);
		driver.pump();
		com.telteno.mobile.sync.fullscreen.FullScreenActivity full = driver.waitForActivity(com.telteno.mobile.sync.fullscreen.FullScreenActivity.class);
		System.out.println("FULL " + AppDriver.texts(full.getWindow().getDecorView()));
		System.out.println("TIMING x " + (System.currentTimeMillis() - t0));
		full.findViewById(R.id.mainMoreActionsButton).performClick();
		driver.pump();
		clickText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), main.getString(R.string.OPEN_WITH));
		waitFor("viewer", () -> !driver.otherApps.isEmpty());
		System.out.println("TIMING x " + (System.currentTimeMillis() - t0));
		Intent view = driver.otherApps.get(0);
		System.out.println("VIEW " + view.getData());
		driver.back();
		System.out.println("TIMING x " + (System.currentTimeMillis() - t0));
		setNetwork(true);
		waitFor("online", () -> !OfflineState.isOffline());
		System.out.println("TIMING x " + (System.currentTimeMillis() - t0));
		System.out.println("TEXTS " + AppDriver.texts(main.getWindow().getDecorView()));
	}

	/** The thumbnail cache's files, by name. */
	private static List<String> cached() {
		String[] names = new File(AppDriver.app().getCacheDir(), "THUMB").list();
		List<String> list = new ArrayList<String>(names == null ? new ArrayList<String>() : Arrays.asList(names));
		java.util.Collections.sort(list);
		return list;
	}

	/** The preview downloads the server has served. */
	private List<String> previewRequests() {
		List<String> found = new ArrayList<String>();
		for (String line : account.requests()) {
			if (line.startsWith("GET data ") && line.contains(" preview=")) {
				found.add(line.substring("GET data ".length()));
			}
		}
		return found;
	}

	private static int bitmapWidth(ImageView view) {
		return view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				? ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
	}

	@Test
	public void thumbnailsAndPreviewsComeFromServerAndAreCached() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		long t0 = System.currentTimeMillis();
		files.put("Photos/p1.png", png(64, 48, 0x336699));
		files.put("Photos/p2.png", png(50, 40, 0x993366));
		files.put("Photos/p3.png", png(30, 20, 0x669933));
		openFolder("Photos");
		System.out.println("TIMING open " + (System.currentTimeMillis() - t0));
		waitFor("thumbnails", () -> grid.getChildCount() == 3 && bitmapWidth(item("p1.png").findViewById(R.id.gridColumnImage)) == 64
				&& bitmapWidth(item("p3.png").findViewById(R.id.gridColumnImage)) == 30);
		System.out.println("CACHED " + cached());
		System.out.println("REQ " + previewRequests());
		grid.performItemClick(item("p2.png"), names().indexOf("p2.png"), 0);
		driver.pump();
		com.telteno.mobile.sync.fullscreen.FullScreenActivity full = driver.waitForActivity(com.telteno.mobile.sync.fullscreen.FullScreenActivity.class);
		driver.settle(1000);
		System.out.println("TIMING full " + (System.currentTimeMillis() - t0));
		System.out.println("FULL " + AppDriver.texts(full.getWindow().getDecorView()));
		System.out.println("CACHED " + cached());
		System.out.println("REQ " + previewRequests());
	}
}
