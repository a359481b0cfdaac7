/*
 * Adds a checked flag to a drawer row and shows it as the row's background. The flag can be set
 * before any view exists. createView then finds the checked-image view and reapplies the stored
 * flag, so a new view always matches the last value given to setChecked.
 */
package com.telteno.mobile.sync.drawer;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import com.telteno.mobile.sync.R;

class CheckableItem extends DrawerItem
{
    /**
     * Kept apart from any view, because the adapter builds new views on each request and the
     * selection has to last across them.
     */
    private boolean checked;
    final SideDrawerAdapter owner2;
    private ImageView checkedImage;

    public CheckableItem(SideDrawerAdapter sideDrawer, int drawableId, int stringId)
    {
        super(sideDrawer, drawableId, stringId);
        checked = false;
        owner2 = sideDrawer;
    }
    
    /**
     * Constructor for CheckableItem
     * 
     * @param sideDrawer
     *            The adapter
     * @param drawableId
     *            The icon on left side
     * @param title
     *            The title to display
     * @param id
     *            The id
     */
    public CheckableItem(SideDrawerAdapter sideDrawer, int drawableId, String title, int id) {
        super(sideDrawer, drawableId, title, id);
        checked = false;
        owner2 = sideDrawer;
    }


    /**
     * super must run first: it assigns itemView, and the setChecked call below depends on that
     * view.
     */
    public View createView(boolean b)
    {
        View checkableItem = super.createView(b);
        checkedImage = (ImageView)checkableItem.findViewById(R.id.side_drawer_item_checked_image);
        setChecked(checked);
        return checkableItem;
    }

    /**
     * Before createView has run, only the flag is stored and the background is left alone.
     * createView applies the flag later.
     */
    public final void setChecked(boolean flag)
    {
        checked = flag;
        if (checkedImage != null) {
            Resources res = owner2.context.getResources();
            // A checked row gets the active background selector, and an unchecked row gets the
            // normal one.
            if (checked) {
                if (itemView != null) {
                    itemView.setBackgroundDrawable(
                        res.getDrawable(R.drawable.sidebar_item_active_background_selector));
                }
            } else {
                if (itemView != null) {
                    itemView.setBackgroundDrawable(res.getDrawable(R.drawable.sidebar_item_background_selector));
                }
            }
        }
    }

    public final boolean isChecked()
    {
        return checked;
    }
}
