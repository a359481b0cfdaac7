/*
 * Keeps the grid column count and width in static fields, which read 0 until computeColumnWidth
 * runs. Also converts percentages to alpha values and sets a dithered splash background.
 */
package com.telteno.mobile.sync.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.telteno.mobile.sync.R;

public abstract class ScreenLayout
{
  private static int columnCount = 0;
  private static int columnWidth = 0;

  public static int getColumnCount()
  {
    return columnCount;
  }

  public static int getColumnWidth() {
    return columnWidth;
  }

  public static int computeColumnWidth(Resources requestedColumns)
  {
    columnCount = (requestedColumns.getInteger(R.integer.GRID_COLUMN_COUNT) + SyncSettings.getExtraGridColumns());
    // Example: 1080 px wide with 3 resource columns plus 1 extra gives 270, which is capped to
    // 240. A total column count of 0 would throw ArithmeticException.
    columnWidth = requestedColumns.getDisplayMetrics().widthPixels / columnCount;
    if (columnWidth > 240) {
      columnWidth = 240;
    }
    return columnWidth;
  }

  public static int parseAlpha(String percent)
  {
    // Example: "50" gives 50*255/100 = 127, and "150" is clamped to 255. Non-numeric text throws
    // NumberFormatException.
    return Math.max(0, Math.min(255, Integer.valueOf(percent).intValue() * 255 / 100));
  }

  public static void setupSplashBackground(Activity activity)
  {
    // 1 is PixelFormat.RGBA_8888, matching the ARGB_8888 bitmap decoded below.
    activity.getWindow().setFormat(1);

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inDither = true;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

    Resources res = activity.getResources();
    Bitmap bitmap =	BitmapFactory.decodeResource(res, R.drawable.splash_bg, options);
    activity.getWindow().setBackgroundDrawable(new BitmapDrawable(res, bitmap));
  }
}
