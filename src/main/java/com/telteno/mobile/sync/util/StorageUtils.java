/*
 * Lists likely removable-storage mount points by parsing /proc/mounts and keeping vfat and fuse
 * mounts. It then drops paths nested under an already kept path. It also reports whether primary
 * external storage is mounted, read-only included.
 */
package com.telteno.mobile.sync.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class StorageUtils
{
  public static String[] getMountPoints() {
    Vector rawList = readProcMounts();
    Vector cleanList = new Vector();

    // Sorting places a nested path right after its parent, which the loop below relies on.
    Collections.sort(rawList);

    String curr = null;
    String next;
    for (Iterator i = rawList.iterator(); i.hasNext();) {
      next = (String)i.next();

      // Drops a path that extends the last kept one and has a different segment count.
      // "/mnt/sdcard/ext" after "/mnt/sdcard" is dropped, while "/mnt/sdcard2" has the same count
      // and is kept.
      if ((curr != null) && (next.startsWith(curr)) && (TextUtils.split(curr, File.separator).length != TextUtils.split(next, File.separator).length))
      {
        // curr stays on the kept parent, so deeper children of it are also dropped.
        next = curr;
      } else

        cleanList.add(next);
      curr = next;
    }

    String[] mounts = new String[cleanList.size()];
    cleanList.toArray(mounts);

    return mounts;
  }

  private static Vector readProcMounts() {
    Vector result = new Vector();
    LineNumberReader r = null;
    try {
      r = new LineNumberReader(new FileReader("/proc/mounts"));

      String entry = null;
      while ((entry = r.readLine()) != null)
      {
        StringTokenizer tokens = new StringTokenizer(entry, " \t");
        // Only lines with exactly six whitespace-separated fields are used: device, mount point,
        // type, options and two numbers.
        if (tokens.countTokens() == 6)
        {
          String name = tokens.nextToken();

          String mount_point = tokens.nextToken();
          String filesys = tokens.nextToken();
          if (result.contains(name)) {
            result.set(result.indexOf(name), mount_point);
          } else {
            if (!("vfat".equals(filesys)) && (!("fuse".equals(filesys))))
              continue;
          }
          // Paths containing "secure", "/asec/" or "legacy" are never added.
          if ((mount_point.contains("secure")) || (mount_point.contains("/asec/")) || (mount_point.contains("legacy")))
            continue;
          result.add(mount_point);
        }
      }
    } catch (IOException e) {
      // On a read error, the mount points collected so far are returned.
      Logger.error("StorageManager", e);
      return result;
    } finally {
      if (r != null)
        try {
          r.close();
        }
        catch (IOException ignored)
        {
        }
    }
    return result;
  }

  public static boolean isExternalStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    // These are the Environment states for mounted and mounted read-only storage; both count as
    // mounted.
    if (("mounted".equals(state)) || ("mounted_ro".equals(state))) {
      return true;
    }
    return false;
  }
}
