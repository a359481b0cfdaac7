/*
 * Reacts to taps on child rows of MainActivity's drawer list. The adapter's child id is a string
 * resource id, and a switch on it opens contacts, messages, a content-type filter, the help
 * overlay or the online help page. Ids not in the switch are resolved through the parent group's
 * id into a source folder or a collection. After any non-zero id, sidebarGroupIndex is reset and a
 * DrawerSyncRunnable is posted to a Handler, so the drawer closes after this click handler
 * returns. The method returns false in every case, so the list is told the click was not consumed.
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
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.contacts.ContactsFragment;
import com.telteno.mobile.sync.messages.MessagesFragment;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

final class DrawerChildClickListener implements ExpandableListView.OnChildClickListener {
    final MainActivity activity;

    DrawerChildClickListener(MainActivity activity) {
        this.activity = activity;
    }

    DrawerChildClickListener(MainActivity activity, byte marker) {
        this(activity);
    }

    @Override
    public final boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        // The child id from the adapter is cast to int. An id of 0 skips all handling, including
        // resetting the group index and closing the drawer.
        final int index = (int)activity.sidebarAdapter.getChildId(groupPosition, childPosition);
        if (index != 0) {
            switch (index) {
                case R.string.SIDEBAR_CONTACTS_TITLE:
                    try {
                        // The shared current path is cleared before switching to contacts. A
                        // SyncIOException from any of the three calls is only logged, and the
                        // drawer still closes.
                        MainActivity.getStateHelper().setCurrentPath(null);
                        ContactsFragment.cancelDeviceListLoad();
                        activity.fragmentNavigator.showFragmentDefault(ContactsFragment.class.getName(), false, activity);
                    } catch (SyncIOException e) {
                        Logger.debug("MainActivity", "Could not open ContactsFragment: " + e.getMessage());
                    }
                    break;
                case R.string.SIDEBAR_MESSAGES_TITLE:
                    try {
                        // Same order as the contacts entry: clear the path, stop the device
                        // loader, then show the fragment.
                        MainActivity.getStateHelper().setCurrentPath(null);
                        MessagesFragment.stopDeviceLoader();
                        activity.fragmentNavigator.showFragmentDefault(MessagesFragment.class.getName(), false, activity);
                    } catch (SyncIOException e) {
                        Logger.debug("MainActivity", "Could not open MessagesFragment: " + e.getMessage());
                    }
                    break;
                case R.string.FILTERS_SELECT_OTHER_TITLE:
                    // Each filter entry passes one FilterCategory to openContentType.
                    activity.openContentType(FilterCategory.FILTER_OPTION_OTHER);
                    break;
                case R.string.FILTERS_SELECT_DOCUMENTS_TITLE:
                    activity.openContentType(FilterCategory.FILTER_OPTION_DOCUMENTS);
                    break;
                case R.string.FILTERS_SELECT_MUSIC_TITLE:
                    activity.openContentType(FilterCategory.FILTER_OPTION_AUDIOS);
                    break;
                case R.string.FILTERS_SELECT_VIDEOS_TITLE:
                    activity.openContentType(FilterCategory.FILTER_OPTION_VIDEOS);
                    break;
                case R.string.FILTERS_SELECT_PHOTOS_TITLE:
                    activity.openContentType(FilterCategory.FILTER_OPTION_IMAGES);
                    break;
                case R.string.SIDEBAR_HELP_SHOW_TIPS:
                    // The dismissed flag is cleared before the overlay is shown.
                    // MainDismissClickListener sets it back to true when the user closes the
                    // overlay.
                    SyncSettings.setHelpOverlayDismissed(false);
                    activity.showHelpOverlay();
                    break;
                case R.string.SIDEBAR_HELP_ONLINE_HELP:
                    // The help URL comes from a string resource and opens in any app that handles
                    // ACTION_VIEW. The analytics event is tracked before the start attempt, so it
                    // is recorded even when no app can open the link.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.URL_HELP)));
                    AnalyticsWrapper.trackEvent(AnalyticsEvent.ACCOUNT_HELP);
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logger.warn("MainActivity", "", e);
                        SyncDialog.showDialog(activity, "", activity.getString(R.string.ERROR_NO_SUITABLE_PICKER));
                    }
                    break;
                default:
                    // Source and collection children have no fixed resource id, so the group id
                    // decides, and childPosition indexes the adapter's list. A null folder is
                    // skipped silently, while a null collection is logged as an error.
                    final int parentId = (int)activity.sidebarAdapter.getGroupId(groupPosition);
                    if (parentId == R.string.SIDEBAR_SOURCES_TITLE) {
                        DeviceFolder folder = activity.sidebarAdapter.getSource(childPosition);
                        if (folder != null) {
                            activity.openDevice(folder);
                        }
                    } else if (parentId == R.string.COLLECTIONS) {
                        ContentMedia media = activity.sidebarAdapter.getCollection(childPosition);
                        if (media != null) {
                            activity.openFilter(media, true);
                        } else {
                            Logger.error("MainActivity", "Did not find selected collection");
                        }
                    } else {
                        Logger.debug("MainActivity", "Unknown child type");
                    }
                    break;
            }
            // Setting -1 means DrawerGroupClickListener will not treat the next group tap as a
            // repeat tap on the previously recorded group.
            activity.sidebarGroupIndex = -1;
            Handler handler = new Handler();
            handler.post(new DrawerSyncRunnable(this));
        }
        return false;
    }
}
