/*
 * Closes MainActivity's drawer when run. DrawerGroupClickListener posts it to a Handler so the
 * drawer closes after the click returns.
 */
package com.telteno.mobile.sync;

final class DrawerGroupSyncRunnable implements Runnable {
    final DrawerGroupClickListener owner;

    DrawerGroupSyncRunnable(DrawerGroupClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.activity.drawerLayout.closeDrawer(owner.activity.drawerList);
    }
}
