/*
 * Binds content items to recycled grid cells through a GridItemHolder stored as each view's tag.
 * bindViewHolder reloads the thumbnail only when the item's path or versionId differs from what
 * the holder last showed, then updates the label, offline fade, status icons and selection marks.
 * A thumbnail comes either from the memory cache at once or from an asynchronous request. That
 * request's token is kept in holder.tag so it can be cancelled when the cell is reused.
 */
package com.telteno.mobile.sync;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.database.CacheWindow;
import com.telteno.mobile.sync.database.SyncDatabase;
import com.telteno.mobile.sync.image.ThumbnailCache;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.FileIcons;
import com.telteno.mobile.sync.util.SyncSettings;
import com.telteno.mobile.sync.util.ViewTint;

import junit.framework.Assert;

public final class FileGridAdapter extends AbstractItemAdapter
{
  /**
   * The application's shared store serves thumbnails; requestThumbnail returns a token that is
   * later used to cancel the request.
   */
  private final ThumbnailCache thumbnailLoader;
  private final Drawable defaultDrawable;
  /**
   * When false, memory-cached bitmaps are still shown but no new requests are started.
   */
  private boolean loadThumbnails = true;
  final Activity activity;

  public FileGridAdapter(CacheWindow window, Activity activity, CountListener listener)
  {
    this(window, activity, listener, false);
  }

  public FileGridAdapter(CacheWindow window, Activity activity, CountListener listener, boolean isAudioList)
  {
    super(window, activity, listener, isAudioList);
    this.activity = activity;
    this.thumbnailLoader = ((SyncApplication)this.activity.getApplication()).getOfflineStore();

    // mutate gives this drawable its own state, so lowering its alpha does not fade other
    // drawables loaded from the same resource.
    this.defaultDrawable = this.activity.getResources().getDrawable(R.drawable.ic_grid_filetype_other).mutate();
    this.defaultDrawable.setAlpha(activity.getResources().getInteger(R.integer.Alpha20PercentOpaque));
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    GridItemHolder holder;

    if (convertView != null)
    {
      holder = (GridItemHolder)convertView.getTag();
      Assert.assertNotNull(holder);
    }
    else
    {
      convertView = this.inflater.inflate(R.layout.grid_column, null);

      holder = new GridItemHolder(convertView, (byte) 0);
      convertView.setTag(holder);
    }
    final ContentMedia item = getItemView(position, convertView);

    bindViewHolder(holder, item, convertView, position);
    return convertView;
  }

  @Override
  protected final void bindItem(ContentMedia item, View convertView, int position)
  {
    GridItemHolder holder = (GridItemHolder)convertView.getTag();
    // loadState holds the position last bound into this holder, so a cell already recycled for
    // another position is not overwritten with this item.
    if ((holder != null) && (holder.loadState == position))
      bindViewHolder(holder, item, convertView, position);
  }

  private void bindViewHolder(GridItemHolder holder, ContentMedia item, View convertView, int position)
  {
    item.refreshMetadataIfStale();
    holder.loadState = position;

    // A different path or version means the cell now shows another item or a new revision.
    // Thumbnail state is therefore reset, and any request for the old item is cancelled before a
    // new one is made.
    if ((item.versionId != holder.lastModified) || (!item.path.equals(holder.path)))
    {
      holder.path = item.path;
      holder.lastModified = item.versionId;
      holder.thumbnailLoaded = false;

      if (holder.tag != null)
      {
        this.thumbnailLoader.cancel(holder.tag);
        holder.tag = null;
      }

      ImageView imageView = holder.image;
      if (item.isDeviceFolder()) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Converts 15 dp to pixels for the display density, for example 30 px at density 2.0, used
        // as extra bottom padding under device folder icons.
        float dp = TypedValue.applyDimension(1, 15.0F, this.activity.getResources().getDisplayMetrics());
        imageView.setPadding(imageView.getPaddingLeft(), imageView.getPaddingTop(), imageView.getPaddingRight(), (int)dp);
        holder.fileNameView.setMinLines(2);
      }
      else
      {
        // Folder and list images are stretched to the frame; other files are cropped to fill it.
        if ((item.isFolder()) || (item.isFsioList())) {
          imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        else {
          imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Uses the left padding on all sides, which undoes the larger bottom padding a device
        // folder may have left in this recycled view.
        int padding = imageView.getPaddingLeft();
        imageView.setPadding(padding, padding, padding, padding);
        holder.fileNameView.setMinLines(1);
      }
      loadThumbnail(item, holder);
    }
    else if ((isThumbnailable(item)) && (!holder.thumbnailLoaded) && (holder.tag == null))
    {
      // Same item as before, but its thumbnail is neither shown nor requested yet
      loadThumbnail(item, holder);
    }

    // The fade shows only while offline, and only on items that are not containers.
    holder.fadeView.setVisibility((OfflineState.isOffline()) && (!item.isContainer()) ? View.VISIBLE : View.GONE);

    // The label is rewritten when no thumbnail is shown, or for audio, whose name stays visible
    // over its art.
    if ((!holder.thumbnailLoaded) || (item.type == ContentType.MEDIA_AUDIO)) {
      String fileNameText = ContentMedia.getDisplayTitle(this.activity, item);
      holder.fileNameView.setText(fileNameText);
      if (item.isDeviceFolder())
      {
        int transparent = this.activity.getResources().getColor(android.R.color.transparent);
        holder.fileNameView.setBackgroundColor(transparent);
        holder.fileNameView.setTextColor(this.activity.getResources().getColor(R.color.CONFIG_COLOR_CONTRASTING_TEXT_IN_VIEW));
      }
      else
      {
        holder.fileNameView.setBackgroundColor(this.activity.getResources().getColor(R.color.FiftyPercentBlack));
        holder.fileNameView.setTextAppearance(this.activity, R.style.maH9);
        holder.fileNameView.setTextColor(this.activity.getResources().getColor(android.R.color.white));
      }
    }

    if (item != null) {
      // Cleared first because a recycled holder still carries the previous item's icons. Icons are
      // then added in the order star, share, offline, cloud.
      holder.clearStatusIcons();

      StarState starred = ((SyncApplication)activity.getApplication()).getStarState(item);
      // Starred adds the favorite icon with flag false; either pending state adds it with flag
      // true.
      if (starred.equals(StarState.Starred)) {
        holder.addStatusIcon(R.drawable.filestatus_grid_favorite, false);
      } else if ((starred.equals(StarState.StarringPending)) || (starred.equals(StarState.UnStarringPending))) {
        holder.addStatusIcon(R.drawable.filestatus_grid_favorite, true);
      }

      if (item.hasShareFlag()) {
        holder.addStatusIcon(R.drawable.filestatus_grid_shared, false);
      }

      // displayMode 1 adds the offline icon with flag true and 2 adds it with flag false; any
      // other value adds none.
      if (item.displayMode == 1) {
        holder.addStatusIcon(R.drawable.filestatus_grid_offline, true);
      } else if (item.displayMode == 2) {
        holder.addStatusIcon(R.drawable.filestatus_grid_offline, false);
      }

      // Cloud icons apply only to files, and only when the setting is on and the item's device
      // folder is a cloud folder. Platforms without their own icon get the generic cloud icon.
      if ((SyncSettings.isCloudIconsEnabled()) && (!item.isFolder()) && (!item.isFsioList())) {
        DeviceFolder deviceFolder = SyncDatabase.getDeviceByFolder(item.devicePath);
        if ((deviceFolder != null) && (deviceFolder.isCloudFolder())) {
          switch (deviceFolder.getPlatform()) {
            case dropbox:
              holder.addStatusIcon(R.drawable.filestatus_grid_dropbox, false);
              break;
            case facebook:
              holder.addStatusIcon(R.drawable.filestatus_grid_facebook, false);
              break;
            case google_picasa:
              holder.addStatusIcon(R.drawable.filestatus_grid_picasa, false);
              break;
            default:
              holder.addStatusIcon(R.drawable.filestatus_grid_cloud, false);
            }
        }
      }
    }

    // There are three selection layouts. If hasPrevious() is true, a plain item shows a checkbox
    // that mirrors its selection. Otherwise, if hasNext() is true, only the overlay marks
    // selection. Otherwise both are hidden.
    if ((hasPrevious()) && (item.isPlainItem())) {
      holder.selectedCheckbox.setVisibility(View.VISIBLE);
      if (isSelected(item)) {
        holder.selectedOverlay.setVisibility(View.VISIBLE);
        holder.selectedCheckbox.setSelected(true);
      } else {
        holder.selectedOverlay.setVisibility(View.GONE);
        holder.selectedCheckbox.setSelected(false);
      }
    }
    else if (hasNext())
    {
      holder.selectedCheckbox.setVisibility(View.GONE);
      if (isSelected(item)) {
        holder.selectedOverlay.setVisibility(View.VISIBLE);
      } else {
        holder.selectedOverlay.setVisibility(View.GONE);
      }
    } else {
      holder.selectedOverlay.setVisibility(View.GONE);
      holder.selectedCheckbox.setVisibility(View.GONE);
    }

    // An item whose isSelected() is true is hidden, and refreshItems() is called each time such an
    // item is bound.
    if (item.isSelected())
    {
      convertView.setVisibility(View.GONE);
      refreshItems();
    } else {
      convertView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * On a memory cache hit the bitmap is shown at once, the holder is marked loaded and the overlay
   * is drawn. On a miss, a request is made only if loading is enabled and the type is media, and
   * the overlay stays hidden. Folders and lists skip the cache and call setOverlay with drawing
   * allowed.
   */
  final void loadThumbnail(ContentMedia item, GridItemHolder holder)
  {
    Bitmap thumbnail = null;
    if (isThumbnailable(item))
    {
      thumbnail = ThumbnailCache.getMemoryThumbnail(item);
      if (thumbnail == null)
      {
        if (this.loadThumbnails)
        {
          ContentType contentType = item != null ? item.type : null;

          // Only image, audio, video and playlist items are requested; other files keep their type
          // icon.
          boolean isMedia = (contentType != null)
                  && ((contentType.equals(ContentType.MEDIA_IMAGE))
                  || (contentType.equals(ContentType.MEDIA_AUDIO))
                  || (contentType.equals(ContentType.MEDIA_VIDEO))
                  || (contentType.equals(ContentType.MEDIA_PLAYLIST)));

          final Object token = isMedia ? this.thumbnailLoader.requestThumbnail(item, item.smallPreview_, new ThumbnailLoadCallback(this, holder, item)) : null;

          // animateOnLoad and tag both follow the token, so both end up cleared when no request
          // was made.
          holder.animateOnLoad = ((token != null));
          holder.tag = token;
        }

        setOverlay(item, holder, false);
      }
      else
      {
        holder.image.setImageBitmap(thumbnail);

        if (item.type == ContentType.MEDIA_AUDIO)
          holder.fileNameView.setVisibility(View.VISIBLE);
        else {
          holder.fileNameView.setVisibility(View.GONE);
        }

        holder.thumbnailLoaded = true;

        setOverlay(item, holder, true);
      }
    } else {
      setOverlay(item, holder, true);
    }

    // Without a bitmap the cell falls back to the file-type icon. If the name is empty, it shows
    // the faded default drawable with no label instead.
    if (thumbnail == null)
      if (item.name.length() > 0) {
        holder.image.setImageDrawable(FileIcons.getFileIcon(item, activity));

        if (item.isDeviceFolder()) {
          ViewTint.tintViewDrawables(holder.image, activity.getResources());
        }

        holder.fileNameView.setVisibility(View.VISIBLE);
      } else {
        holder.image.setImageDrawable(this.defaultDrawable);
        holder.fileNameView.setVisibility(View.GONE);
      }
  }

  private static boolean isThumbnailable(ContentMedia item)
  {
    return (!item.isFolder()) && (!item.isFsioList());
  }

  /**
   * Only audio and video have overlays; shouldDraw false, or any other type, hides the overlay
   * view.
   */
  private static void setOverlay(ContentMedia item, GridItemHolder holder, boolean shouldDraw)
  {
    if (!shouldDraw)
    {
      holder.overlayImage.setVisibility(View.GONE);
    }
    else if (item.type == ContentType.MEDIA_AUDIO)
    {
      holder.overlayImage.setImageResource(R.drawable.ic_grid_filetype_music_overlay);
      holder.overlayImage.setVisibility(View.VISIBLE);
    }
    else if (item.type == ContentType.MEDIA_VIDEO)
    {
      holder.overlayImage.setImageResource(R.drawable.ic_grid_filetype_videos_overlay);
      holder.overlayImage.setVisibility(View.VISIBLE);
    }
    else
    {
      holder.overlayImage.setVisibility(View.GONE);
    }
  }

  public static void noOp()
  {
  }

  public final void markDirty()
  {
    this.notifyCountChanges = true;
  }

  /**
   * Affects later loadThumbnail calls only; requests already issued are not cancelled here.
   */
  public final void setLoadThumbnails(boolean load_thumbs)
  {
    this.loadThumbnails = load_thumbs;
  }

  public final boolean isLoadThumbnails()
  {
    return this.loadThumbnails;
  }
}
