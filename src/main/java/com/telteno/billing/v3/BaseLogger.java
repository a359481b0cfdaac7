/*
 * Maps a LogLevel to the matching android.util.Log call, but only while the static Logger.enabled
 * flag is set; the three-argument form passes a null Throwable, and FileLogger overrides both
 * forms to add file output.
 */
package com.telteno.billing.v3;

import android.util.Log;

/** Base logger that writes to the Android log when logging is enabled. */
class BaseLogger
{
	public void log(LogLevel level, String tag, String message) 
	{
		log(level, tag, message, null);
	}
	
	public void log(LogLevel level, String tag, String message, Throwable tr) 
	{
	    if (Logger.enabled)
		{
            switch(level)
            {
            case V:
                Log.v(tag, message, tr);
                break;
            case D:
                Log.d(tag, message, tr);
                break;
            case I:
                Log.i(tag, message, tr);
                break;
            case W:
                Log.w(tag, message, tr);
                break;
            case E:
                Log.e(tag, message, tr);
                break;
            // Any level not listed above falls back to verbose.
            default:
                Log.v(tag, message, tr);
            }
		}
	}
}
