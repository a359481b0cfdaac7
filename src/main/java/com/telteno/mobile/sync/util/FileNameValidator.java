/*
 * Decides whether a proposed file or folder name is acceptable. A name must be 1 to 32 characters
 * long and contain no reserved character. It must not end in a reserved suffix, and must not match
 * a reserved device or system name or "Web", ignoring case.
 */
package com.telteno.mobile.sync.util;

import java.util.Locale;

public final class FileNameValidator
{
  private static final char[] RESERVED_CHARS = { '<', '>', ':', '"', '/', '\\', '|', '?', '*' };

  private static final String[] RESERVED_NAMES = { "CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9", "desktop.ini", "thumbs.db" };

  private static final String[] WEB_RESERVED_NAMES = { "Web" };

  private static final String[] RESERVED_SUFFIXES = { ".", " ", ".ds_store" };

  public static boolean isValidName(String name)
  {
    // A null name throws NullPointerException. Example: "Con.txt" fails isReservedName, "notes."
    // fails the suffix check, and "web" fails the loop below.
    boolean isValid =  (name.length() > 0) &&  (name.length() <= 32) && (name.length() > 0) &&(!(containsReservedChar(name))) && (!(endsWithReservedSuffix(name))) && (!(isReservedName(name)));
    if(isValid) {
      String[] arrayOfString = WEB_RESERVED_NAMES;
      int i = arrayOfString.length;
      for(int j = 0; j < i; j++)
      {
        if(name.equalsIgnoreCase(arrayOfString[j])) {
          isValid = false;
          break;
        }
      }  
    }
    return isValid;
  }

  public static boolean containsReservedChar(String name)
  {
    boolean containsReserved = false;
    for (char s : RESERVED_CHARS)
    {
      if (name.contains(Character.toString(s)))
      {
        containsReserved = true;
        break;
      }
    }
    return containsReserved;
  }

  public static boolean endsWithReservedSuffix(String name)
  {
    boolean endsWithSuffix = false;
    for (String s : RESERVED_SUFFIXES)
    {
      // The lowercase comparison lets ".DS_Store" match ".ds_store".
      if ((name.endsWith(s)) || (name.toLowerCase(Locale.US).endsWith(s.toLowerCase(Locale.US))))
      {
        endsWithSuffix = true;
        break;
      }
    }
    return endsWithSuffix;
  }

  public static boolean isReservedName(String name)
  {
    boolean isReserved = false;
    for (String reservedName : RESERVED_NAMES)
    {
      // A name matches when it equals a reserved name or starts with it plus a dot. So
      // "com1.backup" is rejected, but "console" is allowed.
      if ((name.equalsIgnoreCase(reservedName)) || (name.toLowerCase(Locale.US).startsWith(reservedName.toLowerCase(Locale.US) + ".")))
      {
        isReserved = true;
        break;
      }
    }
    return isReserved;
  }
}
