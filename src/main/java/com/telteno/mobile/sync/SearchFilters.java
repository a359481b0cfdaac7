/*
 * Holds app-wide search filter state in static fields and reports which filter options currently
 * apply. The static block registers four options in syncOptions and then calls reset, so it must
 * stay below the field declarations that reset reads. webOption is kept outside that list and
 * handled on its own.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.database.Summarizable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class SearchFilters
{
  private static List<Summarizable> syncOptions = new ArrayList();
  private static final Summarizable defaultOption = new WebDeviceFilter();
  private static DateFilterOption dateFilter = DateFilterOption.FILTER_OPTION_ANY_DATE;
  private static boolean[] optionEnabled = new boolean[FilterCategory.values().length];
  private static FilterOption typeFilter = FilterOption.FILTER_OPTION_ALL;
  private static Date fromDate = null;
  private static Date toDate = null;
  private static String queryText = "";
  private static String extraText = "";
  private static DeviceFolder selectedDevice = null;
  private static DateFilter anyOption = new DateFilter();
  private static CategoryFilter localOption = new CategoryFilter();
  private static SearchFilter webOption = new SearchFilter();
  private static FileTypeFilter sharedOption = new FileTypeFilter();
  private static FolderFilter offlineOption = new FolderFilter();
  private static String searchPath = null;

  private static List tags = null;

  static {
      syncOptions.add(anyOption);
      syncOptions.add(localOption);
      syncOptions.add(sharedOption);
      syncOptions.add(offlineOption);
      reset();
  }

  /**
   * Returns enabled options in reverse registration order (offline, shared, local, any), then
   * webOption if enabled, then defaultOption. defaultOption is always appended, so the list is
   * never empty.
   */
  public static List<Summarizable> getActiveOptions() {
    ArrayList activeOptions = new ArrayList();
    for (int i = syncOptions.size() - 1; i >= 0; i--) {
      Summarizable option = syncOptions.get(i);
      if (option.isEnabled()) {
        activeOptions.add(option);
      }
    }
    if (webOption.isEnabled()) {
      activeOptions.add(webOption);
    }
    activeOptions.add(defaultOption);
    return activeOptions;
  }

  /**
   * Disables the four registered options, clears the web query, search path, device and dates, and
   * re-enables every category. queryText, extraText and tags are left as they are.
   */
  public static void reset()
  {
    Iterator iterator = syncOptions.iterator();
    while (iterator.hasNext()) {
      Summarizable option = (Summarizable)iterator.next();
      option.setEnabled(false);
    }
    webOption.setQuery((String)null);
    typeFilter = FilterOption.FILTER_OPTION_ALL;
    dateFilter = DateFilterOption.FILTER_OPTION_ANY_DATE;
    fromDate = null;
    toDate = null;
    selectedDevice = null;
    searchPath = null;
    for (int i = 0; i < optionEnabled.length; i++) {
      optionEnabled[i] = true;
    }
  }

  public static void clearSearchPath() {
    webOption.setQuery((String)null);
    searchPath = null;
  }

  public static boolean hasWebFilter() {
    return webOption.isEnabled();
  }

  /**
   * Returns an empty string while the web filter is enabled, and otherwise the text unchanged.
   */
  public static String applyWebFilter(String text) {
    String result;
    if (webOption.isEnabled())
      result = "";
    else
      result = text;
    return result;
  }
}
