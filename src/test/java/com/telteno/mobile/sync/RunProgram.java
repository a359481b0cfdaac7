package com.telteno.mobile.sync;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Starts the program as Android would, with the stub server: the application from the manifest,
 * then the launcher activity and every screen it leads to, until a screen waits for the user.
 * Prints each screen's activity and texts and saves a picture of it in target/screens.
 * Run it with the command in the README; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncStatusResolver.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunProgram {

	@Test
	public void run() throws Exception {
		StubServer.start();
		AppDriver driver = new AppDriver().launch();
		File dir = new File("target/screens");
		dir.mkdirs();
		int shown = 0;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 3000) {
			driver.settle(200);
			if (driver.history.size() > shown) {
				quietSince = System.currentTimeMillis();
			}
			for (; shown < driver.history.size(); shown++) {
				Activity activity = driver.history.get(shown);
				View root = activity.getWindow().getDecorView();
				System.out.println("Screen " + (shown + 1) + ": " + activity.getClass().getName()
						+ " " + AppDriver.texts(root));
				save(root, new File(dir, (shown + 1) + "-" + activity.getClass().getSimpleName() + ".png"));
			}
		}
		Activity top = driver.current();
		System.out.println("Waiting for the user on " + (top == null ? "no screen" : top.getClass().getName())
				+ (top == null ? "" : " " + AppDriver.texts(top.getWindow().getDecorView())));
		if (top != null) {
			save(top.getWindow().getDecorView(), new File(dir, "waiting-" + top.getClass().getSimpleName() + ".png"));
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View root = dialog.getWindow().getDecorView();
			System.out.println("Dialog on top: " + AppDriver.texts(root));
			save(root, new File(dir, "waiting-dialog.png"));
		}
	}

	private static void save(View root, File file) throws Exception {
		if (root.getWidth() <= 0 || root.getHeight() <= 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
