package com.telteno.mobile.sync;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Relative layout that makes sure the view is square, i.e. the same width
 * and height.
 */
public class SquareRelativeLayout extends RelativeLayout
{
    /**
     * Constructor.
     */
    public SquareRelativeLayout(final Context context)
    {
        super(context);
    }

    /**
     * Constructor.
     */
    public SquareRelativeLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Measures the view with the width spec for both dimensions.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        // This makes sure the height matches the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * Checks if the point is inside this view.
     *
     * @param x
     *            Screen x coordinate
     * @param y
     *            Screen y coordinate
     * @return True if the point is inside this view; False if not
     */
    public final boolean containsScreenPoint(final int x, final int y)
    {
        final int[] location =
        {
            0, 0
        };

        // Get pixel absolute position of the view.
        this.getLocationOnScreen(location);

        final int pixelX = location[0];
        final int pixelY = location[1];

        final int w = this.getWidth();
        final int h = this.getHeight();

        // Both edges are inclusive; with pixelX 100 and width 50, x from 100 to 150 counts as
        // inside.
        return (x >= pixelX) && (x <= pixelX + w) && (y >= pixelY) && (y <= pixelY + h);
    }
}
