/*
 * Handles uncaught exceptions by recording a crash event, and the exception's message when
 * present, in AnalyticsWrapper. A non-null throwable is then handed to the handler this one wraps.
 * For a null throwable, it records only the event and a generic message and does not call the
 * wrapped handler.
 */
package com.telteno.mobile.analytics;

import com.telteno.mobile.sync.util.Logger;

final class CrashReportHandler implements Thread.UncaughtExceptionHandler
{
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashReportHandler(Thread.UncaughtExceptionHandler previousHandler)
    {
        this.previousHandler = previousHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable)
    {
        if (null != throwable)
        {
            AnalyticsWrapper.trackEvent(AnalyticsEvent.APP_CLOSED_BY_CHRASH);
            Logger.error("AnalyticsWrapper", "Uncaught exception in Thread: " + ((null != thread) ? thread.getName() : "NULL"), throwable);
            String message = throwable.getMessage();
            if (null != message)
            {
                // This is set only when the exception carries a message, so for a message-less
                // throwable any earlier crashMessage value stays as it was.
                AnalyticsWrapper.crashMessage = message;
                Logger.warn("AnalyticsWrapper", "Message of the uncaught exception: " + message);
            }
            AnalyticsWrapper.trackEvent(AnalyticsEvent.APP_CLOSED_BY_CHRASH);
            previousHandler.uncaughtException(thread, throwable);

        }
        else
        {
            AnalyticsWrapper.trackEvent(AnalyticsEvent.APP_CLOSED_BY_CHRASH);
            AnalyticsWrapper.crashMessage = "Uncaught exception";
            Logger.warn("AnalyticsWrapper", "Uncaught exception");
        }
    }
}
