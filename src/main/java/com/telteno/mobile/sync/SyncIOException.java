/*
 * IOException carrying only a debugging message, without an error type.
 */
package com.telteno.mobile.sync;

import java.io.IOException;

public final class SyncIOException extends IOException
{
   /**
    * @param msg
    *           debugging message
    */
   public SyncIOException(String msg) {
      super(msg);
   }
}
