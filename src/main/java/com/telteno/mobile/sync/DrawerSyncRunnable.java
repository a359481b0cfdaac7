/*
 * Closes MainActivity's drawer when run. DrawerChildClickListener posts it after handling a child
 * tap and passes itself as the owner.
 */
package com.telteno.mobile.sync;

final class DrawerSyncRunnable implements Runnable {
    final DrawerChildClickListener owner;

    DrawerSyncRunnable(DrawerChildClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.activity.drawerLayout.closeDrawer(owner.activity.drawerList);
    }
}
