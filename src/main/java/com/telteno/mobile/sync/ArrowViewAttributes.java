/*
 * Index constants into the ArrowView id array, where each index names one attribute's position;
 * for example, ArrowView_verticalMargin (1) selects 0x7f010001.
 */
package com.telteno.mobile.sync;

public final class ArrowViewAttributes {
  public static final int ArrowView_direction = 0x00000000;
  public static final int ArrowView_horizontalMargin = 0x00000002;
  public static final int ArrowView_rotation = 0x00000003;
  public static final int ArrowView_verticalMargin = 0x00000001;
  public static final int[] ArrowView = {0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003};
}
