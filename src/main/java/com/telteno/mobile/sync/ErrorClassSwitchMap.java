/*
 * Holds a static lookup table, indexed by ErrorClass ordinal, that gives 1 for
 * ERROR_CLASS_LOGIN_FAILED, 2 for ERROR_CLASS_CONNECTION_ESTABLISHED and 0 for every other
 * constant.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.error.ErrorClass;

/** Switch table mapping ErrorClass constants to case numbers. */
final class ErrorClassSwitchMap {
   static final int[] $SwitchMap$com$telteno$mobile$error$ErrorClass = new int[ErrorClass.values().length];

   static {
      // Each entry has its own try, so a constant missing at run time raises a NoSuchFieldError
      // that is swallowed and leaves only that slot at 0.
      try {
         $SwitchMap$com$telteno$mobile$error$ErrorClass[ErrorClass.ERROR_CLASS_LOGIN_FAILED.ordinal()] = 1;
      } catch (NoSuchFieldError ex) {
      }

      try {
         $SwitchMap$com$telteno$mobile$error$ErrorClass[ErrorClass.ERROR_CLASS_CONNECTION_ESTABLISHED.ordinal()] = 2;
      } catch (NoSuchFieldError ex) {
      }
   }
}
