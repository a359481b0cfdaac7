/*
 * Uncaught exception handler that logs the throwable, appends a timestamped stack trace to a crash
 * log file in the given directory, and then passes the exception on to the handler it was
 * constructed with.
 */
package com.telteno.mobile.sync;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

import com.telteno.mobile.sync.util.Logger;

final class CrashLogHandler implements Thread.UncaughtExceptionHandler
{

   private final Thread.UncaughtExceptionHandler defaultHandler;
   private final String crashLogDir;

   public CrashLogHandler(String crashLogDir_, Thread.UncaughtExceptionHandler defaultHandler_)
   {
      defaultHandler = defaultHandler_;
      crashLogDir = crashLogDir_;
   }

   public final void uncaughtException(Thread thread, Throwable throwable) {
      // With a null throwable only an error line is logged, no file is written and the delegate
      // handler is not called.
      if (throwable != null) {
         String thrdName = "NULL";
         if (thread != null) {
            thrdName = thread.getName();
         }

         Logger.logException("SyncApplication", "Uncaught exception in Thread: " + thrdName, throwable);

         String msg = throwable.getMessage();
         if (msg != null) {
            Logger.error("SyncApplication", "Message of the uncaught exception: " + msg);
         }

         // Create log folder if needed
         new File(crashLogDir).mkdirs();
         // The folder is created just before this line, and the result of mkdirs is ignored
         // whether the folder already exists or cannot be made; a failed write is caught below.
         String filePath = String.format("%s/MobileCANCrash.log", crashLogDir);

         try {
            // Append mode keeps earlier crashes in the same file, and each entry is framed by
            // dashed lines with the date and stack trace between them.
            FileWriter fileWriter = new FileWriter(filePath, true);
            PrintWriter printWriter = new PrintWriter(fileWriter);
            printWriter.println("---------------------");
            printWriter.println(new Date().toString());
            throwable.printStackTrace(printWriter);
            printWriter.println("---------------------");
            printWriter.close();

         } catch (Exception ex) {
            // Write errors are only printed, so a failed log write still reaches the delegate call
            // below.
            ex.printStackTrace();
         }

         // Delegating last lets the default handler carry out its usual behaviour only after the
         // log entry has been written.
         defaultHandler.uncaughtException(thread, throwable);
      } else {
         Logger.error("SyncApplication", "Uncaught exception");
      }
   }
}
