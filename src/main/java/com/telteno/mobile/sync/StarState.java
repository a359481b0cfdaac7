package com.telteno.mobile.sync;

/**
 * The star state of an item
 */
public enum StarState
{
   /** Not starred. */
   NotStarred,

   /** Starring requested, awaiting response. */
   StarringPending,

   /** Starred. */
   Starred,

   /** Unstarring requested, awaiting response. */
   UnStarringPending
}
