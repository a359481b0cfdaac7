package com.telteno.mobile.sync.util;

/**
 * A part of the app that SyncApplication pauses and resumes as a whole, e.g. while a video plays.
 */
public interface PauseControl {
	boolean isPaused();

	void pause();

	void resume();
}
