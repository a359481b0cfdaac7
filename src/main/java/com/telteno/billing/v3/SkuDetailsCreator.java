/*
 * Parcelable creator that rebuilds SkuDetails objects from a Parcel and allocates SkuDetails
 * arrays of the requested size.
 */
package com.telteno.billing.v3;

import android.os.Parcel;
import android.os.Parcelable;

final class SkuDetailsCreator implements Parcelable.Creator
{
	public final Object createFromParcel(Parcel source)
	{
		return new SkuDetails(source);
	}

	public final Object[] newArray(int size)
	{
		return new SkuDetails[size];
	}
}
