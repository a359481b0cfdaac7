/*
 * Application object that builds the app's shared services when the process starts and gives other
 * components access to them. onCreate sets up the database helpers, the backend session, the
 * metadata worker and the thumbnail cache, and only then registers receivers, backup observers and
 * the sync and cloud-configuration timers. Static fields hold the application context, the host
 * strings and the feature flags, so static helpers such as getNetworkPolicy, refreshConfig and
 * isPurchaseEnabled work only after onCreate has run. Login, logout and the pause and resume paths
 * stop and restart these services through the shared pauseables set. Worker, sync and notification
 * callbacks come back through the implemented listener methods and turn into broadcasts, sync
 * requests or offline-sync starts.
 */
package com.telteno.mobile.sync;

import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.telteno.mobile.analytics.AnalyticsEvent;
import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.login.LoginManager;
import com.telteno.mobile.backend.login.LoginManagerImpl;
import com.telteno.mobile.backend.media.AccountDetails;
import com.telteno.mobile.backend.media.BackendConfig;
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.metadata.StarringRequestBuilder;
import com.telteno.mobile.backend.oneid.OneIdClient;
import com.telteno.mobile.sync.addto.AddToManager;
import com.telteno.mobile.sync.backup.BackupController;
import com.telteno.mobile.sync.backup.BackupPauseableImpl;
import com.telteno.mobile.sync.backup.BackupObserver;
import com.telteno.mobile.sync.backup.BackupSyncAccount;
import com.telteno.mobile.sync.backup.JournalCallback;
import com.telteno.mobile.sync.backup.MediaBackupObserver;
import com.telteno.mobile.sync.backup.cache.BackupDbHelper;
import com.telteno.mobile.sync.backup.cache.BackupFolderObserver;
import com.telteno.mobile.sync.backup.cache.BackupFolderObserverRegistrationTask;
import com.telteno.mobile.sync.backup.cache.BackupListener;
import com.telteno.mobile.sync.backup.contacts.ContactBackupController;
import com.telteno.mobile.sync.backup.contacts.ContactBackupDBOpenHelper;
import com.telteno.mobile.sync.backup.sms.BackupTracker;
import com.telteno.mobile.sync.backup.sms.SmsBackupDbHelper;
import com.telteno.mobile.sync.backup.sms.SmsFetchController;
import com.telteno.mobile.sync.backup.sms.SmsFetchObserver;
import com.telteno.mobile.sync.cloudconfiguration.CloudConfigurationDownloader;
import com.telteno.mobile.sync.metadata.MetadataWorker;
import com.telteno.mobile.sync.metadata.PauseableWorker;
import com.telteno.mobile.sync.metadata.WorkerListener;
import com.telteno.mobile.sync.nag.NagGate;
import com.telteno.mobile.sync.database.CacheDbHelper;
import com.telteno.mobile.sync.database.CacheSelections;
import com.telteno.mobile.sync.database.SyncDatabase;
import com.telteno.mobile.sync.filetransfer.FileTransferService;
import com.telteno.mobile.sync.filetransfer.UploadPauseControl;
import com.telteno.mobile.sync.image.ThumbnailCache;
import com.telteno.mobile.sync.journal.JournalUpdater;
import com.telteno.mobile.sync.notification.SyncNotification;
import com.telteno.mobile.sync.notification.SyncNotificationFactory;
import com.telteno.mobile.sync.notification2.NotificationListener;
import com.telteno.mobile.sync.notification2.NotificationSession;
import com.telteno.mobile.sync.notification2.SessionPauseableImpl;
import com.telteno.mobile.sync.offline.OfflineFolderRefresher;
import com.telteno.mobile.sync.offline.OfflineService;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.offline.OfflineThumbnailCache;
import com.telteno.mobile.sync.search.SearchScheduler;
import com.telteno.mobile.sync.util.CloudConfiguration;
import com.telteno.mobile.sync.util.ContactSyncObserver;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.PauseControl;
import com.telteno.mobile.sync.util.StringUtils;
import com.telteno.mobile.sync.util.SyncSettings;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

/**
 * Receives backup-folder, sync, metadata-worker and notification callbacks itself, so it passes
 * this to the components that report back.
 */
public class SyncApplication extends Application implements BackupListener, SyncListener, WorkerListener, NotificationListener
{
    /**
     * Holds the data host without the trailing slash that onCreate adds for BackendConfig;
     * getHostFsioData asserts that it is set.
     */
    private static String hostFsioData = null;
    private static String hostOneId = null;
    private static String hostFsioNotification = null;
    private static Context appContext = null;
    private static String appVersion = "";
	private static int retryCount = 0;
	private static int retryLimit = 0;
	public static boolean debugMode = false;
    /**
     * Created at class load and shared by all callers of refreshConfig, which passes it the static
     * application context.
     */
    private static final WakeLockManager settingsStore = new WakeLockManager();
    
    private BackendConfig backendConfig = null;
    private OneIdClient oneIdClient = null;
    private FsioSessionWrapper apiClient = null;
    /**
     * The four database helpers are created in onCreate; their getters assert non-null, so a call
     * before onCreate or after onTerminate nulls a helper fails the assertion.
     */
    private CacheDbHelper primaryDbHelper;
    private SQLiteOpenHelper secondaryDbHelper;
    private SQLiteOpenHelper backupDbHelper;
    /**
     * Keyed by ContentType; null means not registered, and registerBackupObservers builds a new
     * map only while it is null.
     */
    private HashMap backupObservers;
	
    /**
     * Static so onAccountInfoUpdated can read it; built in onCreate from the
     * EXPIRATION_NAGGING_GATES resource string.
     */
    private static NagGate expirationChecker;

	private int operatorId;
	private String fallbackId;
	/**
	 * Stays at its default 0 when the chunk-size resource does not parse as a long.
	 */
	private static long partialUploadChunkSize;
	
	private static boolean collectionsFeatureOn;
	private static boolean smsBackupFeatureOn;
	private static boolean contactsBackupFeatureOn;
	private static boolean purchaseFeatureOn;
	private static boolean preventDrmSharing;
	private static String preventSharingContentTypes;
	
	/**
	 * Both keys are the simple class name plus a suffix, for example
	 * "SyncApplication.pause.pauseables".
	 */
	public static final String PAUSE_KEY = SyncApplication.class.getSimpleName() + ".pause.pauseables";
	public static final String RESUME_KEY = SyncApplication.class.getSimpleName() + ".resume.pauseables";

	/**
	 * Created once at class load and shared by every caller of getRegistry.
	 */
	private static final CacheSelections registry = new CacheSelections();
	private BackupFolderObserverRegistrationTask backupFolderTask;
	/**
	 * Filled through setBackupFolderObservers when the registration task finishes; null means no
	 * folder observers are active.
	 */
	private HashMap backupFolderObservers;
	private BackupController backupController;
	private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver(this);
	private Handler handler;
    /**
     * Holds the four pause controls added in onCreate; being a set, adding the same object twice
     * has no effect, and onTerminate empties it.
     */
    final Set pauseables = new HashSet();
    private final BackupPauseableImpl backupMonitor = new BackupPauseableImpl();
	private final UploadPauseControl transferQueue = new UploadPauseControl();
	private final PauseableWorker dirtyItemTracker = new PauseableWorker();
	private final SessionPauseableImpl jobQueue = new SessionPauseableImpl();
	/**
	 * Static so onJournalUpdated and getSyncManager can reach it without an instance; null until
	 * onCreate assigns it.
	 */
	static MetadataWorker syncManager;
	private SmsFetchController mediaBackupTask;
	private ContactBackupController smsBackupTask;
	private AutoUploadManager autoUploadManager;
	private SyncTimer syncTimer;
	private NotificationSession uebService;
	private ContactSyncObserver accountWatcher;
	private String accountIdentifier = null;
	private static boolean testMenuEnabled = false;
	private LoginManager backendService;
	private ThumbnailCache offlineManager;
	private JournalUpdater contentStore;
	private BackupTracker backupTracker;
	/**
	 * Maps a media uniqueKey to a pending StarState; getStarState removes the entry once the
	 * item's own starred flag matches the request.
	 */
	final Map starredStates = new HashMap();

	// Pauses every registered pauseable item that is not paused yet
	void pauseServicesIfPossible() {
		if ( this.pauseables.isEmpty() ) {
			Logger.debug("SyncApplication", "pauseServicesIfPossible called but no pauseable items.");
		}
		else {
	        for (final Object obj : this.pauseables) {
	        	final PauseControl item = (PauseControl)obj; 
    	        // The isPaused check keeps a control that is already paused from being paused a
    	        // second time.
    	        if (!item.isPaused()) {
    	            Logger.debug("SyncApplication", "Pausing " + item.getClass().getSimpleName());
    	            item.pause();
    	        }
	        }
		}
	}

	/**
	 * The worker is stopped while the rows are rewritten and started again afterwards, so its next
	 * pass starts from the reset metadata state.
	 */
	void invalidateMetadata(Set items) {
		Logger.debug("SyncApplication", "Invalidating metadata for " + items.size() + " items.");
		syncManager.stop();
		// Writes metadata state 0 for every item in the set through the primary database.
		SyncDatabase.setMetadataState(items, 0, getPrimaryDatabase());
		syncManager.start();
	}

	// Re-reads the external storage folder and re-registers the backup observers
	void reloadExternalStorage() {
		OfflineState.setFolder(getExternalFilesDir(null));
		startOfflineSync();
		// Unregistering first is needed because registerBackupObservers does nothing while the
		// observer map is still set.
		unregisterBackupObservers();
		registerBackupObservers();
	}
	
	/**
	 * Reads the static context, so it depends on onCreate having set appContext first.
	 */
	public static void refreshConfig() {
		Context context = appContext;
		settingsStore.acquireLocks(context, WakeLockManager.TIMEOUT_MS);
	}
	
	public final LoginManager getBackend()
	{
		return backendService;
	}
	
	public final BackupController getBackupController() {
		return backupController;
	}
	
	@Override
	public void onCreate()
	{
	    super.onCreate();
        // Set before anything else because static helpers and later steps of this method read
        // appContext.
        appContext = getApplicationContext();
        // The settings below are read from this application's preferences.
        SyncSettings.init();
        
		// getExternalFilesDir returns null when shared storage is unavailable; the test menu, the
		// crash handler and file logging are then all skipped.
		File externalDirectory = this.getExternalFilesDir(null);
		if (externalDirectory != null) {
			// Only the presence of the marker file matters; its content is never read.
			String testMenuFile = externalDirectory + "/testmenu";
			File file = new File(testMenuFile);
			if (file.exists()) {
				testMenuEnabled = true;
			}
			installCrashHandler(externalDirectory.getPath());
			String loggerFile = externalDirectory + "/flog";
			file = new File(loggerFile);
			if (file.exists())
			{
				Logger.enableFileLogging();
			}
		}
        if (SyncSettings.isVerboseLoggingEnabled())
        {
        	Logger.setVerbose(true);
        }

        Logger.info("SyncApplication", "Start Application, onCreate");
        handler = new Handler();

        primaryDbHelper = new CacheDbHelper(this);
        backupDbHelper = new BackupDbHelper(this);
        secondaryDbHelper = new ContactBackupDBOpenHelper(this);
        // The field is declared further down the class, which Java allows for instance fields.
        tertiaryDbHelper = new SmsBackupDbHelper(this);
        
        OfflineState.setFolder(getExternalFilesDir(null));

        try {
    		// If the package lookup fails, the version falls back to "?".
    		PackageInfo pi = this.getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
    		appVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "?";
		}
        
        SyncSettings.applyDefaults();

		String previousVersion = SyncSettings.getStoredVersion(appContext);
		// On a version change both the old and the new version are stored, so the next start sees
		// them equal and skips this block.
		if (!previousVersion.equals(appVersion))
		{
			Logger.info("SyncApplication", "Previous app version was: " + previousVersion);
			SyncSettings.storePreviousVersion(appContext, previousVersion);
			SyncSettings.storeAppVersion(appContext, appVersion);
		}
		
		// Runs after the version bookkeeping, so the earlier log calls go out before this
		// initialisation.
		Logger.init(this);
		
        Resources res = getResources();

        String contentUrl = res.getString(R.string.HOST_FSIO_CONTENT)+"/";
        // This local shadows the static of the same name; the static gets the value without a
        // slash further down.
        String hostFsioData = res.getString(R.string.HOST_FSIO_DATA)+"/";
        String hostFsioTicket = res.getString(R.string.HOST_FSIO_TICKET)+"/";
        String notificationUrl = res.getString(R.string.HOST_FSIO_NOTIFICATION)+"/";
        String dacKey = res.getString(R.string.ANDROID_FSIO_DAC);
        // Stored without the trailing slash; startUebService tests this value for emptiness.
        hostFsioNotification = res.getString(R.string.HOST_FSIO_NOTIFICATION);
        hostOneId = res.getString(R.string.HOST_ONE_ID);
        SyncApplication.hostFsioData = res.getString(R.string.HOST_FSIO_DATA);
        
        collectionsFeatureOn = res.getBoolean(R.bool.BOOL_COLLECTIONS_FEATURE_ON);
        smsBackupFeatureOn = res.getBoolean(R.bool.BOOL_SMS_BACKUP_FEATURE_ON);
        // On a device without telephony the SMS flag is forced off even when the resource turns it
        // on, which also blocks the SMS default below.
        if ( ! this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ) {
        	// disable the feature
        	smsBackupFeatureOn = false;
        }
        contactsBackupFeatureOn = res.getBoolean(R.bool.BOOL_CONTACTS_BACKUP_FEATURE_ON);
        
        // Defaults apply only while backup is not configured; contacts and SMS also need their
        // feature flag, photos and videos follow the resource alone.
        if ( ! SyncSettings.isBackupConfigured() ) {
        	Logger.debug("SyncApplication", "Use configured default backup settings");
        	if ( res.getBoolean(R.bool.BOOL_BACKUP_CONTACTS_DEFAULT_SETTING) 
            		&& contactsBackupFeatureOn ) {
            	SyncSettings.setBackupEnabled(ContentType.CONTACTS, true);
            }
            if ( res.getBoolean(R.bool.BOOL_BACKUP_MESSAGES_DEFAULT_SETTING) 
            		&& smsBackupFeatureOn ) {
            	SyncSettings.setBackupEnabled(ContentType.SMS, true);
            }
            if ( res.getBoolean(R.bool.BOOL_BACKUP_PHOTOS_DEFAULT_SETTING) ) {
            	SyncSettings.setBackupEnabled(ContentType.MEDIA_IMAGE, true);
            }
            if ( res.getBoolean(R.bool.BOOL_BACKUP_VIDEOS_DEFAULT_SETTING) ) {
            	SyncSettings.setBackupEnabled(ContentType.MEDIA_VIDEO, true);
            }
        }
        
        purchaseFeatureOn = res.getBoolean(R.bool.BOOL_PURCHASE_FEATURE_ON);
        preventDrmSharing = res.getBoolean(R.bool.BOOL_PREVENT_DRM_SHARING);
        preventSharingContentTypes = res.getString(R.string.PREVENT_SHARING_CONTENT_TYPES); 
        
        Logger.info("SyncApplication", "onCreate, sebe");
        backendConfig = new BackendConfig(contentUrl, hostFsioData, notificationUrl, hostFsioTicket, dacKey);
        oneIdClient = new OneIdClient(hostOneId);
        Logger.info("SyncApplication", "onCreate, cache");

        String cacheDir = getCacheDir().toString();
        File cache = new File(cacheDir + File.separator + "THUMB");
      
		// Each default is written once and then marked configured, so a later start does not
		// overwrite what the user chose.
		if ( ! SyncSettings.isWifiOnlyConfigured() ) 
		{
			boolean defaultValue = getResources().getBoolean(R.bool.BOOL_WIFI_ONLY_DEFAULT);
			SyncSettings.setWifiOnly(defaultValue);
			SyncSettings.markWifiOnlyConfigured();
		}
		
		if ( ! SyncSettings.isRoamingConfigured() )
		{
			boolean defaultValue = getResources().getBoolean(R.bool.BOOL_ROAMING_ENABLED_DEFAULT);
			SyncSettings.setRoamingAllowed(defaultValue);
			SyncSettings.markRoamingConfigured();
		}
				
		// With no stored operator id, the resource value is saved and a warning logged.
		if (SyncSettings.getOperatorId() == null)
		{
			String defaultId = getString(R.string.OPERATOR_ID);
			Logger.warn("SyncApplication", "operator id is null, using the default operator id " + defaultId + " for now");
			SyncSettings.setOperatorId(defaultId);
		}

		// Read before the services are built, but acted on only after them, because
		// resetLocalCache needs offlineManager and the primary database.
		boolean wasOneId3Used = SyncSettings.wasOneId3Used(this); 

		// The login manager comes before the session wrapper, which takes it as an argument; the
		// journal updater, metadata worker and thumbnail cache in turn all take the wrapper.
		backendService = new LoginManagerImpl(appContext, oneIdClient, backendConfig);
		apiClient = new FsioSessionWrapper(backendConfig, backendService);

		contentStore = new JournalUpdater(apiClient, getPrimaryDatabase());
        syncManager = new MetadataWorker(getPrimaryDatabase(), apiClient, this);
        offlineManager = new OfflineThumbnailCache(cache, apiClient);
		
        // When the flag is false the cache state, device name and local cache are cleared; the
        // empty device name also makes startOfflineSync return early until a name is set again.
        if ( ! wasOneId3Used ) {
			Logger.debug("SyncApplication", "Resetting cached content due to migration to OneID3 implementation.");
			SyncSettings.resetCacheState();
			SyncSettings.setDeviceName("");
			resetLocalCache();
		}
		
		Logger.debug("SyncApplication", "OneID3 used before: " + wasOneId3Used);

		startService(new Intent(this, FileTransferService.class));
		
		// These four controls are what pauseServicesIfPossible and resumePausedServices iterate
		// over.
		pauseables.add(backupMonitor);
		pauseables.add(transferQueue);
		pauseables.add(dirtyItemTracker);
		pauseables.add(jobQueue);
		
		Logger.info("SyncApplication", "onCreate, logs");

		// The OPERATOR_ID resource must hold a decimal integer, since Integer.valueOf throws
		// otherwise and this call is not caught.
		operatorId = Integer.valueOf(getString(R.string.OPERATOR_ID));
		fallbackId = "12";
		
		try {
			// On a parse failure the chunk size keeps its previous value, 0 on a fresh process,
			// which is the default the warning refers to.
			partialUploadChunkSize = Long.valueOf(getString(R.string.PARTIAL_FILE_UPLOAD_CHUNK_SIZE));
		} catch (NumberFormatException ex) {
			Logger.warn("SyncApplication", "Upload chunk size not defined, using default value.");
		}

        ConnectivityBroadcastReceiver.register(getApplicationContext());
        // The same receiver is registered with two filters; the single unregisterReceiver call in
        // onTerminate removes both registrations.
        registerReceiver(connectivityReceiver, ConnectivityReceiver.createSyncFilter());
        registerReceiver(connectivityReceiver, ConnectivityReceiver.createMediaFilter());

        Context context = getApplicationContext();
		backupController = new BackupController(context);
		backupController.registerReceivers(this);
		
        String nagExpiration = res.getString(R.string.EXPIRATION_NAGGING_GATES);
        expirationChecker = new NagGate(nagExpiration);
        
		if ( contactsBackupFeatureOn ) {
			// set a listener for the Sync settings change to maintain the same settings for application and contacts
			Object listener = android.content.ContentResolver.addStatusChangeListener(7, new ContactSyncStatusObserver(this));
			if (listener == null) {
				Logger.warn("SyncApplication", "Failed to register synchronization status listener");
			}
		}
        
        // Unregistering first drops any observers left from an earlier registration. It also
        // clears the observer flags of images, videos and contacts in SyncSettings each time it runs.
        this.unregisterBackupObservers();
        registerBackupObservers();
		registerBackupFolderObservers();

		// Notifications left from an earlier process are cleared at each start.
		SyncNotification.cancelAll2(this.getApplicationContext());

        // Created only when backup is enabled at startup; otherwise resumeAutoUpload and
        // pauseAutoUpload find null and do nothing.
        if ( SyncSettings.isBackupEnabled() ) {
            autoUploadManager = new AutoUploadManager(apiClient);
        }

    	syncTimer = new SyncTimer(apiClient, 600000L);
        // The application listens to its own sync timer, and further listeners join through
        // addSyncListener.
        syncTimer.addListener(this);

		// Schedule the periodic cloud config poll
        this.rescheduleCloudConfig();
        Logger.info("SyncApplication", "onCreate, done");
	}
	
	public final Handler getHandler()
	{
		return handler;
	}
	
	/**
	 * Synchronized with unregisterBackupObservers, so a register and an unregister on different
	 * threads do not interleave over the map.
	 */
	public synchronized final void registerBackupObservers()
	{
		// Without a device id nothing is registered and backupObservers stays null, so a later
		// call after login can still register.
		if (StringUtils.isEmpty(SyncSettings.getDeviceId()))
		{
			Logger.error("SyncApplication", "Not registering backup observers at this point - no device ID defined.");
			return;
		}
		
		if (backupObservers == null)
		{
            Logger.debug("SyncApplication", "registering backupObservers...");
            
            backupObservers = new HashMap();
            BackupObserver imageObserver = new MediaBackupObserver(ContentType.MEDIA_IMAGE, this);
            BackupObserver videoObserver = new MediaBackupObserver(ContentType.MEDIA_VIDEO, this);
            
            backupObservers.put(ContentType.MEDIA_IMAGE, imageObserver);
            backupObservers.put(ContentType.MEDIA_VIDEO, videoObserver);
            
            // Each new observer gets onContentChanged at once, so the current content is handled
            // without waiting for a change notification.
            for (BackupObserver item : (Collection<BackupObserver>)backupObservers.values())
            {
                item.onContentChanged();
            }

			if ( contactsBackupFeatureOn ) {
				boolean result = enableContactSync();
				// When no account exists yet, one registration task is created and kept in
				// accountWatcher, so repeated calls do not add more.
				if ( ! result ) {
					Logger.warn("SyncApplication", "Could not get account to register contact sync, try again after login");
					if (accountWatcher == null) {
						accountWatcher = new AccountRegistrationTask(this, REFERENCE_EMAIL_ADDRESS);
						accountWatcher.register();
					}
				}
			}
            
            Logger.debug("SyncApplication", "backupObservers registered.");            
		}
	}

	/**
	 * Runs even when no observers are registered, and always marks the image, video and contact
	 * observers unregistered. Contact sync is cancelled only when the contacts feature is on.
	 */
	synchronized final void unregisterBackupObservers()
	{
	    if (backupObservers != null)
	    {
	        Logger.debug("SyncApplication", "unregistering backupObservers");
	        
	        for (BackupObserver item : (Collection<BackupObserver>)backupObservers.values())
	        {
	        	// Each observer detaches itself before the map is dropped; nulling the map lets
	        	// registerBackupObservers build a fresh one.
	        	item.unregisterObserver();
	        }
	        backupObservers.clear();
	        backupObservers = null;
	    }
        SyncSettings.setObserverRegistered(ContentType.MEDIA_IMAGE.getCode(), false);
        SyncSettings.setObserverRegistered(ContentType.MEDIA_VIDEO.getCode(), false);
        SyncSettings.setObserverRegistered(ContentType.CONTACTS.getCode(), false);
		if ( contactsBackupFeatureOn ) {
			// getOrCreateAccount is called here even when no observers were registered, so contact
			// sync is cancelled on every call while the feature is on.
			Account account = BackupSyncAccount.getOrCreateAccount(getApplicationContext());
			android.content.ContentResolver.cancelSync(account, "com.android.contacts");
		}
	}

	private void registerBackupFolderObservers() {
		// Runs only while no folder observers exist and a device id is set; any registration task
		// still running is cancelled with interruption before a new one starts.
		if (backupFolderObservers == null && !StringUtils.isEmpty(SyncSettings.getDeviceId())) {
            Logger.debug("SyncApplication", "registering backupFolderObservers");
            if (backupFolderTask != null) { 
            	backupFolderTask.cancel(true); 
            	unregisterBackupFolderObservers(); 
            }
            this.backupFolderTask = new BackupFolderObserverRegistrationTask(this);
            // The task runs asynchronously and hands its map back through
            // setBackupFolderObservers.
            backupFolderTask.execute((Void)null, (Void)null);
		}
	}

	@Override
	public final void setBackupFolderObservers(HashMap folders) {
		backupFolderObservers = folders;
	}
	
	private void unregisterBackupFolderObservers() {
		if (backupFolderObservers != null) {
			Logger.debug("SyncApplication", "unregistering backupFolderObservers");
			for ( Object value : backupFolderObservers.values() ) {
				BackupFolderObserver observer = (BackupFolderObserver)value;
				// Every observer stops watching before the map is cleared and nulled, so
				// registerBackupFolderObservers can run again.
				observer.stopWatching();
			}
			backupFolderObservers.clear();
			backupFolderObservers = null;
		}
	}

	/**
	 * Returns false only when no account can be obtained; otherwise the account is made syncable
	 * for contacts.
	 */
	final boolean enableContactSync()
	{
		boolean result = true;
		Account account = BackupSyncAccount.getOrCreateAccount(getApplicationContext());
	    if ( account != null ) {
			android.content.ContentResolver.setIsSyncable(account, "com.android.contacts", 1);
			Bundle bundle = new Bundle();
			bundle.putBoolean("deletions_override", true);
			// Automatic contact sync mirrors the CONTACTS backup setting: enabled when it is on,
			// disabled when it is off.
			if ( SyncSettings.isBackupEnabled(ContentType.CONTACTS) ) {
				android.content.ContentResolver.setSyncAutomatically(account, "com.android.contacts", true);
			}
			else {
				android.content.ContentResolver.setSyncAutomatically(account, "com.android.contacts", false);
			}
	    }
	    else {
	    	result = false;
	    }
	    return result;
	}
	
	/**
	 * Passed to AccountRegistrationTask when contact sync has to wait for an account to appear.
	 */
	private static final String REFERENCE_EMAIL_ADDRESS = "login.email";
	private SQLiteOpenHelper tertiaryDbHelper;

	public static void installCrashHandler(String path)
	{
		// The previous default handler is handed to CrashLogHandler, so calling this twice chains
		// one crash handler inside another.
		Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(path, oldHandler));
	}
	
	/**
	 * Android calls onTerminate only in emulated process environments, so this cleanup does not
	 * run on a normal device shutdown.
	 */
	@Override
	public void onTerminate()
	{
		super.onTerminate();

		Logger.info("SyncApplication", "onTerminate");

		// Receivers go first so no broadcast reaches services while they are being shut down.
		backupController.unregisterReceivers(this);
		unregisterReceiver(connectivityReceiver);
		pauseables.clear();
		
		if (this.backupFolderTask != null) {
			this.backupFolderTask.cancel(true);
		}

		// Each resource is released and nulled only when set, so the getters' assertions fail
		// after this point.
		if (backendConfig != null)
		{
			backendConfig.shutdown();
			backendConfig = null;
		}
		if (primaryDbHelper != null)
		{
			primaryDbHelper.close();
			primaryDbHelper = null;
		}
		if (backupDbHelper != null) {
			backupDbHelper.close();
			backupDbHelper = null;
		}
		if (tertiaryDbHelper != null) {
			tertiaryDbHelper.close();
			tertiaryDbHelper = null;
		}
		AnalyticsWrapper.trackEvent(AnalyticsEvent.APP_CLOSED_BY_USER);

		Logger.info("SyncApplication", "onTerminate, done");
	}
	
	public final SQLiteDatabase getPrimaryDatabase()
	{
		// Fails with an assertion error when the helper is null; getWritableDatabase opens or
		// creates the database on first use.
		Assert.assertNotNull(primaryDbHelper);
		return primaryDbHelper.getWritableDatabase();
	}

	public final SQLiteDatabase getBackupDatabase()
	{
		Assert.assertNotNull(backupDbHelper);
		return backupDbHelper.getWritableDatabase();
	}

	public final SQLiteDatabase getSecondaryDatabase()
	{
		Assert.assertNotNull(secondaryDbHelper);
		return secondaryDbHelper.getWritableDatabase();
	}

	public final SQLiteDatabase getTertiaryDatabase()
	{
		Assert.assertNotNull(tertiaryDbHelper);
		return tertiaryDbHelper.getWritableDatabase();
	}

	public static String getAppVersion()
	{
		return appVersion;
	}
	
	public static MetadataWorker getSyncManager()
	{
		return syncManager;
	}

	public final void startOfflineSync()
	{
	    // Both the user id and the device name must be non-empty; otherwise no offline resume is
	    // sent.
	    if (SyncSettings.getUserId().length() == 0 || SyncSettings.getDeviceName().length() == 0)
	    {
	        return;
	    }

	    Intent intent = new Intent(this, OfflineService.class);
	    intent.setAction(OfflineService.ACTION_RESUME);
	    startService(intent);
	}

	public static String getHostFsioData()
	{
		// Fails with an assertion error when called before onCreate stores the host.
		Assert.assertNotNull(hostFsioData);
		return hostFsioData;
	}
	
	public final FsioSessionWrapper getApiClient()
	{
		Assert.assertNotNull(apiClient);
		return apiClient;
	}

	public final void startFileTransfer(Uri uri, String targetFolder)
	{
		Intent intent = new Intent(FileTransferService.ACTION_UPLOAD, uri, this, FileTransferService.class);
		// The target folder extra is added only when given; otherwise the service gets just the
		// URI.
		if ( targetFolder != null ) {
			intent.putExtra(FileTransferService.EXTRA_TARGET_FOLDER, targetFolder);
		}
		startService(intent);
	}

	public final void startPendingTransfers()
	{
		// Sends the cancel-upload action to the transfer service with no data URI.
		startService(new Intent(FileTransferService.ACTION_CANCEL_UPLOAD, null, this, FileTransferService.class));
	}

	public final void startOfflineService()
	{
		Intent intent = new Intent(this, OfflineService.class);
        // Sends the cancel action to the offline service, the same intent onUserLogin builds.
        intent.setAction(OfflineService.ACTION_CANCEL);
		startService(intent);
	}

	public final void startDownload(ContentMedia media)
	{
        Uri source = Uri.parse(media.getDownloadUrl());
		Intent intent = new Intent(FileTransferService.ACTION_DOWNLOAD, source, this, FileTransferService.class);
		// The whole media object goes along as an extra keyed by the ContentMedia class name.
		intent.putExtra(ContentMedia.class.getName(), media);
		
		// Downloads go to the public Downloads folder on external storage, which mkdirs creates
		// when missing, and the media-scan flag is set for the service.
		String downloadFolder = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS;
		new File(downloadFolder).mkdirs();
		intent.putExtra(FileTransferService.EXTRA_TARGET_FOLDER, downloadFolder);
		intent.putExtra(FileTransferService.EXTRA_MEDIA_SCAN, true);

		startService(intent);
	}

	public final void startTransferRetry()
	{
		// Sends the cancel-download action to the transfer service.
		startService(new Intent(FileTransferService.ACTION_CANCEL_DOWNLOAD, null, this, FileTransferService.class));
	}
	
	public final ThumbnailCache getOfflineStore() {
		return this.offlineManager;
	}

	public final JournalUpdater getContentStore() {
		return this.contentStore;
	}

	public static Context getAppContext()
	{
		return appContext;
	}

	public final void startUebService()
	{
		// Created once and reused; stopUebService keeps the instance and only userLogout drops it.
		if (uebService == null)
		{
			uebService = new NotificationSession(apiClient, this);
		}

		Assert.assertNotNull(hostFsioNotification);
		// An empty notification host from the resources leaves the service created but not
		// started.
		if (hostFsioNotification.length() > 0)
		{
			uebService.start();
		}
		else
		{
			Logger.debug("SyncApplication", "UEB host not defined. UEB service not started.");
		}
	}

	public final void stopUebService() {
		if ( this.uebService == null ) {
			Logger.debug("SyncApplication", "Not stopping UEB since it is not even started.");
		}
		else {
			uebService.stop();
		}
	}
	
	public final void resetLocalCache()
	{
		// The thumbnail cache is cleared first, then the tables, then the stored cache state.
		offlineManager.clearCache();
		SyncDatabase.clearTables(getPrimaryDatabase());
		SyncSettings.resetCacheState();
	}

	public final void userLogout() {
		Logger.debug("SyncApplication", "userLogout");
		
		// Upload, timer and journal work stop first, then the observers, and only then is the
		// session logged out.
		this.pauseAutoUpload();
		this.stopSyncTimer();

		contentStore.cancel();
        
		AddToManager.cancelPendingRequests();
		unregisterBackupObservers();
		unregisterBackupFolderObservers();

		apiClient.logout();
		
		if (uebService != null)
		{
			uebService.stop();
			uebService = null;
		}
		
		// With the test menu enabled, the web view data is kept across logout.
		if (!testMenuEnabled)
		{
			OperatorWebViewClient.clearWebViewData(this);
		}

		// The operator id is reset to the resource default, as onCreate does when none is stored.
		SyncSettings.setOperatorId(getString(R.string.OPERATOR_ID));
	}

	public final void onUserLogin()
	{
		this.pauseAutoUpload();
		this.stopSyncTimer();
		this.stopUebService();
		contentStore.cancel();
		// Any running backup is cancelled, and both transfer cancel actions go out before the
		// offline cancel.
		backupController.cancelBackup(getApplicationContext());
		startPendingTransfers();
		startTransferRetry();
		Context context = this.getApplicationContext();
		Intent favoriteIntent = new Intent(context, OfflineService.class);
		favoriteIntent.setAction(OfflineService.ACTION_CANCEL);
		startService(favoriteIntent);
	}

	public static boolean isTestMenuEnabled()
	{
		return testMenuEnabled;
	}

    public static void stopFileTransfers()
    {
    	FileTransferService.clearPausedTasks();
    }

    public static SyncAvailability getNetworkPolicy() {
		Context context = SyncApplication.appContext;
    	// Assumes appContext is set, so it must not run before onCreate.
    	ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        SyncAvailability policy = SyncAvailability.ALLOW;

        // No active connection: allow
        if (networkInfo == null)
        {
        	policy = SyncAvailability.ALLOW;
        }
        else
        {
	        // next check whether only wifi may be used
	        if ( SyncSettings.isWifiOnly() 
	        		&& networkInfo.getType() != ConnectivityManager.TYPE_WIFI ) {
	        	policy = SyncAvailability.RADIO_DISABLED;
	        }
	        else
	        {
	            // then check if roaming is ok (can be always yes if we are not already in roaming)
		        if ( networkInfo.isRoaming() && !SyncSettings.isRoamingAllowed() ) {
		        	policy = SyncAvailability.ROAMING_DISABLED;
		        }
		        else
		        {
		        	// otherwise - allow network connections
		        	policy = SyncAvailability.ALLOW;
		        }
	        }
        }
        
        return policy;
    }
    
    public final void updateOfflineStatus(ContentMedia media) {
    	final int maxDirectories = 2;
    	int childCount = media.getChildCount();
    	int offlineState;
		// Only a child count of zero gives state 1 and creates the item's offline folder; any
		// other count, 2 included, gives state 0 and removes the folder.
		if ( childCount != maxDirectories && childCount == 0 ) {
			offlineState = 1;
			new File(OfflineState.getItemPath(media)).mkdirs();
		}
		else {
			offlineState = 0;
			OfflineFolderRefresher.removeOfflineFolder(media.uniqueKey);
		}
		SyncDatabase.setOfflineState(media.uniqueKey, offlineState, getPrimaryDatabase());
    }

    public final StarState getStarState(ContentMedia item)
    {
    	// A pending entry wins until the item's own flag catches up; for example, StarringPending
    	// with isStarred() true removes the entry and returns Starred.
    	StarState result = (StarState)starredStates.get(item.uniqueKey);
    	
 		if (result != null) {
			// While the flag has not caught up, the pending state itself is returned and the entry
			// stays.
			if (result == StarState.UnStarringPending && !item.isStarred()) {
    			starredStates.remove(item.uniqueKey);
    			result = StarState.NotStarred;
    		} else if (result == StarState.StarringPending && item.isStarred()) {
    			starredStates.remove(item.uniqueKey);
    			result = StarState.Starred;
    		}
 		} else if (item.isStarred() == true) {
 			result = StarState.Starred;
 		} else {
			result = StarState.NotStarred;
 		}

		return result;
    }
    
    public final void updateStarredItems(Set mediaSet)
    {
		Map starStates = new HashMap();

		// Folders are skipped, and each file is asked for the opposite of its current state:
		// NotStarred or UnStarringPending ask to star, Starred or StarringPending ask to unstar.
		for ( final Object obj : mediaSet ) {
			final ContentMedia item = (ContentMedia)obj;
			if ( ! item.isFolder() ) {
				boolean isStarred = false;

				// getStarState may drop a settled entry from starredStates as a side effect before
				// the decision is taken.
				if (getStarState(item).equals(StarState.UnStarringPending)
				|| getStarState(item).equals(StarState.NotStarred)) {
					isStarred = true;
				}

				starStates.put(item, isStarred);

				if (isStarred == true) {
					// The pending state is recorded before the request goes out, so getStarState
					// reports it while the request is under way.
					starredStates.put(item.uniqueKey, StarState.StarringPending);
				} else {
					starredStates.put(item.uniqueKey, StarState.UnStarringPending);
				}
			}
		}

		// No request is sent when the set held only folders or was empty.
		if (!starStates.isEmpty()) {
	       	getApiClient().sendRequest(new StarringRequestBuilder(starStates).getRequest(),
	       			new SyncSettingsResultListener(this, starStates, mediaSet));
		}
	}

	public final void purgeItems(String[] uniqueKeys)
	{
			// Rows are marked first and DeleteService is started to work through what is marked.
			SyncDatabase.markFilesForDeletion(uniqueKeys, getPrimaryDatabase());
			deleteNextFile();
	}

	public final void restoreItems(String[] uniqueKeys)
	{
			// Marks the lists with these keys for deletion and starts the same delete service.
			SyncDatabase.markListsForDeletion(uniqueKeys, getPrimaryDatabase());
			deleteNextFile();
	}

	public final void removeItems(List selectedItems) {
			// Marks the selected list items and starts the delete service.
			SyncDatabase.markListItemsForDeletion(selectedItems, getPrimaryDatabase());
			deleteNextFile();
	}
	
	public final void deleteNextFile() {
		startService(new Intent(this, DeleteService.class));
	}
	
	@Override
	public final void onFilesNotified()
	{
		// File notifications before the initial journal is done are dropped rather than queued.
		if (SyncSettings.isInitialJournalDone()) {
			SyncSettings.requestSync("fsio:file");
		}
	}

	@Override
	public final void onMetadataNotified()
	{
		if (!SyncSettings.isInitialJournalDone()) {
			Logger.debug("SyncApplication", "initial sync not complete yet");
		} else {
			Logger.debug("SyncApplication", "start search for modified metadata");

			// Once the initial journal is done, a metadata search runs and reports to a
			// MetadataUpdateListener bound to this application.
			SearchScheduler.startSearch(getApiClient(), new MetadataUpdateListener(this));
		}
	}

	@Override
	public final void onAccountNotified()
	{
		// Account notifications request a sync whether or not the initial journal is done.
		SyncSettings.requestSync("fsio:account");
	}
	
	/**
	 * The journal has brought new rows: their metadata is fetched.
	 */
	public static void onJournalUpdated() {
		// Static and reads syncManager, so it needs onCreate to have run.
		syncManager.start();
	}

	/**
	 * The journal has nothing new: metadata changed meanwhile is searched for instead.
	 */
	public final void onNoJournalUpdate() {
		onMetadataNotified();
	}

	/**
	 * The cache is in step with the journal: offline copies are checked against it.
	 */
	public final void updateJournalState() {
		startOfflineSync();
	}

	/**
	 * The device rows are in step with the journal: cloud device folders are resynchronized.
	 */
	public final void updateDevices() {
		// Does nothing when auto upload was not created at startup.
		resumeAutoUpload();
	}

	/**
	 * Tells the screens to redraw their content, the content streams included.
	 */
	public final void updateContentStreams() {
		onAllUpdated();
	}

	@Override
	public final void onAllUpdated() {
		Logger.debug("SyncApplication", "onMetadataUpdated");
        sendBroadcast(new Intent("com.telteno.mobile.sync.METADATA_UPDATE_PROGRESS"));
        // Offline copies wait for their items' metadata (SyncDatabase.getOfflineFiles): items
        // marked while theirs was outdated are taken up now.
        startOfflineSync();
	}
	
	@Override
	public final void onFailed(int errorCode) {
		Logger.error("SyncApplication", "onMetadataUpdateError: " + errorCode);
        Intent intent = new Intent("com.telteno.mobile.sync.METADATA_UPDATE_ERROR");
        // The error code goes along as an extra, so receivers can tell failures apart.
        intent.putExtra("com.telteno.mobile.sync.METADATA_UPDATE_ERROR_CODE", errorCode);
        sendBroadcast(intent);
	}

    public final void resumeServices()
    {
    	// Paused controls resume first; both registration calls do nothing while their observers
    	// are already registered.
    	resumePausedServices();
        registerBackupObservers();
		registerBackupFolderObservers();
    }

    final void resumePausedServices() {
		if ( this.pauseables.isEmpty() ) {
			Logger.debug("SyncApplication", "resumePausedServicesIfPossible called but no pauseable items.");
		}
		else {
	        for (final Object obj : this.pauseables) {
	        	final PauseControl item = (PauseControl)obj; 
    	        // Only controls that report paused are resumed.
    	        if (item.isPaused()) {
    	            Logger.debug("SyncApplication", "Resuming " + item.getClass().getSimpleName());
    	            item.resume();
    	        }
	        }
		}
    }
    
    public final boolean isTablet()
    {
    	// Masking leaves the size class; SCREENLAYOUT_SIZE_XLARGE is 4, so a large screen (3)
    	// returns false.
    	int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    	Logger.debug("SyncApplication", "Screen layoutsize: " + screenSize + " tablets start from 4");
    	return screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
    
	public static boolean isCollectionsEnabled() {
		return collectionsFeatureOn;
	}

	public static boolean isFeatureOneAlwaysOn() {
		return true;
	}
	
	public static boolean isFeatureTwoAlwaysOn() {
		return true;
	}

	public static boolean isSmsBackupEnabled() {
		return smsBackupFeatureOn;
	}

	public static boolean isContactsBackupEnabled() {
		return contactsBackupFeatureOn;
	}

	public static boolean isPurchaseEnabled() {
		boolean into = purchaseFeatureOn;
		// A cloud value overrides the local flag: local true with cloud false gives false, and a
		// null cloud value keeps the local flag.
		Boolean into2 = CloudConfiguration.isInAppPurchaseEnabled(SyncSettings.getAccountCategory());
		if ( into2 != null ) {
			into = into2.booleanValue();
			Logger.debug("SyncApplication", "inapp set runtime as: " + into);
		} else {
			Logger.debug("SyncApplication", "no runtime setting for inapp, use local configuration");
		}
		return into;
	}

	public static boolean isDrmSharingPrevented() {
		return preventDrmSharing;
	}

	public static String getPreventSharingContentTypes() {
		return preventSharingContentTypes;
	}

	public static void refreshIfOnline() {
		if ( ! OfflineState.isOffline() ) {
			((SyncApplication)appContext).startSyncTimer();
		}
	}

	@Override
	public final void onAccountInfoUpdated(final AccountDetails details)
	{
		final NagGate nagGate = SyncApplication.expirationChecker;
		
		final Date subscriptionEnd = details.getSubscriptionEnd();
	
		// Without a subscription end nothing happens; the timestamp is stored only after a
		// notification has been created.
		if (subscriptionEnd != null) {
			final Date timestamp = new Date(details.getTimestamp());
			
			if (nagGate.shouldNag(details) == true) {
				SyncNotificationFactory.createSubscriptionNotification(this, timestamp, subscriptionEnd);
	
				SyncSettings.setLastAccountTimestamp(timestamp);
			}
		}
	}
	
	public final void resumeAutoUpload()
	{
		if (autoUploadManager != null) {
			// A no-op when auto upload was not created at startup.
			autoUploadManager.refresh();
		}
	}

	private void pauseAutoUpload()
	{
		if (autoUploadManager != null) {
			autoUploadManager.cancel();
		}
	}

	public final void startSyncTimer()
	{
		if (syncTimer != null) {
			// syncTimer is set in onCreate, so the null checks in these methods matter only for
			// calls made before onCreate.
			syncTimer.refresh();
		}
	}

	private void stopSyncTimer()
	{
		if (syncTimer != null) {
			syncTimer.cancel();
		}
	}
	
	public final void addSyncListener(SyncListener listener)
	{
		// Listeners added before onCreate are dropped because the timer does not exist yet.
		if (syncTimer != null)
		{
			syncTimer.addListener(listener);
		}
	}
	
	public final void removeSyncListener(SyncListener listener)
	{
		if (syncTimer != null)
		{
			syncTimer.removeListener(listener);
		}
	}

	public final SmsFetchController startBackupTask( String directory, SmsFetchObserver listener ) {
		// Each call creates a new controller; the field keeps only the latest, which getBackupTask
		// and hasPendingBackup read.
		mediaBackupTask = new SmsFetchController(directory, listener, getApiClient());
		mediaBackupTask.startFetch();
		return mediaBackupTask;
	}
	
	public final SmsFetchController getBackupTask() {
		return mediaBackupTask;
	}
	
	public final boolean hasPendingBackup() {
		boolean result = false;
		// True when the fetch is active or the tracker holds messages; a tracker never created
		// through getBackupTracker counts as empty.
		if ( ( mediaBackupTask != null && mediaBackupTask.isActive() ) 
				|| ( backupTracker != null && backupTracker.getMessages().size() > 0 ) ) {
			result = true;
		}
		return result;
	}

	public final ContactBackupController startSmsBackupTask( String directory, JournalCallback listener ) {
		// Each call replaces the stored controller with a new one and starts its fetch.
		smsBackupTask = new ContactBackupController(getApplicationContext(), directory, listener, getApiClient());
		smsBackupTask.startFetch();
		return smsBackupTask;
	}
	
	public final ContactBackupController getSmsBackupTask() {
		return smsBackupTask;
	}
	
	private final Runnable delayedCheckTask = new VersionCheckRunnable(this);
	
	public final void scheduleDelayedCheck() {
		// Runs after 5000 ms; unlike rescheduleCloudConfig, earlier posts are not removed, so each
		// call adds one more run.
		this.handler.postDelayed(this.delayedCheckTask, 5000L);
	}

    private final Runnable cloudConfigTask = new CloudConfigCheckRunnable(this);
    
    // Polls the cloud configuration every six hours
    private void rescheduleCloudConfig() {
		// Removing the earlier post keeps at most one poll queued; the delay is in milliseconds,
		// so 21600000 is six hours.
		this.handler.removeCallbacks(cloudConfigTask);
		this.handler.postDelayed(cloudConfigTask, 21600000L);
    }

    public final void refreshCloudConfiguration() {
        // When cloud configuration is disabled nothing is rescheduled, so the polling stops.
        if (getResources().getBoolean(R.bool.BOOL_CLOUD_CONFIGURATION_ENABLED)) {
            long now = new Date().getTime();
            long lastUpdate = SyncSettings.getCloudConfigUpdateTime();
            // For example, a last update of -1 (never) or more than six hours old downloads now;
            // one from two hours ago only reschedules.
            if ((lastUpdate == -1) || (now - lastUpdate > 21600000L)) {
                // The time is stored before the download starts, so a failed download still waits
                // a full interval.
                SyncSettings.setCloudConfigUpdateTime(now);
                CloudConfigurationDownloader loader = new CloudConfigurationDownloader(((SyncApplication)appContext).getApiClient(),
                                                                                  new CloudConfigDownloadListener(this));
                loader.startDownload();
            }
            rescheduleCloudConfig();
        }
    }
    
    public final void sendTrackingEvents() {
		String configKey = SyncSettings.getAccountCategory();
    	// A null cloud flag or a true one allows tracking setup; a false one skips it.
    	if ((CloudConfiguration.isOmnitureEnabled(configKey) == null) || CloudConfiguration.isOmnitureEnabled(configKey)) {
			// The cloud settings are used only when the flag is true and its configuration is
			// available; otherwise the resource settings apply, and only when
			// BOOL_TRACKING_ENABLED is set.
			if ((CloudConfiguration.isOmnitureEnabled(configKey) != null) && 
			    CloudConfiguration.isOmnitureEnabled(configKey) &&
				CloudConfiguration.isOmnitureConfigurationAvailable(configKey)) {
				AnalyticsWrapper.configureOmniture(CloudConfiguration.getOmnitureTaggingConfiguration(configKey), 
						                           CloudConfiguration.getOmnitureAccount(configKey), 
						                           CloudConfiguration.getOmnitureUrl(configKey));
			} else {
				if (appContext.getResources().getBoolean(R.bool.BOOL_TRACKING_ENABLED)) {
					AnalyticsWrapper.configureOmniture(appContext.getResources().getString(R.string.TRACKING_CONFIGURATION), 
						                               appContext.getResources().getString(R.string.TRACKING_RSID), 
						                               appContext.getResources().getString(R.string.TRACKING_SERVER));			
				}		
			}
		}
		// Usage statistics come only from the cloud configuration, and only when its flag is true
		// and its configuration is available.
		if (((CloudConfiguration.isVendorStatsEnabled(configKey) != null) && 
			 CloudConfiguration.isVendorStatsEnabled(configKey) &&
			 CloudConfiguration.isVendorStatsConfigurationAvailable(configKey))) {
			AnalyticsWrapper.configureUsage(CloudConfiguration.getVendorStatsTaggingConfiguration(configKey), CloudConfiguration.getVendorStatsUrl(configKey));
		}
    }
    
	/**
	 * Returns 0 when the resource value failed to parse during onCreate.
	 */
	public static long getPartialUploadChunkSize() {
		return partialUploadChunkSize;
	}
	
	public static Locale getResourceLocale()
	{
		// Builds the locale from the RESOURCE_LANGUAGE string, so it needs appContext to be set.
		return new Locale(appContext.getString(R.string.RESOURCE_LANGUAGE)); 
	}
	
	public static CacheSelections getRegistry()
	{
		return registry;
	}

	public final String getAccountIdentifier() {
		return accountIdentifier;
	}

	public final void setAccountIdentifier(String id) {
		accountIdentifier = id;
	}
	
	public final BackupTracker getBackupTracker() {
		// Created on first request; hasPendingBackup treats a tracker never created as holding no
		// messages.
		if (backupTracker == null) {
			backupTracker = new BackupTracker();
		}
		return backupTracker;
	}
	
	public final void checkBackendStatus() {
		// A new login starts only when none is ongoing; its callback is a SilentErrorCallback
		// bound to this application.
		if (!backendService.isLoginOngoing()) {
			getApiClient().login(new SilentErrorCallback(this));
		}
	}
}
