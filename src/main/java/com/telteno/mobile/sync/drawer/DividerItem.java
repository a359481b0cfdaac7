/*
 * Separates sections of the drawer with a row that cannot be selected. It inflates the divider
 * layout each time the adapter asks for a view.
 */
package com.telteno.mobile.sync.drawer;

import android.view.LayoutInflater;
import android.view.View;

import com.telteno.mobile.sync.R;

final class DividerItem implements DrawerRow
{
    final SideDrawerAdapter owner;

    private DividerItem(SideDrawerAdapter sideDrawer)
    {
        super();
        owner = sideDrawer;
    }
    
    /**
     * The byte argument is ignored. It only gives the adapter a constructor it can call from
     * inside the package.
     */
    DividerItem(SideDrawerAdapter sideDrawer, byte byte1)
    {
        this(sideDrawer);
    }


    /**
     * The child flag is ignored, so a divider looks the same at any depth.
     */
    public final View createView(boolean b)
    {
        View divider = LayoutInflater.from(owner.context).inflate(R.layout.side_drawer_divider, null);
        return divider;
    }
}
