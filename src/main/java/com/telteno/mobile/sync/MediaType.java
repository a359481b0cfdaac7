/*
 * Media kinds with numeric codes; toString returns the code, so Video prints as 10.
 */
package com.telteno.mobile.sync;

enum MediaType
{
   Video(10), 
   Audio(11), 
   Image(12), 
   File(13);
   final int code;
   
   private MediaType(int code_)
   {
      code = code_;
   }
   
   @Override
   public final String toString()
   {
      return String.valueOf(code);      
   }
}
