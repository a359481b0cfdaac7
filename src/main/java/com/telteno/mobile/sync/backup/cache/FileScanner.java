package com.telteno.mobile.sync.backup.cache;

import android.os.Environment;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.util.SyncSettings;
import com.telteno.mobile.sync.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

/**
 * A utility class to handle the files that are needed to be backed up.
 * 
 * The objects of this class are used to start and stop the scan of the backup folders.
 *
 */
public final class FileScanner {

	/**
	 * Shared by all instances. The first startScan opens it, and stopScan on any instance closes
	 * and clears it.
	 */
	static ScanSession currentSession = null;
	final ArrayList roots = new ArrayList();
	private BaseScanTask executor;

	/**
	 * Starts scanning the roots of the given configuration and opens a scan session if none is open.
	 */
	public final void startScan(ScanConfig scanJob)
	{
		// Unlike startScanAsync, this neither resets the job nor creates stats, so the caller sets
		// stats first, as MediaScanController does. The scan runs as an async task, so that its
		// onPostExecute writes the last files found and reports the counts.
		BackupFolder[] rootsToScan = scanJob.getRoots();
		BackupView view = scanJob.getView();
		Assert.assertNotNull(rootsToScan);
		Assert.assertNotNull(view);

		executor = new FileScanTask(this, scanJob, '\0');

		if (currentSession == null) {
			currentSession = new ScanSession(this);
		}
		executor.execute(scanJob.getRoots());
	}

	/**
	 * Starts scanning the roots of the given configuration as an async task.
	 */
	public final void startScanAsync(ScanConfig scanJob) {
		BackupFolder[] rootsToScan = scanJob.getRoots();
		BackupView view = scanJob.getView();
		Assert.assertNotNull(rootsToScan);
		Assert.assertNotNull(view);

		if (scanJob.getStats() == null) {
			scanJob.setStats(new BackupStats(scanJob));
		}
		scanJob.reset();
		executor = new FileScanTask(this, scanJob, (short) 0);
		executor.execute(scanJob.getRoots());
	}

	/**
	 * Stop the scan process, if it is running in any status.
	 */
	public final void stopScan() {
		// Call only after startScan or startScanAsync, since executor is set there.
		executor.requestCancel();
		if (currentSession != null) {
			currentSession.close();
			currentSession = null;
		}
	}

	/**
	 * Drops the session of a scan that has run through; the next scan opens a new one.
	 */
	static void resetSession() {
		currentSession = null;
	}

	/**
	 * Creates backup root folders ( e.g. DCIM ) for the media types in the settings.
	 */
	public static List getScanRootsForSettings() {

		String settings= SyncSettings.getBackupTypes();
		// Comma-separated ContentType names. Empty entries are skipped, so
		// "MEDIA_IMAGE,,MEDIA_VIDEO" gives two types. Unknown names throw
		// IllegalArgumentException, and the loop adds types in reverse order.
		String[] typeNames = settings.split(",");

		List mediaTypes = new ArrayList();

		for(int i = typeNames.length - 1; i >= 0; i--) {
			String name = typeNames[i];
			if (name != null && name.length() > 0) {
				ContentType type = ContentType.valueOf(name);
				mediaTypes.add(type);
			}
		}

		ContentType[] typesArray = new ContentType[mediaTypes.size()];
		mediaTypes.toArray(typesArray);

		return buildScanRoots(typesArray);
	}

	/**
	 * Generate {@link BackupFolder} objects of the default {@link android.os.Environment#DIRECTORY_DCIM DCIM} folder
	 * and, if found, of an external DCIM folder.
	 * 
	 * @param types media types to add to the folders
	 * @return List with the dcim folder objects, empty if no types are given
	 */
	public static List buildScanRoots(ContentType[] types) {

		ArrayList roots = new ArrayList();

		File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

		// The internal root uses the "dcim" spelling that isAlreadyBackedUp tries first.
		BackupFolder dcimFolder = new BackupFolder(dcimDir.getPath().replaceAll("DCIM", "dcim"));
		BackupFolder extBackupFolder = findExternalSdRoot(dcimDir);

		// With no types, the result is empty even if the folders exist.
		if (types.length > 0) {
			for(ContentType type : types) {
				dcimFolder.addCategory(type);

				if (extBackupFolder != null) {
					extBackupFolder.addCategory(type);
				}
			}

			roots.add(dcimFolder);

			if (extBackupFolder != null) {
				roots.add(extBackupFolder);
			}
		}

		return roots;
	}

	//Compute possible external dcim folder
	private static BackupFolder findExternalSdRoot(File internalDcim) {

		HashMap possibleExtRoots = new HashMap();
		// The candidates are two fixed paths plus every mount point other than the internal
		// storage root. Keying by path collapses duplicates. HashMap order is unspecified, so when
		// several candidates hold a DCIM folder, which one is returned is not fixed.
		File extSd1 = new File("/mnt/sdcard-ext");
		possibleExtRoots.put(extSd1.getPath(), extSd1);
		File extSd2 = new File("/mnt/sdcard/external_sd");
		possibleExtRoots.put(extSd2.getPath(), extSd2);
		String[] extPaths = StorageUtils.getMountPoints();

		String intPath = internalDcim.getParent();

		// add extra paths from possible predefined
		for (String path : extPaths) {

			// skip INT
			if ( !path.equals(intPath) ) {

				File pathFile = new File(path);

				if (pathFile.isDirectory() && !pathFile.isHidden()) {
					possibleExtRoots.put(path, pathFile);
				}
			}
		}

		for (File pathFile : (Collection<File>) possibleExtRoots.values()) {

			if (pathFile.exists() && pathFile.canRead()) {
				File externalDcil = findDcimDirectory(pathFile);
				if (externalDcil != null && externalDcil.canRead()){
					// A candidate whose DCIM is the internal one is skipped.
					if(!(internalDcim.getAbsolutePath().equals(externalDcil.getAbsolutePath()))) {

						BackupFolder external = new BackupFolder(externalDcil.getPath());
						external.setAppendExtMarker(true);
						return external;
					}
				}
			}
		}

		return null;
	}

	// recursively find a dcim folder below the path
	private static File findDcimDirectory(File path) {

		// Depth-first search that returns the first directory named dcim in any case, in listFiles
		// order. Hidden and unlistable directories are skipped.
		File result = null;

		if (!path.getName().equalsIgnoreCase("dcim")) {
			File[] files = path.listFiles();

			if (files != null) {
				for (File file : files) {

					if (file.isDirectory() && !file.isHidden()) {
						result = findDcimDirectory(file);

						if ( result != null ) {
							break;
						}
					}
				}
			}
		}
		else {
			result = path;
		}

		return result;
	}

	/**
	 * Helper method to create {@link BackupFolder} for single path. 
	 */
	public static BackupFolder getScanRootForPath(String path) {

		File internalDcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

		// For example, "file:/s/DCIM/a.jpg" becomes "/s/DCIM/a.jpg".
		if (path.startsWith("file:")) {
			path = path.substring(5);
		}

		BackupFolder result = null;

		// The internal root matches case-insensitively; mount-point and DCIM prefixes below match
		// case-sensitively.
		if (path.toLowerCase().startsWith(internalDcim.getPath().toLowerCase())) {

			result = new BackupFolder(internalDcim.getPath().replaceAll("DCIM", "dcim"));
			result.setAppendExtMarker(false);
		}
		else {

			String[] extPaths = StorageUtils.getMountPoints();

			for (String path_ : extPaths) {
				if (path.startsWith(path_)) {
					File externalDcim = new File(path_);

					if(externalDcim.exists() && externalDcim.canRead() && externalDcim.isDirectory() && !externalDcim.isHidden()) {
						File ext = findDcimDirectory(externalDcim);

						if (ext != null && ext.canRead() && path.startsWith(ext.getAbsolutePath())) {

							boolean append = true;
							// An external match that resolves to the internal DCIM gets no
							// external marker.
							if(internalDcim.getAbsolutePath().equalsIgnoreCase(ext.getAbsolutePath())) {
								append = false;
							}

							result = new BackupFolder(ext.getPath().replaceAll("DCIM", "dcim"));
							result.setAppendExtMarker(append);
							break;
						}
					}
				}
			}
		}

		// Null when the path is under no DCIM folder; queueScannedFile then drops the file.
		return result;
	}
}
