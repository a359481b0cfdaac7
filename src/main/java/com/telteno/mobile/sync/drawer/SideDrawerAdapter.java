/*
 * Feeds the side drawer's expandable list. The constructor builds an ordered list of top-level
 * rows and a map from group rows to their child lists. Collections and sources come from the sync
 * database into that map and can be reloaded later with loadCollections and loadSources. The list
 * callbacks read these two structures and build a fresh view on every request. setCheckedId,
 * clearChecked and selectCollection walk both levels to move the checked state.
 */
package com.telteno.mobile.sync.drawer;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.DrawableIds;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.database.SyncDatabase;
import com.telteno.mobile.sync.util.DeviceIconMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class SideDrawerAdapter extends BaseExpandableListAdapter
{
    /**
     * Holds the top-level rows in display order. A group position in the list callbacks is an
     * index into this list.
     */
    private final ArrayList items;
    /**
     * Maps a group row to its ArrayList of child rows, and a row with no entry has no children.
     * The row classes do not override equals, so each lookup uses the row object itself as the
     * key.
     */
    private final HashMap childrenByGroup;

    private DrawerRow homeItem;
    private DrawerRow collectionsGroup;
    private DrawerRow sourcesGroup;

    final Context context;

    /**
     * Holds the collection records from the database. They are kept in the same order as the
     * children of collectionsGroup, so a child position indexes this list.
     */
    private ArrayList collections;
    /**
     * Holds the device folders that remain after filtering, in the same order as the sources
     * group's children. loadSources also locks on this list.
     */
    private final ArrayList sources;
    /**
     * The folder named "Web", which loadSources keeps out of the list and stores here. It is null
     * until such a folder has been seen.
     */
    private DeviceFolder webSource;

    /*
     * Expandable list adapter method implementations
     */

    public final int getGroupCount() {
        // Counts top-level rows only, including the title and dividers, whether or not they have
        // children.
        return items.size();
    }

    /**
     * A group with no map entry, such as a plain row or a divider, reports zero children.
     */
    public final int getChildrenCount(int i) {
        DrawerRow item = (DrawerRow) items.get(i);
        if (item != null) {
            ArrayList children = (ArrayList)childrenByGroup.get(item);
            if (children != null) {
                return children.size();
            }
        }

        return 0;
    }

    public final Object getGroup(int i) {
        return items.get(i);
    }

    /**
     * Returns null when the group has no child list. A child index out of range throws from
     * ArrayList.get.
     */
    public final Object getChild(int i, int i1) {
        DrawerRow item = (DrawerRow) items.get(i);
        if (item != null) {
            ArrayList children = (ArrayList)childrenByGroup.get(item);
            if (children != null) {
                return children.get(i1);
            }
        }

        return null;
    }

    /**
     * Titles and dividers are not DrawerItems, so they get id 0. hasStableIds reports false, so
     * the list does not treat these ids as stable.
     */
    public final long getGroupId(int i) {
        DrawerRow item = (DrawerRow) items.get(i);
        if (item instanceof DrawerItem) {
            return ((DrawerItem)item).getId();
        }
        return 0;
    }

    public final long getChildId(int i, int i1) {
        DrawerRow item = (DrawerRow) getChild(i, i1);
        if (item instanceof DrawerItem) {
            return ((DrawerItem)item).getId();
        }
        return 0;
    }

    public final boolean hasStableIds() {
        return false;
    }

    public final boolean isChildSelectable(int i, int i1) {
        return true;
    }

    /**
     * The recycled view passed in is not reused. For an expandable group, the expanded flag is
     * stored first so that createView draws the right arrow.
     */
    public final View getGroupView(int i, boolean b, View view, ViewGroup viewgroup) {
        DrawerRow item = (DrawerRow) getGroup(i);
        if (item instanceof ExpandableItem) {
            ((ExpandableItem)item).setExpanded(b);
        }

        return ((DrawerRow)items.get(i)).createView(false);
    }

    public final View getChildView(int i, int i1, boolean b, View view, ViewGroup viewgroup) {
        // Passing true marks the row as a child, so its spacer indents it.
        return ((DrawerRow)getChild(i, i1)).createView(true);
    }

    /*
     * Public methods
     */

    public final void setCheckedId(int id) {
        // Checks every checkable group or child whose id equals the given id and unchecks all the
        // others. For example, passing the photos category's id checks that child and clears
        // whatever was checked before, including the home group.
        for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            DrawerRow item = (DrawerRow) iterator.next();
            if (item instanceof CheckableItem) {
                CheckableItem checkableItem = (CheckableItem)item;
                if (checkableItem.getId() == id) {
                    checkableItem.setChecked(true);
                } else {
                    checkableItem.setChecked(false);
                }
            }

            // Children are visited even when their group is not checkable itself.
            if (childrenByGroup.containsKey(item)) {
                for (Iterator iterator1 = ((ArrayList)childrenByGroup.get(item)).iterator(); iterator1.hasNext();) {
                    DrawerRow childItem = (DrawerRow) iterator1.next();
                    if (childItem instanceof CheckableItem) {
                        CheckableItem checkableItem = (CheckableItem)childItem;
                        if (checkableItem.getId() == id) {
                            checkableItem.setChecked(true);
                        } else {
                            checkableItem.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Groups with an expand indicator can be collapsed; plain rows cannot.
     */
    public final boolean isCollapsibleGroup(int i) {
        return getGroup(i) instanceof ExpandableItem;
    }

    /**
     * Rows that cannot be checked, such as the title, dividers and the settings row, always report
     * false.
     */
    public final boolean isGroupChecked(int i) {
        DrawerRow item = (DrawerRow) getGroup(i);
        if (item instanceof CheckableItem) {
            return ((CheckableItem)item).isChecked();
        } else {
            return false;
        }
    }

    /**
     * Get the Id of the checkable item with the given Title.
     * Return 0 if a matching title is not found.
     *
     * @param title the title as displayed on the sidebar.
     */
    public final int getIdOfTitle(String title) {
        // Each group is tested before its own children, and groups are taken in display order, so
        // the first match in that order wins. A null title returns 0 at once.
        if (title != null) {
            for (Iterator itr = items.iterator(); itr.hasNext();) {
                DrawerRow item = (DrawerRow) itr.next();

                // Look for matching title in parent items on side bar (checkable items only)
                if (item instanceof CheckableItem) {
                    CheckableItem checkableItem = (CheckableItem)item;
                    if (checkableItem != null) {
                        String itemTitle = checkableItem.getTitle();
                        if (itemTitle != null && title.equals(itemTitle)) {
                            return checkableItem.getId();
                        }
                    }
                }

                // Also look for matching title in child items on side bar (checkable items only)
                if (childrenByGroup.containsKey(item)) {
                    for (Iterator iterator1 = ((ArrayList)childrenByGroup.get(item)).iterator(); iterator1.hasNext();) {
                        DrawerRow childItem = (DrawerRow) iterator1.next();
                        if (childItem instanceof CheckableItem) {
                            CheckableItem checkableItem = (CheckableItem)childItem;
                            if (checkableItem != null) {
                                String itemTitle = checkableItem.getTitle();
                                if (itemTitle != null && title.equals(itemTitle)) {
                                    return checkableItem.getId();
                                }
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }
    
    // If collection exists in the side drawer, check it!
    public final void selectCollection(String collectionPath) {
        // Compares hash codes of the paths, the same value that loadCollections uses as the child
        // id, then checks that id through setCheckedId. If no collection matches, the current
        // selection is left as it is.
        if (collections != null) {
            for (Iterator iterator = collections.iterator(); iterator.hasNext();) {
                ContentMedia collection = (ContentMedia) iterator.next();
                if (collection.path.hashCode() == collectionPath.hashCode()) {
                    // Check the one that matches the given path
                    setCheckedId(collectionPath.hashCode());
                    break;
                }
            }
        }
    }

    public final void clearChecked() {
        // Unchecks every checkable group and child, leaving no row selected.
        for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            DrawerRow item = (DrawerRow) iterator.next();

            if (item instanceof CheckableItem) {
                ((CheckableItem)item).setChecked(false);
            }

            if (childrenByGroup.containsKey(item)) {
                for (Iterator iterator1 = ((ArrayList)childrenByGroup.get(item)).iterator(); iterator1.hasNext();) {
                    DrawerRow childItem = (DrawerRow) iterator1.next();
                    if (childItem instanceof CheckableItem) {
                        ((CheckableItem)childItem).setChecked(false);
                    }
                }
            }
        }

    }

    public final int indexOfId(int id) {
        // Returns the position of the group that has the id itself or holds a child with it, or -1
        // if there is none. For example, a source folder's id gives the position of the sources
        // group. Only groups that are DrawerItems are searched.
        for (int group = 0; group < items.size(); group++) {
            DrawerRow item = (DrawerRow)items.get(group);
            if (item instanceof DrawerItem) {
                if (id == ((DrawerItem)item).getId()) {
                    return group;
                }
                ArrayList children = (ArrayList)childrenByGroup.get(item);
                if (children != null) {
                    for (int child = 0; child < children.size(); child++) {
                        DrawerRow childItem = (DrawerRow)children.get(child);
                        if ((childItem instanceof DrawerItem) && (id == ((DrawerItem)childItem).getId())) {
                            return group;
                        }
                    }
                }
            }
        }
        return -1;
    }

    public final void loadCollections() {
        // Replaces the collections group's children with one checkable row for each list read from
        // the primary database, in the order the database returns them. The collections group must
        // already exist, because the new children are stored under it as the key.
        collections.clear();
        ArrayList collectionItems = new ArrayList();
        collections = SyncDatabase.readAllLists(((SyncApplication) SyncApplication.getAppContext()).getPrimaryDatabase());

        //add collections to sidebar
        for (Iterator itr = collections.iterator(); itr.hasNext();) {
            ContentMedia item = (ContentMedia)itr.next();
            // Three known paths get their own icons, and any other list gets the generic
            // collection icon.
            int iconId = R.drawable.ic_sidebar_filetype_collection;
            if (item.path.equals("/locallist/favorites")) {
                iconId = R.drawable.ic_sidebar_favorite;
            } else if (item.path.equals("/locallist/shared")) {
                iconId = R.drawable.ic_sidebar_share;
            } else if (item.path.equals("/locallist/offline")) {
                iconId = R.drawable.ic_sidebar_offline;
            }
            // The child id is the hash code of the path, which is what selectCollection matches
            // against.
            collectionItems.add(new CheckableItem(this, iconId, ContentMedia.getDisplayTitle(context, item), item.path.hashCode()));
        }

        // The new list replaces the old child rows, so their checked state is lost. setCheckedId
        // or selectCollection has to run again to show a selection.
        childrenByGroup.put(this.collectionsGroup, collectionItems);
    }

    public final ContentMedia getCollection(int idx) {
        // idx is a child position in the collections group, which matches an index in this list
        // because both are built in the same order.
        return (ContentMedia)collections.get(idx);
    }

    public final void loadSources() {
        // The lock on sources keeps two reloads from mixing their clear, add and remove steps on
        // the same list.
        synchronized (sources) {
            sources.clear();

            // Takes one folder from each map entry. The sort below replaces whatever order the map
            // had.
            Map devices = SyncDatabase.getDevicesByFolder();
            for (Iterator iterator = devices.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                sources.add(entry.getValue());
            }

            //sort!
            Collections.sort(sources, new NameComparator(this));

            // Remove 'All' and 'Web' sources and store Web to webSource for later use
            DeviceIconMapper iconMapper = new DeviceIconMapper(DrawableIds.class, "ic_sidebar_filetype_folder_");
            ArrayList sourceItems = new ArrayList();
            for (Iterator it = sources.iterator(); it.hasNext();) {
                DeviceFolder source = (DeviceFolder)it.next();
                // Names are matched exactly and with case. Removing through the iterator keeps
                // sources lined up with sourceItems, so child position n is index n for getSource.
                if (source.getName().equals("All") || source.getName().equals("Web")) {
                    it.remove(); // Remove 'All' and 'Web' sources
    
                    // Store Web source for later use
                    if (source.getName().equals("Web")) {
                        webSource = source;
                    }
                } else {
                    // The child id is the hash code of the folder name.
                    sourceItems.add(new CheckableItem(this,
                            iconMapper.getIconResource(source, R.drawable.ic_sidebar_filetype_folder_any_device),
                            source.getName(),
                            source.getName().hashCode()));
                }
            }

            childrenByGroup.put(sourcesGroup, sourceItems);
        }
    }

    public final DeviceFolder getSource(int idx) {
        // idx is a child position in the sources group. It matches because the filtered list and
        // the child rows share the same order.
        return ((DeviceFolder)sources.get(idx));
    }

    /**
     * Get the web source
     * @return The web source
     */
    public final DeviceFolder getWebSource() {
        // Stays null until loadSources has seen a folder named "Web". A later reload without such
        // a folder keeps the earlier value.
        return webSource;
    }

    public SideDrawerAdapter(Context ctx)
    {
        // All fields are set before any row is created, because loadCollections and loadSources
        // use collections, sources and childrenByGroup.
        items = new ArrayList();
        childrenByGroup = new HashMap();
        homeItem = null;
        collectionsGroup = null;
        sourcesGroup = null;
        collections = new ArrayList();
        sources = new ArrayList();
        webSource = null;

        Resources resources = ctx.getResources();
        // This assignment has to come before the first row is built, because the DrawerItem
        // constructors read resources through this adapter's context.
        context = ctx;

        // First section
        items.add(new TitleItem(this, (byte) 0));
        // The home group can be both checked and expanded, and its id is its title's string
        // resource.
        homeItem = new ExpandableItem(this, R.string.SIDEBAR_HOME_TITLE);
        items.add(homeItem);

        // Logical categories
        ArrayList tempArrayList = new ArrayList();
        tempArrayList.add(new CheckableItem(this, R.drawable.sidebar_pictures,    R.string.FILTERS_SELECT_PHOTOS_TITLE));
        tempArrayList.add(new CheckableItem(this, R.drawable.sidebar_video,       R.string.FILTERS_SELECT_VIDEOS_TITLE));
        tempArrayList.add(new CheckableItem(this, R.drawable.sidebar_music,       R.string.FILTERS_SELECT_MUSIC_TITLE));
        tempArrayList.add(new CheckableItem(this, R.drawable.sidebar_documents,   R.string.FILTERS_SELECT_DOCUMENTS_TITLE));
        // The messages and contacts categories appear only when the matching backup feature is on.
        // This shifts the child positions of later categories but not their ids.
        if (SyncApplication.isSmsBackupEnabled()) {
            tempArrayList.add(new CheckableItem(this, R.drawable.sidebar_messages,    R.string.SIDEBAR_MESSAGES_TITLE));
        }
        if (SyncApplication.isContactsBackupEnabled()) {
            tempArrayList.add(new CheckableItem(this, R.drawable.sidebar_contacts,    R.string.SIDEBAR_CONTACTS_TITLE));
        }
        tempArrayList.add(new CheckableItem(this, R.drawable.sidebar_other,       R.string.FILTERS_SELECT_OTHER_TITLE));
        childrenByGroup.put(homeItem, tempArrayList);

        // Collections
        collectionsGroup = new ExpandableItem(this, R.string.COLLECTIONS);
        items.add(collectionsGroup);
        // collectionsGroup must be set before this call, because loadCollections stores its
        // children under that key. The same holds for sourcesGroup and loadSources below.
        loadCollections();

        // Sources
        sourcesGroup = new ExpandableItem(this, R.string.SIDEBAR_SOURCES_TITLE);
        items.add(sourcesGroup);
        loadSources();

        // A top-level row that can be checked but has no children.
        items.add(new CheckableItem(this, R.drawable.sidebar_sync, R.string.SIDEBAR_SYNC_TITLE));

        // Second section
        items.add(new DividerItem(this, (byte) 0));

        // The settings row is not checkable, so the selection methods leave it alone.
        items.add(new DrawerItem(this, R.drawable.sidebar_settings, R.string.SIDEBAR_SETTINGS_TITLE));

        // About and help entries are only shown when no feedback address is configured
        if (resources.getString(R.string.FEEDBACK_EMAIL_ADDRESS).length() == 0) {
            items.add(new DrawerItem(this, R.drawable.sidebar_about, R.string.SIDEBAR_ABOUT_TITLE));
        
            items.add(new DividerItem(this, (byte) 0));

            ExpandableItem helpGroup = new ExpandableItem(this, R.string.SIDEBAR_HELP_TITLE);
            items.add(helpGroup);

            // A new list is needed because the old one is still stored as the home group's
            // children.
            tempArrayList = new ArrayList();
            tempArrayList.add(new DrawerItem(this, R.drawable.sidebar_spacer, R.string.SIDEBAR_HELP_SHOW_TIPS));
            // The online help link row appears only when the help URL string is not empty.
            if (!resources.getString(R.string.URL_HELP).equals("")) {
                tempArrayList.add(new LinkItem(this, R.drawable.sidebar_spacer, R.string.SIDEBAR_HELP_ONLINE_HELP));
            }

            childrenByGroup.put(helpGroup, tempArrayList);

            // The account row is added when the account page flag is on or an account details URL
            // is set. It sits inside this block, so the feedback address must also be empty.
            if (resources.getBoolean(R.bool.BOOL_ONE_ID_ACCOUNT_PAGE_FEATURE_ON) || resources.getString(R.string.URL_CHANGE_ACCOUNT_DETAILS).length() > 0) {
                items.add(new AccountItem(this));
            }
        }
    }
}
