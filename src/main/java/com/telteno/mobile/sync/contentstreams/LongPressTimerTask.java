/*
 * Runs on the Timer's thread and posts a LongPressRunnable to the activity's main looper, so view
 * changes happen on the UI thread.
 */
package com.telteno.mobile.sync.contentstreams;

import android.os.Handler;

import java.util.TimerTask;

final class LongPressTimerTask extends TimerTask {
	
    final GridTouchListener touchListener;
    
    LongPressTimerTask(GridTouchListener touchListener) {
    	this.touchListener = touchListener;
    }
    
    @Override
    public final void run() {
    	new Handler(this.touchListener.grid.activity.getMainLooper()).post(new LongPressRunnable(this));
    }
}
