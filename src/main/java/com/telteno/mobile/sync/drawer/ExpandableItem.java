/*
 * Turns a checkable drawer row into a group header with an expand or collapse arrow. Before each
 * rebuild, the adapter passes the list's expanded state in through setExpanded. createView then
 * shows the arrow and applies the stored state to it.
 */
package com.telteno.mobile.sync.drawer;

import android.view.View;
import android.widget.ImageView;

import com.telteno.mobile.sync.R;

final class ExpandableItem extends CheckableItem
{
    private boolean expanded;
    final SideDrawerAdapter owner3;
    private ImageView expandImage;

    public ExpandableItem(SideDrawerAdapter sideDrawer, int i)
    {
        // The spacer drawable serves as the icon, and the string resource serves as both the title
        // and the id.
        super(sideDrawer, R.drawable.sidebar_spacer, i);
        expanded = false;
        owner3 = sideDrawer;
    }

    public final View createView(boolean flag)
    {
        View expandableItem = super.createView(flag);
        expandImage = (ImageView)expandableItem.findViewById(R.id.side_drawer_item_expand_image);
        expandImage.setVisibility(0);
        setExpanded(expanded);
        return expandableItem;
    }

    /**
     * Before the first createView only the flag is stored. Afterwards, true shows the collapse
     * image and false shows the expand image.
     */
    public final void setExpanded(boolean flag)
    {
        expanded = flag;
        if (expandImage != null)
            if (expanded)
            {
                expandImage.setImageDrawable(owner3.context.getResources().getDrawable(R.drawable.sidebar_collapse));
            } else
            {
                expandImage.setImageDrawable(owner3.context.getResources().getDrawable(R.drawable.sidebar_expand));
            }
    }
}
