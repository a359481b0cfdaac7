/*
 * Base row of the side drawer. It holds an id, a title and an optional icon, and inflates the
 * shared item layout with them. Subclasses extend createView by calling it first and then
 * adjusting sub-views of the returned layout. That layout is also kept in itemView for later state
 * changes. The adapter uses getId for list ids and selection, and getTitle for lookups by title.
 */
package com.telteno.mobile.sync.drawer;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.mobile.sync.R;

public class DrawerItem implements DrawerRow
{
    private final String title;
    /**
     * With the resource constructor this is the title's string resource id. With the explicit
     * constructor it is whatever the caller passes, such as the hash code of a path or a folder
     * name.
     */
    private final int id;

    private Drawable icon;

    final SideDrawerAdapter owner;
    /**
     * Holds the most recently created view. It is null until createView runs and is replaced on
     * every call.
     */
    protected View itemView;

    /**
     * The title is resolved from the string resource once, here, and the same resource id also
     * serves as the item id.
     */
    public DrawerItem(SideDrawerAdapter sideDrawer, int drawableId, int stringId)
    {
        owner = sideDrawer;
        Resources resources = owner.context.getResources();
        id = stringId;
        title = resources.getString(stringId);
        loadIcon(drawableId);
    }

    /**
     * Constructor of DrawerItem
     * 
     * @param sideDrawer
     *            The adapter
     * @param drawableId
     *            The icon displayed on left side of item
     * @param title
     *            The title that is displayed
     * @param id
     *            The id for the item
     */
    public DrawerItem(SideDrawerAdapter sideDrawer, int drawableId, String title, int id) {
        owner = sideDrawer;
        this.id = id;
        this.title = title;
        loadIcon(drawableId);
    }
    
    /**
     * A drawable id of 0 means no icon, and createView then leaves the image view in the layout
     * untouched.
     */
    private void loadIcon(int drawableId)
    {
        Resources resources = owner.context.getResources();
        if (drawableId != 0) {
            icon = resources.getDrawable(drawableId);
        } else {
            icon = null;
        }
    }

    public View createView(boolean b)
    {
        View drawerItem = LayoutInflater.from(owner.context).inflate(R.layout.side_drawer_item, null);
        // b is true for child rows, and showing the spacer indents them under their group.
        if (b) {
            View drawerSpacer = drawerItem.findViewById(R.id.side_drawer_item_child_spacer);
            drawerSpacer.setVisibility(0);
        }
        if (icon != null) {
            ImageView drawerImage = (ImageView)drawerItem.findViewById(R.id.side_drawer_item_image);
            drawerImage.setImageDrawable(icon);
        }
        TextView drawerText = (TextView)drawerItem.findViewById(R.id.side_drawer_item_title);
        drawerText.setText(title);
        itemView = drawerItem;
        return drawerItem;
    }

    public final int getId()
    {
        return id;
    }

    /**
     * @return The title of the item
     */
    public final String getTitle() {
        return title; 
    }
}
