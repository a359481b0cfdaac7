/*
 * Runs forever on the thread FileLogger starts, taking entries from the shared queue and appending
 * each as a timestamped line to Iab.log in the given directory. The file is opened lazily on the
 * first entry. If opening fails, that entry is dropped and the next entry retries the open. On
 * success the path is published in Logger.logFilePath.
 */
package com.telteno.billing.v3;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;

/** Task that writes queued log entries to the log file. */
final class LogWriterTask implements Runnable
{
    LogWriterTask(String logDirectory, BlockingQueue entryQueue)
    {
        this.entryQueue = entryQueue;
        this.logDirectory = logDirectory;
    }

    @Override
    public final void run()
    {
        // Created per task because SimpleDateFormat is not thread-safe; only this thread uses it.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        while (true)
        {
            try
            {
                // Blocks until an entry arrives; an interrupt is only logged and the loop goes on,
                // so the thread never ends.
                LogEntry entry = (LogEntry) entryQueue.take();

                if (writer == null)
                {
                    // writer not created yet
                    String path = String.format("%s/Iab.log", logDirectory);
                    
                    try 
                    {
                    	// The true flag appends, keeping entries from earlier runs.
                    	writer = new PrintWriter(new FileWriter(path, true)); // append to an existing log file
                    	Log.d(TAG, "Writer created");
                    	Logger.logFilePath = path;
                    } 
                    catch (IOException e)
                    {
                    	Log.e(TAG, "Cannot create log file: " + e.getMessage());
                    }
                }

                if (writer != null)
                {
                    // Each line reads timestamp, then level/tag, then the message, followed by any
                    // stack trace.
                    String s_date = formatter.format(new Date());

                    // format message for printing
                    writer.write(String.format("%s %s/%s: %s\n", s_date, entry.getLevel(), entry.getTag(), entry.getMessage()));

                    if (entry.getThrowable() != null)
                        entry.getThrowable().printStackTrace(writer);

                    // Flushed per entry so the file stays current if the process dies.
                    writer.flush();

                    // PrintWriter swallows IOExceptions, so write failures show only through
                    // checkError.
                    if (writer.checkError())
                    	Log.e(TAG, "Cannot write to log file");
                }
            } 
            catch (InterruptedException e)
            {
            	Log.e(TAG, "Cannot take item from log queue: " + e.toString());
            }
        }
    }

    /** Blocking entry queue */
    private final BlockingQueue entryQueue;

    /** Writer */
    private PrintWriter writer = null;

    /** Log file directory path */
    private final String logDirectory;

    private static final String TAG = "FileLogger";
}
