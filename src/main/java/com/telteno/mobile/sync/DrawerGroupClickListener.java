/*
 * Handles taps on group headers of MainActivity's drawer list. The group id is a string resource
 * id that selects a screen, activity or intent to open. A repeat tap on the group recorded in
 * sidebarGroupIndex, when that group has children and is collapsible, returns false after
 * collapsing it if it was expanded, and changes no selection. Otherwise checked rows are cleared,
 * the item is opened, the sidebar index is selected and the group position is recorded. When
 * selected stays false, a DrawerGroupSyncRunnable is posted to close the drawer.
 */
package com.telteno.mobile.sync;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListView;

import com.telteno.mobile.analytics.AnalyticsEvent;
import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.sync.account.MyAccountActivity;
import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

final class DrawerGroupClickListener implements ExpandableListView.OnGroupClickListener {
    final MainActivity activity;

    DrawerGroupClickListener(MainActivity activity) {
        this.activity = activity;
    }

    DrawerGroupClickListener(MainActivity activity, byte marker) {
        this(activity);
    }

    @Override
    public final boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // The drawer is closed only when selected stays false, which is the case for the sync,
        // settings, about and account entries. Home, sources, collections and help set it to true.
        boolean selected = false;
        final int index = (int)activity.sidebarAdapter.getGroupId(groupPosition);
        // A group id of 0 does nothing, and the method still returns true, consuming the click.
        if (index != 0) {
            boolean selectGroup = true;
            // A repeat tap is recognised only when the stored index equals this position and the
            // group has at least one child.
            if (activity.sidebarGroupIndex == groupPosition && activity.sidebarAdapter.getChildrenCount(groupPosition) > 0) {
                if (activity.drawerList.isGroupExpanded(groupPosition) && activity.sidebarAdapter.isCollapsibleGroup(groupPosition)) {
                    activity.drawerList.collapseGroup(groupPosition);
                    selectGroup = false;
                }
                // leave expanding and collapsing to the list itself
                if (activity.sidebarAdapter.isCollapsibleGroup(groupPosition)) {
                    return selected;
                }
            }
            // Previously checked rows are cleared before selectSidebarIndex marks the new index
            // further down.
            activity.sidebarAdapter.clearChecked();
            switch (index) {
                case R.string.SIDEBAR_HOME_TITLE:
                    activity.showContentStreams();
                    selected = true;
                    break;
                case R.string.SIDEBAR_SOURCES_TITLE:
                    // The search filters are reset before the devices folder or the all-files grid
                    // is opened.
                    SearchFilters.reset();
                    activity.openFolder(MainActivity.DEVICES_FOLDER, true);
                    selected = true;
                    break;
                case R.string.COLLECTIONS:
                    SearchFilters.reset();
                    activity.openAllFilesGrid();
                    selected = true;
                    break;
                case R.string.SIDEBAR_SYNC_TITLE:
                    activity.openDevice(activity.sidebarAdapter.getWebSource());
                    break;
                case R.string.SIDEBAR_SETTINGS_TITLE:
                    Intent settings = new Intent(activity, SettingsActivity.class);
                    // Settings uses request code 1 and About uses request code 0, and the activity
                    // gets these codes back with each result.
                    activity.startActivityForResult(settings, 1);
                    break;
                case R.string.SIDEBAR_HELP_TITLE:
                    selected = true;
                    break;
                case R.string.SIDEBAR_ABOUT_TITLE:
                    Intent about = new Intent(activity, AboutActivity.class);
                    activity.startActivityForResult(about, 0);
                    break;
                case R.string.SIDEBAR_ACCOUNT_TITLE:
                    Intent intent;
                    // A boolean resource chooses between the in-app account screen and a browser
                    // URL. A null URL string becomes empty because Uri.parse does not accept null.
                    if (activity.getResources().getBoolean(R.bool.BOOL_ONE_ID_ACCOUNT_PAGE_FEATURE_ON)) {
                        intent = new Intent(activity, MyAccountActivity.class);
                    } else {
                        String changeAccountUrl = activity.getString(R.string.URL_CHANGE_ACCOUNT_DETAILS);
                        if (changeAccountUrl == null) {
                            changeAccountUrl = "";
                        }
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(changeAccountUrl));
                    }
                    AnalyticsWrapper.trackEvent(AnalyticsEvent.ACCOUNT_MY_ACCOUNT);
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logger.warn("MainActivity", "", e);
                        SyncDialog.showDialog(activity, "", activity.getString(R.string.ERROR_NO_SUITABLE_PICKER));
                    }
                    break;
                default:
                    // Assert.fail throws AssertionFailedError, so for an unknown id neither the
                    // lines after it nor the rest of the method run.
                    Assert.fail("Invalid drawer item id.");
                    selected = true;
                    break;
            }
            activity.selectSidebarIndex(index);
            if (!selected) {
                Handler handler = new Handler();
                handler.post(new DrawerGroupSyncRunnable(this));
            }
            // The group position is recorded so that the next tap on it is handled as a repeat
            // tap.
            activity.sidebarGroupIndex = groupPosition;
            if (!selectGroup) {
                activity.drawerList.collapseGroup(groupPosition);
            }
        }
        // Returning true consumes the click, so the list does not expand or collapse the group on
        // its own in this path.
        return true;
    }
}
