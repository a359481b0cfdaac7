/*
 * Collects app analytics events and turns each one into sends on up to three channels: a usage
 * JSON upload, a version-2 context-data send, and partner page hits built call by call on the
 * object held in omnitureMeasurement. All state is static and shared by the process. The required
 * order is initialize, which stores the context and installs a CrashReportHandler around the
 * previous default handler, then startOmniture, which obtains omnitureMeasurement, then
 * configureOmniture and configureUsage, whose version strings decide which channels fire.
 * trackEvent is the hub: it checks isTrackingAllowed, fills a Hashtable of key/value data for the
 * event, and hands it to sendUsageData and the measurement object; in partner mode it also expands
 * the event into sendPartnerEvent calls driven by the eventConfigs table. Transfer and delete
 * results are buffered per file by the queue methods and sent as one batch event by the matching
 * flush method.
 */
package com.telteno.mobile.analytics;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.error.SyncError;
import com.telteno.mobile.sync.SyncAvailability;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.CloudConfiguration;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only class, so configuration, the measurement object and the queued batches are shared
 * across the process. The measurement object must exist before configureOmniture, and the static
 * context must be set by initialize before any tracking check reads resources.
 */
public final class AnalyticsWrapper {

    /**
     * Version string from configureOmniture; isPartnerMode and isOmnitureV2 compare it without
     * regard to case, so it selects partner hits, version-2 context sends, or neither. While it is
     * empty it matches neither mode.
     */
    private static String trackingConfigVersion = "";

    /**
     * Report suite passed to the measurement object together with trackingServer inside
     * configureOmniture.
     */
    private static String reportSuite = "";

    /**
     * Stored only when omnitureMeasurement already exists; otherwise configureOmniture logs and
     * this keeps its previous value.
     */
    private static String trackingServer = "";

    /**
     * Set only by configureOmniture after the suite and server have been handed over. While false,
     * isOmnitureTracked returns false for every event, first use included.
     */
    private static boolean omnitureConfigured = false;

    /**
     * Version string for the usage JSON channel; isUsageV2Active compares it, and sendUsageData
     * writes it as the "type" field.
     */
    private static String usageConfigVersion = "";

    /**
     * Key handed to configureUsage alongside the usage version; left package-visible.
     */
    static String usageConfigKey = "";

    /**
     * Whether usage tracking has been configured.
     */
    private static boolean usageConfigured = false;

    /**
     * Last quota band reported by trackQuotaUsage. initialize resets it to normal, so each usage
     * notification fires when its band is entered rather than on every update.
     */
    private static QuotaUsageState quotaState;

    /**
     * Package name of SyncError plus a trailing dot, used to build intent-extra keys in that
     * namespace.
     */
    protected final static String classPackagePrefix = SyncError.class.getPackage().getName() + ".";

    /**
     * Intent extra key read by trackLoginFailure to get the login error text.
     */
    protected static final String errorMessageExtra = classPackagePrefix + "ERROR_MESSAGE";

    /**
     * Application context stored by initialize. isOmnitureTracked and startOmniture read resources
     * through it, so both need initialize to have run first.
     */
    private static Context context;

    /**
     * Error text shared between event producers and builders: trackLoginFailure stores the login
     * error here, trackEvent puts it in the crash context data, and sendPartnerEvent appends it to
     * the error label for login failures and crashes.
     */
    static String crashMessage;

    /**
     * Set through setCredentials and blanked by a partner logout hit. sendPartnerEvent reports
     * LoggedIn and sends a Base64 form of it only while it is non-empty.
     */
    private static String credentials;

    /**
     * Joins page-name, section, model and product parts in partner hits, e.g.
     * "<prefix>:Play:<model>".
     */
    private static String separator = ":";

    /**
     * Batch buffers: each holds one ContentType per finished transfer or delete, filled by a queue
     * method and drained by the matching flush method. The lists are raw types, and trackFileList
     * and the partner branch cast the entries back to ContentType.
     */
    private static final List uploadedFiles = new ArrayList();

    private static final List failedUploads = new ArrayList();

    /**
     * Automatic uploads are kept apart from manual ones so flushAutomaticUploadQueue can report
     * them as the backup operation and as the automatic-upload partner events.
     */
    private static final List automaticUploads = new ArrayList();

    private static final List failedAutomaticUploads = new ArrayList();

    private static final List downloadedFiles = new ArrayList();

    private static final List failedDownloads = new ArrayList();

    private static final List deletedFiles = new ArrayList();

    private static final List failedDeletes = new ArrayList();

    /**
     * Product fields keyed by ProductField, filled once in the static block and read through
     * getProductField.
     */
    private static final Map productInfo = new HashMap();

    /**
     * Set by startOmniture and null until then; configureOmniture only logs while it is null, and
     * any tracking call that reaches it first ends in trackEvent's catch.
     */
    private static com.a.a.a.e omnitureMeasurement = null;

    /**
     * Guards EVENT_LOGIN_SUCCESS so only the first success after start, or after an
     * ACCOUNT_LOGOUT, is sent.
     */
    private static boolean loginReported = false;

    /**
     * Maps each AnalyticsEvent that can become a partner hit to its category, action and success
     * flag. Events without an entry are skipped by the partner branch of trackEvent.
     */
    private static Map eventConfigs = null;

    /**
     * Manufacturer, model and OS release joined by commas, built once at class load and used as
     * the DEVICE_MANUFACTURER action.
     */
    private static String deviceSummary = null;

    static {
        // PRODUCT_NAME and LOB are stored first because the page-name prefix below is built from
        // them through getProductField; with the order swapped the prefix would contain "null".
        productInfo.put(ProductField.PRODUCT_NAME, "PartnerCloud");
        productInfo.put(ProductField.LOB, "Con");
        productInfo.put(ProductField.LOB_LONG, "Consumer");
        // The prefix is the LOB and product name joined by the colon separator. getPagePrefix
        // later passes it through String.format, which returns it unchanged because it holds no
        // format specifier.
        productInfo.put(ProductField.PAGE_NAME_PREFIX_FORMAT_STRING,
                getProductField(ProductField.LOB) + separator + getProductField(ProductField.PRODUCT_NAME));

        deviceSummary = Build.MANUFACTURER + "," + Build.MODEL + "," + Build.VERSION.RELEASE;

        // Each entry is category, action and success flag. The category becomes the page section
        // in sendPartnerEvent, and "General" gets its own hit layout there. The success flag
        // chooses event code 11 or 12.
        eventConfigs = new HashMap();
        eventConfigs.put(AnalyticsEvent.FIRST_USE, new EventConfig("General", "App,FirstUse", true));
        eventConfigs.put(AnalyticsEvent.DEVICE_MANUFACTURER, new EventConfig("General", deviceSummary, true));
        eventConfigs.put(AnalyticsEvent.DEVICE, new EventConfig("General", "Devices," + Build.MODEL, true));
        eventConfigs.put(AnalyticsEvent.DEVICE_OS, new EventConfig("General", ",DeviceOS," + Build.VERSION.RELEASE, true));
        // The app version is read here once, when the class is first loaded, so
        // SyncApplication.getAppContext must already be usable at that point, and APP_VERSION
        // keeps this value for the whole process.
        eventConfigs.put(AnalyticsEvent.APP_VERSION, new EventConfig("General", "AppVersion," + SyncSettings.getAppVersion(SyncApplication.getAppContext()), true));
        // The action ends with a comma. For APP_BEARER, sendPartnerEvent appends the detected
        // bearer name, giving e.g. "Bearer,Wi-Fi".
        eventConfigs.put(AnalyticsEvent.APP_BEARER, new EventConfig("General", "Bearer,", true));
        eventConfigs.put(AnalyticsEvent.APP_OPENED, new EventConfig("General", "App,Opened", true));
        eventConfigs.put(AnalyticsEvent.APP_CLOSED_BY_USER, new EventConfig("General", "App,ClosedByUser", true));
        // Crash and failure entries carry false, so their partner hits use event code 12 instead
        // of 11.
        eventConfigs.put(AnalyticsEvent.APP_CLOSED_BY_CHRASH, new EventConfig("General", "App,ClosedByChrash", false));
        eventConfigs.put(AnalyticsEvent.LOGIN_PAGE_DISPLAYED, new EventConfig("General", "Login,PageDisplayed", true));
        eventConfigs.put(AnalyticsEvent.EVENT_LOGIN_SUCCESS, new EventConfig("General", "Login,Success", true));
        eventConfigs.put(AnalyticsEvent.EVENT_LOGIN_FAILED, new EventConfig("General", "Login,Failure", false));
        eventConfigs.put(AnalyticsEvent.PLAY_MUSIC, new EventConfig("Play", "Music,Fullscreen", true));
        eventConfigs.put(AnalyticsEvent.PLAY_VIDEO, new EventConfig("Play", "Video,Fullscreen", true));
        eventConfigs.put(AnalyticsEvent.PLAY_MUSIC_FAILED, new EventConfig("PlayFailed", "Music,Fullscreen", false));
        eventConfigs.put(AnalyticsEvent.PLAY_VIDEO_FAILED, new EventConfig("PlayFailed", "Video,Fullscreen", false));
        eventConfigs.put(AnalyticsEvent.TRANSFER_DOWNLOAD_FILE, new EventConfig("TransferDownload", "File", true));
        eventConfigs.put(AnalyticsEvent.TRANSFER_DOWNLOAD_DOCUMENT, new EventConfig("TransferDownload", "Document", true));
        eventConfigs.put(AnalyticsEvent.TRANSFER_DOWNLOAD_MUSIC, new EventConfig("TransferDownload", "Music", true));
        eventConfigs.put(AnalyticsEvent.TRANSFER_DOWNLOAD_VIDEO, new EventConfig("TransferDownload", "Video", true));
        eventConfigs.put(AnalyticsEvent.TRANSFER_DOWNLOAD_PICTURE, new EventConfig("TransferDownload", "Picture", true));
        eventConfigs.put(AnalyticsEvent.TRANSFER_DOWNLOAD_CONTACT, new EventConfig("TransferDownload", "Contact", true));
        eventConfigs.put(AnalyticsEvent.TRANSFER_DOWNLOAD_SMS, new EventConfig("TransferDownload", "SMS", true));
        eventConfigs.put(AnalyticsEvent.TRANSFER_UPLOAD_FILE, new EventConfig("TransferUpload", "File", true));
        eventConfigs.put(AnalyticsEvent.TRANSFER_UPLOAD_DOCUMENT, new EventConfig("TransferUpload", "Document", true));
        eventConfigs.put(AnalyticsEvent.TRANSFER_UPLOAD_MUSIC, new EventConfig("TransferUpload", "Music", true));
        eventConfigs.put(AnalyticsEvent.TRANSFER_UPLOAD_VIDEO, new EventConfig("TransferUpload", "Video", true));
        eventConfigs.put(AnalyticsEvent.TRANSFER_UPLOAD_PICTURE, new EventConfig("TransferUpload", "Picture", true));
        // Automatic uploads reuse the manual upload category and actions, so partner hits for the
        // two look the same except for the event name that is logged.
        eventConfigs.put(AnalyticsEvent.TRANSFER_AUTOMATIC_UPLOAD_FILE, new EventConfig("TransferUpload", "File", true));
        eventConfigs.put(AnalyticsEvent.TRANSFER_AUTOMATIC_UPLOAD_DOCUMENT, new EventConfig("TransferUpload", "Document", true));
        eventConfigs.put(AnalyticsEvent.TRANSFER_AUTOMATIC_UPLOAD_MUSIC, new EventConfig("TransferUpload", "Music", true));
        eventConfigs.put(AnalyticsEvent.TRANSFER_AUTOMATIC_UPLOAD_VIDEO, new EventConfig("TransferUpload", "Video", true));
        eventConfigs.put(AnalyticsEvent.TRANSFER_AUTOMATIC_UPLOAD_PICTURE, new EventConfig("TransferUpload", "Picture", true));
        eventConfigs.put(AnalyticsEvent.TRANSFER_UPLOAD_CONTACT, new EventConfig("TransferUpload", "Contact", true));
        eventConfigs.put(AnalyticsEvent.TRANSFER_UPLOAD_SMS, new EventConfig("TransferUpload", "SMS", true));
        eventConfigs.put(AnalyticsEvent.AUTOMATIC_UPLOAD_FAILED_FILE, new EventConfig("TransferFailed", "File", false));
        eventConfigs.put(AnalyticsEvent.AUTOMATIC_UPLOAD_FAILED_DOCUMENT, new EventConfig("TransferFailed", "Document", false));
        eventConfigs.put(AnalyticsEvent.AUTOMATIC_UPLOAD_FAILED_MUSIC, new EventConfig("TransferFailed", "Music", false));
        eventConfigs.put(AnalyticsEvent.AUTOMATIC_UPLOAD_FAILED_VIDEO, new EventConfig("TransferFailed", "Video", false));
        eventConfigs.put(AnalyticsEvent.AUTOMATIC_UPLOAD_FAILED_PICTURE, new EventConfig("TransferFailed", "Picture", false));
        eventConfigs.put(AnalyticsEvent.UPLOAD_FAILED_FILE, new EventConfig("TransferFailed", "File", false));
        eventConfigs.put(AnalyticsEvent.UPLOAD_FAILED_DOCUMENT, new EventConfig("TransferFailed", "Document", false));
        eventConfigs.put(AnalyticsEvent.UPLOAD_FAILED_MUSIC, new EventConfig("TransferFailed", "Music", false));
        eventConfigs.put(AnalyticsEvent.UPLOAD_FAILED_VIDEO, new EventConfig("TransferFailed", "Video", false));
        eventConfigs.put(AnalyticsEvent.UPLOAD_FAILED_PICTURE, new EventConfig("TransferFailed", "Picture", false));
        eventConfigs.put(AnalyticsEvent.DOWNLOAD_FAILED_FILE, new EventConfig("TransferFailed", "File", false));
        eventConfigs.put(AnalyticsEvent.DOWNLOAD_FAILED_DOCUMENT, new EventConfig("TransferFailed", "Document", false));
        eventConfigs.put(AnalyticsEvent.DOWNLOAD_FAILED_MUSIC, new EventConfig("TransferFailed", "Music", false));
        eventConfigs.put(AnalyticsEvent.DOWNLOAD_FAILED_VIDEO, new EventConfig("TransferFailed", "Video", false));
        eventConfigs.put(AnalyticsEvent.DOWNLOAD_FAILED_PICTURE, new EventConfig("TransferFailed", "Picture", false));
        eventConfigs.put(AnalyticsEvent.UPLOAD_FAILED_CONTACT, new EventConfig("TransferFailed", "Contact", false));
        eventConfigs.put(AnalyticsEvent.UPLOAD_FAILED_SMS, new EventConfig("TransferFailed", "SMS", false));
        eventConfigs.put(AnalyticsEvent.DOWNLOAD_FAILED_CONTACT, new EventConfig("TransferFailed", "Contact", false));
        eventConfigs.put(AnalyticsEvent.DOWNLOAD_FAILED_SMS, new EventConfig("TransferFailed", "SMS", false));
        eventConfigs.put(AnalyticsEvent.SHARE_EMAIL_START, new EventConfig("Share", "Email,Start", true));
        eventConfigs.put(AnalyticsEvent.SHARE_FACEBOOK_START, new EventConfig("Share", "Facebook,Start", true));
        eventConfigs.put(AnalyticsEvent.SHARE_TWITTER_START, new EventConfig("Share", "Twitter,Start", true));
        eventConfigs.put(AnalyticsEvent.SHARE_EMAIL_FAILED_START, new EventConfig("ShareFailed", "Email,Start", false));
        eventConfigs.put(AnalyticsEvent.SHARE_FACEBOOK_FAILED_START, new EventConfig("ShareFailed", "Facebook,Start", false));
        eventConfigs.put(AnalyticsEvent.SHARE_TWITTER_FAILED_START, new EventConfig("ShareFailed", "Twitter,Start", false));
        eventConfigs.put(AnalyticsEvent.DELETE_FILE, new EventConfig("Delete", "File", true));
        eventConfigs.put(AnalyticsEvent.DELETE_DOCUMENT, new EventConfig("Delete", "Document", true));
        eventConfigs.put(AnalyticsEvent.DELETE_MUSIC, new EventConfig("Delete", "Music", true));
        eventConfigs.put(AnalyticsEvent.DELETE_VIDEO, new EventConfig("Delete", "Video", true));
        eventConfigs.put(AnalyticsEvent.DELETE_PICTURE, new EventConfig("Delete", "Picture", true));
        eventConfigs.put(AnalyticsEvent.DELETE_FILE_FAILED, new EventConfig("DeleteFailed", "File", false));
        eventConfigs.put(AnalyticsEvent.DELETE_DOCUMENT_FAILED, new EventConfig("DeleteFailed", "Document", false));
        eventConfigs.put(AnalyticsEvent.DELETE_MUSIC_FAILED, new EventConfig("DeleteFailed", "Music", false));
        eventConfigs.put(AnalyticsEvent.DELETE_VIDEO_FAILED, new EventConfig("DeleteFailed", "Video", false));
        eventConfigs.put(AnalyticsEvent.DELETE_PICTURE_FAILED, new EventConfig("DeleteFailed", "Picture", false));
        eventConfigs.put(AnalyticsEvent.ACCOUNT_USAGE_80, new EventConfig("Account", "UsageNotification80", true));
        eventConfigs.put(AnalyticsEvent.ACCOUNT_USAGE_100, new EventConfig("Account", "UsageNotification100", true));
        eventConfigs.put(AnalyticsEvent.ACCOUNT_MY_ACCOUNT, new EventConfig("Account", "MyAccount", true));
        eventConfigs.put(AnalyticsEvent.ACCOUNT_BUY_MORE, new EventConfig("Account", "BuyMoreSpace", true));
        eventConfigs.put(AnalyticsEvent.ACCOUNT_HELP, new EventConfig("Account", "Help", true));
        eventConfigs.put(AnalyticsEvent.ACCOUNT_LOGOUT, new EventConfig("Account", "Logout", true));
    }

    /**
     * Device model captured in startOmniture and used in the partner page values and the product
     * field. Before startOmniture runs it is null, and string concatenation would insert "null".
     */
    private static String deviceModel;

    /**
     * Used by partner analytics tracking. Stores the user's credentials.
     */
    public static void setCredentials(String credentials) {
        // The value is stored as given; null and empty both make sendPartnerEvent report
        // LoggedOut.
        AnalyticsWrapper.credentials = credentials;
    }

    /**
     * Gate for the measurement channels. It requires configureOmniture to have succeeded. Then the
     * event must either be forced (first use outside partner mode, or any event in partner mode
     * when the resources give the user no tracking setting) or the user's tracking setting must be
     * on.
     */
    private static boolean isOmnitureTracked(AnalyticsEvent event) {
        boolean isTracked = false;

        // Tracked regardless of the user setting when the user cannot change it
        boolean isUsageTrackedEvent = (event == AnalyticsEvent.FIRST_USE && !isPartnerMode()) ||
            (isPartnerMode() && !context.getResources().getBoolean(R.bool.BOOL_TRACKING_SETTING_AVAILABLE_FOR_USER));

        if (omnitureConfigured) {
            if (isUsageTrackedEvent || SyncSettings.isTrackingEnabled()) {
                String configKey = SyncSettings.getAccountCategory();

                // isOmnitureEnabled may return null. A null or true result passes this step and
                // false stops here, so the cloud flag for the account category can switch the
                // channel off.
                isTracked =
                    CloudConfiguration.isOmnitureEnabled(configKey) == null ||
                        CloudConfiguration.isOmnitureEnabled(configKey);

                if (isTracked) {
                    // When the cloud flag was true the app resource is skipped; only a null flag
                    // lets BOOL_TRACKING_ENABLED decide.
                    boolean appEnabled = CloudConfiguration.isOmnitureEnabled(configKey) == null ?
                        context.getResources().getBoolean(R.bool.BOOL_TRACKING_ENABLED) : true;
                    isTracked = appEnabled;

                    // In version-2 mode UsageFilter makes the final per-event decision, using the
                    // tracking version.
                    if (isTracked && isOmnitureV2()) {
                        isTracked = UsageFilter.isTrackedUsage(event, trackingConfigVersion);
                    }
                }
            }
        }

        return isTracked;
    }

    /**
     * Partner mode when the tracking version equals a fixed partner string, ignoring case. An
     * unconfigured, empty version is never partner mode.
     */
    public static boolean isPartnerMode() {
        return trackingConfigVersion.equalsIgnoreCase("BT");
    }

    /**
     * Version-2 sends are chosen by the same version string, so partner mode and version-2 mode
     * exclude each other.
     */
    private static boolean isOmnitureV2() {
        return trackingConfigVersion.equalsIgnoreCase("younited-usage-v2");
    }

    /**
     * Checks the usage channel's own version, set by configureUsage, independently of the
     * measurement version.
     */
    private static boolean isUsageV2Active() {
        return usageConfigVersion.equalsIgnoreCase("younited-usage-v2");
    }

    /**
     * Usage channel gate. Unlike isOmnitureTracked, a missing cloud flag means off: the
     * vendor-stats flag must be present and true. Only FIRST_USE bypasses the user's tracking
     * setting, and UsageFilter then filters by the usage version.
     */
    private static boolean isUsageTracked(AnalyticsEvent event) {
        boolean isTracked = false;

        boolean isUsageTrackedEvent = event == AnalyticsEvent.FIRST_USE;

        if (usageConfigured) {
            if (isUsageTrackedEvent || SyncSettings.isTrackingEnabled()) {
                String configKey = SyncSettings.getAccountCategory();
                // The null test comes first because unboxing a null Boolean in the second operand
                // would throw.
                isTracked = CloudConfiguration.isVendorStatsEnabled(configKey) != null &&
                    CloudConfiguration.isVendorStatsEnabled(configKey);
                if (isTracked) {
                    isTracked = UsageFilter.isTrackedUsage(event, usageConfigVersion);
                }
            }
        }

        return isTracked;
    }

    private static boolean isTrackingAllowed(AnalyticsEvent event) {
        // One allowed channel is enough to pass. trackEvent rechecks each channel before sending
        // to it, so this only decides whether any work happens.
        boolean isTracked = isOmnitureTracked(event) || isUsageTracked(event);

        // Network policy is the last gate: anything other than ALLOW blocks every channel. The log
        // line is written only when a channel would otherwise have been used.
        boolean shouldTrack = isTracked && SyncApplication.getNetworkPolicy() == SyncAvailability.ALLOW;

        if (!shouldTrack && isTracked) {
            Logger.info("AnalyticsWrapper",
                "Tracking disabled because of WiFi only setting on and user in 3G.");
        }

        return shouldTrack;
    }

    /**
     * Must run before any tracking, because it stores the context that isOmnitureTracked and
     * startOmniture read. The previous default handler is captured before it is replaced, so
     * CrashReportHandler can be built around it. The quota state restarts at normal.
     */
    public static void initialize(Context context) {
        Thread.UncaughtExceptionHandler oldExceptionHandler = Thread
            .getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(oldExceptionHandler));
        quotaState = QuotaUsageState.QUOTA_USAGE_STATE_NORMAL;
        AnalyticsWrapper.context = context;
    }

    /**
     * Needs startOmniture first. With no measurement object it only logs, leaves
     * omnitureConfigured unchanged and keeps the old version, suite and server. Calling it again
     * overwrites all three.
     */
    public static void configureOmniture(String trackingConfigVersion, String reportSuite,
        String trackingServer) {
        if (omnitureMeasurement != null) {
            AnalyticsWrapper.trackingConfigVersion = trackingConfigVersion;
            AnalyticsWrapper.reportSuite = reportSuite;
            AnalyticsWrapper.trackingServer = trackingServer;

            Assert.assertNotNull("sMeasurement is null here", omnitureMeasurement);
            // Suite and server are passed from the stored fields, so the measurement object gets
            // the same values that are kept here.
            omnitureMeasurement.a(AnalyticsWrapper.reportSuite,
                AnalyticsWrapper.trackingServer);

            // Set last, after the suite and server have been handed over, so no event passes
            // isOmnitureTracked before that.
            omnitureConfigured = true;
        } else {
            Logger.info("AnalyticsWrapper",
                "sMeasurement is null when calling setOmnitureTrackingConfiguration.");
        }
    }

    /**
     * Unlike configureOmniture this needs no measurement object. It marks the usage channel
     * configured on every call, even for an empty version.
     */
    public static void configureUsage(String usageConfigVersion, String key) {
        AnalyticsWrapper.usageConfigVersion = usageConfigVersion;
        usageConfigKey = key;
        usageConfigured = true;
    }

    /**
     * Builds the usage JSON from the event's context data, then adds the type, the installation id
     * and the strings returned by j() and n() on the measurement object, and uploads it on a new
     * thread so the caller is not held up. Keys are cast to String, so the Hashtable must hold
     * only String keys; a key that JSONObject rejects is logged and skipped while the others still
     * go.
     */
    private static void sendUsageData(Hashtable contextData) {
        JSONObject usageData = new JSONObject();
        for (Object key : contextData.keySet()) {
            try {
                usageData.put((String) key, contextData.get(key));
            } catch (JSONException e) {
                Logger.info("AnalyticsWrapper", "Vendor Stats analytics failed due to invalid tracking data. Error: " +
                    e.toString());
            }
        }

        try {
            // The fixed fields are put after the loop, so they overwrite any context entry with
            // the same name. A JSONException here stops the remaining fixed fields, but the upload
            // still starts. A null omnitureMeasurement throws past this catch and ends in
            // trackEvent's catch.
            usageData.put("type", usageConfigVersion);
            usageData.put("uuid", SyncSettings.getInstallationId());
            usageData.put("l1", omnitureMeasurement.j());
            usageData.put("events", omnitureMeasurement.n());
        } catch (JSONException e) {
            Logger.info("AnalyticsWrapper", "Vendor Stats analytics failed due to invalid tracking data. Error: " +
                e.toString());
        }

        // A new thread is started for each event, and AnalyticsUploader receives the finished
        // JSONObject.
        new Thread(new AnalyticsUploader(usageData)).start();
    }

    /**
     * Obtains the measurement object for the given context, then passes it two boolean resource
     * values read through the static context, so initialize must have run first. It also captures
     * the device model for partner hits, and it must come before configureOmniture.
     */
    public static void startOmniture(Context context) {
        omnitureMeasurement = com.a.a.a.e.a(context);
        com.a.a.a.e.m();
        omnitureMeasurement.a(AnalyticsWrapper.context.getResources().getBoolean(
            R.bool.BOOL_OMNITURE_OFFLINE_TRACKING_ENABLED));
        omnitureMeasurement.b(AnalyticsWrapper.context.getResources().getBoolean(
            R.bool.BOOL_TRACKING_SSL_ON));

        deviceModel = Build.MODEL;
    }

    /**
     * Convenience form for events that need no parameter; batch, share and purchase events need
     * the two-argument form.
     */
    public static void trackEvent(AnalyticsEvent event) {
        trackEvent(event, null);
    }

    /**
     * Central dispatch. After the gate it deduplicates login success, fills a Hashtable of context
     * data and sends it on each channel whose own check passes: usage JSON, version-2 context
     * data, and partner hits. param depends on the event: a List of ContentType for batches, a
     * List of ContentMedia for shares, a String for PURCHASE_DONE, otherwise unused.
     */
    public static void trackEvent(AnalyticsEvent event, Object param) {
        if (isTrackingAllowed(event)) {
            if (event == AnalyticsEvent.EVENT_LOGIN_SUCCESS) {
                // A repeated success returns before anything is sent, and only ACCOUNT_LOGOUT
                // below re-arms it. The flag changes only when tracking is allowed, since this
                // runs inside the gate.
                if (loginReported) {
                    return;
                }

                loginReported = true;
            }

            if (event == AnalyticsEvent.ACCOUNT_LOGOUT) {
                // The logout itself is still sent; clearing the flag lets the next login success
                // through.
                loginReported = false;
            }

            try {
                omnitureMeasurement.k();

                com.a.a.a.e OmniObject = omnitureMeasurement;
                // This local Hashtable hides the static context field for the rest of the method.
                // Hashtable rejects null values, so every put below needs a non-null value; a
                // null, such as an unset crashMessage, throws and the catch at the end drops the
                // whole event.
                Hashtable context = new Hashtable();
                // Usage percent and quota are read from the stored account details for every
                // event, including events that never report them.
                int quotaPercentage = SyncSettings.getAccountDetails().getUsagePercent();
                long quotaTotal = SyncSettings.getAccountDetails().getQuota();

                // Tracking ID is sent only with non-FirstUse events
                if (event != AnalyticsEvent.FIRST_USE) {
                    context.put("can.installationid", SyncSettings.getInstallationId());
                }

                context.put("can.configurationversion", trackingConfigVersion);

                // Quota data is not set when no quota is available (quota is -1)
                if (quotaTotal != -1) {
                    // Example: quota 5368709120 and usage 42 give "can.quota" = "5368709120B" and
                    // "can.quotausage" = "42%".
                    context.put("can.quota", String.valueOf(quotaTotal) + "B");
                    context.put("can.quotausage", String.valueOf(quotaPercentage) + "%");
                }

                context.put("can.codeversion", OmniObject.l());
                context.put("can.client", "android app");
                context.put("can.version", SyncSettings.getAppVersion(SyncApplication.getAppContext()));
                context.put("can.language", SyncApplication.getResourceLocale().getLanguage());
                context.put("can.product", "younited");

                // Per-event keys. Events with no case here, such as the device and app-info
                // events, carry only the common keys above.
                switch (event) {
                    case FIRST_USE:
                        context.put("can.firstlaunch", "first use");
                        // First use and purchases also attach campaign fields parsed from the
                        // stored referrer.
                        addCampaignData(context);
                        break;
                    case APP_OPENED:
                        context.put("can.foreground", "foreground");
                        break;
                    case LOGIN_PAGE_DISPLAYED:
                        context.put("can.pathing", "view login");
                        break;
                    case ACCOUNT_MY_ACCOUNT:
                        context.put("can.pathing", "view account details");
                        break;
                    case EVENT_LOGIN_SUCCESS:
                        context.put("can.pathing", "login");
                        context.put("can.login", "success");
                        break;
                    case EVENT_LOGIN_FAILED:
                        context.put("can.pathing", "login");
                        context.put("can.login", "failure");
                        break;
                    case ACCOUNT_LOGOUT:
                        context.put("can.pathing", "logout");
                        context.put("can.logout", "success");
                        break;
                    case APP_CLOSED_BY_USER:
                        context.put("can.pathing", "close");
                        break;
                    case APP_CLOSED_BY_CHRASH:
                        context.put("can.pathing", "crash");
                        // crashMessage holds whatever was stored last, which can be a login error
                        // from trackLoginFailure if no crash text replaced it.
                        context.put("can.crash", crashMessage);
                        break;
                    case PLAY_MUSIC:
                        // Code 98 with the installation id as its value is appended to the string
                        // from n(); for example, an empty string from n() becomes "event98:<id>".
                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "success");
                        context.put("can.useroperation", "play");
                        context.put("can.pathing", "play");
                        context.put("can.useroperationnumber", "+1");
                        context.put("can.filenumber", "1");
                        // The label is joined with "-" to the string returned by j(), so several
                        // plays in one hit build up a chain such as "music-music".
                        addOmnitureContext("music");
                        break;
                    case PLAY_MUSIC_FAILED:
                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "failure");
                        context.put("can.useroperation", "play");
                        context.put("can.pathing", "play");
                        context.put("can.useroperationnumber", "+1");
                        context.put("can.filenumber", "1");
                        addOmnitureContext("music");
                        break;
                    case PLAY_VIDEO:
                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "success");
                        context.put("can.useroperation", "play");
                        context.put("can.pathing", "play");
                        context.put("can.useroperationnumber", "+1");
                        context.put("can.filenumber", "1");
                        addOmnitureContext("video");
                        break;
                    case PLAY_VIDEO_FAILED:
                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "failure");
                        context.put("can.useroperation", "play");
                        context.put("can.pathing", "play");
                        context.put("can.useroperationnumber", "+1");
                        context.put("can.filenumber", "1");
                        addOmnitureContext("video");
                        break;
                    case TRANSFER_DOWNLOAD_MULTIPLE_FILES: {
                        // Unchecked cast: param must be the List of ContentType passed by
                        // flushDownloadQueue. Any other type fails later in the block and is
                        // caught at the end of the method.
                        List filetypes = (List<ContentType>) param;

                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "success");
                        context.put("can.useroperation", "manual download");
                        context.put("can.pathing", "manual download");
                        context.put("can.useroperationnumber", "+1");
                        // trackFileList appends one type code per entry, or a single summary code
                        // when the list has 300 or more entries.
                        trackFileList(filetypes);

                        // Batch cases store the count as an Integer, whereas the share cases store
                        // it as a String; sendUsageData copies either value as it is.
                        context.put("can.filenumber", filetypes.size());
                    }
                    break;
                    case DOWNLOAD_FAILED_MULTIPLE_FILES: {
                        List filetypes = (List<ContentType>) param;

                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "failure");
                        context.put("can.useroperation", "manual download");
                        context.put("can.pathing", "manual download");
                        context.put("can.useroperationnumber", "+1");
                        trackFileList(filetypes);

                        context.put("can.filenumber", filetypes.size());
                    }
                    break;
                    case TRANSFER_UPLOAD_MULTIPLE_FILES: {
                        List filetypes = (List<ContentType>) param;

                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "success");
                        context.put("can.useroperation", "add to sync");
                        context.put("can.pathing", "add to sync");
                        context.put("can.useroperationnumber", "+1");
                        trackFileList(filetypes);

                        context.put("can.filenumber", filetypes.size());
                    }
                    break;
                    case UPLOAD_FAILED_MULTIPLE_FILES: {
                        List filetypes = (List<ContentType>) param;

                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "failure");
                        context.put("can.useroperation", "add to sync");
                        context.put("can.pathing", "add to sync");
                        context.put("can.useroperationnumber", "+1");
                        trackFileList(filetypes);

                        context.put("can.filenumber", filetypes.size());
                    }
                    break;
                    case TRANSFER_AUTOMATIC_UPLOAD_MULTIPLE_FILES: {
                        List filetypes = (List<ContentType>) param;

                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "success");
                        context.put("can.useroperation", "backup");
                        context.put("can.pathing", "backup");
                        context.put("can.useroperationnumber", "+1");
                        trackFileList(filetypes);

                        context.put("can.filenumber", filetypes.size());
                    }
                    break;
                    case AUTOMATIC_UPLOAD_FAILED_MULTIPLE_FILES: {
                        List filetypes = (List<ContentType>) param;

                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "failure");
                        context.put("can.useroperation", "backup");
                        context.put("can.pathing", "backup");
                        context.put("can.useroperationnumber", "+1");
                        trackFileList(filetypes);

                        context.put("can.filenumber", filetypes.size());
                    }
                    break;
                    case SHARE_EMAIL_START: {
                        List filetypes = (List<ContentType>) param;

                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "success");
                        context.put("can.useroperation", "share email");
                        context.put("can.pathing", "share email");
                        context.put("can.useroperationnumber", "+1");
                        context.put("can.filenumber", String.valueOf(filetypes.size()));

                        // Share events expect ContentMedia entries, not ContentType. Each entry's
                        // type is mapped to its short code by typeCode, and share lists are not
                        // capped at 300 the way trackFileList caps transfer lists.
                        for (ContentMedia file : ((List<ContentMedia>) filetypes)) {
                            addOmnitureContext(typeCode(file.type));
                        }
                    }
                    break;
                    case SHARE_EMAIL_FAILED_START: {
                        List filetypes = (List<ContentType>) param;

                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "failure");
                        context.put("can.useroperation", "share email");
                        context.put("can.pathing", "share email");
                        context.put("can.useroperationnumber", "+1");
                        context.put("can.filenumber", String.valueOf(filetypes.size()));

                        for (ContentMedia file : ((List<ContentMedia>) filetypes)) {
                            addOmnitureContext(typeCode(file.type));
                        }
                    }
                    break;
                    case SHARE_FACEBOOK_START: {
                        List filetypes = (List<ContentType>) param;

                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "success");
                        context.put("can.useroperation", "share facebook");
                        context.put("can.pathing", "share facebook");
                        context.put("can.useroperationnumber", "+1");
                        context.put("can.filenumber", String.valueOf(filetypes.size()));

                        for (ContentMedia file : ((List<ContentMedia>) filetypes)) {
                            addOmnitureContext(typeCode(file.type));
                        }
                    }
                    break;
                    case SHARE_FACEBOOK_FAILED_START: {
                        List filetypes = (List<ContentType>) param;

                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "failure");
                        context.put("can.useroperation", "share facebook");
                        context.put("can.pathing", "share facebook");
                        context.put("can.useroperationnumber", "+1");
                        context.put("can.filenumber", String.valueOf(filetypes.size()));

                        for (ContentMedia file : ((List<ContentMedia>) filetypes)) {
                            addOmnitureContext(typeCode(file.type));
                        }
                    }
                    break;
                    case SHARE_TWITTER_START: {
                        List filetypes = (List<ContentType>) param;

                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "success");
                        context.put("can.useroperation", "share twitter");
                        context.put("can.pathing", "share twitter");
                        context.put("can.useroperationnumber", "+1");
                        context.put("can.filenumber", String.valueOf(filetypes.size()));

                        for (ContentMedia file : ((List<ContentMedia>) filetypes)) {
                            addOmnitureContext(typeCode(file.type));
                        }
                    }
                    break;
                    case SHARE_TWITTER_FAILED_START: {
                        List filetypes = (List<ContentType>) param;

                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "failure");
                        context.put("can.useroperation", "share twitter");
                        context.put("can.pathing", "share twitter");
                        context.put("can.useroperationnumber", "+1");
                        context.put("can.filenumber", String.valueOf(filetypes.size()));

                        for (ContentMedia file : ((List<ContentMedia>) filetypes)) {
                            addOmnitureContext(typeCode(file.type));
                        }
                    }
                    break;
                    // Link sharing has no eventConfigs entry, so the partner branch below skips it
                    // and only the other channels see it.
                    case SHARE_LINK_START: {
                        List filetypes = (List<ContentType>) param;

                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "success");
                        context.put("can.useroperation", "share link");
                        context.put("can.pathing", "share link");
                        context.put("can.useroperationnumber", "+1");
                        context.put("can.filenumber", String.valueOf(filetypes.size()));

                        for (ContentMedia file : ((List<ContentMedia>) filetypes)) {
                            addOmnitureContext(typeCode(file.type));
                        }
                    }
                    break;
                    case SHARE_LINK_FAILED_START: {
                        List filetypes = (List<ContentType>) param;

                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "failure");
                        context.put("can.useroperation", "share link");
                        context.put("can.pathing", "share link");
                        context.put("can.useroperationnumber", "+1");
                        context.put("can.filenumber", String.valueOf(filetypes.size()));

                        for (ContentMedia file : ((List<ContentMedia>) filetypes)) {
                            addOmnitureContext(typeCode(file.type));
                        }
                    }
                    break;
                    case DELETE_MULTIPLE_FILES: {
                        List filetypes = (List<ContentType>) param;

                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "success");
                        context.put("can.useroperation", "delete");
                        context.put("can.pathing", "delete");
                        context.put("can.useroperationnumber", "+1");
                        // Deletes use the same file-list codes as transfers, so large delete
                        // batches also collapse to one summary code.
                        trackFileList(filetypes);

                        context.put("can.filenumber", filetypes.size());
                    }
                    break;
                    case DELETE_FAILED_MULTIPLE_FILES: {
                        List filetypes = (List<ContentType>) param;

                        addEventCode(98, SyncSettings.getInstallationId());
                        context.put("can.useroperationcount", "failure");
                        context.put("can.useroperation", "delete");
                        context.put("can.pathing", "delete");
                        context.put("can.useroperationnumber", "+1");
                        trackFileList(filetypes);

                        context.put("can.filenumber", filetypes.size());
                    }
                    break;
                    case ACCOUNT_BUY_MORE:
                        context.put("can.pathing", "buy more space");
                        break;
                    case ACCOUNT_HELP:
                        context.put("can.pathing", "view help");
                        break;
                    case ACCOUNT_USAGE_80:
                        context.put("can.quotanagging", "UsageNotification80");
                        break;
                    case ACCOUNT_USAGE_100:
                        context.put("can.quotanagging", "UsageNotification100");
                        break;
                    // param must be the partner String, which is stored with a leading ";", e.g.
                    // ";shop" for partner "shop".
                    case PURCHASE_DONE:
                        context.put("can.purchase", ";" + (String) param);
                        addCampaignData(context);
                        break;
                    default:
                        break;
                }

                // Each channel is checked again on its own, so an event that passed the gate only
                // through the usage channel is not sent to the measurement object.
                if (isUsageTracked(event) && isUsageV2Active()) {
                    sendUsageData(context);
                }

                // The context Hashtable is passed to a() on the measurement object only in
                // version-2 mode; partner mode builds its own hits below.
                if (isOmnitureTracked(event) && isOmnitureV2()) {
                    OmniObject.a(context);
                    Logger.info("AnalyticsWrapper",
                        "Younited Omniture analytics event " + event.name() + " sent with context data: " +
                            context.toString());
                }

                // Looked up for the incoming event. The batch events have no entry, so the
                // branches below choose per-type events, and sendPartnerEvent looks up the config
                // of each one.
                EventConfig ec = (EventConfig) eventConfigs.get(event);

                // Partner mode sends one hit per list entry, not per distinct type: three pictures
                // give three picture hits.
                if (isPartnerMode() && isOmnitureTracked(event))
                {
                    // Example: [MEDIA_AUDIO, FILE_PDF, SMS] sends MUSIC, then DOCUMENT, then FILE
                    // for the SMS entry through the default branch, then the extra SMS hit because
                    // the list contains SMS.
                    if (event == AnalyticsEvent.TRANSFER_DOWNLOAD_MULTIPLE_FILES) {
                        List filetypes = (List<ContentType>) param;

                        for (ContentType contentType : ((List<ContentType>) filetypes)) {
                            switch (contentType) {
                                case FILE_DOCUMENT:
                                case FILE_EXCEL:
                                case FILE_PDF:
                                case FILE_POWERPOINT:
                                case FILE_PRESENTATION:
                                case FILE_SPREADSHEET:
                                case FILE_WORD:
                                case FILE_EMAIL:
                                    sendPartnerEvent(AnalyticsEvent.TRANSFER_DOWNLOAD_DOCUMENT, ec);
                                    break;
                                case MEDIA_AUDIO:
                                    sendPartnerEvent(AnalyticsEvent.TRANSFER_DOWNLOAD_MUSIC, ec);
                                    break;
                                case MEDIA_VIDEO:
                                    sendPartnerEvent(AnalyticsEvent.TRANSFER_DOWNLOAD_VIDEO, ec);
                                    break;
                                case MEDIA_IMAGE:
                                    sendPartnerEvent(AnalyticsEvent.TRANSFER_DOWNLOAD_PICTURE, ec);
                                    break;
                                default:
                                    sendPartnerEvent(AnalyticsEvent.TRANSFER_DOWNLOAD_FILE, ec);
                                    break;
                            }
                        }

                        // SMS and CONTACTS add one extra hit each when they appear anywhere in the
                        // list, however many such entries it holds.
                        if (filetypes.contains(ContentType.SMS))
                        {
                            sendPartnerEvent(AnalyticsEvent.TRANSFER_DOWNLOAD_SMS, ec);
                        }

                        if (filetypes.contains(ContentType.CONTACTS))
                        {
                            sendPartnerEvent(AnalyticsEvent.TRANSFER_DOWNLOAD_CONTACT, ec);
                        }
                    }
                    else if (event == AnalyticsEvent.DOWNLOAD_FAILED_MULTIPLE_FILES) {
                        List filetypes = (List<ContentType>) param;

                        for (ContentType contentType : ((List<ContentType>) filetypes)) {
                            switch (contentType) {
                                case FILE_DOCUMENT:
                                case FILE_EXCEL:
                                case FILE_PDF:
                                case FILE_POWERPOINT:
                                case FILE_PRESENTATION:
                                case FILE_SPREADSHEET:
                                case FILE_WORD:
                                case FILE_EMAIL:
                                    sendPartnerEvent(AnalyticsEvent.DOWNLOAD_FAILED_DOCUMENT, ec);
                                    break;
                                case MEDIA_AUDIO:
                                    sendPartnerEvent(AnalyticsEvent.DOWNLOAD_FAILED_MUSIC, ec);
                                    break;
                                case MEDIA_VIDEO:
                                    sendPartnerEvent(AnalyticsEvent.DOWNLOAD_FAILED_VIDEO, ec);
                                    break;
                                case MEDIA_IMAGE:
                                    sendPartnerEvent(AnalyticsEvent.DOWNLOAD_FAILED_PICTURE, ec);
                                    break;
                                default:
                                    sendPartnerEvent(AnalyticsEvent.DOWNLOAD_FAILED_FILE, ec);
                                    break;
                            }
                        }

                        if (filetypes.contains(ContentType.SMS))
                        {
                            sendPartnerEvent(AnalyticsEvent.DOWNLOAD_FAILED_SMS, ec);
                        }

                        if (filetypes.contains(ContentType.CONTACTS))
                        {
                            sendPartnerEvent(AnalyticsEvent.DOWNLOAD_FAILED_CONTACT, ec);
                        }
                    }
                    else if (event == AnalyticsEvent.TRANSFER_UPLOAD_MULTIPLE_FILES) {
                        // Manual uploads have no SMS or contact follow-up hits; those entries
                        // produce only the default FILE hit.
                        List filetypes = (List<ContentType>) param;

                        for (ContentType contentType : ((List<ContentType>) filetypes)) {
                            switch (contentType) {
                                case FILE_DOCUMENT:
                                case FILE_EXCEL:
                                case FILE_PDF:
                                case FILE_POWERPOINT:
                                case FILE_PRESENTATION:
                                case FILE_SPREADSHEET:
                                case FILE_WORD:
                                case FILE_EMAIL:
                                    sendPartnerEvent(AnalyticsEvent.TRANSFER_UPLOAD_DOCUMENT, ec);
                                    break;
                                case MEDIA_AUDIO:
                                    sendPartnerEvent(AnalyticsEvent.TRANSFER_UPLOAD_MUSIC, ec);
                                    break;
                                case MEDIA_VIDEO:
                                    sendPartnerEvent(AnalyticsEvent.TRANSFER_UPLOAD_VIDEO, ec);
                                    break;
                                case MEDIA_IMAGE:
                                    sendPartnerEvent(AnalyticsEvent.TRANSFER_UPLOAD_PICTURE, ec);
                                    break;
                                default:
                                    sendPartnerEvent(AnalyticsEvent.TRANSFER_UPLOAD_FILE, ec);
                                    break;
                            }
                        }
                    }
                    else if (event == AnalyticsEvent.UPLOAD_FAILED_MULTIPLE_FILES) {
                        List filetypes = (List<ContentType>) param;

                        for (ContentType contentType : ((List<ContentType>) filetypes)) {
                            switch (contentType) {
                                case FILE_DOCUMENT:
                                case FILE_EXCEL:
                                case FILE_PDF:
                                case FILE_POWERPOINT:
                                case FILE_PRESENTATION:
                                case FILE_SPREADSHEET:
                                case FILE_WORD:
                                case FILE_EMAIL:
                                    sendPartnerEvent(AnalyticsEvent.UPLOAD_FAILED_DOCUMENT, ec);
                                    break;
                                case MEDIA_AUDIO:
                                    sendPartnerEvent(AnalyticsEvent.UPLOAD_FAILED_MUSIC, ec);
                                    break;
                                case MEDIA_VIDEO:
                                    sendPartnerEvent(AnalyticsEvent.UPLOAD_FAILED_VIDEO, ec);
                                    break;
                                case MEDIA_IMAGE:
                                    sendPartnerEvent(AnalyticsEvent.UPLOAD_FAILED_PICTURE, ec);
                                    break;
                                default:
                                    sendPartnerEvent(AnalyticsEvent.UPLOAD_FAILED_FILE, ec);
                                    break;
                            }
                        }
                    }
                    else if (event == AnalyticsEvent.TRANSFER_AUTOMATIC_UPLOAD_MULTIPLE_FILES) {
                        List filetypes = (List<ContentType>) param;

                        for (ContentType contentType : ((List<ContentType>) filetypes)) {
                            switch (contentType) {
                                case FILE_DOCUMENT:
                                case FILE_EXCEL:
                                case FILE_PDF:
                                case FILE_POWERPOINT:
                                case FILE_PRESENTATION:
                                case FILE_SPREADSHEET:
                                case FILE_WORD:
                                case FILE_EMAIL:
                                    sendPartnerEvent(AnalyticsEvent.TRANSFER_AUTOMATIC_UPLOAD_DOCUMENT, ec);
                                    break;
                                case MEDIA_AUDIO:
                                    sendPartnerEvent(AnalyticsEvent.TRANSFER_AUTOMATIC_UPLOAD_MUSIC, ec);
                                    break;
                                case MEDIA_VIDEO:
                                    sendPartnerEvent(AnalyticsEvent.TRANSFER_AUTOMATIC_UPLOAD_VIDEO, ec);
                                    break;
                                case MEDIA_IMAGE:
                                    sendPartnerEvent(AnalyticsEvent.TRANSFER_AUTOMATIC_UPLOAD_PICTURE, ec);
                                    break;
                                default:
                                    sendPartnerEvent(AnalyticsEvent.TRANSFER_AUTOMATIC_UPLOAD_FILE, ec);
                                    break;
                            }
                        }

                        // Automatic uploads reuse the manual SMS and contact upload events for
                        // their follow-up hits.
                        if (filetypes.contains(ContentType.SMS)) {
                            sendPartnerEvent(AnalyticsEvent.TRANSFER_UPLOAD_SMS, ec);
                        }

                        if (filetypes.contains(ContentType.CONTACTS)) {
                            sendPartnerEvent(AnalyticsEvent.TRANSFER_UPLOAD_CONTACT, ec);
                        }
                    }
                    else if (event == AnalyticsEvent.AUTOMATIC_UPLOAD_FAILED_MULTIPLE_FILES) {
                        List filetypes = (List<ContentType>) param;

                        for (ContentType contentType : ((List<ContentType>) filetypes)) {
                            switch (contentType) {
                                case FILE_DOCUMENT:
                                case FILE_EXCEL:
                                case FILE_PDF:
                                case FILE_POWERPOINT:
                                case FILE_PRESENTATION:
                                case FILE_SPREADSHEET:
                                case FILE_WORD:
                                case FILE_EMAIL:
                                    sendPartnerEvent(AnalyticsEvent.AUTOMATIC_UPLOAD_FAILED_DOCUMENT, ec);
                                    break;
                                case MEDIA_AUDIO:
                                    sendPartnerEvent(AnalyticsEvent.AUTOMATIC_UPLOAD_FAILED_MUSIC, ec);
                                    break;
                                case MEDIA_VIDEO:
                                    sendPartnerEvent(AnalyticsEvent.AUTOMATIC_UPLOAD_FAILED_VIDEO, ec);
                                    break;
                                case MEDIA_IMAGE:
                                    sendPartnerEvent(AnalyticsEvent.AUTOMATIC_UPLOAD_FAILED_PICTURE, ec);
                                    break;
                                default:
                                    sendPartnerEvent(AnalyticsEvent.AUTOMATIC_UPLOAD_FAILED_FILE, ec);
                                    break;
                            }
                        }

                        // Failed automatic uploads likewise use the manual failure events for SMS
                        // and contacts.
                        if (filetypes.contains(ContentType.SMS)) {
                            sendPartnerEvent(AnalyticsEvent.UPLOAD_FAILED_SMS, ec);
                        }

                        if (filetypes.contains(ContentType.CONTACTS)) {
                            sendPartnerEvent(AnalyticsEvent.UPLOAD_FAILED_CONTACT, ec);
                        }
                    }
                    else if (event == AnalyticsEvent.DELETE_MULTIPLE_FILES) {
                        List filetypes = (List<ContentType>) param;

                        for (ContentType contentType : ((List<ContentType>) filetypes)) {
                            switch (contentType) {
                                case FILE_DOCUMENT:
                                case FILE_EXCEL:
                                case FILE_PDF:
                                case FILE_POWERPOINT:
                                case FILE_PRESENTATION:
                                case FILE_SPREADSHEET:
                                case FILE_WORD:
                                case FILE_EMAIL:
                                    sendPartnerEvent(AnalyticsEvent.DELETE_DOCUMENT, ec);
                                    break;
                                case MEDIA_AUDIO:
                                    sendPartnerEvent(AnalyticsEvent.DELETE_MUSIC, ec);
                                    break;
                                case MEDIA_VIDEO:
                                    sendPartnerEvent(AnalyticsEvent.DELETE_VIDEO, ec);
                                    break;
                                case MEDIA_IMAGE:
                                    sendPartnerEvent(AnalyticsEvent.DELETE_PICTURE, ec);
                                    break;
                                default:
                                    sendPartnerEvent(AnalyticsEvent.DELETE_FILE, ec);
                                    break;
                            }
                        }
                    }
                    else if (event == AnalyticsEvent.DELETE_FAILED_MULTIPLE_FILES) {
                        List filetypes = (List<ContentType>) param;

                        for (ContentType contentType : ((List<ContentType>) filetypes)) {
                            switch (contentType) {
                                case FILE_DOCUMENT:
                                case FILE_EXCEL:
                                case FILE_PDF:
                                case FILE_POWERPOINT:
                                case FILE_PRESENTATION:
                                case FILE_SPREADSHEET:
                                case FILE_WORD:
                                case FILE_EMAIL:
                                    sendPartnerEvent(AnalyticsEvent.DELETE_DOCUMENT_FAILED, ec);
                                    break;
                                case MEDIA_AUDIO:
                                    sendPartnerEvent(AnalyticsEvent.DELETE_MUSIC_FAILED, ec);
                                    break;
                                case MEDIA_VIDEO:
                                    sendPartnerEvent(AnalyticsEvent.DELETE_VIDEO_FAILED, ec);
                                    break;
                                case MEDIA_IMAGE:
                                    sendPartnerEvent(AnalyticsEvent.DELETE_PICTURE_FAILED, ec);
                                    break;
                                default:
                                    sendPartnerEvent(AnalyticsEvent.DELETE_FILE_FAILED, ec);
                                    break;
                            }
                        }
                    }
                    else if (ec != null) {
                        // Single events are sent only when eventConfigs has an entry;
                        // PURCHASE_DONE and the link-share events have none and produce no partner
                        // hit.
                        sendPartnerEvent(event, ec);
                    }
                }

                // Logged whenever no exception occurred, even if every channel check failed and
                // nothing was sent.
                Logger.info("AnalyticsWrapper",
                    "Analytics sending succeeded for event " + event.name());
            }
            catch (Exception e) {
                // Catches bad casts, nulls and failures from the measurement object alike, so
                // exceptions from analytics do not reach the caller; the event is simply dropped
                // after the log line.
                Logger.info("AnalyticsWrapper", "Analytics sending failed: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Builds and sends one partner page hit. The ec argument is replaced at once by the config of
     * the given event, so callers may pass any config. An event missing from eventConfigs leaves
     * ec null, and the resulting exception ends the hit in trackEvent's catch. The measurement
     * object's values are set in a fixed order, and i() is called last.
     */
    private static void sendPartnerEvent(AnalyticsEvent event, EventConfig ec) {
        ec = (EventConfig) eventConfigs.get(event);
        omnitureMeasurement.k();
        // Success configs add event code 11 and failure configs code 12, both without a value; an
        // empty string from n() becomes "event11".
        if (ec.isSuccess()) {
            addEventCode(11, null);
        }
        else {
            addEventCode(12, null);
        }

        // Blanking the field means this logout hit and every later one report LoggedOut until
        // setCredentials is called again.
        if (event == AnalyticsEvent.ACCOUNT_LOGOUT)
        {
            credentials = ""; // Logout event is sent without credentials
        }

        // Example for PLAY_MUSIC: section "Play" gives "<prefix>:Play" to b(36, ...) and b(38,
        // ...), and "<prefix>:Play:<model>" to b(39, ...).
        String section = ec.getCategory();
        omnitureMeasurement.b(36, getPagePrefix() + separator + section);
        omnitureMeasurement.b(37, getProductField(ProductField.LOB) + separator +
            getProductField(ProductField.PRODUCT_NAME));
        omnitureMeasurement.b(38, getPagePrefix() + separator + section);
        omnitureMeasurement.b(39, getPagePrefix() + separator + section + separator +
            deviceModel);

        omnitureMeasurement.e(getProductField(ProductField.LOB_LONG));

        String page = getPagePrefix() + separator + ec.getCategory();
        omnitureMeasurement.d(page);

        // Non-empty credentials are Base64-encoded with NO_WRAP, so the value stays on one line.
        // Null or empty credentials take the LoggedOut branch with a fixed text.
        if (credentials != null && credentials.length() > 0) {
            omnitureMeasurement.b(9, "LoggedIn");
            omnitureMeasurement.a(22, Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP)); // get credentials from the setter
        }
        else {
            omnitureMeasurement.b(9, "LoggedOut");
            omnitureMeasurement.a(22, "Credentials not set");
        }

        String sectionLabel = ec.getCategory();
        StringBuilder pageName = new StringBuilder();
        StringBuilder errorLabel = new StringBuilder();
        pageName.append(getPagePrefix());
        // Login-failure and crash pages get an extra suffix and an error label. Both labels end
        // with crashMessage, which StringBuilder writes as "null" when it is unset; e.g. message
        // "timeout" gives "CE:Login Error:timeout".
        if (event == AnalyticsEvent.EVENT_LOGIN_FAILED) {
            pageName.append(separator);
            pageName.append(sectionLabel);
            pageName.append(separator);
            pageName.append("LoginFailed");
            errorLabel.append("CE").append(separator).append("Login Error").append(separator).append(crashMessage);
            omnitureMeasurement.b(22, errorLabel.toString());
        }
        else if (event == AnalyticsEvent.APP_CLOSED_BY_CHRASH) {
            pageName.append(separator);
            pageName.append(sectionLabel);
            pageName.append(separator);
            pageName.append("Crash");
            // Trace with version "2.1" and message "NPE": the label becomes
            // "SE:<product>2.1Crash:NPE".
            errorLabel.append("SE").append(separator).append(getProductField(ProductField.PRODUCT_NAME)).append(SyncSettings.getAppVersion(SyncApplication.getAppContext()));
            errorLabel.append("Crash").append(separator).append(crashMessage);
            omnitureMeasurement.b(22, errorLabel.toString());
        }
        else {
            // Other events send the fixed "Not set" through b(22, ...) and a page name of prefix
            // plus section, e.g. "<prefix>:Account".
            omnitureMeasurement.b(22, "Not set");
            pageName.append(separator);
            pageName.append(sectionLabel);
        }
        omnitureMeasurement.b(18, pageName.toString());

        // General events use "LOB,product,action", e.g. "Con,<product>,App,Opened"; other
        // categories add the category, e.g. "Con,<product>,Account,Help".
        if (ec.getCategory().equals("General")) {
            omnitureMeasurement
                .b(getProductField(ProductField.LOB) + "," +
                    getProductField(ProductField.PRODUCT_NAME) + "," +
                    ec.getAction());

            // For APP_BEARER, b(String) is called a second time with the bearer name appended to
            // the action.
            if (event == AnalyticsEvent.APP_BEARER) {
                SyncApplication application = (SyncApplication) SyncApplication.getAppContext();
                ConnectivityManager connectivityManager =
                    (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
                TelephonyManager telephonyManager =
                    (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
                String bearer;
                // No active network gives "None". On mobile only GPRS, EDGE, HSDPA and HSPA are
                // named, and every other radio type becomes "Mobile_Unknown". A non-mobile network
                // is "Wi-Fi" or "Unknown".
                if (connectivityManager.getActiveNetworkInfo() == null) {
                    bearer = "None";
                }
                else {
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                        switch (telephonyManager.getNetworkType()) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                                bearer = "GPRS";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                                bearer = "EDGE";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                                bearer = "HSDPA";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                                bearer = "HSPA";
                                break;
                            default:
                                bearer = "Mobile_Unknown";
                                break;
                        }
                    }
                    else {
                        bearer = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ? "Wi-Fi" : "Unknown";
                    }
                }

                // The action already ends with a comma, so the result reads e.g.
                // "Con,<product>,Bearer,Wi-Fi".
                omnitureMeasurement
                    .b(getProductField(ProductField.LOB) + "," +
                        getProductField(ProductField.PRODUCT_NAME) + "," +
                        ec.getAction() +
                        bearer);
            }
        }
        else {
            omnitureMeasurement
                .b(getProductField(ProductField.LOB) + "," +
                    getProductField(ProductField.PRODUCT_NAME) + "," +
                    ec.getCategory() + "," + ec.getAction());
        }

        // Commas become semicolons so the action stays one field in the colon-joined text:
        // APP_OPENED gives "General:App;Opened".
        String eventTemp = ec.getCategory() + separator + ec.getAction();
        eventTemp = eventTemp.replace(",", ";");
        // Example: "Con:<model>:<product>:<version>:General:App;Opened", passed to a(31, ...).
        String prodNameField = getProductField(ProductField.LOB) + separator + deviceModel +
            separator + getProductField(ProductField.PRODUCT_NAME) +
            separator + SyncSettings.getAppVersion(SyncApplication.getAppContext()) + separator + eventTemp;

        omnitureMeasurement.a(31, prodNameField);

        // The values returned by a(22) and a(9) are passed on under 35 and 36 before i() is
        // called.
        omnitureMeasurement.a(35, omnitureMeasurement.a(22));
        omnitureMeasurement.a(36, omnitureMeasurement.a(9));
        omnitureMeasurement.a(37, omnitureMeasurement.a(37));
        omnitureMeasurement.a(38, omnitureMeasurement.a(38));
        omnitureMeasurement.a(39, omnitureMeasurement.a(39));
        omnitureMeasurement.i();

        Logger.info("AnalyticsWrapper", "Partner Omniture analytics event sent. Event name: " + event.name());
    }

    /**
     * Returns null for a field that was never stored; callers concatenate the result, so a missing
     * field appears as "null".
     */
    private static String getProductField(ProductField productField) {
        return (String) productInfo.get(productField);
    }

    /**
     * The "en" argument matters only if the stored prefix contains a format specifier. The one set
     * in the static block has none, so the prefix comes back exactly as stored.
     */
    private static String getPagePrefix() {
        return String.format(
            getProductField(ProductField.PAGE_NAME_PREFIX_FORMAT_STRING),
            "en");
    }

    /**
     * Adds one entry per finished delete; nothing is sent until flushDeleteQueue is called.
     */
    public static void queueDelete(ContentType filetype, boolean isSuccessful) {
        if (isSuccessful) {
            deletedFiles.add(filetype);
        }
        else {
            failedDeletes.add(filetype);
        }
    }

    /**
     * Sends at most one batch per call: successes take precedence, and failed deletes wait for a
     * later flush while successes are pending. When tracking is not allowed, both lists are
     * dropped so stale entries are never sent later. The same list object is passed to trackEvent
     * and cleared after it returns.
     */
    public static void flushDeleteQueue() {
        if (isTrackingAllowed(null)) {
            if (deletedFiles.size() > 0) {
                trackEvent(AnalyticsEvent.DELETE_MULTIPLE_FILES, deletedFiles);
                deletedFiles.clear();
            }
            else if (failedDeletes.size() > 0) {
                trackEvent(AnalyticsEvent.DELETE_FAILED_MULTIPLE_FILES, failedDeletes);
                failedDeletes.clear();
            }
        }
        else {
            deletedFiles.clear();
            failedDeletes.clear();
        }
    }

    /**
     * Same buffering as queueDelete, for downloads; flushDownloadQueue drains it.
     */
    public static void queueDownload(ContentType filetype, boolean isSuccessful) {
        if (isSuccessful) {
            downloadedFiles.add(filetype);
        }
        else {
            failedDownloads.add(filetype);
        }

    }

    /**
     * Same rules as flushDeleteQueue: the success batch first, failures only when no successes are
     * pending, and both lists dropped when tracking is blocked. isTrackingAllowed(null) checks the
     * gate without naming an event.
     */
    public static void flushDownloadQueue() {
        if (isTrackingAllowed(null)) {
            if (downloadedFiles.size() > 0) {
                trackEvent(AnalyticsEvent.TRANSFER_DOWNLOAD_MULTIPLE_FILES, downloadedFiles);
                downloadedFiles.clear();
            }
            else if (failedDownloads.size() > 0) {
                trackEvent(AnalyticsEvent.DOWNLOAD_FAILED_MULTIPLE_FILES, failedDownloads);
                failedDownloads.clear();
            }
        }
        else {
            downloadedFiles.clear();
            failedDownloads.clear();
        }
    }

    /**
     * automatic selects the backup lists, otherwise the manual ones; each flush method drains only
     * its own pair.
     */
    public static void queueUpload(ContentType filetype, boolean isSuccessful, boolean automatic) {
        if (automatic) {
            if (isSuccessful) {
                automaticUploads.add(filetype);
            }
            else {
                failedAutomaticUploads.add(filetype);
            }
        }
        else {
            if (isSuccessful) {
                uploadedFiles.add(filetype);
            }
            else {
                failedUploads.add(filetype);
            }
        }

    }

    /**
     * Drains only the manual upload lists; automatic uploads wait for flushAutomaticUploadQueue.
     */
    public static void flushUploadQueue() {
        if (isTrackingAllowed(null)) {

            if (uploadedFiles.size() > 0) {
                trackEvent(AnalyticsEvent.TRANSFER_UPLOAD_MULTIPLE_FILES, uploadedFiles);
                uploadedFiles.clear();
            }
            else if (failedUploads.size() > 0) {
                trackEvent(AnalyticsEvent.UPLOAD_FAILED_MULTIPLE_FILES, failedUploads);
                failedUploads.clear();
            }
        }
        else {
            uploadedFiles.clear();
            failedUploads.clear();
        }

    }

    /**
     * Automatic batches are sent as the backup operation and, in partner mode, as automatic-upload
     * hits.
     */
    public static void flushAutomaticUploadQueue() {
        if (isTrackingAllowed(null)) {
            if (automaticUploads.size() > 0) {
                trackEvent(AnalyticsEvent.TRANSFER_AUTOMATIC_UPLOAD_MULTIPLE_FILES,
                    automaticUploads);
                automaticUploads.clear();
            }
            else if (failedAutomaticUploads.size() > 0) {
                trackEvent(AnalyticsEvent.AUTOMATIC_UPLOAD_FAILED_MULTIPLE_FILES,
                    failedAutomaticUploads);
                failedAutomaticUploads.clear();
            }
        }
        else {
            automaticUploads.clear();
            failedAutomaticUploads.clear();
        }
    }

    /**
     * usage is a percentage. Example starting from normal: 85 sends the 80% event; 100 sends the
     * 100% event; 90 then sends the 80% event again, because the state is full rather than 80; 70
     * resets silently to normal.
     */
    public static void trackQuotaUsage(int usage) {
        if (isTrackingAllowed(null)) {
            // The checks run in this order, so a jump straight to 100 or more sends only the 100%
            // event, never the 80% one as well.
            if (quotaState != QuotaUsageState.QUOTA_USAGE_STATE_NORMAL && usage < 80) {
                quotaState = QuotaUsageState.QUOTA_USAGE_STATE_NORMAL;
            }
            else if (quotaState != QuotaUsageState.QUOTA_USAGE_STATE_FULL && usage >= 100) {
                trackEvent(AnalyticsEvent.ACCOUNT_USAGE_100, null);
                quotaState = QuotaUsageState.QUOTA_USAGE_STATE_FULL;
            }
            else if (quotaState != QuotaUsageState.QUOTA_USAGE_STATE_80 && usage >= 80) {
                trackEvent(AnalyticsEvent.ACCOUNT_USAGE_80, null);
                quotaState = QuotaUsageState.QUOTA_USAGE_STATE_80;
            }
        }
    }

    /**
     * Only audio and video map to play events; any other type is only logged.
     */
    public static void trackPlay(ContentType fileType) {
        if (isTrackingAllowed(null)) {
            switch (fileType) {
                case MEDIA_AUDIO:
                    trackEvent(AnalyticsEvent.PLAY_MUSIC, null);
                    break;
                case MEDIA_VIDEO:
                    trackEvent(AnalyticsEvent.PLAY_VIDEO, null);
                    break;
                default:
                    Logger.info("AnalyticsWrapper",
                        "File played unidentified as music or video. Filetype: " + fileType);
                    break;
            }
        }
    }

    public static void trackPlayFailed(ContentType fileType) {
        if (isTrackingAllowed(null)) {
            // A switch on a null enum throws NullPointerException, so null is checked and logged
            // first.
            if (fileType != null) {
                switch (fileType) {
                    case MEDIA_AUDIO:
                        trackEvent(AnalyticsEvent.PLAY_MUSIC_FAILED, null);
                        break;
                    case MEDIA_VIDEO:
                        trackEvent(AnalyticsEvent.PLAY_VIDEO_FAILED, null);
                        break;
                    default:
                        Logger.info("AnalyticsWrapper",
                            "File failed to play unidentified as music or video. Filetype: " + fileType);
                        break;
                }
            }
            else {
                Logger.info("AnalyticsWrapper",
                    "File failed to play unidentified as music or video. Filetype is null. ");
            }
        }
    }

    /**
     * APP_OPENED goes through its own gate. In partner mode five info events follow, each checked
     * and sent separately by trackEvent, and their actions come from the static block, so only
     * APP_BEARER reads live network state.
     */
    public static void trackAppOpened() {
        trackEvent(AnalyticsEvent.APP_OPENED, null);
        if (isPartnerMode()) {
            // In partner mode, also send the device and app info events.
            trackEvent(AnalyticsEvent.DEVICE_MANUFACTURER, null);
            trackEvent(AnalyticsEvent.DEVICE, null);
            trackEvent(AnalyticsEvent.DEVICE_OS, null);
            trackEvent(AnalyticsEvent.APP_VERSION, null);
            trackEvent(AnalyticsEvent.APP_BEARER, null);
        }
    }

    /**
     * The partner string becomes ";" plus the name in "can.purchase". There is no partner hit,
     * because PURCHASE_DONE has no eventConfigs entry.
     */
    public static void trackPurchase(String partner) {
        trackEvent(AnalyticsEvent.PURCHASE_DONE, partner);
    }

    /**
     * The error extra is stored in crashMessage before the event is sent, because sendPartnerEvent
     * reads it for the login-failure label. A missing extra leaves crashMessage null, which the
     * label prints as "null". The error is logged even when tracking is off.
     */
    public static void trackLoginFailure(Intent intent) {
        String error = intent.getStringExtra(errorMessageExtra);
        crashMessage = error;
        Logger.error("AnalyticsWrapper", "Login failed: " + error);
        AnalyticsWrapper.trackEvent(AnalyticsEvent.EVENT_LOGIN_FAILED);
    }

    /**
     * Adds campaign keys from the stored install referrer. The referrer is split on "&" and each
     * part on "=", and both sides are URL-decoded as UTF-8. A part without "=" maps to an empty
     * value, and only the text between the first and second "=" is kept. Example:
     * "utm_source=store&utm_medium=cpc" adds can.campaignsource "store" and can.campaignmedium
     * "cpc".
     */
    private static void addCampaignData(Hashtable context) {
        if ((!isOmnitureV2() || !trackingConfigVersion.equalsIgnoreCase("younited-usage-v1")) &&
            (!isUsageV2Active() || !usageConfigVersion.equalsIgnoreCase("younited-usage-v1"))) {

            String referrerInfo = SyncSettings.getReferrer();
            try {
                if (!TextUtils.isEmpty(referrerInfo)) {
                    HashMap referrerParams = new HashMap();

                    for (String paramString : referrerInfo.split("&")) {
                        String[] parameter = paramString.split("=");
                        referrerParams.put(URLDecoder.decode(parameter[0], "UTF-8"),
                            parameter.length > 1 ? URLDecoder.decode(parameter[1], "UTF-8") : "");
                    }

                    String source = (String) referrerParams.get("utm_source");
                    String medium = (String) referrerParams.get("utm_medium");
                    String term = (String) referrerParams.get("utm_term");
                    String content = (String) referrerParams.get("utm_content");
                    String name = (String) referrerParams.get("utm_campaign");

                    // Only non-empty values are added, since Hashtable rejects nulls and an empty
                    // field would carry nothing.
                    if (!TextUtils.isEmpty(source)) {
                        context.put("can.campaignsource", source);
                    }

                    if (!TextUtils.isEmpty(medium)) {
                        context.put("can.campaignmedium", medium);
                    }

                    if (!TextUtils.isEmpty(term)) {
                        context.put("can.campaignterm", term);
                    }

                    if (!TextUtils.isEmpty(content)) {
                        context.put("can.campaigncontent", content);
                    }

                    if (!TextUtils.isEmpty(name)) {
                        context.put("can.campaignname", name);
                    }
                }
            }
            catch (Exception e) {
                // A bad escape or other parse error is logged as a warning. Because the puts come
                // after the loop, such an error adds no campaign fields at all.
                Logger.warn("AnalyticsWrapper", "Error while parsing Google Play campaign referrer info.");
            }
        }
    }

    /**
     * Appends one type code per entry for lists under 300 entries. At 300 or more, duplicates are
     * removed in first-seen order: a list of only SMS gives "unknown s", only contacts gives
     * "unknown c", and anything else gives "unknown". Example: 300 SMS entries collapse to one SMS
     * entry and add "unknown s".
     */
    private static void trackFileList(List filetypes) {
        if (filetypes.size() < 300) {
            for (ContentType filetype : ((List<ContentType>) filetypes)) {
                addOmnitureContext(typeCode(filetype));
            }
        }
        else {
            LinkedHashSet shortenedList = new LinkedHashSet(filetypes);
            List actualList = new ArrayList();
            actualList.addAll(shortenedList);
            if (actualList.size() == 1 && actualList.get(0) == ContentType.SMS) {
                addOmnitureContext("unknown s");
            }
            else if (actualList.size() == 1 && actualList.get(0) == ContentType.CONTACTS) {
                addOmnitureContext("unknown c");
            }
            else {
                addOmnitureContext("unknown");
            }
        }
    }

    /**
     * Maps a ContentType to the short code used in the context chain. All document-like types
     * share "d", and any type not listed falls to "f".
     */
    private static String typeCode(ContentType type) {
        switch (type) {
            case FILE_DOCUMENT:
            case FILE_EXCEL:
            case FILE_PDF:
            case FILE_POWERPOINT:
            case FILE_PRESENTATION:
            case FILE_SPREADSHEET:
            case FILE_WORD:
            case FILE_EMAIL:
                return "d";
            case MEDIA_AUDIO:
                return "m";
            case MEDIA_VIDEO:
                return "v";
            case MEDIA_IMAGE:
                return "p";
            case FOLDER:
                return "fo";
            case SMS:
                return "s";
            case CONTACTS:
                return "c";
            case FSIO_LIST:
                return "co";
            default:
                return "f";
        }
    }

    /**
     * Reads the string from n(), then appends "event" plus the code, after a comma when that
     * string is non-empty, then ":" plus the value when the value is non-empty, and passes the
     * result to f(). Example: "event98:abc" with code 11 and a null value gives
     * "event98:abc,event11".
     */
    private static void addEventCode(int eventCode, String value) {
        String events = omnitureMeasurement.n();
        String newEventString = (!TextUtils.isEmpty(events) ? (events + ",") : "") + "event" + String.valueOf(eventCode);
        newEventString += !TextUtils.isEmpty(value) ? (":" + value) : "";
        omnitureMeasurement.f(newEventString);
    }

    /**
     * Joins the new label to the string from j() with "-" and passes the result to c(); for
     * example, "m" followed by "v" gives "m-v". The parameter name hides the static context field
     * inside this method.
     */
    private static void addOmnitureContext(String context) {
        String currentContext = omnitureMeasurement.j();
        String newContextString = (!TextUtils.isEmpty(currentContext) ? currentContext + ("-") : "") + context;
        omnitureMeasurement.c(newContextString);
    }
}
