/*
 * Wraps the details JSON of one product from Play together with its item type and reads the fields
 * from the parsed object. As a Parcelable it writes only the item type and the raw JSON string,
 * and the Parcel constructor parses that string again.
 */
package com.telteno.billing.v3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** Google Play's details of one product (SKU): id, formatted price, title and description. */
public final class SkuDetails implements Parcelable
{
	/**
	 * Android reads this static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new SkuDetailsCreator();

	private final String itemType;
	private final String json;
	private final JSONObject details;

	SkuDetails(String itemType, String json) throws JSONException
	{
		this.itemType = itemType;
		this.json = json;
		// Parsed once here; a JSONException rejects the whole entry.
		this.details = new JSONObject(json);
	}

	SkuDetails(Parcel source)
	{
		// Read in the same order writeToParcel writes: item type first, then JSON.
		itemType = source.readString();
		json = source.readString();
		JSONObject parsed;
		try
		{
			parsed = new JSONObject(json);
		}
		catch (JSONException e)
		{
			// Written by writeToParcel from JSON that parsed before.
			throw new IllegalStateException(e);
		}
		details = parsed;
	}

	public final String getSku()
	{
		// optString returns an empty string for a missing field, so these getters do not return
		// null.
		return details.optString("productId");
	}

	public final String getPrice()
	{
		return details.optString("price");
	}

	public final String getTitle()
	{
		return details.optString("title");
	}

	public final String getDescription()
	{
		return details.optString("description");
	}

	@Override
	public final int describeContents()
	{
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(itemType);
		dest.writeString(json);
	}

	@Override
	public final String toString()
	{
		return "SkuDetails: " + json;
	}
}
