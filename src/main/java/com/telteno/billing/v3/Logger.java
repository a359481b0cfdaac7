package com.telteno.billing.v3;

import android.util.Log;

/** The logger class. */
public class Logger{

	/**
	 * Stays false until enable() is called, and while it is false BaseLogger writes nothing to the
	 * Android log.
	 */
	static boolean enabled = false;
	private static BaseLogger logger = new BaseLogger();
	public static void debug(String tag, String txt)
	{
		logger.log(LogLevel.D, tag, txt);
	}

	public static void warning(String tag, String txt)
	{
		logger.log(LogLevel.W, tag, txt);
	}

	public static void error(String tag, String txt)
	{
		logger.log(LogLevel.E, tag, txt);
	}
	
	static String logFilePath;
	
	/** 
	 * Enables logging to file. Logging to file can be enabled only once, 
	 * enabling it multiple times is ignored.
	 */
	public static void enableFileLogging(String pathWithoutFilename)
	{
		// Locks so that two concurrent calls cannot both create a FileLogger and start two writer
		// threads.
		synchronized (Logger.class) 
		{
			// Only the first path is kept; the path given to any later call is ignored.
			if (!(logger instanceof FileLogger))
			{
				logger = new FileLogger(pathWithoutFilename);
				Log.d("Logger", "File logging enabled");
			}
			else
			{
				Log.w("Logger", "File logger is already created");
			}
		}
	}
	
	/**
	 * Enables all logging.
	 */
	public static void enable()
	{
		enabled = true;
	}
	
}
