/*
 * Orders File objects by last-modified time, oldest first.
 */
package com.telteno.mobile.sync.image;

import java.io.File;
import java.util.Comparator;

final class LastModifiedComparator implements Comparator
{



@Override
public final int compare(final Object object1, final Object object2)
{
long lastModified1 = ((File)object1).lastModified();
long lastModified2 = ((File)object2).lastModified();

// The explicit comparisons give -1, 0 or 1 without narrowing the long values to int.
if (lastModified1 < lastModified2)
{
return -1;
}
else if (lastModified1 == lastModified2)
{
return 0;
}
return 1;
}

}
