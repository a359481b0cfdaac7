package com.telteno.mobile.sync.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.telteno.mobile.backend.media.AccountDetails;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.iap.QuotaSnapshot;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The application's settings, kept in the default SharedPreferences of the application. Every
 * member is static and works before init() through SyncApplication.getAppContext(); each getter
 * returns the default its callers expect while nothing is stored.
 */
public final class SyncSettings {
	private static final String TAG = "SyncSettings";

	private static final String ONEID_TOKEN = "login.oneid.token";
	private static final String TOKEN_REFRESH_DATE = "login.oneid.token.refresh";
	private static final String USER_ID = "login.userid";
	private static final String ACCOUNT_EMAIL = "login.email";
	private static final String OPERATOR_ID = "login.operatorid";
	private static final String ACCOUNT_CATEGORY = "account.category";
	private static final String CUSTOMER_ID = "account.customerid";
	private static final String LICENSE_ID = "account.licenseid";
	private static final String SUBSCRIPTION_TYPE = "account.subscription.type";
	private static final String SUBSCRIPTION_END = "account.subscription.end";
	private static final String SUBSCRIPTION_END_KNOWN = "account.subscription.end.known";
	private static final String SUBSCRIPTION_EXPIRED = "account.subscription.expired";
	private static final String QUOTA_TOTAL = "account.quota";
	private static final String QUOTA_USED = "account.quota.used";
	private static final String QUOTA_TRASH = "account.quota.trash";
	private static final String QUOTA_TIMESTAMP = "account.timestamp";
	private static final String QUOTA_MAX = "account.quota.max";
	private static final String QUOTA_MIN = "account.quota.min";
	private static final String LAST_NAG = "account.nag.last";
	private static final String PURCHASE_PENDING = "purchase.pending";
	private static final String SNAPSHOT_QUOTA = "purchase.snapshot.quota";
	private static final String SNAPSHOT_DATE = "purchase.snapshot.date";
	private static final String DEVICE_ID = "device.id";
	private static final String DEVICE_NAME = "device.name";
	private static final String DATA_FOLDER = "device.datafolder";
	private static final String DELETED_FOLDER = "device.deleted";
	private static final String AUTHORIZATION_TICKET = "login.authorization.ticket";
	private static final String INSTALLATION_ID = "installation.id";
	private static final String APP_VERSION = "app.version";
	private static final String PREVIOUS_VERSION = "app.version.previous";
	private static final String VERSION_CHECK_TIME = "app.versioncheck.time";
	private static final String ONEID3_USED = "app.oneid3.used";
	private static final String VERBOSE_LOGGING = "logging.verbose";
	private static final String EULA_ACCEPTED = "eula.acceptance";
	private static final String TRACKING_ENABLED = "tracking.enabled";
	private static final String REFERRER = "tracking.campaign.referrer";
	private static final String CLOUD_CONFIGURATION = "cloudconfig.json";
	private static final String CLOUD_CONFIGURATION_TIME = "cloudconfig.time";
	private static final String WIFI_ONLY = "network.wifionly";
	private static final String WIFI_ONLY_CONFIGURED = "network.wifionly.configured";
	private static final String ROAMING_ALLOWED = "network.roaming";
	private static final String ROAMING_CONFIGURED = "network.roaming.configured";
	private static final String HELP_OVERLAY_DISMISSED = "help.overlay.dismissed";
	private static final String EXTRA_GRID_COLUMNS = "grid.columns.extra";
	private static final String CLOUD_ICONS = "grid.cloudicons";
	private static final String OFFLINE_CHECK = "offline.availability.check";
	private static final String UEB_NOTIFICATION = "ueb.notification";
	private static final String METADATA_STATE_ID = "ueb.metadata.stateid";
	private static final String JOURNAL_PROGRESS = "journal.progress";
	private static final String JOURNAL_REVISION = "journal.revision";
	private static final String INITIAL_JOURNAL_MAX = "journal.initial.max";
	private static final String INITIAL_JOURNAL_DONE = "journal.initial.done";
	private static final String LAST_SUCCESSFUL_TIMESTAMP = "metadata.search.timestamp";
	private static final String SYNC_ENABLED = "sync.enabled";
	private static final String METADATA_SYNC_ENABLED = "sync.metadata.enabled";
	private static final String BACKUP_CONFIGURED = "backup.configured";
	private static final String BACKUP_ENABLED = "backup.enabled.";
	private static final String BACKUP_PENDING = "backup.pending.";
	private static final String BACKUP_PENDING_START = "backup.pendingstart.";
	private static final String OBSERVER_REGISTERED = "backup.observer.";
	private static final String LATEST_IMAGE_ID = "backup.latest.image";
	private static final String LATEST_VIDEO_ID = "backup.latest.video";
	private static final String SMS_JOURNAL_MAX = "backup.sms.journalmax";
	private static final String CONTACT_JOURNAL_MAX = "backup.contacts.journalmax";
	private static final String CONTACTS_HASH = "backup.contacts.hash";
	private static final String PREVIOUS_SMS_APP = "sms.previous.default";

	/** The backup types in the order their settings are listed. */
	private static final ContentType[] BACKUP_TYPES = { ContentType.MEDIA_IMAGE, ContentType.MEDIA_VIDEO,
			ContentType.SMS, ContentType.CONTACTS };

	private static SharedPreferences preferences = null;

	private static final SyncSettings instance = new SyncSettings();

	private SyncSettings() {
	}

	/**
	 * (Re)loads the preferences of the application.
	 */
	public static synchronized void init() {
		preferences = PreferenceManager.getDefaultSharedPreferences(SyncApplication.getAppContext());
	}

	public static synchronized SharedPreferences getPreferences() {
		if (preferences == null) {
			init();
		}
		return preferences;
	}

	/**
	 * Writes the settings given so far to disk before returning.
	 */
	public static void save() {
		getPreferences().edit().commit();
	}

	/**
	 * Stores the defaults that come from resources for settings never written: the tracking
	 * setting where the user cannot change it.
	 */
	public static void applyDefaults() {
		Context context = SyncApplication.getAppContext();
		if (!getPreferences().contains(TRACKING_ENABLED)
				&& !context.getResources().getBoolean(R.bool.BOOL_TRACKING_SETTING_AVAILABLE_FOR_USER)) {
			setTrackingEnabled(context.getResources().getBoolean(R.bool.BOOL_TRACKING_ENABLED));
		}
	}

	public static boolean getBoolean(String key) {
		return getPreferences().getBoolean(key, false);
	}

	public static void setBoolean(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).apply();
	}

	private static String getString(String key) {
		return getPreferences().getString(key, "");
	}

	private static void putString(String key, String value) {
		getPreferences().edit().putString(key, value).apply();
	}

	private static long getLong(String key, long defaultValue) {
		return getPreferences().getLong(key, defaultValue);
	}

	private static void putLong(String key, long value) {
		getPreferences().edit().putLong(key, value).apply();
	}

	private static void remove(String... keys) {
		SharedPreferences.Editor editor = getPreferences().edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.apply();
	}

	// Sign-in and account

	/**
	 * The OneID token from the web sign-in or a relogin; "" when signed out.
	 */
	public static String getOneIdToken(Context context) {
		return getString(ONEID_TOKEN);
	}

	public static void setOneIdToken(String token) {
		putString(ONEID_TOKEN, token);
	}

	/**
	 * When the OneID token must be refreshed; the epoch while none is stored.
	 */
	public static Date getTokenRefreshDate() {
		return new Date(getLong(TOKEN_REFRESH_DATE, 0L));
	}

	public static void setTokenRefreshDate(Date date) {
		putLong(TOKEN_REFRESH_DATE, date != null ? date.getTime() : 0L);
	}

	/**
	 * The authorization ticket sent with the ticket login; null when none is stored.
	 */
	public static String getAuthorizationTicket() {
		return getPreferences().getString(AUTHORIZATION_TICKET, null);
	}

	public static void clearTokens() {
		remove(ONEID_TOKEN, TOKEN_REFRESH_DATE);
	}

	public static String getUserId() {
		return getString(USER_ID);
	}

	public static void setUserId(String userId) {
		putString(USER_ID, userId);
	}

	/**
	 * True when a user id and a OneID token are stored.
	 */
	public static boolean isLoggedIn() {
		return getUserId().length() > 0 && getOneIdToken(null).length() > 0;
	}

	/**
	 * The user's e-mail address as the users query gives it; "" when unknown.
	 */
	public static String getAccountEmail() {
		return getString(ACCOUNT_EMAIL);
	}

	/**
	 * Stores the e-mail address that the users query passes in its third value.
	 */
	public static void setUserHash(String email) {
		putString(ACCOUNT_EMAIL, email);
	}

	/**
	 * The operator id; null until one is stored.
	 */
	public static String getOperatorId() {
		return getPreferences().getString(OPERATOR_ID, null);
	}

	public static void setOperatorId(String operatorId) {
		putString(OPERATOR_ID, operatorId);
	}

	/**
	 * The account category, which also selects the cloud configuration section.
	 */
	public static String getAccountCategory() {
		return getString(ACCOUNT_CATEGORY);
	}

	public static void setAccountCategory(String category) {
		putString(ACCOUNT_CATEGORY, category);
	}

	public static String getCustomerId() {
		return getString(CUSTOMER_ID);
	}

	public static void setCustomerId(String customerId) {
		putString(CUSTOMER_ID, customerId);
	}

	public static String getLicenseId() {
		return getString(LICENSE_ID);
	}

	public static void setLicenseId(String licenseId) {
		putString(LICENSE_ID, licenseId);
	}

	public static String getSubscriptionType() {
		return getPreferences().getString(SUBSCRIPTION_TYPE, null);
	}

	public static void setSubscriptionType(String type) {
		putString(SUBSCRIPTION_TYPE, type);
	}

	/**
	 * The subscription end; null until setSubscriptionEndKnown(true).
	 */
	public static Date getSubscriptionEnd() {
		if (!getPreferences().getBoolean(SUBSCRIPTION_END_KNOWN, false)) {
			return null;
		}
		return new Date(getLong(SUBSCRIPTION_END, 0L));
	}

	public static void setSubscriptionEnd(Date end) {
		putLong(SUBSCRIPTION_END, end != null ? end.getTime() : 0L);
	}

	public static void setSubscriptionEndKnown(boolean known) {
		setBoolean(SUBSCRIPTION_END_KNOWN, known);
	}

	public static void setSubscriptionExpired(boolean expired) {
		setBoolean(SUBSCRIPTION_EXPIRED, expired);
	}

	/**
	 * The last account details stored, with the subscription values stored beside them. Sizes are
	 * -1 while none are stored.
	 */
	public static AccountDetails getAccountDetails() {
		AccountDetails details = new AccountDetails();
		details.setQuota(getLong(QUOTA_TOTAL, -1L));
		details.setTotal(getLong(QUOTA_USED, -1L));
		details.setTrash(getLong(QUOTA_TRASH, -1L));
		details.setTimestamp(getLong(QUOTA_TIMESTAMP, -1L));
		details.setSubscriptionEnd(getSubscriptionEnd());
		details.setSubscriptionType(getSubscriptionType());
		return details;
	}

	public static void storeAccountDetails(AccountDetails details) {
		getPreferences().edit().putLong(QUOTA_TOTAL, details.getQuota()).putLong(QUOTA_USED, details.getTotal())
				.putLong(QUOTA_TRASH, details.getTrash()).putLong(QUOTA_TIMESTAMP, details.getTimestamp()).apply();
	}

	public static SyncSettings getInstance() {
		return instance;
	}

	/**
	 * With getMinQuota, the free space above which the backup quota flag is cleared.
	 */
	public long getMaxQuota() {
		return getLong(QUOTA_MAX, 0L);
	}

	public long getMinQuota() {
		return getLong(QUOTA_MIN, 0L);
	}

	/**
	 * The account timestamp of the last subscription nag; the time before every gate while none is
	 * stored.
	 */
	public static Date getLastNagDate() {
		return new Date(getLong(LAST_NAG, -1L));
	}

	public static void setLastAccountTimestamp(Date timestamp) {
		putLong(LAST_NAG, timestamp.getTime());
	}

	/**
	 * True from the start of a purchase verification until the changed subscription is shown.
	 */
	public static boolean isPurchasePending() {
		return getPreferences().getBoolean(PURCHASE_PENDING, false);
	}

	public static void setPurchasePending(boolean pending) {
		setBoolean(PURCHASE_PENDING, pending);
	}

	/**
	 * The date a quota snapshot carries when no subscription end is known: now.
	 */
	public static Date getDefaultQuotaDate() {
		return new Date();
	}

	/**
	 * Keeps the quota and the subscription end from before a purchase.
	 */
	public static void setQuotaSnapshot(QuotaSnapshot snapshot) {
		getPreferences().edit().putLong(SNAPSHOT_QUOTA, snapshot.getTotalQuota())
				.putLong(SNAPSHOT_DATE, snapshot.getUpdateDate().getTime()).apply();
	}

	/**
	 * The quota and subscription end kept by setQuotaSnapshot.
	 */
	public static QuotaSnapshot getQuotaSnapshot() {
		return new QuotaSnapshot(getLong(SNAPSHOT_QUOTA, -1L), new Date(getLong(SNAPSHOT_DATE, 0L)));
	}

	/**
	 * Clears the settings of the signed-out user; with forgetSettings also the device and backup
	 * choices, so that the wizard runs again and tells that the device folder was deleted.
	 */
	public static void onLoggedOut(boolean forgetSettings) {
		remove(USER_ID, ACCOUNT_EMAIL, CUSTOMER_ID, LICENSE_ID, SUBSCRIPTION_TYPE, SUBSCRIPTION_END,
				SUBSCRIPTION_END_KNOWN, QUOTA_TOTAL, QUOTA_USED, QUOTA_TRASH, QUOTA_TIMESTAMP, PURCHASE_PENDING);
		if (forgetSettings) {
			SharedPreferences.Editor editor = getPreferences().edit();
			editor.putString(DELETED_FOLDER, getDeviceName()).remove(DEVICE_ID).remove(DEVICE_NAME).remove(BACKUP_CONFIGURED);
			for (ContentType type : BACKUP_TYPES) {
				editor.remove(BACKUP_ENABLED + type.name()).remove(BACKUP_PENDING + type.name())
						.remove(BACKUP_PENDING_START + type.name());
			}
			editor.apply();
		}
	}

	// Device and application

	/**
	 * The id of this device's folder on the server; "" until the device is registered.
	 */
	public static String getDeviceId() {
		return getString(DEVICE_ID);
	}

	public static void setDeviceId(String deviceId) {
		putString(DEVICE_ID, deviceId);
	}

	/**
	 * The name this device is registered under; "" until the wizard registers it.
	 */
	public static String getDeviceName() {
		return getString(DEVICE_NAME);
	}

	/**
	 * Registering a device also forgets the name of a deleted one.
	 */
	public static void setDeviceName(String name) {
		SharedPreferences.Editor editor = getPreferences().edit().putString(DEVICE_NAME, name);
		if (name != null && name.length() > 0) {
			editor.remove(DELETED_FOLDER);
		}
		editor.apply();
	}

	/**
	 * The name of the device whose folder was deleted on the server; "" when none was.
	 */
	public static String getDeletedDeviceFolder() {
		return getString(DELETED_FOLDER);
	}

	public static boolean isRegistered() {
		return getDeviceName().length() > 0;
	}

	/**
	 * The data folder of a device registered before devices had ids; "" when there is none.
	 */
	public static String getDataFolder() {
		return getString(DATA_FOLDER);
	}

	public static String getInstallationId() {
		return getPreferences().getString(INSTALLATION_ID, null);
	}

	public static void setInstallationId(String id) {
		putString(INSTALLATION_ID, id);
	}

	/**
	 * The version name of the installed application, "?" when it cannot be read.
	 */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "?";
		}
	}

	public static String getVersionText(Context context) {
		return getAppVersion(context);
	}

	/**
	 * The version that ran last; "" on the first run.
	 */
	public static String getStoredVersion(Context context) {
		return getString(APP_VERSION);
	}

	public static void storeAppVersion(Context context, String version) {
		putString(APP_VERSION, version);
	}

	public static void storePreviousVersion(Context context, String version) {
		putString(PREVIOUS_VERSION, version);
	}

	/**
	 * The time of the last version check; 0 while none was made.
	 */
	public static long getLastVersionCheckTime() {
		return getLong(VERSION_CHECK_TIME, 0L);
	}

	public static void setLastVersionCheckTime(long time) {
		putLong(VERSION_CHECK_TIME, time);
	}

	/**
	 * Whether OneID3 sign-in ran before; the first call records that it runs now.
	 */
	public static boolean wasOneId3Used(Context context) {
		boolean used = getPreferences().getBoolean(ONEID3_USED, false);
		if (!used) {
			setBoolean(ONEID3_USED, true);
		}
		return used;
	}

	/**
	 * The OneID pages use their mobile layout on phone-sized screens.
	 */
	public static boolean useMobileDialog(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size < Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isVerboseLoggingEnabled() {
		return getPreferences().getBoolean(VERBOSE_LOGGING, false);
	}

	public static boolean isEulaAccepted() {
		return getPreferences().getBoolean(EULA_ACCEPTED, false);
	}

	/**
	 * True once the device is registered and the backup choices are stored.
	 */
	public static boolean areUserSettingsDefined() {
		return isRegistered() && isBackupConfigured();
	}

	// Tracking

	public static boolean isTrackingEnabled() {
		return getPreferences().getBoolean(TRACKING_ENABLED, false);
	}

	public static void setTrackingEnabled(boolean enabled) {
		setBoolean(TRACKING_ENABLED, enabled);
	}

	/**
	 * True once the tracking setting has been chosen.
	 */
	public static boolean isTrackingOptInDone() {
		return getPreferences().contains(TRACKING_ENABLED);
	}

	/**
	 * Configures analytics from the cloud configuration once tracking is on.
	 */
	public static void applyTrackingSetting() {
		if (isTrackingEnabled()) {
			((SyncApplication) SyncApplication.getAppContext()).sendTrackingEvents();
		}
	}

	/**
	 * The Google Play install referrer; null when none was received.
	 */
	public static String getReferrer() {
		return getPreferences().getString(REFERRER, null);
	}

	public static void saveCampaignReferrer(String referrer) {
		putString(REFERRER, referrer);
	}

	// Cloud configuration

	/**
	 * The stored cloud configuration; null when none is stored.
	 */
	public static JSONObject getCloudConfiguration() {
		String json = getPreferences().getString(CLOUD_CONFIGURATION, null);
		if (json != null) {
			try {
				return new JSONObject(json);
			} catch (JSONException e) {
				Logger.warn(TAG, "Stored cloud configuration is not valid: " + e.getMessage());
			}
		}
		return null;
	}

	public static void setCloudConfiguration(JSONObject configuration) {
		putString(CLOUD_CONFIGURATION, configuration != null ? configuration.toString() : null);
	}

	/**
	 * The time of the last cloud configuration download; -1 when none was made.
	 */
	public static long getCloudConfigUpdateTime() {
		return getLong(CLOUD_CONFIGURATION_TIME, -1L);
	}

	public static void setCloudConfigUpdateTime(long time) {
		putLong(CLOUD_CONFIGURATION_TIME, time);
	}

	// Network

	public static boolean isWifiOnly() {
		return getPreferences().getBoolean(WIFI_ONLY, false);
	}

	public static void setWifiOnly(boolean wifiOnly) {
		setBoolean(WIFI_ONLY, wifiOnly);
	}

	public static boolean isWifiOnlyConfigured() {
		return getPreferences().getBoolean(WIFI_ONLY_CONFIGURED, false);
	}

	public static void markWifiOnlyConfigured() {
		setBoolean(WIFI_ONLY_CONFIGURED, true);
	}

	public static boolean isRoamingAllowed() {
		return getPreferences().getBoolean(ROAMING_ALLOWED, false);
	}

	public static void setRoamingAllowed(boolean allowed) {
		setBoolean(ROAMING_ALLOWED, allowed);
	}

	public static boolean isRoamingConfigured() {
		return getPreferences().getBoolean(ROAMING_CONFIGURED, false);
	}

	public static void markRoamingConfigured() {
		setBoolean(ROAMING_CONFIGURED, true);
	}

	// Screens

	public static boolean hasSeenHelpOverlay() {
		return getPreferences().getBoolean(HELP_OVERLAY_DISMISSED, false);
	}

	public static void setHelpOverlayDismissed(boolean dismissed) {
		setBoolean(HELP_OVERLAY_DISMISSED, dismissed);
	}

	public static int getExtraGridColumns() {
		return getPreferences().getInt(EXTRA_GRID_COLUMNS, 0);
	}

	public static boolean isCloudIconsEnabled() {
		return getPreferences().getBoolean(CLOUD_ICONS, false);
	}

	public static boolean isOfflineAvailabilityChecked() {
		return getPreferences().getBoolean(OFFLINE_CHECK, true);
	}

	/**
	 * Asks the main screen to sync the given content type ("fsio:file", "fsio:account"); "" clears
	 * the request once it is handled.
	 */
	public static void requestSync(String authority) {
		putString(UEB_NOTIFICATION, authority);
	}

	public static String getUebNotification() {
		return getString(UEB_NOTIFICATION);
	}

	/**
	 * The last metadata state seen in the server's notifications; "" while none is stored.
	 */
	public static String getMetadataStateId() {
		return getString(METADATA_STATE_ID);
	}

	public static void setMetadataStateId(String stateId) {
		putString(METADATA_STATE_ID, stateId);
	}

	// Journal and cache

	/**
	 * The journal revision the cache holds; -1 while the cache is empty.
	 */
	public static Long getJournalRevision() {
		return Long.valueOf(getLong(JOURNAL_REVISION, -1L));
	}

	public static void setJournalRevision(Long revision) {
		putLong(JOURNAL_REVISION, revision.longValue());
	}

	/**
	 * The upper revision of the initial journal download; -1 while none is known.
	 */
	public static Long getInitialJournalMax() {
		return Long.valueOf(getLong(INITIAL_JOURNAL_MAX, -1L));
	}

	public static void setInitialJournalMax(long max) {
		putLong(INITIAL_JOURNAL_MAX, max);
	}

	public static boolean isInitialJournalDone() {
		return getPreferences().getBoolean(INITIAL_JOURNAL_DONE, false);
	}

	/**
	 * Marks the initial journal download done; the server time it ended at is where the search
	 * for modified metadata starts.
	 */
	public static void setInitialJournalDone(boolean done, String timestamp) {
		getPreferences().edit().putBoolean(INITIAL_JOURNAL_DONE, done).putString(LAST_SUCCESSFUL_TIMESTAMP, timestamp)
				.apply();
	}

	public static void setJournalProgress(JSONObject progress) {
		putString(JOURNAL_PROGRESS, progress.toString());
	}

	public static String getLastSuccessfulTimestamp() {
		return getPreferences().getString(LAST_SUCCESSFUL_TIMESTAMP, null);
	}

	public static void setLastSuccessfulTimestamp(String timestamp) {
		putString(LAST_SUCCESSFUL_TIMESTAMP, timestamp);
	}

	public static boolean isSyncEnabled() {
		return getPreferences().getBoolean(SYNC_ENABLED, true);
	}

	public static boolean isMetadataSyncEnabled() {
		return getPreferences().getBoolean(METADATA_SYNC_ENABLED, true);
	}

	/**
	 * Forgets the journal state of the cache, so that the next update downloads it again.
	 */
	public static void resetCacheState() {
		remove(JOURNAL_REVISION, INITIAL_JOURNAL_MAX, INITIAL_JOURNAL_DONE, JOURNAL_PROGRESS, LAST_SUCCESSFUL_TIMESTAMP,
				METADATA_STATE_ID);
	}

	// Backup

	/**
	 * Whether the user backs up this type.
	 */
	public static boolean isBackupEnabled(ContentType type) {
		return getPreferences().getBoolean(BACKUP_ENABLED + type.name(), false);
	}

	public static void setBackupEnabled(ContentType type, boolean enabled) {
		setBoolean(BACKUP_ENABLED + type.name(), enabled);
	}

	/**
	 * True when any type is backed up.
	 */
	public static boolean isBackupEnabled() {
		for (ContentType type : BACKUP_TYPES) {
			if (isBackupEnabled(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores the backup choice made in the wizard, after which the resource defaults no longer
	 * apply. A chosen type is pending, so that the first round backs up what the phone holds.
	 */
	public static void setAutoBackupEnabled(ContentType type, boolean enabled) {
		getPreferences().edit().putBoolean(BACKUP_ENABLED + type.name(), enabled).putBoolean(BACKUP_CONFIGURED, true)
				.putBoolean(BACKUP_PENDING + type.name(), enabled).apply();
	}

	public static boolean isBackupConfigured() {
		return getPreferences().getBoolean(BACKUP_CONFIGURED, false);
	}

	/**
	 * The backed-up media types as a comma-separated list of ContentType names.
	 */
	public static String getBackupTypes() {
		StringBuilder types = new StringBuilder();
		for (ContentType type : new ContentType[] { ContentType.MEDIA_IMAGE, ContentType.MEDIA_VIDEO }) {
			if (isBackupEnabled(type)) {
				types.append(types.length() > 0 ? "," : "").append(type.name());
			}
		}
		return types.toString();
	}

	/**
	 * The server folder that backed-up files go into: this device's folder.
	 */
	public static String getBackupRoot() {
		return "/devices/" + getDeviceName();
	}

	/**
	 * Whether new items of this type wait to be scanned and uploaded.
	 */
	public static boolean isTypePending(ContentType type) {
		return getPreferences().getBoolean(BACKUP_PENDING + type.name(), false);
	}

	public static void setPendingChanges(ContentType type, boolean pending) {
		setBoolean(BACKUP_PENDING + type.name(), pending);
	}

	/**
	 * Set when the scanner of this type was stopped, so that its next check starts it again.
	 */
	public static boolean isPendingStart(ContentType type) {
		return getPreferences().getBoolean(BACKUP_PENDING_START + type.name(), false);
	}

	public static void setPendingStart(ContentType type, boolean pending) {
		setBoolean(BACKUP_PENDING_START + type.name(), pending);
	}

	/**
	 * Whether the observer of the type with this code is registered with the content resolver.
	 */
	public static boolean isObserverRegistered(int code) {
		return getPreferences().getBoolean(OBSERVER_REGISTERED + code, false);
	}

	public static void setObserverRegistered(int code, boolean registered) {
		setBoolean(OBSERVER_REGISTERED + code, registered);
	}

	/**
	 * The highest MediaStore id already seen; -1 before the first scan.
	 */
	public static int getLatestImageId() {
		return getPreferences().getInt(LATEST_IMAGE_ID, -1);
	}

	public static void setLatestImageId(int id) {
		getPreferences().edit().putInt(LATEST_IMAGE_ID, id).apply();
	}

	public static int getLatestVideoId() {
		return getPreferences().getInt(LATEST_VIDEO_ID, -1);
	}

	public static void setLatestVideoId(int id) {
		getPreferences().edit().putInt(LATEST_VIDEO_ID, id).apply();
	}

	/**
	 * The SMS journal maximum of the last backup; -1 before the first.
	 */
	public static long getLastJournalMax() {
		return getLong(SMS_JOURNAL_MAX, -1L);
	}

	public static void setLastJournalMax(Long max) {
		putLong(SMS_JOURNAL_MAX, max != null ? max.longValue() : -1L);
	}

	public static long getContactJournalMax() {
		return getLong(CONTACT_JOURNAL_MAX, -1L);
	}

	public static void setContactJournalMax(Long max) {
		putLong(CONTACT_JOURNAL_MAX, max != null ? max.longValue() : -1L);
	}

	public static int getContactsHash() {
		return getPreferences().getInt(CONTACTS_HASH, 0);
	}

	public static void setContactsHash(int hash) {
		getPreferences().edit().putInt(CONTACTS_HASH, hash).apply();
	}

	/**
	 * The package of the SMS app that was the default before this one; null when none is stored.
	 */
	public static String getPreviousDefaultSmsApp() {
		return getPreferences().getString(PREVIOUS_SMS_APP, null);
	}

	public static void setPreviousDefaultSmsApp(String packageName) {
		putString(PREVIOUS_SMS_APP, packageName);
	}

	/**
	 * True for a folder path that files can be uploaded into: one under "/me/files".
	 */
	public static boolean isValidUploadFolder(String path) {
		return path != null && (path.equals("/me/files") || path.startsWith("/me/files/"));
	}
}
