package com.telteno.mobile.sync.backup.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.telteno.mobile.sync.SyncApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * How far a file scan has got in each directory: the index of the last file handled, or
 * Integer.MAX_VALUE once the directory is done. close saves it, so a scan stopped before its end
 * resumes where it was; finish clears it once a scan has run through.
 */
final class ScanSession {

	private static final String PREFERENCES = "backup.scan.session";

	private final Map progress = new HashMap();

	/**
	 * Opened by the first scan of a FileScanner, with the progress a closed session left.
	 */
	ScanSession(FileScanner scanner) {
		progress.putAll(getPreferences().getAll());
	}

	final synchronized boolean isScanned(File directory) {
		return getResumeIndex(directory) == Integer.MAX_VALUE;
	}

	final synchronized int getResumeIndex(File directory) {
		Integer index = (Integer) progress.get(directory.getAbsolutePath());
		return index == null ? 0 : index.intValue();
	}

	final synchronized void saveProgress(File directory, int index) {
		progress.put(directory.getAbsolutePath(), Integer.valueOf(index));
	}

	/**
	 * The scan has been through every root: nothing is left to resume.
	 */
	final synchronized void finish() {
		progress.clear();
		getPreferences().edit().clear().commit();
	}

	/**
	 * Stores the progress so that the next session resumes from it.
	 */
	final synchronized void close() {
		SharedPreferences.Editor editor = getPreferences().edit().clear();
		for (Iterator it = progress.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			editor.putInt((String) entry.getKey(), ((Integer) entry.getValue()).intValue());
		}
		editor.commit();
	}

	private static SharedPreferences getPreferences() {
		return SyncApplication.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
