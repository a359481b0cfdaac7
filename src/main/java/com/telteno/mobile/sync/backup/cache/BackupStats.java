/*
 * Tallies scanned files per media type. The constructor seeds a zero count and a zero byte total
 * for each ContentType value, recordFile adds one file and its length to that type's totals, and
 * the getters read those totals back.
 */
package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.backend.media.ContentType;

import java.io.File;
import java.util.HashMap;

/**
 * Helper class to count scanned files. 
 *
 */
public final class BackupStats {

	private final ScanConfig job;
	private final HashMap countsByType;
	private final HashMap bytesByType;

	public BackupStats(ScanConfig scanJob) {
		this.job = scanJob;
		this.countsByType = new HashMap();
		this.bytesByType = new HashMap();
		// Seeding every type lets the unboxing casts below work even for a type that was never
		// recorded.
		for (ContentType type : ContentType.values()) {
			this.countsByType.put(type, 0);
			this.bytesByType.put(type, 0l);
		}
	}

	public final void recordFile(ContentType type, File file) {
		int count = ((Integer) this.countsByType.get(type)).intValue();
		this.countsByType.put(type, count + 1);

		long size = ((Long) this.bytesByType.get(type)).longValue();
		this.bytesByType.put(type, size + file.length());
	}

	public final int getCount(ContentType type) {
		return ((Integer) this.countsByType.get(type)).intValue();
	}

	public final long getBytes(ContentType type) {
		return ((Long) this.bytesByType.get(type)).longValue();
	}
}
