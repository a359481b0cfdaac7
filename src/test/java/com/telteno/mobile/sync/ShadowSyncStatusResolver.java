package com.telteno.mobile.sync;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric's content resolver with the sync status listener calls it lacks on this SDK: the
 * host has no sync manager, so a listener is kept and nothing reports to it.
 */
@Implements(ContentResolver.class)
public class ShadowSyncStatusResolver extends ShadowContentResolver {

	@Implementation
	protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
		return callback;
	}

	@Implementation
	protected static void removeStatusChangeListener(Object handle) {
	}
}
