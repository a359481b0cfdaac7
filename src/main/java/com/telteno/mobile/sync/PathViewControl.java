/*
 * Inflates a PathView from its layout. setPath shows the control and builds the breadcrumb for a
 * non-null item, and sets the control GONE for null without touching the old crumbs. Selections in
 * the PathView go to a PathViewControlListener bound to this control. getPath returns the
 * PathView's remembered backup-point path rather than the stored item.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.telteno.mobile.backend.media.ContentMedia;

public class PathViewControl extends LinearLayout
{

    private final PathView pathView;
    private ContentMedia path;
    PathItemListener listener;

    public PathViewControl(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        View.inflate(context, R.layout.path_view_control_layout, this);
        pathView = (PathView)findViewById(R.id.view_path);
        pathView.setListener(new PathViewControlListener(this));
    }

    public final void setPath(ContentMedia contentmedia)
    {
        path = contentmedia;
        if(path != null)
        {
            setVisibility(0);
            pathView.showPath(path);
        } else
        {
            setVisibility(8);
        }
    }

    public final void setListener(PathItemListener pathitemlistener)
    {
        listener = pathitemlistener;
    }

    public final String getPath()
    {
        return pathView.getCurrentPath();
    }
}
