/*
 * Shows the dialog's menuItems strings in a simple one-line list. It reports each item's id as
 * that item's index in menuItems.
 */
package com.telteno.mobile.sync.dialogs;

import android.widget.ArrayAdapter;

import java.util.HashMap;

final class MenuItemAdapter extends ArrayAdapter<String> {

	final OperatorActivityMenuDialog dlg;
    /**
     * Maps each label to its index. With duplicate labels the later index overwrites the earlier
     * one, so both rows report it.
     */
    private final HashMap<String, Integer> idMap = new HashMap<String, Integer>();

    public MenuItemAdapter(final OperatorActivityMenuDialog oamd) {
        super(oamd.getActivity(), android.R.layout.simple_list_item_1, oamd.menuItems);
        dlg = oamd;

        for (int i = 0; i < oamd.menuItems.size(); ++i) {
            idMap.put((String) oamd.menuItems.get(i), i);
        }
    }

    @Override
    public final long getItemId(final int position) {
        final String item = getItem(position);
        // For example, with menuItems of Refresh and About, position 1 gives the label About and
        // id 1.
        return idMap.get(item);
    }

    @Override
    public final boolean hasStableIds() {
        // Ids come from fixed label-to-index entries, so they do not change while the adapter
        // lives.
        return true;
    }
}
