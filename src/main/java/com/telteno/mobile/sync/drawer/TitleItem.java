/*
 * Places a header row at the top of the drawer. It inflates the title layout on every request,
 * whatever the child flag says.
 */
package com.telteno.mobile.sync.drawer;

import android.view.LayoutInflater;
import android.view.View;

import com.telteno.mobile.sync.R;

final class TitleItem implements DrawerRow
{
    final SideDrawerAdapter owner;

    private TitleItem(SideDrawerAdapter sideDrawer)
    {
        super();
        owner = sideDrawer;
    }
    
    /**
     * The byte argument is unused. It only gives the adapter a constructor it can call from inside
     * the package.
     */
    TitleItem(SideDrawerAdapter sideDrawer, byte byte1)
    {
        this(sideDrawer);
    }


    public final View createView(boolean b)
    {
        return LayoutInflater.from(owner.context).inflate(R.layout.side_drawer_title, null);
    }
}
