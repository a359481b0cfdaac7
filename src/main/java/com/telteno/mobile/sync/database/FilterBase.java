/*
 * Base for filters that holds an enabled flag, starting as false, behind the Summarizable enable
 * accessors.
 */
package com.telteno.mobile.sync.database;

public abstract class FilterBase implements Summarizable {
   protected boolean enabled;

   @Override
   public boolean isEnabled() {
      return this.enabled;
   }

   @Override
   public void setEnabled(boolean _enabled) {
      this.enabled = _enabled;
   }

   protected FilterBase() {
      this.enabled = false;
   }
}
