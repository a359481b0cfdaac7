/*
 * Runs a queue of scanners one after another and signals the end with a scan.FINISHED broadcast.
 * Commands arrive in onStartCommand and are handed to ServiceActionRunnable on a Handler; scanners
 * call back onRequestNextScanner to advance and onScanFinished to end early. Scan progress lives
 * in a static ProgressTracker so getInstance can report it without the running service.
 * stopScanning and finishScanning both clear the queue and stop the service.
 */
package com.telteno.mobile.sync.backup;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.telteno.mobile.sync.notification.ProgressListener;
import com.telteno.mobile.sync.notification.ProgressTracker;
import com.telteno.mobile.sync.notification.SyncState;
import com.telteno.mobile.sync.util.Logger;

import java.util.Queue;

public class BackupScannerService extends Service implements BackupListener {

	public static final String startAction = BackupScannerService.class.getName() + "_START";
	public static final String cancelAction = BackupScannerService.class.getName() + "_CANCEL";

	/**
	 * Static, so the state survives service restarts and is shared with instances from
	 * getInstance.
	 */
	private static final ProgressTracker scanState = new ProgressTracker();
	Queue scanQueue;
    /**
     * Static, so stopScanning can stop the scanner in progress even when called on another
     * instance.
     */
    private static BackupLifecycle currentScanner;
	private static BackupScannerService instance;

	public static ProgressTracker getScanState() {
		return scanState;
	}

	/**
	 * An instance for the screens that follow the scan. Its state methods read the shared scan
	 * state, so it need not be the running service.
	 */
	public static BackupScannerService getInstance() {
		if (instance == null) {
			instance = new BackupScannerService();
		}
		return instance;
	}

	public final SyncState getState() {
		return scanState.getState();
	}

	/**
	 * The scan state keeps one listener, so this replaces any listener set before.
	 */
	public final void setProgressListener(ProgressListener listener) {
		scanState.setListener(listener);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		Logger.debug("BackupScannerService", "onStartCommand");
		// Posting instead of acting at once returns from onStartCommand first and runs the action
		// on a later pass of this thread's looper.
		Handler handler = new Handler();
		handler.post(new ServiceActionRunnable(this, intent));
		// Not sticky: if the process is killed the system does not restart the scan.
		return START_NOT_STICKY;
	}

    /**
     * Loops only to skip scanners: it ends after finishing or after starting one scanner, whose
     * callback later calls back in for the next. A null queue or an empty poll both finish the
     * scan and send the broadcast.
     */
    final void startNextScanner() {
        for (;;) {
            Logger.debug("BackupScannerService", "startNextScanner");
            if (scanQueue == null) {
                finishScanning();
                break;
            }
            currentScanner = (BackupLifecycle) scanQueue.poll();
            if (currentScanner == null) {
                Logger.debug("BackupScannerService", "No scanners in queue.");
                finishScanning();
                break;
            } else if (currentScanner.isRunning()) {
                Logger.debug("BackupScannerService",  "Starting " + currentScanner.getClass().getSimpleName());
                currentScanner.start(getApplicationContext(), this);
                break;
            } else {
                Logger.debug("BackupScannerService", "Scan not needed for " + currentScanner.getClass().getSimpleName());
            }
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopScanning();
	}

	/**
	 * Unlike finishScanning this sends no broadcast, so the controller does not resume the backup
	 * after a stop.
	 */
	final void stopScanning() {
        if (currentScanner != null) {
            currentScanner.stop();
            currentScanner = null;
        }
		scanQueue = null;
		stopSelf();
	}

    @Override
    public final void onScanFinished() {
        finishScanning();
    }

    @Override
    public final void onRequestNextScanner() {
        startNextScanner();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    private void finishScanning() {
        // The tracker is set to cancelled even on a normal end, so listeners see the same state
        // for finished and stopped scans.
        scanState.setCancelled();
        scanQueue = null;
        // BackupBroadcastReceiver handles this to update pending flags and resume the backup.
        sendBroadcast(new Intent("com.telteno.mobile.sync.scan.FINISHED"));
        stopSelf();
    }


}
