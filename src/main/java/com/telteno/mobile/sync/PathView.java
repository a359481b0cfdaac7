/*
 * Builds a horizontal breadcrumb of TextViews for a ContentMedia item. It walks from the item up
 * towards the devices root, then adds a sources crumb if the walk ends on the root itself. Crumbs
 * are collected leaf first, reversed, and added root first with semi-transparent " > " separators.
 * The crumb made for the given item is bold and not clickable; the others get a
 * PathItemClickListener, and each carries its ContentMedia as its tag. Passing a backup point
 * jumps the walk to its device's files folder and stores that backup point's path in currentPath,
 * which outlives the call.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.database.SyncDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

public class PathView extends LinearLayout
{

    /**
     * Path of the backup point the walk last adopted. It is reset to empty only when the shown
     * item is a device folder, and is otherwise carried into later showPath calls.
     */
    private String currentPath;
    PathSelectionListener listener;
    protected int textColor;
    private final String rootPath = "/me/files/devices";

    public PathView(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        currentPath = "";
        // Gravity 16 is CENTER_VERTICAL and orientation 0 is HORIZONTAL.
        setGravity(16);
        setOrientation(0);
        textColor = getResources().getColor(android.R.color.white);
    }

    public final String getCurrentPath()
    {
        return currentPath;
    }

    public final void setListener(PathSelectionListener listener1)
    {
        listener = listener1;
    }

    public final void showPath(ContentMedia contentmedia)
    {
        // Old crumbs are always removed, so a null item leaves the bar empty.
        removeAllViews();
        ArrayList arraylist = new ArrayList();
        if(contentmedia != null)
        {
            boolean flag;
            // Throws junit's AssertionFailedError if the item's path is not under the devices
            // root.
            Assert.assertTrue(contentmedia.path.startsWith("/me/files/devices"));
            // True when the item's device path has backup point rows and a matching device. In
            // that case only device folders, backup points and items inside the current backup
            // point get crumbs.
            if(SyncDatabase.getBackupPointRowIds(contentmedia.devicePath) != null && contentmedia.devicePath != null && SyncDatabase.getDeviceByFolder(contentmedia.devicePath) != null)
                flag = true;
            else
                flag = false;
            if(contentmedia.isDeviceFolder())
                currentPath = "";
            boolean isFirst = true;
            ContentMedia contentmedia1 = contentmedia;
            // Walk up from the given item towards the devices root
            while(contentmedia1 != null && !contentmedia1.path.equals("/me/files/devices"))
            {
                boolean flag2;
                boolean flag1;
                // flag2 marks an item nested inside the remembered backup point. For example, with
                // currentPath "/me/files/devices/d/bp", an item at "/me/files/devices/d/bp/x"
                // gives true, and "/me/files/devices/d/bp" itself gives false. The test uses
                // contains, not a prefix match.
                if(currentPath.length() != 0)
                {
                    if(contentmedia1.path.contains(currentPath) && !contentmedia1.path.equals(currentPath))
                        flag2 = true;
                    else
                        flag2 = false;
                } else
                {
                    flag2 = false;
                }
                flag1 = contentmedia1.isBackupPoint();
                // A backup point outside the remembered one becomes the new currentPath.
                if(flag1 && !flag2)
                    currentPath = contentmedia1.path;
                String s = ContentMedia.getDisplayTitle(getContext(), contentmedia1);
                TextView textview = createItemView(contentmedia1, s, isFirst);
                if(contentmedia1.isDeviceFolder())
                    arraylist.add(textview);
                else
                if(!flag || flag1 || flag2)
                    arraylist.add(textview);
                isFirst = false;
                // A web device ends the walk with null, so no sources crumb is added. A newly
                // adopted backup point continues at the files folder of the device found through
                // its data folder, not at its parent.
                if(contentmedia1.isWebDevice())
                    contentmedia1 = null;
                else
                if(flag1 && !flag2)
                {
                    contentmedia1 = SyncDatabase.getFileByPath(SyncDatabase.getDeviceByDataFolder(contentmedia1.devicePath, ((SyncApplication)SyncApplication.getAppContext()).getPrimaryDatabase()).getFilesPath(), ((SyncApplication)SyncApplication.getAppContext()).getPrimaryDatabase());
                } else
                {
                    contentmedia1 = SyncDatabase.getParentFile(contentmedia1, ((SyncApplication)SyncApplication.getAppContext()).getPrimaryDatabase());
                }
            }

            // The sources crumb is bold only when no other crumb was collected. Its tag is set to
            // the root item after creation.
            if(contentmedia1 != null && contentmedia1.path.equals("/me/files/devices"))
            {
                String s1 = getResources().getString(R.string.GRIDVIEW_SOURCES_TITLE);
                TextView textview1 = createItemView(null, s1, arraylist.isEmpty());
                textview1.setTag(contentmedia1);
                arraylist.add(textview1);
            }
            addItemViews(arraylist);
            ViewParent viewparent = getParent();
            if(viewparent instanceof HorizontalScrollView)
                (new Handler()).post(new ScrollToEndRunnable(this, viewparent));
        }
    }

    private TextView createItemView(ContentMedia contentmedia, String s, boolean flag)
    {
        TextView textview = new TextView(getContext());
        // -2 is WRAP_CONTENT width and -1 is MATCH_PARENT height; gravity 17 centres the text.
        android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(-2, -1);
        textview.setLayoutParams(layoutparams);
        textview.setGravity(17);
        textview.setBackgroundResource(R.drawable.action_item_background_selector);
        if(!flag)
        {
            textview.setText(s);
            textview.setOnClickListener(new PathItemClickListener(this));
        } else
        {
            SpannableString spannablestring = new SpannableString(s);
            // StyleSpan(1) applies Typeface.BOLD over the whole title.
            spannablestring.setSpan(new StyleSpan(1), 0, spannablestring.length(), 0);
            textview.setText(spannablestring);
        }
        textview.setTextColor(textColor);
        textview.setTag(contentmedia);
        return textview;
    }

    private void addItemViews(List list)
    {
        // Reverses the caller's list in place, so the root-most crumb is added first.
        Collections.reverse(list);
        for(View view : (List<View>)list)
        {
            // A separator goes before every crumb except the first child. Its alpha comes from a
            // resource and its RGB from textColor.
            if(getChildCount() > 0)
            {
                TextView textview = new TextView(getContext());
                textview.setText(" > ");
                int i = getResources().getInteger(R.integer.AlphaSemiTransparent);
                int j = Color.red(textColor);
                int k = Color.green(textColor);
                int l = Color.blue(textColor);
                textview.setTextColor(Color.argb(i, j, k, l));
                addView(textview);
            }
            addView(view);
        }
    }
}
