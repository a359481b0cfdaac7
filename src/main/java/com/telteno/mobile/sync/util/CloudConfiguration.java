/*
 * Reads analytics and in-app-purchase settings from the cloud configuration JSON given by
 * SyncSettings.getCloudConfiguration(). The cached accessors store each answer in one shared
 * static map, under a fixed string key per accessor. The key does not include the category
 * argument, so once a value is cached, every later category gets that same answer until clearCache
 * is called. Feature lookups go through findFeatureConfig, which searches the "android" section
 * before "common". Within each section it prefers a category-specific object over
 * "all_categories". isInAppPurchaseEnabled is not cached and reads the JSON on every call.
 */
package com.telteno.mobile.sync.util;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class CloudConfiguration
{
  /**
   * Maps accessor keys to Boolean, String or null results. A key stored with a null value still
   * counts as a hit for containsKey, so a missing setting is not looked up again.
   */
  private static HashMap cache = new HashMap();

  /**
   * Needed after the cloud configuration changes, since cached accessors otherwise keep answering
   * from the earlier JSON.
   */
  public static void clearCache()
  {
    cache.clear();
  }

  public static Boolean isOmnitureEnabled(String category)
  {
    Boolean value = null;
    if (cache.containsKey("isOmnitureEnabled"))
    {
      value = getCachedBoolean("isOmnitureEnabled");
    }
    else
    {
      JSONObject analytics = findFeatureConfig("analytics", category);
      if(analytics != null && hasObjectEntry(analytics, "omniture")) {
        
          JSONObject omniture = getObjectEntry(analytics, "omniture");
          try
            {
              // getBoolean throws when "enabled" is missing or cannot be read as a boolean. In
              // that case value stays null and that null is cached below.
              value = omniture.getBoolean("enabled");
            }
            catch (JSONException e)
            {
              Logger.debug("CloudConfiguration", "Invalid cloud configuration entry for key isOmnitureEnabled");
            }
      }
      // Stored even when no analytics or omniture object exists, so a null answer sticks until
      // clearCache.
      putCached("isOmnitureEnabled",value);
    }
    return value;
  }

  public static boolean isOmnitureConfigurationAvailable(String category)
  {
    boolean isConfigAvailable = false;
    if (cache.containsKey("isOmnitureConfigurationAvailable"))
    {
      isConfigAvailable = getCachedBoolean("isOmnitureConfigurationAvailable");
    }
    else
    {
      // The checks short-circuit: an empty or null URL skips the account and type lookups. Each
      // getter it calls may fill its own cache entry as a side effect.
      isConfigAvailable = (!TextUtils.isEmpty(getOmnitureUrl(category)))&& (!TextUtils.isEmpty(getOmnitureAccount(category)))&&(!TextUtils.isEmpty(getOmnitureTaggingConfiguration(category)));
      putCached("isOmnitureConfigurationAvailable", isConfigAvailable);
    }
    return isConfigAvailable;
  }

  public static String getOmnitureUrl(String category)
  {
    String url = null;
    if (cache.containsKey("getOmnitureUrl"))
    {
      url = getCachedString("getOmnitureUrl");
    }
    else
    {
        JSONObject analytics = findFeatureConfig("analytics",category);
        if(analytics != null) {
          if(hasObjectEntry(analytics, "omniture"))
          {
            JSONObject omniture = getObjectEntry(analytics , "omniture");
            url = getStringEntry(omniture, "url");
          }
          // Unlike the Boolean lookups, nothing is cached when there is no analytics feature, so
          // that case is looked up again on each call.
          putCached("getOmnitureUrl", url);
        }
    }
    return url;
  }

  public static String getOmnitureAccount(String category)
  {
    String accountID = null;
    if (cache.containsKey("getOmnitureAccount"))
    {
      accountID = getCachedString("getOmnitureAccount");
    }
    else
    {
        JSONObject analytics = findFeatureConfig("analytics",category);
        if(analytics!=null) {
          if(hasObjectEntry(analytics, "omniture"))
          {
            JSONObject omniture = getObjectEntry(analytics, "omniture");
            accountID = getStringEntry(omniture , "account");
          }
          putCached("getOmnitureAccount", accountID);
        }
    }
    return accountID;
  }

  public static String getOmnitureTaggingConfiguration(String category)
  {
    String value = null;
    if (cache.containsKey("getOmnitureTaggingConfiguration"))
    {
      value = getCachedString("getOmnitureTaggingConfiguration");
    }
    else
    {
        JSONObject analytics = findFeatureConfig("analytics", category);
        if(analytics!=null) {
          if(hasObjectEntry(analytics, "omniture"))
          {
            JSONObject omniture = getObjectEntry(analytics, "omniture");
            value = getStringEntry(omniture, "type");
          }
          putCached("getOmnitureTaggingConfiguration", value);
        }
    }
    return value;
  }

  public static Boolean isVendorStatsEnabled(String category)
  {
    Boolean value = null;
    // The cache key differs from the method name. Keys must stay distinct across accessors, or one
    // accessor would return another's cached value.
    if (cache.containsKey("isTelteNoStatsEnabled")) {
      value = getCachedBoolean("isTelteNoStatsEnabled");
    } else {
      JSONObject analytics = findFeatureConfig("analytics",category);
      if(analytics != null) {
        if(hasObjectEntry(analytics, "telteno")) {
          JSONObject vendorStats = getObjectEntry(analytics, "telteno");
          try {
            value = vendorStats.getBoolean("enabled");
          }
          catch (JSONException e)
            {
              Logger.debug("CloudConfiguration", "Invalid cloud configuration entry for key isTelteNoStatsEnabled");
            }
        }
      }
      putCached("isTelteNoStatsEnabled",value);
    }

    return value;
  }

  public static boolean isVendorStatsConfigurationAvailable(String category) {
    boolean isConfigAvailable = false;
    if (cache.containsKey("isTelteNoStatsConfigurationAvailable")) {
      isConfigAvailable = getCachedBoolean("isTelteNoStatsConfigurationAvailable");
    } else{
      boolean isUrlAvailable = !TextUtils.isEmpty(getVendorStatsUrl(category));
      // Vendor stats need only a URL and a "type"; unlike Omniture, no account is checked.
      isConfigAvailable = isUrlAvailable && !TextUtils.isEmpty(getVendorStatsTaggingConfiguration(category));
      putCached("isTelteNoStatsConfigurationAvailable",isConfigAvailable);
    }
    return isConfigAvailable;
  }

  /**
   * Returns the "url" string of the "telteno" object. It is cached only when an analytics feature
   * exists.
   */
  public static String getVendorStatsUrl(String category) {
    String url = null;
    if (cache.containsKey("getTelteNoStatsUrl")) {
      url = getCachedString("getTelteNoStatsUrl");
    } else {
      JSONObject analytics = findFeatureConfig("analytics", category);
      if(analytics != null) {
        if(hasObjectEntry(analytics, "telteno")) {
          JSONObject vendorStats = getObjectEntry(analytics, "telteno");
          url  = getStringEntry(vendorStats, "url");
        }
        putCached("getTelteNoStatsUrl",url);
      } 
    }
    return url;
  }

  public static String getVendorStatsTaggingConfiguration(String category) {
    String value = null;
    if (cache.containsKey("getTelteNoStatsTaggingConfiguration")) {
      value = getCachedString("getTelteNoStatsTaggingConfiguration");
    } else {
      JSONObject analytics = findFeatureConfig("analytics", category);
      if(analytics != null) {
        if(hasObjectEntry(analytics, "telteno")) {
          JSONObject vendorStats = getObjectEntry(analytics, "telteno");
          value  = getStringEntry(vendorStats, "type");
        }
        putCached("getTelteNoStatsTaggingConfiguration",value);
      } 
    }
    return value;
  }

  /**
   * Returns null when the feature is absent or "enabled" is unreadable, so callers must check for
   * null before unboxing.
   */
  public static Boolean isInAppPurchaseEnabled(String category)
  {
    JSONObject config;

    Boolean value = null;
    
    config = findFeatureConfig("in_app_purchase", category);

    if(config != null)
    {
      try
      {
        value = config.getBoolean("enabled");
        Logger.debug("CloudConfiguration", "read value from json: " + value);
      }
      catch (JSONException e)
      {
        Logger.debug("CloudConfiguration", "Invalid cloud configuration entry");
      }
    }
    else
    {
      Logger.debug("CloudConfiguration", "inapp config was null ");
    }
   
    return value;
  }

  // Looks up a feature object, first in the "android" section and then in the "common" one.
  private static JSONObject findFeatureConfig(String feature, String cat)
  {
    JSONObject os = null;
    JSONObject common = null;
    JSONObject catObj = null;
    JSONObject result = null;


    // Returns null at once when no configuration is stored.
    JSONObject configs = SyncSettings.getCloudConfiguration();
    if (configs != null) {
      try {
        if (hasObjectEntry(configs,"android")) {
          os = configs.getJSONObject("android");
          // A category-specific object wins even if its "features" lack the requested feature;
          // "all_categories" in the same section is then not searched. Example: android has
          // "photos" without "analytics", so the search moves on to "common".
          if (hasObjectEntry(os, cat)) {
            catObj = os.getJSONObject(cat);
          } else if (hasObjectEntry(os, "all_categories")) {
            catObj = os.getJSONObject("all_categories");
          }
          if (catObj != null && hasObjectEntry(catObj, "features")) {
              JSONObject features = catObj.getJSONObject("features");
              if(hasObjectEntry(features,feature))
                result = features.getJSONObject(feature);
          }
        }
        // "common" is consulted only when the "android" section produced nothing.
        if (result == null) {
          if(hasObjectEntry(configs, "common")) {
             common = configs.getJSONObject("common");
             if (hasObjectEntry(common, cat)) {
              catObj = common.getJSONObject(cat);
              } else if (hasObjectEntry(common, "all_categories")) {
                catObj = common.getJSONObject("all_categories");
              }
              if (catObj != null && hasObjectEntry(catObj, "features")) {
                  JSONObject features = catObj.getJSONObject("features");
                  if(hasObjectEntry(features,feature))
                    result = features.getJSONObject(feature);
              }
          }
        }
      }
      catch (JSONException e) {
        // Any JSONException ends the search, and the method returns whatever result holds at that
        // point.
        Logger.debug("CloudConfiguration", "No valid cloud feature configuration found for key " + feature);
      }
    }
    return result;
  }

  private static boolean hasObjectEntry(JSONObject json, String key)
  {
    boolean isObject = false;
    try
    {
      // True only when the value's runtime class is exactly JSONObject. Strings, arrays and
      // JSONObject.NULL give false, and so does a missing key.
      if ((json.has(key)) && (json.get(key).getClass().isAssignableFrom(JSONObject.class))){
          isObject = true;
      }
    }
    catch (JSONException ignored) {}
    return isObject;
  }

  private static JSONObject getObjectEntry(JSONObject json, String key)
  {
    JSONObject value=null;
    try
    {
      // Gives null instead of throwing when the key is missing or not an object.
      value = json.getJSONObject(key);
    }
    catch (JSONException ignored) {}
    return value;
  }

  private static String getStringEntry(JSONObject json, String key)
  {
    String value = null;
    try
    {
      // A missing entry gives null. Callers treat null and "" alike through TextUtils.isEmpty.
      value = json.getString(key);
    }
    catch (JSONException ignored) {}
    return value;
  }

  private static Boolean getCachedBoolean(String key)
  {
    // A stored value of another type, or null, comes back as null.
    Object value = cache.get(key);
    Boolean bValue = null;
    if((value != null) && (value instanceof Boolean))
            bValue = (Boolean)value;
    return bValue;
  }

  private static String getCachedString(String key)
  {
    Object value = cache.get(key);
    String strValue = null;
    if((value != null) && (value instanceof String))
        strValue = (String)value;
    return strValue;
  }

  private static void putCached(String key, Object value)
  {
    cache.put(key, value);
  }
}
