/*
 * Maps a device's category, platform and model to a drawable resource id. It builds a field name
 * and reads that public static int field by reflection from a resource class. The device fields
 * come either from the media's DeviceFolder or from its user-metadata JSON. resolveIconResource
 * then tries looser and looser name combinations until a field exists, falling back to the
 * caller's default.
 */
package com.telteno.mobile.sync.util;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.devicefolder.DeviceCategory;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.backend.devicefolder.DevicePlatform;
import com.telteno.mobile.backend.devicefolder.FolderType;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.DrawableIds;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class DeviceIconMapper
{
  /**
   * Strips everything but lowercase letters and digits from the model. Example: "Galaxy S-4" is
   * lowercased to "galaxy s-4" and becomes "galaxys4".
   */
  private static final Pattern INVALID_CHARS_PATTERN = Pattern.compile("[^a-z0-9]");
  private final Class resourceClass;
  private final String resourcePrefix;

  public DeviceIconMapper()
  {
    this(DrawableIds.class, "ic_grid_filetype_folder_");
  }

  public DeviceIconMapper(Class resourceClass, String resourcePrefix)
  {
    this.resourceClass = resourceClass;
    this.resourcePrefix = resourcePrefix;
  }

  public final int getIconResource(ContentMedia media)
  {
    int i;

    DeviceCategory category = DeviceCategory.unknown;
    DevicePlatform platform = DevicePlatform.unknown;
    String model = "";
    DeviceFolder folderInfo = media.folderInfo;
    if(folderInfo!=null) {
      i = getIconResource(folderInfo,R.drawable.ic_grid_filetype_folder_any_device);
    } else {
      try
      {
        // Any failure here, such as unparsable metadata, leaves the unknown category, unknown
        // platform and "" model. Resolution then falls back toward the default icon.
        JSONObject metaData = new JSONObject(media.getUserMetadata());
        // The underscored key is read first; the unseparated spelling is used only when the
        // underscored key is absent.
        category = DeviceCategory.parse(metaData.optString("device_category", metaData.optString("devicecategory")));
        platform = DevicePlatform.parse(metaData.optString("device_platform", metaData.optString("deviceplatform")));
        model = metaData.optString("device_model", metaData.optString("devicemodel", ""));
      }
      catch (Exception ex){}
      i = resolveIconResource(category, platform, model, R.drawable.ic_grid_filetype_folder_any_device);
    }
    return i;
  }

  public final int getIconResource(DeviceFolder folder, int defaultIcon)
  {
    DeviceCategory category = DeviceCategory.parse(folder.getCategory());
    DevicePlatform platform = folder.getPlatform();
    String model = folder.getModel();

    // A cloud folder with an unknown platform first tries the field named prefix + the cloud
    // type's text + "__". If that field is missing, the exception is swallowed and the normal
    // search runs.
    if((folder.getFolderType() == FolderType.cloud) && (platform == DevicePlatform.unknown))
    {
      try
      {
        String field = resourcePrefix + FolderType.cloud.toString() + "__";
        Field rfield = resourceClass.getField(field);
        if (rfield != null)
          return rfield.getInt(null);
      }
      catch (Exception ex) {}
    }
    return resolveIconResource(category, platform, model, defaultIcon);
  }

  /**
   * The first existing field wins, in this order: full triple, no platform, model only, then the
   * same three without a model. Example: with category C, platform P and model "x", the model-free
   * tries look up (C,P,""), then (C,unknown,""), then (unknown,P,"").
   */
  private int resolveIconResource(DeviceCategory category, DevicePlatform platform, String model, int defaultIcon)
  {
    int i = defaultIcon;

    // Try (1) exact match, with the given platform, category and model.
    Integer iconID = findIconField(category, platform, model);

    if (iconID != null)
    {
      i = iconID.intValue();
    }
    else
    {
      // Try (2) keeping category and model but dropping the platform.

      iconID = findIconField(category, DevicePlatform.unknown, model); // Known category, but unknown platform
      if (iconID != null)
      {
        i = iconID.intValue();
      }
      else
      {
        // Try (3) keeping only the device model.
        iconID = findIconField(DeviceCategory.unknown, DevicePlatform.unknown, model);

        if (iconID != null)
        {
          i = iconID.intValue();
        }
        else
        {
          // No icon found. Try icons for which the model is not specified.
          iconID = findIconField(category, platform, "");

          if (iconID != null)
          {
            i = iconID.intValue();
          }
          else
          {
            iconID = findIconField(category, DevicePlatform.unknown, ""); // Drop platform
            if (iconID != null) 
            {
              i = iconID.intValue();
            } 
            else 
            {
              iconID = findIconField(DeviceCategory.unknown, platform, ""); // Keep platform, drop category
              if (iconID != null)
                i = iconID.intValue();
            }
          }
        }
      }
    }
    return i;
  }

  private Integer findIconField(DeviceCategory deviceCategory, DevicePlatform devicePlatform, String deviceModel)
  {
    Integer iconID = null;
    try
    {
      String category = (deviceCategory == DeviceCategory.unknown) ? "" : deviceCategory.toString();
      String platform = (devicePlatform == DevicePlatform.unknown) ? "" : devicePlatform.toString();
      String model = INVALID_CHARS_PATTERN.matcher(deviceModel.toLowerCase(Locale.US)).replaceAll("");
      // Unknown parts become empty segments. Example with the default prefix: unknown category,
      // platform text P and model "Nexus 5" give "ic_grid_filetype_folder_" + P + "__nexus5".
      String fieldName = this.resourcePrefix + platform + "_" + category + "_" + model;

      Field field = this.resourceClass.getField(fieldName);
      if (field != null) 
      {
        iconID = Integer.valueOf(field.getInt(null));
      }
    }catch (Exception ex){}
    return iconID;
  }
}
