/*
 * Adapts a paged CacheWindow of ContentMedia to an Android list. The adapter registers itself as
 * the window's observer, so every change to the window arrives in onChanged. onChanged refreshes
 * the views and, while notifyCountChanges is set, reports the new count to the CountListener. Rows
 * are filled asynchronously: getItemView asks the window for a position and passes an
 * ItemViewCallback, which later calls the subclass's bindItem. Selection goes through a
 * CacheSelections that is either the application-wide registry or a private instance for this
 * adapter.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.database.CacheSelections;
import com.telteno.mobile.sync.database.CacheWindow;
import com.telteno.mobile.sync.database.RefreshListener;

import java.util.Set;

public abstract class AbstractItemAdapter extends BaseAdapter implements RefreshListener {
    /**
     * Gates only the CountListener call in onChanged; notifyDataSetChanged runs either way. Starts
     * as true.
     */
    protected boolean notifyCountChanges;

    private CacheSelections selection;
    /**
     * onChanged uses this without a null check, so a null listener works only while
     * notifyCountChanges is false; hasNext and hasPrevious do check for null.
     */
    private final CountListener countListener;
    private CacheWindow itemList;

    protected final Context context;
    protected final LayoutInflater inflater;

    public AbstractItemAdapter(CacheWindow items, Context context2, CountListener listener, boolean trackSelection) {
        // Defaults to the shared application registry, so selections are shared between adapters
        // unless trackSelection replaces it with a private instance below.
        selection = SyncApplication.getRegistry();
        context = context2;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemList = items;
        // From here on, any change to the window reaches onChanged, even before the adapter is
        // attached to a list.
        itemList.setObserver(this);
        countListener = listener;
        notifyCountChanges = true;
        if (trackSelection) {
            selection = new CacheSelections();
        }
    }

    public final void setItemList(CacheWindow items) {
        // The observer registration on the previous window is removed before the new window is
        // observed.
        if (itemList != null) {
            itemList.removeObserver(this);
        }
        itemList = items;
        itemList.setObserver(this);
    }

    @Override
    public int getCount() {
        return itemList.getCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a slot and not a particular item.
        return position;
    }

    @Override
    public final void onChanged() {
        notifyDataSetChanged();
        if (notifyCountChanges) {
            countListener.onCountChanged(getCount());
        }
    }

    public final ContentMedia getItemAt(int position) {
        return itemList.getFileForPosition(position);
    }

    protected abstract void bindItem(ContentMedia contentMedia, View view, int position);

    public final int getItemTotal() {
        return itemList.getTotalCount();
    }

    public final void addItem(ContentMedia item) {
        itemList.updateCachedItem(item);
    }

    public final boolean isSelected(ContentMedia item) {
        return selection.isSelected(item);
    }

    public final void clearSelection() {
        selection.clearSelections();
    }

    protected final ContentMedia getItemView(int position, View view) {
        // The callback captures this view and position for the later bindItem call made when the
        // window reports the item as loaded.
        return itemList.getItemAsync(position, new ItemViewCallback(this, view, position));
    }

    public final int indexOfItem(ContentMedia item) {
        return itemList.findPositionForFile(item);
    }

    public final Set loadSelection(SQLiteDatabase db) {
        return selection.getSelectedItems(db);
    }

    public final void removeItem(ContentMedia item) {
        itemList.setFolder(item);
    }

    public final void removeItems(long[] rowIds) {
        itemList.setRowIds(rowIds);
    }

    public final void clearItems() {
        itemList.scheduleUpdateNow();
    }

    protected final boolean hasNext() {
    	boolean hasNext=false;
    	if (countListener != null)
    	{
    		hasNext= countListener.hasNext();
    	}
        return hasNext;
    }

    protected final boolean hasPrevious() {
    	boolean hasPrevious=false;
    	if (countListener != null)
    	{
    		hasPrevious = countListener.hasPrevious();
    	}
        return hasPrevious;
    }

    protected final void refreshItems() {
        itemList.refresh();
    }

    /**
     * Only plain items can be selected; for any other item, the selection is left as it is and
     * false is returned. The Integer is unboxed, so a null position throws.
     */
    public final boolean setItemSelected(Integer position, boolean selected) {
        ContentMedia file = getItemAt(position.intValue());
        if (!file.isPlainItem()) {
            return false;
        }
        selection.setSelected(file, selected);
        return true;
    }
}
