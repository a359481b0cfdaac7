package com.telteno.mobile.sync.backup.cache;

/**
 * Describes one scan for FileScanner: the roots to walk, the view told about progress and
 * results, the counts, and whether found files are written to the backup cache (the default)
 * or only counted.
 */
public final class ScanConfig {

	private BackupView view;
	private BackupStats stats;
	private BackupFolder[] roots;
	private boolean cacheEnabled = true;

	public ScanConfig() {
	}

	public ScanConfig(BackupView view) {
		this.view = view;
	}

	public final BackupView getView() {
		return view;
	}

	public final void setView(BackupView view) {
		this.view = view;
	}

	public final BackupStats getStats() {
		return stats;
	}

	public final void setStats(BackupStats stats) {
		this.stats = stats;
	}

	public final BackupFolder[] getRoots() {
		return roots;
	}

	public final void setRoots(BackupFolder[] roots) {
		this.roots = roots;
	}

	public final boolean isCacheEnabled() {
		return cacheEnabled;
	}

	/**
	 * Found files are only counted into the stats, nothing is written to the backup cache.
	 */
	public final void setCountOnly() {
		cacheEnabled = false;
	}

	/**
	 * Starts the counts again from zero, so a reused configuration does not add to old counts.
	 */
	public final void reset() {
		stats = new BackupStats(this);
	}
}
