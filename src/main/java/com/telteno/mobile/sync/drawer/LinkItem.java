/*
 * Marks a drawer row as a link: it builds the standard row, then makes the link image visible.
 * AccountItem builds on this class.
 */
package com.telteno.mobile.sync.drawer;

import android.view.View;
import android.widget.ImageView;

import com.telteno.mobile.sync.R;

class LinkItem extends DrawerItem
{
    final SideDrawerAdapter owner4;

    public LinkItem(SideDrawerAdapter sideDrawer, int drawableId, int stringId)
    {
        super(sideDrawer, drawableId, stringId);
        owner4 = sideDrawer;
    }


    /**
     * Left non-final so a subclass can change the row further after the link image is shown.
     */
    public View createView(boolean flag)
    {
        View linkItem = super.createView(flag);
        ImageView linkImage = (ImageView)linkItem.findViewById(R.id.side_drawer_item_link_image);
        linkImage.setVisibility(0);
        return linkItem;
    }
}
