/*
 * Orders files by last-modified time, oldest first.
 */
package com.telteno.mobile.sync.dialogs;

import java.io.File;
import java.util.Comparator;

final class FileModifiedComparator implements Comparator<File> {
	
	final FileListDialogFragment fragment;
	
	FileModifiedComparator(final FileListDialogFragment f) {
		fragment = f;
	}

	@Override
	public int compare(File _lhs, File _rhs) {
		// File.lastModified returns 0 for a missing file, so such files sort first.
		return Long.valueOf(_lhs.lastModified()).compareTo(Long.valueOf(_rhs.lastModified()));
	}

}
