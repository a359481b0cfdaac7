/*
 * Starts one DelayCountDown with the requested wait time and a second value capped at ten seconds,
 * and cancels it on request. Debug logging of the start time and delay is optional and needs both
 * the constructor flag and Logger debug to be on.
 */
package com.telteno.mobile.sync.util;

import android.os.Handler;
import android.os.SystemClock;

import junit.framework.Assert;

public class DelayTimer
{
    final Runnable callback;
    final Handler handler;
    final boolean debug;
    static final String TAG = DelayTimer.class.getSimpleName();

    DelayCountDown timer;
    long startTime;
    long delayMillis;

    public DelayTimer( Handler handler, Runnable runnable, boolean logging )
    {
        super();
        this.handler = handler;
        this.callback = runnable;
        this.debug = logging;
    }

    public final void start( final long normalFulfilWaitTime )
    {
        // The assertion fails once a countdown exists, so each instance can start only once.
        // cancel() does not clear the field, so a canceled timer cannot be started again.
        Assert.assertNull( "already started", timer );
        // Upper bound for the second countdown argument
        final long minFulfilWaitTime = 10000;

        // This is the smaller of the request and 10000, so 25000 gives 10000 and 3000 gives 3000.
        long delay =
                normalFulfilWaitTime > minFulfilWaitTime ? minFulfilWaitTime
                        : normalFulfilWaitTime;

        if ( debug )
        {
            if ( Logger.isDebugEnabled() )
            {
                // startTime and delayMillis are set only on this debug path and otherwise stay
                // zero.
                startTime = SystemClock.elapsedRealtime();
                delayMillis = normalFulfilWaitTime;
                Logger.debug( TAG, "start, now: " + startTime + ", delay: "
                        + delayMillis );
            }
        }

        timer = new DelayCountDown( this, normalFulfilWaitTime, delay );
        timer.start();
    }

    public final void cancel()
    {
        if ( timer != null )
        {
            if ( debug )
            {
                Logger.debug( TAG, "canceling timer" );
            }

            timer.cancel();
        }
    }
}
