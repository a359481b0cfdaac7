/*
 * States of the delete process: three deletion steps, then stopping and stopped.
 */
package com.telteno.mobile.sync;

enum DeleteState {

    DELETING_FILES, 
    DELETING_LISTS, 
    DELETING_LIST_ITEMS, 
    STOPPING, 
    STOPPED;
}
