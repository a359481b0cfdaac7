/*
 * Sorts device folders alphabetically by name, ignoring case, by comparing the lowercased names.
 * The adapter sorts its sources list with it.
 */
package com.telteno.mobile.sync.drawer;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;

import java.util.Comparator;

final class NameComparator implements Comparator {

    public final int compare(Object obj, Object obj1) {
        DeviceFolder folder1 = (DeviceFolder)obj;
        DeviceFolder folder2 = (DeviceFolder)obj1;
        // For example, "Phone" and "laptop" are compared as "phone" and "laptop", so the laptop
        // comes first.
        return folder1.getName().toLowerCase().compareTo(folder2.getName().toLowerCase());
    }

    final SideDrawerAdapter owner;

    NameComparator(SideDrawerAdapter sideDrawer) {
        super();
        owner = sideDrawer;
    }
}
