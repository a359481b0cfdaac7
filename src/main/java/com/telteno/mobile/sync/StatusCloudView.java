/*
 * Shows cloud status in a bar: a quota icon and usage text, and, while a backup runs, a progress
 * text that takes turns with the usage text in a flipper. When offline, an offline icon and text
 * replace both. update schedules at most one quota refresh and one backup poll at a time on the
 * shared handler, guarded by quotaUpdatePending and pollingBackupState; resetBackupViews clears
 * the backup flag. setPurchaseCompleted formats and shows its dialog through the activity stored
 * by attach, so attach has to come first.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.AccountDetails;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.iap.QuotaSnapshot;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.ScreenLayout;
import com.telteno.mobile.sync.util.StringUtils;
import com.telteno.mobile.sync.util.SyncSettings;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StatusCloudView extends LinearLayout {
	
    /** Timestamp of the last update of quota data. */
    static long lastQuotaUpdate = 0;
    
    /** Timestamp of the last update of the backup progress indicator. */
    private static long lastBackupUpdate = 0;

	private final ImageView iconView;
	private final TextView quotaText;
	/**
	 * Built in the constructor, but in the flipper only while a backup runs, inserted at index 0
	 * ahead of the quota text.
	 */
	final TextView backupText;	
	final ViewFlipper textFlipper;
	
    FragmentActivity activity;
    
    final Handler handler = new Handler();
    
    /**
     * Set when a delayed backup poll is posted, so repeated updates do not post another.
     */
    boolean pollingBackupState = false;
    
    /**
     * True while a quota refresh is posted, so update never schedules a second one.
     */
    boolean quotaUpdatePending = false;	
	/**
	 * Format string that takes the progress number; updateBackupProgress appends the percent sign.
	 */
	private final String backingUpLabel;
	private final String indeterminateLabel;

    /**
     * Shows a dialog describing the subscription change after a purchase,
     * if the quota or the end date has changed.
     */
    final void setPurchaseCompleted(AccountDetails info) {
        DecimalFormat format = new DecimalFormat("##0.00");
        QuotaSnapshot state = SyncSettings.getQuotaSnapshot();
        long previousQuota = state.getTotalQuota();
        long newQuota = info.getQuota();
        Date previousEndDate = state.getUpdateDate();
        Date newEndDate = info.getSubscriptionEnd();
        Logger.debug("StatusCloudView", "setPurchaseCompleted");
        // Nothing happens unless a purchase is pending. The pending flag is cleared only when a
        // change is found, so an unchanged account leaves it set for a later call.
        if (SyncSettings.isPurchasePending()) {
            // A new quota of -1 is treated as absent and the previous quota is shown; a null new
            // end date falls back to the previous one in the same way.
            String quotaString = newQuota == -1L
                    ? StringUtils.formatSize(activity, Long.valueOf(previousQuota), format)
                    : StringUtils.formatSize(activity, Long.valueOf(newQuota), format);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy 'UTC'", Locale.getDefault());
            // Dates are printed in UTC with the device locale's month names.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String endDateString = newEndDate == null ? dateFormat.format(previousEndDate) : dateFormat.format(newEndDate);
            String title;
            // A quota change takes priority: previous 50 and new 100 gives the quota title even if
            // the end date also moved. With the quota unchanged or -1, an equal or missing end
            // date returns early.
            if (newQuota != -1L && newQuota != previousQuota) {
                title = getResources().getString(R.string.SUBSCRIPTION_QUOTA_CHANGED_ANDROID);
            } else {
                if (newEndDate == null || previousEndDate == null || newEndDate.compareTo(previousEndDate) == 0) {
                    Logger.debug("StatusCloudView", "Account not changed");
                    return;
                }
                title = getResources().getString(R.string.SUBSCRIPTION_END_DATE_CHANGED_ANDROID);
            }
            SyncSettings.setPurchasePending(false);
            String message = getResources().getString(R.string.SUBSCRIPTION_CHANGE_DETAILS, quotaString, endDateString);
            SyncDialog.showOptionalTitleDialog(activity, String.valueOf(System.currentTimeMillis()), title, message, null);
        }
    }

    public StatusCloudView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The two status texts are inflated without a parent so that they can be added to and
		// removed from the flipper.
		inflate(context, R.layout.status_cloud_view, this);
		iconView = (ImageView) findViewById(R.id.status_icon);
		
		quotaText = (TextView) inflate(context, R.layout.status_text_layout, null);
		backupText = (TextView) inflate(context, R.layout.status_text_layout, null);
		
		backingUpLabel = context.getString(R.string.NOTIFICATION_BACKING_UP);
		indeterminateLabel = context.getString(R.string.AUTO_BACKUP_BACKING_UP_INDETERMINATE_LABEL);

		textFlipper = (ViewFlipper) findViewById(R.id.status_text_flipper);
		textFlipper.setInAnimation(AnimationUtils.makeInAnimation(context, true));
		textFlipper.setOutAnimation(AnimationUtils.makeOutAnimation(context, true));
		// Only the quota text starts in the flipper; update adds the backup text while a backup
		// runs.
		textFlipper.addView(quotaText);
		

    	// Background alpha is applied only from API level 11, using the percentage parsed from the
    	// configured string.
    	if( android.os.Build.VERSION.SDK_INT >= 11 ){
    		View controlBarMainLayout = findViewById(R.id.status_cloud_layout);
    		Drawable control_bar_main_background = controlBarMainLayout.getBackground();
			control_bar_main_background.setAlpha(ScreenLayout.parseAlpha(getResources().getString(R.string.CONFIG_BAR_ALPHA_PERCENTAGE)));
		}

		// refresh comes last because it writes to iconView and quotaText, which must already be
		// assigned.
		refresh();
	}
	
	public final void attach(FragmentActivity activity) {		
		this.activity = activity;

		((LinearLayout) findViewById(R.id.status_clickable_layout)).setOnClickListener(new StatusCloudClickListener(this));
		        
        // A pending purchase triggers an immediate status update through the application's API
        // client.
        if (SyncSettings.isPurchasePending()) {
            update(((SyncApplication) activity.getApplication()).getApiClient());
        }
	}
	
	public final void update(FsioSessionWrapper apiClient) {
		Logger.debug("StatusCloudView", "update");
		// Offline replaces all status and skips both scheduled updates.
		if (OfflineState.isOffline()) {
		    showOffline();
		} else {
		    // Backup progress.
			if (BackupService.isRunning()) {
				updateBackupProgress();
				// Checking indexOfChild keeps the backup text from being added twice on repeated
				// updates.
				if (textFlipper.indexOfChild(backupText) == -1) {
					textFlipper.addView(backupText, 0);					
				}
				textFlipper.startFlipping();
				
				// Only the first update of a backup posts the 5-second flip runnable; later
				// updates see the flag until resetBackupViews clears it.
				if (!pollingBackupState) {
					pollingBackupState = true;
					Logger.debug("StatusCloudView", "startPollingBackupState");					
					
					handler
						.postDelayed(
							new StatusCloudFlipRunnable(StatusCloudView.this), 5000);
				}
			} else {
				textFlipper.removeView(backupText);
				textFlipper.stopFlipping();				
			}			
			
			// Quota usage.
			updateDiskSpace();
			
			// Update cloud quota with a little of delay.
			// Only one quota update is scheduled at a time.
			if (!quotaUpdatePending) {
			    quotaUpdatePending = true;
			    long timeSinceLastQuotaUpdate = System
                        .currentTimeMillis() - lastQuotaUpdate;
			    // The refresh runs no sooner than ten seconds after lastQuotaUpdate: 4,000 ms
			    // since the last update gives a 6,000 ms delay, and 12,000 ms gives 0.
			    long postDelay = Math.max(10 * 1000 - timeSinceLastQuotaUpdate, 0);
			    Logger.debug("StatusCloudView", "Next quota update scheduled after " + postDelay + " ms");
			    handler.postDelayed(
			            new StatusCloudQuotaRunnable(StatusCloudView.this, apiClient),
			            postDelay);
			} else {
			    Logger.debug("StatusCloudView", "Update pending already.");
			}
		}
		
		invalidate();
	}
	
    public final void refresh() {
        if (OfflineState.isOffline()) {
            // disk space info is not shown when offline, setup text.
            showOffline();
        } else {
            updateDiskSpace();
        }
    }

    /**
     * Also drops the backup text and stops flipping, so only the offline text remains.
     */
    final void showOffline() {
        iconView.setImageResource(R.drawable.quota_offline);
        quotaText.setText(R.string.OFFLINE);
        textFlipper.removeView(backupText);
        textFlipper.stopFlipping();
    }
	
	final void updateDiskSpace() {
		final int diskSpace;
		// The layout editor preview shows a fixed 42 without reading settings or tracking.
		if (isInEditMode()) {
			diskSpace = 42;
		} else {
			diskSpace = SyncSettings.getAccountDetails().getUsagePercent();
			AnalyticsWrapper.trackQuotaUsage(diskSpace);
		}
		// A usage of 42 is inserted as "42%" into the title format.
		quotaText.setText(String.format(getContext().getString(R.string.ACTION_DISK_SPACE_TITLE), diskSpace + "%"));

        // Status bar icon is selected from 10 different icons based on quota
        // usage percentage. quota10 is shown above 95%.
		iconView.setImageResource(
				(diskSpace <= 10) ? R.drawable.quota1 :
			(diskSpace > 10 && diskSpace <= 20) ? R.drawable.quota2 : 
			(diskSpace > 20 && diskSpace <= 30) ? R.drawable.quota3 :
			(diskSpace > 30 && diskSpace <= 40) ? R.drawable.quota4 :
			(diskSpace > 40 && diskSpace <= 50) ? R.drawable.quota5 :
			(diskSpace > 50 && diskSpace <= 60) ? R.drawable.quota6 :
			(diskSpace > 60 && diskSpace <= 70) ? R.drawable.quota7 :
			(diskSpace > 70 && diskSpace <= 80) ? R.drawable.quota8 : 
			(diskSpace > 80 && diskSpace <= 95) ? R.drawable.quota9 : R.drawable.quota10);
	}
	
	/**
	 * Called when the backup has ended, so the next update can start polling again.
	 */
	final void resetBackupViews() {
		pollingBackupState = false;
	}

	final void updateBackupProgress() {
		int progress = BackupService.getProgressPercent();
		// A negative value or one of 100 and above shows the indeterminate label. A value of 37
		// shows the formatted label with "37", followed by "%".
		if (progress < 0 || progress >= 100) {			
			backupText.setText(indeterminateLabel);
		} else {
		    backupText.setText(String.format(backingUpLabel, String.valueOf(progress)) + "%");
		}
	}
}
