package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.vending.billing.IInAppBillingService;
import com.telteno.mobile.backend.media.AccountDetails;
import com.telteno.mobile.sync.iap.IapActivity;
import com.telteno.mobile.sync.nag.NagGate;
import com.telteno.mobile.sync.notification.SubscriptionNotification;
import com.telteno.mobile.sync.util.SyncSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.AssertionFailedError;

import org.junit.Test;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ContentAccount;

/**
 * Buying storage in the app, the quota status dialog and the subscription expiry nag, from the
 * launcher as a user would, with Google Play's billing service and the purchase server answering
 * unpaid.
 */
public class PurchaseTest extends AppTestCase {

	/**
	 * One gibibyte, 2^30 = 1073741824 bytes, for quotas such as 100 * GB set on the stub account.
	 */
	private static final long GB = 1L << 30;
	/**
	 * One day in milliseconds, 24 * 3600 * 1000 = 86400000, used to place subscription end dates
	 * relative to the current time.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	private IInAppBillingService.StandIn play;
	/**
	 * Name of the user that presetUser prepares; once it is set, newUserName hands it to the
	 * sign-in instead of a fresh name.
	 */
	private String preset;

	@Test
	public void getMoreSpaceListsLargerProductsByPriceAndAnUnpaidBuyIsNotMade() {
		presetUser().setQuota(100 * GB);
		MainActivity main = signIn();
		installPlay();
		addGoogleAccount();
		IapActivity iap = openPurchaseScreen(main);
		ListView products = waitForProducts(iap);
		assertEquals(Arrays.asList("storage_1tb_year  €4,49", "storage_200gb  €5,99"), rows(products));

		buy(iap, products, 0);
		assertEquals(iap.getString(R.string.PURCHASE_FAILED_NO_NETWORK), dialogMessage());
		assertTrue(owned().isEmpty());
		assertFalse(SyncSettings.isPurchasePending());
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		driver.waitForActivity(MainActivity.class);
	}

	/**
	 * The stub server does not verify this paid purchase, so the cannot-purchase message appears.
	 * The purchase stays owned at the store, unconsumed, and the quota stays at 5 GB.
	 */
	@Test
	public void paidBuyRefusedByThePurchaseServerIsReportedAndNotConsumed() {
		MainActivity main = signIn();
		installPlay();
		addGoogleAccount();
		play.setPaid(true);
		IapActivity iap = openPurchaseScreen(main);
		buy(iap, waitForProducts(iap), 0);
		waitFor("verification refused",
				() -> iap.getString(R.string.PURCHASE_FAILED_CANNOT_PURCHASE).equals(dialogMessage()));
		assertEquals(1, owned().size());
		assertEquals(5 * GB, SyncSettings.getAccountDetails().getQuota());
	}

	/**
	 * With no preset quota all three products are listed, so row 0 is the cheapest, storage_50gb
	 * at €1,99. That is why the main screen later reports 50.00 GB. The verified purchase is
	 * consumed, which leaves owned() empty.
	 */
	@Test
	public void buyVerifiedByThePurchaseServerIsConsumedAndTheNewQuotaShown() {
		MainActivity main = signIn();
		installPlay();
		addGoogleAccount();
		play.setPaid(true);
		server.setPurchasesVerified(true);
		try {
			IapActivity iap = openPurchaseScreen(main);
			buy(iap, waitForProducts(iap), 0);
			waitFor("purchased", () -> iap.getString(R.string.PURCHASE_PURCHASED_DESCRIPTION).equals(dialogMessage()));
			assertTrue(owned().isEmpty());
			clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
			driver.waitForActivity(MainActivity.class);
			waitForAccount(() -> String.valueOf(dialogMessage()).startsWith("Your storage is now 50.00 GB, valid until "));
			assertFalse(SyncSettings.isPurchasePending());
		} finally {
			// Reset in finally so that the verified state does not carry past this test, even when
			// an assertion fails.
			server.setPurchasesVerified(false);
		}
	}

	/**
	 * With no billing service bound, the purchase screen asks the user to check the store app.
	 * Once installPlay has run but no Google account exists, it asks for an account instead. Its
	 * positive button starts the system's add-account settings.
	 */
	@Test
	public void missingPlayServiceOrGoogleAccountIsNamed() {
		MainActivity main = signIn();
		IapActivity iap = openPurchaseScreen(main);
		assertEquals(iap.getString(R.string.PURCHASE_CHECK_PLAY_APP), dialogMessage());
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		driver.waitForActivity(MainActivity.class);

		installPlay();
		IapActivity again = openPurchaseScreen(main);
		assertEquals(again.getString(R.string.PURCHASE_ADD_GOOGLE_ACCOUNT), dialogMessage());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// The add-account intent is the last one the app sent to another app.
		Intent addAccount = driver.otherApps.get(driver.otherApps.size() - 1);
		assertEquals(Settings.ACTION_ADD_ACCOUNT, addAccount.getAction());
		// Back from the account settings without an account.
		shadowOf(again).receiveResult(addAccount, Activity.RESULT_CANCELED, null);
		driver.waitForActivity(MainActivity.class);
	}

	/**
	 * Quota 1000 B with 300 B live and 100 B deleted gives used 400 B (40%), trash 100 B (10%) and
	 * free 600 B. At quota 500 the same 400 B is 80%, and the running-out warning appears. At 350,
	 * usage is 400/350 = 114% and trash 100/350 shows as 28%, rounded down. Free is -50 B but
	 * shows 0%, and the too-much-space error replaces the warning.
	 */
	@Test
	public void quotaDialogShowsTotalUsedTrashAndFreeWithWarningFrom80AndErrorPast100() {
		ContentAccount preset = presetUser();
		preset.setQuota(1000);
		preset.addFile("/devices/a.bin", new byte[300]);
		preset.addFile("/devices/b.bin", new byte[100]);
		preset.delete("/devices/b.bin");
		MainActivity main = signIn();
		View dialog = openQuotaDialogAt(main, "40%");
		assertEquals("1000.00 B", text(dialog, R.id.textview_total));
		assertEquals("400.00 B (40%)", text(dialog, R.id.textview_used));
		assertEquals("100.00 B (10%)", text(dialog, R.id.textview_in_trash));
		assertEquals("600.00 B (60%)", text(dialog, R.id.textview_free));
		assertEquals(View.GONE, dialog.findViewById(R.id.status_text).getVisibility());

		preset.setQuota(500);
		dialog = openQuotaDialogAt(main, "80%");
		assertEquals("400.00 B (80%)", text(dialog, R.id.textview_used));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.status_text).getVisibility());
		assertEquals(main.getString(R.string.NOTIFICATION_QUOTA_RUNNING_OUT), text(dialog, R.id.status_text));

		preset.setQuota(350);
		dialog = openQuotaDialogAt(main, "114%");
		assertEquals("100.00 B (28%)", text(dialog, R.id.textview_in_trash));
		assertEquals("-50.00 B (0%)", text(dialog, R.id.textview_free));
		assertEquals(main.getString(R.string.ERROR_USING_TOO_MUCH_CLOUD_SPACE), text(dialog, R.id.status_text));
	}

	/**
	 * An end 20 days ahead nags at sign-in with that day count, and a check before the next gate
	 * then posts nothing. passGate moves the end so that the 7-day gate and then the 1-day gate
	 * each fall between two checks. An end an hour in the past brings the expired nag, both as a
	 * warning dialog and as a notification.
	 */
	@Test
	public void expiryNagsOncePerGateWithNotificationAndDialog() {
		ContentAccount preset = presetUser();
		preset.setSubscriptionEnd(new Date(System.currentTimeMillis() + 20 * DAY));
		MainActivity main = signIn();
		tapNagNotification(main.getString(R.string.SUBSCRIPTION_RUNNING_OUT_OF_LABEL));
		assertEquals(main.getString(R.string.SUBSCRIPTION_EXPIRE_NOTIFICATION, 20), nagMessage());
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		driver.waitForActivity(MainActivity.class);

		// The next check before the next gate: no nag.
		returnTenMinutesLater();
		// tapNagNotification cancelled every notification, so any notification found here would be
		// a newly posted one.
		assertNull(nagNotification());

		// The 7 and 1 day gates pass between two checks.
		passGate(preset, 7);
		tapNagNotification(main.getString(R.string.SUBSCRIPTION_RUNNING_OUT_OF_LABEL));
		assertEquals(main.getString(R.string.SUBSCRIPTION_EXPIRE_NOTIFICATION, 7), nagMessage());
		// The positive button leads to the purchase screen. No billing service is installed in
		// this test, so that screen's dialog is dismissed with the neutral button to return to the
		// main screen.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		driver.waitForActivity(IapActivity.class);
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		driver.waitForActivity(MainActivity.class);

		passGate(preset, 1);
		tapNagNotification(main.getString(R.string.SUBSCRIPTION_RUNNING_OUT_OF_LABEL));
		assertEquals(main.getString(R.string.SUBSCRIPTION_EXPIRES_TODAY_NOTIFICATION), nagMessage());
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);

		// An end an hour ago makes the account expired at the next check.
		preset.setSubscriptionEnd(new Date(System.currentTimeMillis() - 3600 * 1000L));
		returnTenMinutesLater();
		String expired = main.getString(R.string.SUBSCRIPTION_EXPIRED_NOTIFICATION);
		waitFor("expired nag", () -> nagNotification() != null
				&& expired.equals(String.valueOf(shadowOf(nagNotification()).getContentText())));
		// The app's own warning signs the user out; the notification is tapped after.
		waitFor("expiry warning", () -> expired.equals(dialogMessage()));
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		driver.waitForActivity(OperatorActivity.class);
		tapNagNotification(expired);
		assertEquals(expired, nagMessage());
	}

	/**
	 * The gates "30,7" are day counts before the end. An end 29 days ahead is inside the 30-day
	 * gate, so it nags. With the last nag 2 days ago, an end 27 days ahead stood at 29 days then:
	 * the 30-day gate had already passed, so no nag. An end 6 days ahead stood at 8 days then, so
	 * the 7-day gate passed since the last nag and it nags. An empty list nags only once the
	 * subscription has expired.
	 */
	@Test
	public void nagGateNagsWhenExpiredOrWhenAGateDatePassedSinceTheLastNag() {
		NagGate gate = new NagGate("30,7");
		long now = System.currentTimeMillis();
		assertFalse("no end date", gate.shouldNag(account(now, null)));
		assertTrue("expired", gate.shouldNag(account(now, now - 1)));
		assertFalse("before the first gate", gate.shouldNag(account(now, now + 31 * DAY)));
		assertTrue("30 day gate passed", gate.shouldNag(account(now, now + 29 * DAY)));
		SyncSettings.setLastAccountTimestamp(new Date(now - 2 * DAY));
		assertFalse("gate passed before the last nag", gate.shouldNag(account(now, now + 27 * DAY)));
		assertTrue("7 day gate passed since the last nag", gate.shouldNag(account(now, now + 6 * DAY)));
		assertFalse("empty: expiry only", new NagGate("").shouldNag(account(now, now + DAY)));
		// The constructor is expected to throw junit's AssertionFailedError on "30;7". fail()
		// throws a plain AssertionError, which this catch does not take, so the test fails if
		// nothing is thrown.
		try {
			new NagGate("30;7");
			fail("a malformed gate list is refused");
		} catch (AssertionFailedError expected) {
		}
	}

	/**
	 * The log folder under the app's external files dir is made before the purchase screen opens,
	 * and mkdirs returning true shows it did not exist yet. The test then waits for Iab.log in
	 * that folder to hold the product-query line.
	 */
	@Test
	public void billingLogIsWrittenWhenItsFolderExists() throws Exception {
		MainActivity main = signIn();
		File log = new File(main.getExternalFilesDir(null), "log");
		assertTrue(log.mkdirs());
		installPlay();
		addGoogleAccount();
		waitForProducts(openPurchaseScreen(main));
		File file = new File(log, "Iab.log");
		waitFor("billing log", () -> file.exists() && new String(Files.readAllBytes(file.toPath()),
				StandardCharsets.UTF_8).contains("D/IabUIHelper: Product query finished"));
	}

	/** A user of the stub server, prepared before the sign-in that takes it. */
	private ContentAccount presetUser() {
		// Takes a fresh name from the base class and keeps it in preset, so the later sign-in uses
		// this account and whatever was set on it beforehand.
		preset = super.newUserName();
		return server.account(preset);
	}

	@Override
	protected String newUserName() {
		// Returns the preset name once presetUser has run; otherwise the base class supplies a
		// fresh name.
		return preset != null ? preset : super.newUserName();
	}

	/** Google Play's billing service is installed, with its catalogue of prices. */
	private void installPlay() {
		Map<String, String> prices = new HashMap<String, String>();
		prices.put("storage_50gb", "€1,99");
		prices.put("storage_200gb", "€5,99");
		prices.put("storage_1tb_year", "€4,49");
		play = new IInAppBillingService.StandIn(AppDriver.app(), prices);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		shadowOf(AppDriver.app().getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(AppDriver.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), play);
	}

	/**
	 * Adds an account of type com.google named after the signed-in user. The purchase screen asks
	 * for such an account before it goes on.
	 */
	private void addGoogleAccount() {
		shadowOf(AccountManager.get(AppDriver.app())).addAccount(new Account(userName + "@gmail.com", "com.google"));
	}

	/** The purchases Play holds for the app, not consumed. */
	private List<String> owned() {
		// A billing API version 3 query for "inapp" items with no continuation token. The data
		// list holds one entry per purchase not yet consumed.
		return play.getPurchases(3, AppDriver.app().getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	}

	/**
	 * Text of the view the status flipper is currently showing, e.g. "40% of storage used".
	 */
	private String statusText(MainActivity main) {
		ViewFlipper flipper = main.findViewById(R.id.status_text_flipper);
		return String.valueOf(((TextView) flipper.getCurrentView()).getText());
	}

	/** Taps the status cloud; the quota dialog's view. */
	private View openQuotaDialog(MainActivity main) {
		main.findViewById(R.id.status_clickable_layout).performClick();
		driver.pump();
		// The dialog is a fragment found by its tag, and its view holds the quota rows.
		DialogFragment quota = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SyncStatusDialog");
		assertTrue(quota.getDialog().isShowing());
		return quota.getView();
	}

	/** Waits for the account update the server pushed (after the status cloud's pause), then opens the dialog. */
	private View openQuotaDialogAt(MainActivity main, String usage) {
		waitForAccount(() -> (usage + " of storage used").equals(statusText(main)));
		return openQuotaDialog(main);
	}

	/**
	 * Each poll first runs the main looper tasks due within the next 10 seconds. Delayed posts,
	 * such as the status cloud's pause, therefore finish before the condition is checked.
	 */
	private void waitForAccount(java.util.concurrent.Callable<Boolean> updated) {
		waitFor("account update", () -> {
			ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
			return updated.call();
		});
	}

	private IapActivity openPurchaseScreen(MainActivity main) {
		// The account details must have arrived, with a quota above 0, before the quota dialog
		// leads on to the purchase screen.
		waitForAccount(() -> SyncSettings.getAccountDetails().getQuota() > 0);
		openQuotaDialog(main).findViewById(R.id.get_more_space_button).performClick();
		return driver.waitForActivity(IapActivity.class);
	}

	private ListView waitForProducts(IapActivity iap) {
		// The product list view appears only after the product query has finished.
		waitFor("products", () -> iap.findViewById(android.R.id.list) != null);
		return iap.findViewById(android.R.id.list);
	}

	/**
	 * Builds each row through the adapter with no recycled view and reads its first text line.
	 * Rows are read this way even when the ListView has not laid them out.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(text(list.getAdapter().getView(i, null, list), android.R.id.text1));
		}
		return rows;
	}

	/** Picks a product; Play's buy screen answers as the stand-in store says. */
	private void buy(IapActivity iap, ListView products, int position) {
		// The item click makes the screen start the buy flow through an intent sender. Robolectric
		// records that request instead of running it.
		products.performItemClick(null, position, 0);
		driver.pump();
		IntentSenderRequest buyScreen = shadowOf(iap).getLastIntentSenderRequest();
		Intent answer = shadowOf(((RoboIntentSender) buyScreen.intentSender).getPendingIntent()).getSavedIntent();
		iap.onActivityResult(buyScreen.requestCode, Activity.RESULT_OK, answer);
		driver.pump();
	}

	private static String text(View view, int id) {
		return String.valueOf(((TextView) view.findViewById(id)).getText());
	}

	/**
	 * Looks up the notification whose id is the hash code of SubscriptionNotification's class
	 * name; the result is null when none is posted under that id.
	 */
	private static Notification nagNotification() {
		NotificationManager manager = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(SubscriptionNotification.class.getName().hashCode());
	}

	/** Waits for the nag notification with that text and taps it; it is cleared as tapped. */
	private void tapNagNotification(String text) {
		waitForAccount(() -> nagNotification() != null
				&& text.equals(String.valueOf(shadowOf(nagNotification()).getContentText())));
		try {
			// Sends the content intent as a tap would, then clears all notifications, so that
			// later checks for the nag see only new ones.
			nagNotification().contentIntent.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		((NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		driver.waitForActivity(DialogActivity.class);
	}

	private String nagMessage() {
		// The dialog fragment is added after the activity starts, so its tag is polled before the
		// message view is read from the dialog's window.
		waitFor("nag dialog", () -> ((DialogActivity) driver.current()).getSupportFragmentManager()
				.findFragmentByTag("subscription_dialog_tag") != null);
		DialogFragment nag = (DialogFragment) ((DialogActivity) driver.current()).getSupportFragmentManager()
				.findFragmentByTag("subscription_dialog_tag");
		return text(nag.getDialog().getWindow().getDecorView(), R.id.subcriptionStatusMessage);
	}

	/**
	 * The subscription end moves so that the gate of that many days falls just after the last
	 * nag, and the app's next account check comes after it, as when those days have gone by.
	 */
	private void passGate(ContentAccount account, int days) {
		// For 7 days the end becomes lastNag + 7 days + 0.5 s. More than 7 days remained at the
		// last nag, and less than 7 days remain at the next check, which comes at least 1.5 s
		// later. The gate lies between the two.
		long lastNag = SyncSettings.getLastNagDate().getTime();
		// The server's Date has whole seconds: the check comes at least a second after the nag.
		waitFor("a second after the nag", () -> System.currentTimeMillis() > lastNag + 1500);
		account.setSubscriptionEnd(new Date(lastNag + days * DAY + 500));
		returnTenMinutesLater();
	}

	/**
	 * The user leaves the app and opens it again ten minutes later (the app checks the account when
	 * its main screen comes back, at most every ten minutes).
	 */
	private void returnTenMinutesLater() {
		// Both timestamps move back 600000 ms (10 minutes), so the app's own interval check passes
		// without waiting. last keeps the value from before the shift, so the wait below needs a
		// newer success.
		Object timer = ReflectionHelpers.getField(AppDriver.app(), "syncTimer");
		long last = ReflectionHelpers.getField(timer, "lastSuccessTime");
		for (String time : new String[] { "lastAttemptTime", "lastSuccessTime" }) {
			ReflectionHelpers.setField(timer, time, (Long) ReflectionHelpers.getField(timer, time) - 600000L);
		}
		driver.home();
		driver.launch();
		driver.waitForActivity(MainActivity.class);
		// The check is done once no request is pending and a success newer than the original time
		// has been recorded.
		waitFor("account check", () -> ReflectionHelpers.getField(timer, "pendingRequest") == null
				&& (Long) ReflectionHelpers.getField(timer, "lastSuccessTime") > last);
	}

	/**
	 * A null end leaves no subscription end, the case the gate test calls "no end date".
	 */
	private static AccountDetails account(long timestamp, Long end) {
		AccountDetails details = new AccountDetails();
		details.setTimestamp(timestamp);
		details.setSubscriptionEnd(end == null ? null : new Date(end));
		return details;
	}
}
