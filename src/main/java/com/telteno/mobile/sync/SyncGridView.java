/*
 * A GridView that estimates how far its content has scrolled above the top edge from the first
 * visible child's row and height.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class SyncGridView extends GridView {

    public SyncGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Helper for getting the first row offset in the gridview
     * @return int of the first row offset
     */
    public final int getFirstRowOffset() {
        int topOffset = 0;
        // On API levels below Honeycomb, and when no child is laid out, the offset stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            View child = getChildAt(0);
            if (child != null) {
                int top = child.getTop();
                int firstVisiblePosition = getFirstVisiblePosition();
                int row = firstVisiblePosition / getNumColumns();
                // The estimate assumes every row is as tall as the first child. For example, with
                // 3 columns, position 7, height 100, top -30 and padding 10: row 2, so
                // 200+30+10=240.
                topOffset = row * child.getHeight() - top + getPaddingTop();
            }
        }
        return topOffset;
    }

}
