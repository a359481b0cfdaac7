/*
 * Shows one file of the full-screen pager: a layout with a zoomable image, a type icon, a play
 * button and a progress indicator, filled with bitmaps fetched through the app's thumbnail cache.
 * bindPage attaches the view to the file at a visible position of the CacheWindow, and setActive
 * switches it between the high-quality state of the current page and its saved low-quality bitmap.
 * Each load gets its own ThumbnailCallback, which writes back into this view's fields and drops
 * results for other files or versions. The callback also records the active page's low-quality
 * bitmap in the static cachedPage, so a rebuilt active page can show it at once.
 */
package com.telteno.mobile.sync.fullscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.FileInfo;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.database.CacheWindow;
import com.telteno.mobile.sync.image.ThumbnailCache;
import com.telteno.mobile.sync.util.FileIcons;
import com.telteno.mobile.sync.util.Logger;

public final class FullScreenPageView extends FrameLayout {

    /**
     * Source of the files: bindPage indexes its visible items, and a page counts as active when
     * its file equals getLastItem().
     */
    final CacheWindow cacheWindow;
    protected View progressBar;
    protected View iconLayout;
    protected ImageView playIcon;
    protected TextView progressText;
    protected ZoomableImage imageView;
    protected ContentMedia file;
    protected ThumbnailCache loader;
    private final ImageView iconView;
    /**
     * Set by bindPage, or by setActive to the window's total visible count when the active file
     * changes.
     */
    int pageIndex;
    FullScreenPageListener pageListener;
    /**
     * True when this page shows the cache window's last item; decides whether bindPage starts a
     * high-quality load or only a low-quality one.
     */
    boolean active;
    /**
     * Written by ThumbnailCallback for low-quality results; setActive(false) puts it back on
     * screen, and a null value clears the image.
     */
    Bitmap lowQualityBitmap;
    /**
     * Shared by every page: a pair of the key from cacheKey() and the low-quality bitmap of the
     * last active page that finished such a load.
     */
    static Pair cachedPage;

    public FullScreenPageView(Context context, CacheWindow cacheWindow) {
        super(context);
        this.cacheWindow = cacheWindow;
        loader = ((SyncApplication) SyncApplication.getAppContext()).getOfflineStore();
        inflate(context, R.layout.fullscreen_fragment, this);
        progressBar = findViewById(R.id.fullscreenProgressBar);
        iconLayout = findViewById(R.id.fullscreenImageIconLayout);
        iconView = (ImageView) iconLayout.findViewById(R.id.fullscreenImageIcon);
        progressText = (TextView) findViewById(R.id.fullscreenProgressText);
        imageView = (ZoomableImage) findViewById(R.id.fullscreenImage);
        playIcon = (ImageView) findViewById(R.id.fullscreenPlayIcon);
        Logger.debug("FullScreenPage", "new page");
    }

    public final void bindPage(int pageIndex) {
        this.pageIndex = pageIndex;
        file =
                cacheWindow.getFileAtVisiblePosition(pageIndex);
        active = file.equals(cacheWindow.getLastItem());
        iconView.setImageResource(FileIcons.getFullscreenIcon(file));
        updateControls();
        Logger.debug("FullScreenPage", (new StringBuilder()).append("update page ").append(pageIndex).append(" active: ").append(active).toString());

        // Inactive pages need one load.
        if (!active)
            loadImage(file, active, true);
        else {
            // Active page: when the shared pair holds this exact file and version, its bitmap is
            // shown at once with spinner and icon hidden, and only the high-quality load is
            // started.
            if (cachedPage != null) {
                boolean matchingPage = false;
                if (((String) cachedPage.first).equals(cacheKey()))
                    matchingPage = true;
                if (matchingPage) {
                    lowQualityBitmap = (Bitmap) cachedPage.second;
                    imageView.setImageBitmap(lowQualityBitmap);
                    progressBar.setVisibility(View.GONE);
                    iconLayout.setVisibility(View.GONE);
                    loadImage(file, active, true);
                    return;
                }
                // A pair for another file or version is dropped so it is never reused.
                cachedPage = null;
            }

            // No usable cached bitmap: show the type icon, fetch the low-quality image without
            // displaying it (its callback still stores and caches it), then fetch and display the
            // high-quality one.
            lowQualityBitmap = null;
            iconLayout.setVisibility(View.VISIBLE);
            loadImage(file, false, false);
            loadImage(file, active, true);
        }
    }

    public final boolean isActive() {
        return active;
    }

    public final void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public final int getPageIndex() {
        return pageIndex;
    }

    public final void setActive(boolean showHiq) {
        boolean fileChanged = false;
        if (file != null) {
            ContentMedia file1;
            // On activation the page rebinds to the window's last item if that is a different file
            // or the same file with a new versionId: the old image is cleared, controls and icon
            // are rebuilt and both loads start.
            if (showHiq) {
                file1 = cacheWindow.getLastItem();
                if (!file.equals(file1) || file.versionId != file1.versionId) {
                    fileChanged = true;
                    file = file1;

                    pageIndex = cacheWindow.getTotalVisibleCount();
                    updateControls();

                    lowQualityBitmap = null;
                    imageView.setImageDrawable(null);

                    iconView.setImageResource(FileIcons.getFullscreenIcon(file));

                    iconLayout.setVisibility(View.VISIBLE);
                    loadImage(file, false, false);
                    loadImage(file, true, true);
                    Logger.debug("FullScreenPage", (new StringBuilder()).append("File has changed in page ").append(pageIndex).toString());
                }
            }
            // A page that was inactive, or just changed file, loads both qualities and reports its
            // index; pageListener must already be set, as instantiateItem does before bindPage.
            if (showHiq && (!active || fileChanged)) {
                loadImage(file, false, false);
                loadImage(file, true, true);

                file1 = file;
                pageListener.onPageActivated(pageIndex);
                Logger.debug("FullScreenPage", (new StringBuilder()).append("Page ").append(pageIndex).append(" set as ACTIVE").toString());
            } else if (active && !showHiq) {
                Logger.debug("FullScreenPage", (new StringBuilder()).append("Show LQ drawable: ").append(lowQualityBitmap).toString());
                imageView.setImageBitmap(lowQualityBitmap);
                Logger.debug("FullScreenPage", (new StringBuilder()).append("Page ").append(pageIndex).append(" set as INACTIVE").toString());

            }
            active = showHiq;
        }
    }

    /**
     * Audio and video get a play button with a PagePlayClickListener; only images allow zooming.
     */
    private void updateControls() {
        if (file.type.equals(ContentType.MEDIA_AUDIO)
                || file.type.equals(ContentType.MEDIA_VIDEO)) {
            playIcon.setVisibility(View.VISIBLE);
            playIcon.setOnClickListener(new PagePlayClickListener(this));
        } else {
            playIcon.setVisibility(View.GONE);
        }
        if (file.type.equals(ContentType.MEDIA_IMAGE))
            imageView.setZoomEnabled(true);
        else
            imageView.setZoomEnabled(false);
    }

    public final void setPageListener(
            FullScreenPageListener ui) {
        pageListener = ui;
    }

    private void loadImage(ContentMedia file,
                           boolean fullImage, boolean show) {
        if (file != null) {
            // The requested size comes from the larger side in fileInfo.location. For "1024x768"
            // that is 1024, which is below 2048, so the full-size image is fetched with
            // Integer.MAX_VALUE. "4000x3000" gives 4000, which is capped at 2048. A missing
            // location, or one without "x", gives 0 and is also capped at 2048. The parts before
            // and after the first "x" must parse as integers.
            int width = 0;
            FileInfo fileInfo = file.getFileInfo();
            if (fileInfo != null) {
                String location = fileInfo.location;
                // The value has the form "<width>x<height>"
                if (location != null && location.contains("x")) {
                    String dimensions[] = location.split("x");
                    width = Math.max(Integer.valueOf(dimensions[0]).intValue(),
                            Integer.valueOf(dimensions[1]).intValue());
                } else {
                    width = 0;
                }
            } else {
                width = 0;
            }

            // fullImage and show travel with the callback, which decides on completion whether to
            // display the bitmap and whether to keep it as the low-quality copy.
            ThumbnailCallback handler = new ThumbnailCallback(this, fullImage, show);


            if (width > 0 && width < 2048) {
                Logger.debug("FullScreenPage", (new StringBuilder()).append("Get fullsize image for page ").append(pageIndex).append(" HQ: ").append(fullImage).append(" show: ").append(show).toString());

                loader.loadThumbnail(file, Integer.MAX_VALUE, handler);
            } else {
                loader.loadThumbnail(file, 2048, handler);
                Logger.debug("FullScreenPage", (new StringBuilder()).append("Get large thumbnail page ").append(pageIndex).append(" HQ: ").append(fullImage).append(" show: ").append(show).toString());

            }
        }
    }

    public final boolean isZoomed() {
        return imageView != null && imageView.getScale() > 1.0F;
    }

    /**
     * Identifies a file version, e.g. uniqueKey "abc" with versionId 3 gives "abc#3"; bindPage
     * compares it with cachedPage.first.
     */
    final String cacheKey() {
        return (new StringBuilder()).append(file.uniqueKey).append("#").append(file.versionId).toString();
    }
}
