/*
 * Adapts the cache window's visible files to a ViewPager of FullScreenPageView pages and tracks
 * which page is active. The pager's primary-item callback drives activation: it records the
 * current file in the CacheWindow, deactivates the previous page and activates the new one, unless
 * activation was turned off with setPageEnabled(false). The active page is the one view reused by
 * instantiateItem and the only one getItemPosition keeps. Every other page is rebuilt after a data
 * change.
 */
package com.telteno.mobile.sync.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.database.CacheWindow;
import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

public final class FullScreenPagerAdapter extends PagerAdapter {

    private final FullScreenPageListener listener;
    private final CacheWindow cacheWindow;
    private final Context context;
    private FullScreenPageView activePage;
    /**
     * Last visible count returned by getCount; a change to it triggers notifyDataSetChanged.
     */
    private int activePosition;
    /**
     * When false, setPrimaryItem still switches activePage but leaves it inactive.
     */
    private boolean pendingEnable = true;

    public FullScreenPagerAdapter(Activity context, CacheWindow cacheWindow,
                                  FullScreenPageListener listener) {
        Assert.assertNotNull("CacheWindow is null", cacheWindow);
        this.cacheWindow = cacheWindow;
        this.listener = listener;
        this.context = context;
    }

    public final void setCurrentPage(int currentPage) {
        // The file at this position is handed to the cache window before the active page's index
        // is moved.
        cacheWindow.updateCachedItem(cacheWindow.getFileAtVisiblePosition(currentPage));
        if (activePage != null) {
            activePage.setPageIndex(currentPage);
        }
    }

    public final int getActivePosition() {
        return cacheWindow.getTotalVisibleCount();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        FullScreenPageView page;
        // A new view is built unless the active page already sits at this position.
        if (activePage == null || position != activePage.getPageIndex()) {
            Logger.debug("FullScreenPagerAdapter", (new StringBuilder()).append("instantiateItem: pos ").append(position).append("; active file pos: ").append(position).append("; create new").toString());

            page = new FullScreenPageView(context, cacheWindow);
        } else {
            Logger.debug("FullScreenPagerAdapter", (new StringBuilder()).append("instantiateItem: pos ").append(position).append("; active file pos: ").append(activePage.getPageIndex()).append("; re-using").toString());

            page = activePage;
        }
        page.setPageListener(listener);
        page.bindPage(position);
        // bindPage decides activity from the cache window, so the reused or new view becomes
        // activePage only if it holds the window's last item.
        if (page.isActive()) {
            activePage = page;
        }
        container.addView(page, 0);
        return page;
    }

    @Override
    public final int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and re-instantiate other views on
        // notifyDataSetChanged; the active page keeps its own index.
        if (object == activePage) {
            return activePage.getPageIndex();
        }
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public final int getCount() {
        int count = cacheWindow.getVisibleCount();
        // Count changes are reported through notifyDataSetChanged from inside getCount itself.
        if (activePosition != count) {
            activePosition = count;
            notifyDataSetChanged();
        } else {
            activePosition = count;
        }
        return activePosition;
    }

    @Override
    public final void destroyItem(View container, int position, Object view) {
        ((ViewPager) container).removeView((View) view);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    @Override
    public final void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        setCurrentPage(position);

        // The old page drops to its low-quality bitmap before the new one is activated.
        if (activePage != object) {
            if (activePage != null) {
                activePage.setActive(false);
            }
            activePage = (FullScreenPageView) object;
        }
        if (pendingEnable) {
            activePage.setActive(true);
        }
    }

    /**
     * Disabling requires a non-null active page, since that page is deactivated at once.
     */
    public final void setPageEnabled(boolean enabled) {
        if (!enabled) {
            activePage.setActive(false);
        }
        pendingEnable = enabled;
    }

    public final FullScreenPageView getActivePage() {
        return activePage;
    }

    public final ContentMedia getActiveFile() {
        return cacheWindow.getLastItem();
    }

}
